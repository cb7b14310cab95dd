package com.albenex.pss.uifsm.definitions;

/** Custom system events. */
public enum CustomSystemEvent {
  /**
   * These names are also declared in UserEvent, so the same name can arrive from either list.
   */
  HOLSTER_AWARE_UNHOLSTERED,
  PEER_ASSIST_RECORDING,
  VBUS_PRESENT; // VBUS pin on USB connector is tied to supply.
}
