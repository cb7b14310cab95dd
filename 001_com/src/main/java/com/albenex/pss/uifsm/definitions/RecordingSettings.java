package com.albenex.pss.uifsm.definitions;

/** Configuration record for LED settings which differ depending on muted state during recording. */
public class RecordingSettings {
  /**
   * Chosen by the muted state of recording at the time.
   */
  public LedSettings unmuted;
  public LedSettings muted;
}
