/*
 * Provides one shared timer event, TIMEOUT_EVENT, named TIMEOUT; the constructor is private, so
 * outside code uses that instance rather than creating others.
 */
package com.albenex.pss.uifsm.events;

import com.albenex.pss.uifsm.Event;

public class TimerEvent implements Event {
    private String eventName;

    public static TimerEvent TIMEOUT_EVENT = new TimerEvent(TimerEventType.TIMEOUT);

    private enum TimerEventType {
        TIMEOUT
    }

    private TimerEvent(TimerEventType eventType) {
        switch (eventType) {
            case TIMEOUT:
                eventName = "TIMEOUT";
                break;
            default:
                throw new RuntimeException("Unexpected TimerEvent received: " + eventType.name());
        }
    }

    @Override
    public String name() {
        return eventName;
    }
}
