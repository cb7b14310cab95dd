package com.albenex.pss.uifsm.definitions;

/** Enum for specifying time base when input fields require it. */
public enum TimeBase {
  /**
   * Says how numeric input fields are read; for example, 5 means 5 ms with MILLISECONDS and 5000
   * ms with SECONDS.
   */
  MILLISECONDS, // Input fields are specified in milliseconds.
  SECONDS;      // Input fields are specified in seconds.
}
