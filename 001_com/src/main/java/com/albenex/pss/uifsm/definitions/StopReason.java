/*
 * Reasons a recording stops: manual, or manual with prerecording disabled.
 */
package com.albenex.pss.uifsm.definitions;

public enum StopReason {
  MANUAL,
  MANUAL_PRERECORD_DISABLED;
}
