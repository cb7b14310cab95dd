/*
 * Builds a three-state machine that tracks a device's safety mode: off, on, and a locked state
 * that waits after a user asks for a change. The constructor rejects profiles whose schema
 * predates safety mode or whose layout is unsupported, then adds states before transitions. From
 * off or on, system confirmation events move directly between the two. Enter, exit or toggle
 * gestures move into locked and issue a USER-sourced safety mode request, and locked leaves when
 * the system reports the mode on or off. While on, charger-present events exit straight to off.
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
import com.albenex.pss.uifsm.actions.SetSafetyModeAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.RequestSource;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;

import java.util.ArrayList;
import java.util.List;

public class SafetyModeStateModel extends OperationalModel {

    private enum States {
        SAFETY_OFF,
        SAFETY_ON,
        LOCKED
    }

    public SafetyModeStateModel(Profile profile) {
        super("Safety Mode State");
        // The schema check runs before the layout check, so a profile failing both reports the
        // schema error.
        if (profile.schemaVersion.isPreSafetyMode()) {
            throw new RuntimeException("Safety Mode support required");
        }
        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
        }

        // States must be in the list before transitions are built, because each transition method
        // looks them up through getState.
        insertStates(profile);
        insertTransitions(profile);
    }

    /**
     * Rejects only the two listed layouts and accepts every other layout.
     */
    public boolean isUiLayoutSupported(DeviceUiLayout layout) {
        if (layout == DeviceUiLayout.VB300 || layout == DeviceUiLayout.XX00) {
            return false;
        }
        return true;
    }


    private void insertStates(Profile profile) {
        states.add(new State(States.SAFETY_OFF, true));
        states.add(new State(States.SAFETY_ON));
        states.add(new State(States.LOCKED));
    }

    private void insertTransitions(Profile profile) {
        insertSafetyOnStateTransitions(profile);
        insertSafetyOffStateTransitions(profile);
        insertLockedStateTransitions(profile);
    }

    private void insertSafetyOffStateTransitions(Profile profile) {
        State safetyOff = getState(States.SAFETY_OFF);
        State safetyOn = getState(States.SAFETY_ON);
        State locked = getState(States.LOCKED);

        arcs.add(new Transition(safetyOff, safetyOn, SystemEvent.SAFETY_MODE_ON));
        // A user gesture only requests safety mode; the model waits in LOCKED until the system confirms
        arcs.addAll(Utils.getGestureTransitions(profile, safetyOff, locked, GestureIntent.ENTER_SAFETY_MODE, SafetyModeStateModel::getEnterSafetyModeActions));
        // The same toggle intent maps to enter actions from off, and to exit actions from on.
        arcs.addAll(Utils.getGestureTransitions(profile, safetyOff, locked, GestureIntent.TOGGLE_SAFETY_MODE, SafetyModeStateModel::getEnterSafetyModeActions));
    }

    private void insertSafetyOnStateTransitions(Profile profile) {
        State safetyOn = getState(States.SAFETY_ON);
        State safetyOff = getState(States.SAFETY_OFF);
        State locked = getState(States.LOCKED);

        arcs.add(new Transition(safetyOn, safetyOff, SystemEvent.SAFETY_MODE_OFF));
        // A user gesture only requests the exit; the model waits in LOCKED until the system confirms
        arcs.addAll(Utils.getGestureTransitions(profile, safetyOn, locked, GestureIntent.EXIT_SAFETY_MODE, SafetyModeStateModel::getExitSafetyModeActions));
        arcs.addAll(Utils.getGestureTransitions(profile, safetyOn, locked, GestureIntent.TOGGLE_SAFETY_MODE, SafetyModeStateModel::getExitSafetyModeActions));
        // Charger events skip LOCKED and go straight to SAFETY_OFF. Each call builds its own
        // action list for its transition.
        arcs.add(new Transition(safetyOn, safetyOff, SystemEvent.CHARGER_PRESENT_CHARGING, getVbusExitSafetyModeActions(profile)));
        arcs.add(new Transition(safetyOn, safetyOff, SystemEvent.CHARGER_PRESENT_COMPLETE, getVbusExitSafetyModeActions(profile)));
    }

    private void insertLockedStateTransitions(Profile profile) {
        State locked = getState(States.LOCKED);
        State safetyOff = getState(States.SAFETY_OFF);
        State safetyOn = getState(States.SAFETY_ON);

        // LOCKED resolves to whichever mode the system reports. For example, after an enter
        // gesture from SAFETY_OFF, a SAFETY_MODE_OFF event returns the model to SAFETY_OFF.
        arcs.add(new Transition(locked, safetyOff, SystemEvent.SAFETY_MODE_OFF));
        arcs.add(new Transition(locked, safetyOn, SystemEvent.SAFETY_MODE_ON));
    }

    /**
     * Returns one USER-sourced request to turn safety mode on. Its parameters match the factory
     * signature that Utils.getGestureTransitions receives.
     */
    private static List<Action> getEnterSafetyModeActions(Profile profile, GestureSource gestureSource) {
        List<Action> actions = new ArrayList<>();
        actions.add(new SetSafetyModeAction(RequestSource.USER, true));
        return actions;
    }

    private static List<Action> getExitSafetyModeActions(Profile profile, GestureSource gestureSource) {
        List<Action> actions = new ArrayList<>();
        actions.add(new SetSafetyModeAction(RequestSource.USER, false));
        return actions;
    }

    /**
     * Posts SAFETY_MODE_DISABLED first, then adds a SYSTEM-sourced request to turn the mode off,
     * in that order.
     */
    private List<Action> getVbusExitSafetyModeActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        actions.add(new PostEventAction(UserEvent.SAFETY_MODE_DISABLED));
        actions.add(new SetSafetyModeAction(RequestSource.SYSTEM, false));
        return actions;
    }
}
