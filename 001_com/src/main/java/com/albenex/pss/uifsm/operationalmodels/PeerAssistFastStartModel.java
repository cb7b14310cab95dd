/*
 * Defines a one-state machine that turns each PEER_ASSIST_RECORDING user event into a posted
 * FS_RECORD_START_REQUESTED event, staying in NEUTRAL the whole time.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.definitions.UserEvent;

import java.util.ArrayList;
import java.util.List;

public class PeerAssistFastStartModel extends OperationalModel {

    enum States {
        NEUTRAL
    }

    public PeerAssistFastStartModel() {
        super("Peer Assist Fast-Start");
        insertStates();
        insertTransitions();
    }

    private void insertStates() {
        // NEUTRAL carries the boolean flag and no entry or exit actions.
        states.add(new State(States.NEUTRAL, true));
    }

    private void insertTransitions() {
        insertNeutralStateTransitions();
    }

    private void insertNeutralStateTransitions() {
        State NEUTRAL = getState(States.NEUTRAL);
        // A self-transition keeps the model in NEUTRAL, so every repeat of the event posts the
        // request again.
        arcs.add(new Transition(NEUTRAL, NEUTRAL, UserEvent.PEER_ASSIST_RECORDING, getFastStartTransitionActions()));
    }

    /**
     * Returns a new list on each call.
     */
    private static List<Action> getFastStartTransitionActions() {
        List<Action> actions = new ArrayList<>();
        actions.add(new PostEventAction(UserEvent.FS_RECORD_START_REQUESTED));
        return actions;
    }
}
