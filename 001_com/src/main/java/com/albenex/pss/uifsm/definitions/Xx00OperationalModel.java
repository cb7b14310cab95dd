package com.albenex.pss.uifsm.definitions;

/** List of power management, visual and haptic system operation models and sub-models. */
public enum Xx00OperationalModel {
  /**
   * A small subset of the Vb400OperationalModel names.
   */
  INITIAL_SETUP,
  HUSH_MODE,
  RECORDING,
}
