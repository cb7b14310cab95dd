package com.albenex.pss.uifsm.definitions;

/** Value passed by source when requesting that any internal LED be lit. */
public enum GenericLed {
  /**
   * Lets a source light an internal LED without naming a device-specific one.
   */
  ALL_INTERNAL; // Illuminate any internal LED.
}
