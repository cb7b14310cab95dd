package com.albenex.pss.uifsm.definitions;

/** Enum of supported physical LEDs on the VB300 body and when docked. Useful for filtering animations and patterns based on LED. */
public enum Vb300Led {
  /**
   * ALL_INTERNAL is the only entry that does not name one physical LED.
   */
  NETWORK,
  RECORD,
  READY,
  ATTENTION,
  DOCKED_ATTENTION,
  CHARGE,
  FRONT_RIGHT,
  ALL_INTERNAL, // Illuminate any internal LED.
}
