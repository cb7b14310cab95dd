package com.albenex.pss.uifsm.definitions;

/** List of VB400 LED group patterns. */
public enum Vb400LedGroupPattern {
  /**
   * Each muted pattern is the same state with the microphone muted.
   */
  RECORDING,
  RECORDING_MUTED,      // Recording with microphone muted.
  PRE_RECORDING,
  PRE_RECORDING_MUTED,  // Prerecording with microphone muted.
  STANDBY_NOTIFICATION, // Timed standby wake notification.
}
