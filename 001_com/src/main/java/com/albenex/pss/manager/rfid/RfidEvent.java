/*
 * Carries one reader or controller event as a type tag plus a payload of any type.
 */
package com.albenex.pss.manager.rfid;

public record RfidEvent(RfidEvent.EventType type, Object value) 
{
  
  public enum EventType
  {
    READER_EVENT_STATE_READY,
    READER_EVENT_INPUT_RECEIVED,
    CONTROLLER_EVENT_READY,
    CONTROLLER_EVENT_SUCCESS,
    CONTROLLER_EVENT_FAIL,
    CONTROLLER_EVENT_BEEP,
    SHUTDOWN,
    ENABLE,
    DISABLE,
  }
  
}
