/*
 * Wraps a gesture intent and its source as an event; the name is not stored but computed from both
 * by Gesture.getActionName on each call to name().
 */
package com.albenex.pss.uifsm.events;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.Event;
import com.albenex.pss.uifsm.Gesture;
import com.albenex.pss.uifsm.definitions.GestureSource;

public class GestureActionEvent implements Event {
    private final GestureIntent action;
    private final GestureSource source;

    public GestureActionEvent(GestureIntent action, GestureSource source) {
        this.action = action;
        this.source = source;
    }

    @Override
    public String name() {
        return Gesture.getActionName(action, source);
    }
}
