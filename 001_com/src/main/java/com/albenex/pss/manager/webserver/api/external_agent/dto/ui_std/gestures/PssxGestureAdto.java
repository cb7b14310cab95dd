/*
 * Holds one gesture in the device-side JSON shape: the action type, its button inputs and the
 * intent it triggers. fromGestureAdto maps the Manager configuration form into this shape. equals
 * and hashCode use all three fields, so gestures compare by value.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureInput;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Gesture identifier as used in <code>pssx</code>
 * <p>
 * This uses direct json mapping
 */
public class PssxGestureAdto {
    public GestureAction action;

    public List<GestureInput> inputs;
    
    public GestureIntent intent;

    /**
     * Empty constructor for json serialization
     */
    public PssxGestureAdto() {}

    public PssxGestureAdto(GestureAction action, List<GestureInput> inputs, GestureIntent intent) {
        this.action = action;
        this.inputs = inputs;
        this.intent = intent;
    }

    /**
     * Create a pssx gesture from Manager configuration format
     * @param gesture gesture
     * @return pssx gesture
     */
    public static PssxGestureAdto fromGestureAdto(final GestureAdto gesture) {
        // Field names shift in this mapping: the configured type becomes action, buttons become
        // inputs, and the configured action becomes intent.
        return new PssxGestureAdto(gesture.type, Arrays.asList(gesture.buttons), gesture.action);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PssxGestureAdto that = (PssxGestureAdto) o;
        // Action and intent compare by reference and inputs by ordered list equality, so the same
        // buttons in another order make two gestures unequal.
        return action == that.action && Objects.equals(inputs, that.inputs) && intent == that.intent;
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, inputs, intent);
    }
}
