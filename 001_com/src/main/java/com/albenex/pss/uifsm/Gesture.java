/*
 * Describes a gesture as an action type, its input names, an intent and a source. It can also
 * derive an action name that marks gestures coming from peripheral buttons.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.definitions.GestureSource;

public class Gesture {
    public GestureAction type;
    public String[] inputs;
    public GestureIntent action;
    public GestureSource source;

    protected Gesture() {
    }

    public Gesture(GestureAction type, String[] inputs, GestureIntent action, GestureSource source) {
        this.type = type;
        this.inputs = inputs;
        this.action = action;
        this.source = source;
    }

    public Gesture(GestureAction type, String button, GestureIntent action, GestureSource source) {
        // A single button is wrapped into a one-element inputs array.
        this(type, new String[]{button}, action, source);
    }

    /**
     * Copies the inputs array so the copy and the source do not share it; source is copied as
     * well.
     */
    public Gesture(Gesture gesture) {
        this.type = gesture.type;

        // gesture.inputs must be non-null. The new array shares the same string elements.
        this.inputs = new String[gesture.inputs.length];
        for (int i = 0; i < gesture.inputs.length; ++i)
            this.inputs[i] = gesture.inputs[i];

        this.action = gesture.action;
        this.source = gesture.source;
    }

    public static String getActionName(GestureIntent action, GestureSource source) {
        // A USB_PERIPHERAL_BUTTONS source adds an _EXT suffix, so an intent named A yields A_EXT.
        // Any other source yields A.
        return source != GestureSource.USB_PERIPHERAL_BUTTONS ? action.name() : action.name() + "_EXT";
    }
}
