/*
 * Holds audio and haptic on/off flags for the recording and prerecording alarms.
 */
package com.albenex.pss.uifsm.definitions;

public class AlarmsSettings {
  public static class AlarmSettings {
    public boolean audio;
    public boolean haptics;
  }

  public AlarmSettings recordingAlarm;
  public AlarmSettings prerecordingAlarm;
}
