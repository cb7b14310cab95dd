package com.albenex.pss.uifsm.definitions;

/** Digital switch states. */
public enum SwitchState {
  /**
   * Two-state value for a digital switch input.
   */
  OFF,
  ON;
}
