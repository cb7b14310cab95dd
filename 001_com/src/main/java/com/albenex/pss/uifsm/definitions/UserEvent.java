package com.albenex.pss.uifsm.definitions;

/** List of events triggered by user actions such as start/stop recording, reserving/un-reserving, assigning/un-assigning device to an operator, etc. */
public enum UserEvent {
  /**
   * Events in the FS_ group come in requested, started and stopped forms for recording and
   * prerecording.
   */
  BOOKMARK,
  BOOKMARK_REQUESTED,
  RECORDER_IDLE,
  REFRESH_CHARGING_STATUS,
  REFRESH_ASSIGNMENT_STATUS,
  REFRESH_BATTERY_STATUS,
  REFRESH_TOP_GREEN_LED,
  STANDBY_NOTIFICATIONS_ENABLED,
  STANDBY_NOTIFICATIONS_DISABLED,
  FS_RECORD_START_REQUESTED,
  FS_RECORD_STOP_REQUESTED,
  FS_PRERECORD_START_REQUESTED,
  FS_PRERECORD_STOP_REQUESTED,
  FS_RECORDING_STOPPED,
  FS_RECORDING_STARTED,
  FS_PRERECORDING_STOPPED,
  FS_PRERECORDING_STARTED,
  FS_ACTION_PENDING,
  FS_AUDIO_MUTED,
  FS_AUDIO_UNMUTED,
  FS_RECORDING_MUTED,
  FS_RECORDING_UNMUTED,
  START_PLAYING_ALARM,
  STOP_PLAYING_ALARM,
  /**
   * Matches the CustomSystemEvent names of the same spelling.
   */
  PEER_ASSIST_RECORDING,
  HOLSTER_AWARE_UNHOLSTERED,
  SAFETY_MODE_DISABLED,
  ;
}
