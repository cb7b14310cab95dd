package com.albenex.pss.uifsm.definitions;

/** Configuration record for all physical LEDs in an LED Group. */
public class LedSettings {
  /**
   * Either LED may be left null when it is not configured.
   */
  public Led front;
  public Led shoulder;
}
