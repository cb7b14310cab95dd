package com.albenex.pss.uifsm.definitions;

/** List of valid device UI layouts for the UI/FSM. */
public enum DeviceUiLayout {
  V200,
  V500,
  VB300,
  VB400,
  XX00;

  /**
   * Returns null both for a null string and for a name that is not an exact, case-sensitive match,
   * so callers cannot tell the two apart.
   */
  public static DeviceUiLayout fromString(String deviceLayout) {
    if (deviceLayout == null) {
      return null;
    }
    try {
      return DeviceUiLayout.valueOf(deviceLayout);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
