/*
 * Message passed to or from an RFID reader, pairing an event type with an untyped value.
 */
package com.albenex.pss.discovery.external_agent.rfid;

public class RfidEvent {

  /**
   * The constants up to CONTROLLER_EVENT_BEEP come from the device, and the last three are sent to
   * it.
   */
  public static enum EventType {
    // Events from the device
    READER_EVENT_STATE_READY,
    READER_EVENT_INPUT_RECEIVED,
    CONTROLLER_EVENT_READY,
    CONTROLLER_EVENT_SUCCESS,
    CONTROLLER_EVENT_FAIL,
    CONTROLLER_EVENT_BEEP,

    // Events to the device
    SHUTDOWN,
    ENABLE,
    DISABLE
  }

  /**
   * Package-private, so only classes in this package read type and value directly.
   */
  EventType type;
  Object value;

  public RfidEvent(EventType type, Object value) {
    this.type = type;
    this.value = value;
  }

}
