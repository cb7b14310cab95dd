/*
 * Builds a three-state machine that reports fast-start status. It moves from INITIAL to ON or OFF,
 * and each move into ON or OFF carries a SetFastStartStatusAction tagged with the event that
 * caused it. The INITIAL-to-OFF arc is the only one that carries no action. Construction fails for
 * the XX00 layout and for schema versions older than fast-start reporting.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.SetFastStartStatusAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SwitchState;
import com.albenex.pss.uifsm.definitions.SystemEvent;

import java.util.ArrayList;
import java.util.List;

public class EarlyUiStatusModel extends OperationalModel {

    private enum StateName {
        INITIAL,
        ON,
        OFF,
    }

    public EarlyUiStatusModel(Profile profile) {
        super("Early Ui Status");

        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
        }

        // Checked after the layout, so an XX00 profile reports the layout error first.
        if (profile.schemaVersion.isPreFastStartReportingSupport()) {
            throw new RuntimeException("Early Ui reporting is not supported");
        }

        insertStates(profile);
        insertTransitions(profile);
    }

    /**
     * Rejects only XX00; every other layout is accepted.
     */
    public boolean isUiLayoutSupported(DeviceUiLayout uiLayout) {
        if (uiLayout == DeviceUiLayout.XX00) {
            return false;
        }
        return true;
    }

    private void insertStates(Profile profile) {
        states.add(new State(StateName.INITIAL, true));
        states.add(new State(StateName.ON));
        states.add(new State(StateName.OFF));
    }

    private void insertTransitions(Profile profile) {
        insertInitialStateTransitions(profile);
        insertOnStateTransitions(profile);
        insertOffStateTransitions(profile);
    }

    private void insertInitialStateTransitions(Profile profile) {
        State initialState = getState(StateName.INITIAL);
        State onState = getState(StateName.ON);
        State offState = getState(StateName.OFF);

        // A cold start sets the status to ON and records CONFIG_COLD_START as its source. A
        // reinitialisation from INITIAL goes to OFF without setting any status.
        arcs.add(new Transition(initialState, onState, SystemEvent.CONFIG_COLD_START, getFastStartRunningTransitionActions(profile, SystemEvent.CONFIG_COLD_START)));
        arcs.add(new Transition(initialState, offState, SystemEvent.CONFIG_REINITIALIZED));
    }

    private void insertOnStateTransitions(Profile profile) {
        State onState = getState(StateName.ON);
        State offState = getState(StateName.OFF);

        // Both exits from ON set the status to OFF, each tagged with its own triggering event.
        arcs.add(new Transition(onState, offState, SystemEvent.SYSTEM_START_EVENTS_HANDLED, getFastStartStoppedTransitionActions(profile, SystemEvent.SYSTEM_START_EVENTS_HANDLED)));
        arcs.add(new Transition(onState, offState, SystemEvent.CONFIG_REINITIALIZED, getFastStartStoppedTransitionActions(profile, SystemEvent.CONFIG_REINITIALIZED)));
    }

    private void insertOffStateTransitions(Profile profile) {
        State offState = getState(StateName.OFF);
        State onState = getState(StateName.ON);

        // Shutdown switches the status back to ON. Example: CONFIG_COLD_START leads to ON,
        // SYSTEM_START_EVENTS_HANDLED to OFF, and SYSTEM_SHUTTING_DOWN to ON again, with each step
        // emitting one status action.
        arcs.add(new Transition(offState, onState, SystemEvent.SYSTEM_SHUTTING_DOWN, getFastStartRunningTransitionActions(profile, SystemEvent.SYSTEM_SHUTTING_DOWN)));
    }

    private static List<Action> getFastStartRunningTransitionActions(Profile profile, SystemEvent sourceEvent) {
        List<Action> actions = new ArrayList<>();
        actions.add(new SetFastStartStatusAction(SwitchState.ON, sourceEvent));
        return actions;
    }

    private static List<Action> getFastStartStoppedTransitionActions(Profile profile, SystemEvent sourceEvent) {
        List<Action> actions = new ArrayList<>();
        actions.add(new SetFastStartStatusAction(SwitchState.OFF, sourceEvent));
        return actions;
    }
}
