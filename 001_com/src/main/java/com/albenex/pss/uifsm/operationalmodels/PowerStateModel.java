/*
 * Tracks whether the system is on or off from system events and attaches gesture-driven actions
 * for pairing peripherals and shutting down. SYSTEM_OFF moves to SYSTEM_ON on either start event,
 * and SYSTEM_SHUTTING_DOWN moves it back. Gesture arcs come from Utils.getGestureTransitions,
 * which receives the profile, the source state, a gesture intent and a method reference that
 * builds the action list from the profile and gesture source. Pairing gestures exist only on
 * schemas not flagged as pre-BLE support.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.Utils;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;

import java.util.ArrayList;
import java.util.List;

public class PowerStateModel extends OperationalModel {
    private enum StateName {
        SYSTEM_OFF,
        SYSTEM_ON
    }

    /**
     * insertStates must run first, because every transition method resolves its states by name
     * with getState.
     */
    public PowerStateModel(Profile profile) {
        super("Power State");
        insertStates(profile);
        insertTransitions(profile);
    }

    private void insertStates(Profile profile) {
        states.add(new State(StateName.SYSTEM_OFF, true));
        states.add(new State(StateName.SYSTEM_ON));
    }

    private void insertTransitions(Profile profile) {
        insertSystemOffStateTransitions(profile);
        insertSystemOnStateTransitions(profile);
    }

    private void insertSystemOffStateTransitions(Profile profile) {
        State systemOff = getState(StateName.SYSTEM_OFF);
        State systemOn = getState(StateName.SYSTEM_ON);

        // Either event on its own turns the system on; both arcs have the same endpoints.
        arcs.add(new Transition(systemOff, systemOn, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
        arcs.add(new Transition(systemOff, systemOn, SystemEvent.CONFIG_REINITIALIZED));

        if(!profile.schemaVersion.isPreBleSupport()) {
            // Pair with peripheral
            arcs.addAll(Utils.getGestureTransitions(profile, systemOff, GestureIntent.PAIR_PERIPHERAL, PowerStateModel::getFastStartPairPeripheralsGestureActions));

            // Bypass peripheral pairing warning.
            arcs.addAll(Utils.getGestureTransitions(profile, systemOff, GestureIntent.BYPASS_PERIPHERAL_WARNING, PowerStateModel::getFastStartBypassPeripheralPairingGestureActions));
        }
    }

    private void insertSystemOnStateTransitions(Profile profile) {
        State systemOn = getState(StateName.SYSTEM_ON);
        State systemOff = getState(StateName.SYSTEM_OFF);

        // Pairing gestures are offered in both power states under the same schema check. The
        // shutdown gesture below is added whatever the schema, but only from SYSTEM_ON.
        if(!profile.schemaVersion.isPreBleSupport()) {

            // Pair with peripheral
            arcs.addAll(Utils.getGestureTransitions(profile, systemOn, GestureIntent.PAIR_PERIPHERAL, PowerStateModel::getPairPeripheralsGestureActions));

            // Bypass peripheral pairing warning.
            arcs.addAll(Utils.getGestureTransitions(profile, systemOn, GestureIntent.BYPASS_PERIPHERAL_WARNING, PowerStateModel::getBypassPeripheralPairingGestureActions));
        }
        // Shutdown
        arcs.add(new Transition(systemOn, systemOff, SystemEvent.SYSTEM_SHUTTING_DOWN));

        // Powered down using a gesture.
        arcs.addAll(Utils.getGestureTransitions(profile, systemOn, GestureIntent.SHUTDOWN, PowerStateModel::getShutdownGestureActions));
    }

    /**
     * Ignores both parameters. It takes them only so that it fits the builder shape that
     * Utils.getGestureTransitions is given.
     */
    private static List<Action> getShutdownGestureActions(Profile profile, GestureSource source) {
        List<Action> actions = new ArrayList<>();
        actions.add(Action.SimpleActions.SHUTDOWN);
        return actions;
    }

    /**
     * Off-state pairing: START_PAIRING followed by a posted FS_ACTION_PENDING event. The on-state
     * builder below is the same list without the post.
     */
    private static List<Action> getFastStartPairPeripheralsGestureActions(Profile profile, GestureSource gestureSource) {
        List<Action> actions = new ArrayList<>();
        actions.add(Action.SimpleActions.START_PAIRING);
        actions.add(new PostEventAction(UserEvent.FS_ACTION_PENDING));
        return actions;
    }

    private static List<Action> getPairPeripheralsGestureActions(Profile profile, GestureSource gestureSource) {
        List<Action> actions = new ArrayList<>();
        actions.add(Action.SimpleActions.START_PAIRING);
        return actions;
    }

    /**
     * Same pattern as pairing: CANCEL_PAIRING_REQUIREMENT, then FS_ACTION_PENDING, with the post
     * only in this off-state version.
     */
    private static List<Action> getFastStartBypassPeripheralPairingGestureActions(Profile profile, GestureSource gestureSource) {
        List<Action> actions = new ArrayList<>();
        actions.add(Action.SimpleActions.CANCEL_PAIRING_REQUIREMENT);
        actions.add(new PostEventAction(UserEvent.FS_ACTION_PENDING));
        return actions;
    }

    private static List<Action> getBypassPeripheralPairingGestureActions(Profile profile, GestureSource gestureSource) {
        List<Action> actions = new ArrayList<>();
        actions.add(Action.SimpleActions.CANCEL_PAIRING_REQUIREMENT);
        return actions;
    }
}
