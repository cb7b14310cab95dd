/*
 * Carries a gesture as an action, an ordered list of inputs and an intent, and can be built from a
 * GestureAdto. Equality and hashing use all three fields, so two instances built from the same
 * gesture compare equal.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureInput;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PssxGestureAdto {

    public GestureAction action;
    public List<GestureInput> inputs;
    public GestureIntent intent;
    

    public PssxGestureAdto() {
    }

    public PssxGestureAdto(GestureAction action, List<GestureInput> inputs,
                           GestureIntent intent) {
        this.action = action;
        this.inputs = inputs;
        this.intent = intent;
    }

    /**
     * Maps the gesture's type to action, its buttons to inputs and its action to intent.
     * Arrays.asList gives a fixed-size list backed by the buttons array, so later writes to that
     * array show up in inputs. A null buttons array throws NullPointerException.
     */
    static PssxGestureAdto fromGestureAdto(GestureAdto gesture) {
        return new PssxGestureAdto(gesture.type, Arrays.asList(gesture.buttons), gesture.action);
    }

    /**
     * The getClass check means a subclass instance is never equal to a plain instance. action and
     * intent are compared by reference, while inputs uses List.equals, so order matters: [a, b]
     * does not equal [b, a].
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PssxGestureAdto that = (PssxGestureAdto) o;
        return action == that.action &&
               Objects.equals(inputs, that.inputs) &&
               intent == that.intent;
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, inputs, intent);
    }
}
