package com.albenex.pss.uifsm.definitions;

/** Enum of supported physical LEDs on the XX00. Useful for filtering animations and patterns based on LED. */
public enum Xx00Led {
  /**
   * A single status LED.
   */
  STATUS
}
