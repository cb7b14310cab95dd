/*
 * Defines a one-state machine that asks for recording to start whenever the holster-aware sensor
 * reports an unholster event. The constructor rejects unsupported layouts first. It then fills the
 * inherited states list, and only after that the arcs list, because the single transition looks up
 * NEUTRAL by name. The only arc is a NEUTRAL-to-NEUTRAL self-loop on HOLSTER_AWARE_UNHOLSTERED
 * whose one action posts FS_RECORD_START_REQUESTED, so every unholster posts the request again and
 * the machine never leaves NEUTRAL.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.UserEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * State machine that requests for recording to start upon holster-aware sensor unholster events.
 *
 * States:
 * * NEUTRAL - initial + only state.
 *   - HOLSTER_AWARE_UNHOLSTERED events are accepted and post a FS_RECORD_START_REQUESTED event.
 */
public class HolsterAwareFastStartModel extends OperationalModel {
    enum States { NEUTRAL }

    public HolsterAwareFastStartModel(Profile profile) {
        super("Holster Aware Fast Start");

        // Construction fails with a RuntimeException naming the layout, so a VB300 or XX00 profile
        // never yields a model.
        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
        }

        insertStates(profile);
        insertTransitions(profile);
    }

    private boolean isUiLayoutSupported(DeviceUiLayout layout) {
        return !(layout == DeviceUiLayout.VB300 || layout == DeviceUiLayout.XX00);
    }

    private void insertStates(Profile profile) {
        // The true flag marks NEUTRAL as the initial state.
        states.add(new State(States.NEUTRAL, true));
    }

    private void insertTransitions(Profile profile) {
        insertNeutralStateTransitions(profile);
    }

    private void insertNeutralStateTransitions(Profile profile) {
        State neutral = getState(States.NEUTRAL);

        arcs.add(new Transition(
                neutral,
                neutral,
                UserEvent.HOLSTER_AWARE_UNHOLSTERED,
                getUnholsteredTransitionActions(profile)
        ));
    }

    private List<Action> getUnholsteredTransitionActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        actions.add(new PostEventAction(UserEvent.FS_RECORD_START_REQUESTED));

        return actions;
    }
}
