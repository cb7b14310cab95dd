/*
 * Helpers that turn one gesture intent into state-machine transitions, one Transition per gesture
 * source the profile enables for that intent. Shorter overloads fill in defaults and delegate to
 * the full method: a single state is used as both the old and the new state, and a missing action
 * supplier is replaced by one that returns an empty list.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Utils {

    public static final Gson GSON = new Gson();

    /**
     * Supplies the actions attached to each generated Transition, called once per gesture source.
     */
    public interface GetGestureActionsFunc {
        List<Action> get(Profile profile, GestureSource source);
    }

    public static List<Transition> getGestureTransitions(
            Profile profile, State state, GestureIntent action, GetGestureActionsFunc getGestureActions) {

        // Passing the same state twice yields a self-transition that stays in the current state.
        return getGestureTransitions(profile, state, state, action, getGestureActions);
    }

    public static List<Transition> getGestureTransitions(Profile profile, State state, GestureIntent action) {
        return getGestureTransitions(profile, state, state, action);
    }

    public static List<Transition> getGestureTransitions(
            Profile profile, State oldState, State newState, GestureIntent action) {
        // Default supplier builds a new empty list on each call, so no two transitions share one
        // action list.
        return getGestureTransitions(profile, oldState, newState, action, (p, s) -> new ArrayList<>());
    }

    public static List<Transition> getGestureTransitions(
            Profile profile, State oldState, State newState,
            GestureIntent action, GetGestureActionsFunc getGestureActions) {

        List<Transition> transitions = new ArrayList<>();
        // An empty set means the profile does not enable this intent from any source, and the
        // result is an empty list.
        Set<GestureSource> sources = profile.getGestureSources(action);
        if (sources.isEmpty()) {
            return transitions;
        }

        for (GestureSource s: sources) {
            Transition t;
            // USB peripheral gestures use an action name that includes the source
            switch (s) {
                case INTERNAL_BUTTONS:
                    t = new Transition(oldState, newState, action, getGestureActions.get(profile, s));
                    break;
                case USB_PERIPHERAL_BUTTONS:
                    t =  new Transition(
                            oldState, newState, Gesture.getActionName(action, s), getGestureActions.get(profile, s));
                    break;
                // Only the two listed sources are handled; any other GestureSource value aborts
                // the whole call with an unchecked exception.
                default:
                    throw new RuntimeException("Invalid Gesture Source: " + s.name());
            }
            transitions.add(t);
        }
        return transitions;
    }
}
