package com.albenex.pss.uifsm.definitions;

/** Historic UI/FSM schema versions. */
public enum UiSchemaVersion {
  /**
   * Declaration order runs from the oldest schema to the newest, after UNKNOWN.
   */
  UNKNOWN,
  INITIAL,
  DEFINITIONS_AND_CUSTOM_IO,
  GENERAL_ANIMATIONS,
  UI_MODES,
}
