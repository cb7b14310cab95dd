/*
 * Turns a change on a device input into an event keyed by the input's name plus a transition
 * label. Buttons and levels derive the label from a closed flag, switches take it as a string, and
 * each constructor rejects the other kind of input.
 */
package com.albenex.pss.uifsm.events;

import com.albenex.pss.uifsm.DeviceDefinitions;
import com.albenex.pss.uifsm.Event;

public class InputEvent implements Event {
    private String name;
    private String transition;

    /**
     * Closed true gives PRESSED for BUTTON and BUTTON_EXT or HIGH for LEVEL; false gives RELEASED
     * or LOW. A SWITCH input throws a RuntimeException.
     */
    public InputEvent (DeviceDefinitions.Input input, boolean closed) {
        name = input.name;
        switch (input.type) {
            case SWITCH:
                throw new RuntimeException("A switch transition is defined by it's polarity, use InputEvent(Input, String) instead");
            case BUTTON:
            case BUTTON_EXT:
                transition = closed ? "PRESSED" : "RELEASED";
                break;
            case LEVEL:
                transition = closed ? "HIGH" : "LOW";
                break;
        }
    }

    public InputEvent (DeviceDefinitions.Input input, String transition) {
        name = input.name;
        switch (input.type) {
            case SWITCH:
                this.transition = transition;
                break;
            default:
                throw new Error("Only switches have variable transitions base on its polarity, use Input(Input, boolean) instead");
        }
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * Equality needs both name and transition to match, while name() reports only the input name,
     * so a press and a release share a name but are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof InputEvent) {
            InputEvent evt = (InputEvent) o;
            return name.equals(evt.name) && transition.equals(evt.transition);
        }
        return false;
    }
}
