/*
 * Pairs an event type from reader, controller or shutdown sources with an untyped payload value,
 * both held in package-private fields.
 */
package com.albenex.pss.manager.logic.rfid;

public class RfidEvent {

    public enum EventType {
        READER_EVENT_STATE_READY,
        READER_EVENT_INPUT_RECEIVED,
        
        CONTROLLER_EVENT_READY,
        CONTROLLER_EVENT_SUCCESS,
        CONTROLLER_EVENT_FAIL,
        CONTROLLER_EVENT_BEEP,

        SHUTDOWN,
    }

    EventType type;
    Object value;

    public RfidEvent(EventType type, Object value){
        this.type = type;
        this.value = value;
    }
}
