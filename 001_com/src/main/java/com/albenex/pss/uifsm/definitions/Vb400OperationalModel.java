/*
 * Constants only, with no fields or methods; values() returns them in declaration order, and
 * valueOf needs the exact upper-case name.
 */
package com.albenex.pss.uifsm.definitions;

/** List of power management, visual and haptic system operation models and sub-models. */
public enum Vb400OperationalModel {
  /**
   * Declaration order fixes each ordinal, from 0 for INITIAL_SETUP to 33 for PROXIMITY_SECURITY
   * across the 34 constants.
   */
  INITIAL_SETUP,
  HUSH_MODE,
  RECORDING_FAST_START,
  PRERECORDING_FAST_START,
  NETWORK_FAST_START,
  BOOKMARKING_FAST_START,
  RECORDING,
  CHARGING,
  STANDBY_NOTIFICATION,
  DOCKED_STATUS,
  TRIP_STATUS,
  BATTERY_STATUS,
  BATTERY_STATUS_TRACKER,
  WIRELESS_CONTROL,
  NETWORK_STATUS,
  DEVICE_DISCOVERY,
  BOOKMARKING,
  PEER_ASSIST,
  HOLSTER_AWARE,
  MEDIA_LOW_ALARM,
  FAST_START_ACTIONS,
  POWER_STATE,
  BATTERY_LOW_ALARM,
  RECORDING_ALARM,
  PRERECORDING_ALARM,
  SERVICE_STATUS,
  TIMED_ALARM,
  FAST_START_STATUS,
  USB_PERIPHERAL_STATUS,
  USB_STATUS,
  SAFETY_MODE_STATE,
  AUDIO_MUTE_TRACKING,
  AUDIO_MUTE_ALARM,
  PROXIMITY_SECURITY
}
