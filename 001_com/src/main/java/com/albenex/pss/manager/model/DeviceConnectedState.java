package com.albenex.pss.manager.model;

public enum DeviceConnectedState {
  /** Device not connected. */
  NOT_CONNECTED,

  /** Docked locally. */
  DOCKED,

  /** Locally connected and in use. */
  CONNECTED_IN_USE,

  /** Connected remotely. */
  CONNECTED_REMOTE;

  /**
   * Only remote connection can be expressed from a boolean; local states need explicit values.
   */
  public static DeviceConnectedState fromBoolRemote(final boolean connected) {
    return connected ? CONNECTED_REMOTE : NOT_CONNECTED;
  }

  public boolean isConnected() { return this != NOT_CONNECTED; }

  /**
   * CONNECTED_REMOTE counts as connected but not as locally connected.
   */
  public boolean isLocallyConnected() { return this == DOCKED || this == CONNECTED_IN_USE; }
}
