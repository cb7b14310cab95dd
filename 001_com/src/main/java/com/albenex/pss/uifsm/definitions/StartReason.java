package com.albenex.pss.uifsm.definitions;

/** Enum comprised of start recording reasons. */
public enum StartReason {
  /**
   * A smaller set than the START_REASON_ events in SystemEvent.
   */
  MANUAL,
  PRERECORD,
  MANUAL_PRERECORD, // Combination of MANUAL and PRERECORD.
  INTERRUPTED;
}
