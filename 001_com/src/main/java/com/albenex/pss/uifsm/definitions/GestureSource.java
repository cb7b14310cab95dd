package com.albenex.pss.uifsm.definitions;

/** Enum for specifying source of gesture. */
public enum GestureSource {
  /**
   * Used when no physical input can be identified as the source of the gesture.
   */
  NONE,             // Source indeterminate.
  INTERNAL_BUTTONS, // Bi-state device buttons built-in to body (not peripheral).
  INTERNAL_SWITCHES,// Switches built-in to the device (not peripheral).
  USB_PERIPHERAL_BUTTONS, // Bi-state buttons built-in to peripheral.
}
