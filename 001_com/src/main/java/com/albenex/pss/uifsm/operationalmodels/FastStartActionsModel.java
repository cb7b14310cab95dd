/*
 * Builds a start-up state machine that tracks which fast-start action came before the system
 * finished starting. From NEUTRAL, a pending action, a recording start or a direct start leads to
 * ACTION_PENDING, RECORDER_ACTION_PENDING or SYSTEM_STARTED respectively. Shutdown brings every
 * state except LOCKED and NEUTRAL back to NEUTRAL. LOCKED and its arcs exist only when safety mode
 * is both enabled and supported. ACTION_PENDING lights the RED1 and GREEN1 LEDs on entry and
 * clears them on exit.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.AnimateLedAction;
import com.albenex.pss.uifsm.actions.ClearLedAnimationAction;
import com.albenex.pss.uifsm.definitions.CustomSystemEvent;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;
import com.albenex.pss.uifsm.definitions.Vb400Led;

import java.util.ArrayList;
import java.util.List;

public class FastStartActionsModel extends OperationalModel {

    private enum StateName {
        LOCKED,
        NEUTRAL,
        ACTION_PENDING,
        RECORDER_ACTION_PENDING,
        SYSTEM_STARTED,
        RECORDER_STARTED
    }

    public FastStartActionsModel(Profile profile) {
        super("Starting Up UI");

        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
        }

        insertStates(profile);
        insertTransitions(profile);
    }

    private boolean isUiLayoutSupported(DeviceUiLayout uiLayout) {
        if (uiLayout == DeviceUiLayout.XX00) {
            return false;
        }
        return true;
    }

    /**
     * NEUTRAL is the only state built with the true flag. ACTION_PENDING is the only state given
     * entry and exit action lists.
     */
    private void insertStates(Profile profile) {
        if (lockedStateRequired(profile)) {
            states.add(new State(StateName.LOCKED));
        }
        states.add(new State(StateName.NEUTRAL, true));
        states.add(new State(StateName.ACTION_PENDING, getActionPendingEntryActions(profile), getActionPendingExitActions(profile)));
        states.add(new State(StateName.RECORDER_ACTION_PENDING));
        states.add(new State(StateName.SYSTEM_STARTED));
        states.add(new State(StateName.RECORDER_STARTED));
    }

    private void insertTransitions(Profile profile) {
        if (lockedStateRequired(profile)) {
            insertLockedStateTransitions(profile);
        }
        insertNeutralStateTransitions(profile);
        insertActionPendingStateTransitions(profile);
        insertRecorderActionPendingStateTransitions(profile);
        insertSystemStartedStateTransitions(profile);
        insertRecorderStartedStateTransitions(profile);
    }

    /**
     * Both conditions must hold. An enabled but unsupported safety mode leaves the machine without
     * LOCKED.
     */
    private boolean safetyModePresent(Profile profile) {
        return profile.safetyModeEnabled() && profile.safetyModeSupported();
    }

    private boolean lockedStateRequired(Profile profile) {
        return safetyModePresent(profile);
    }

    private void insertLockedStateTransitions(Profile profile) {
        State lockedState = getState(StateName.LOCKED);
        State neutralState = getState(StateName.NEUTRAL);
        State actionPendingState = getState(StateName.ACTION_PENDING);

        if (safetyModePresent(profile)) {
            // Safety mode turning off while locked returns to NEUTRAL; the pending LED indication
            // waits for a fast-start action.
            arcs.add(new Transition(lockedState, neutralState, SystemEvent.SAFETY_MODE_OFF));
            arcs.add(new Transition(lockedState, neutralState, UserEvent.SAFETY_MODE_DISABLED));
            // A SYSTEM_STARTED event also unlocks the machine, leading to NEUTRAL rather than to a
            // started state.
            arcs.add(new Transition(lockedState, neutralState, SystemEvent.SYSTEM_STARTED));
        }
    }

    private void insertNeutralStateTransitions(Profile profile) {
        State neutralState = getState(StateName.NEUTRAL);
        State actionPendingState = getState(StateName.ACTION_PENDING);
        State recorderActionPendingState = getState(StateName.RECORDER_ACTION_PENDING);
        State systemStartedState = getState(StateName.SYSTEM_STARTED);

        if (lockedStateRequired(profile)) {
            State lockedState = getState(StateName.LOCKED);
            if (safetyModePresent(profile)) {
                // NEUTRAL is the only state with an arc into LOCKED, so SAFETY_MODE_ON is ignored
                // once an action is pending or the system has started.
                arcs.add(new Transition(neutralState, lockedState, SystemEvent.SAFETY_MODE_ON));
            }
        }

        // Either a user's pending action or VBUS being present enters ACTION_PENDING.
        arcs.add(new Transition(neutralState, actionPendingState, UserEvent.FS_ACTION_PENDING));
        arcs.add(new Transition(neutralState, actionPendingState, CustomSystemEvent.VBUS_PRESENT));

        arcs.add(new Transition(neutralState, recorderActionPendingState, UserEvent.FS_RECORDING_STARTED));
        arcs.add(new Transition(neutralState, recorderActionPendingState, UserEvent.FS_PRERECORDING_STARTED));

        // Start events handled with nothing pending lead straight to SYSTEM_STARTED.
        arcs.add(new Transition(neutralState, systemStartedState, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
        arcs.add(new Transition(neutralState, systemStartedState, SystemEvent.CONFIG_REINITIALIZED));
    }

    private void insertActionPendingStateTransitions(Profile profile) {
        State actionPendingState = getState(StateName.ACTION_PENDING);
        State neutralState = getState(StateName.NEUTRAL);
        State recorderActionPendingState = getState(StateName.RECORDER_ACTION_PENDING);
        State systemStartedState = getState(StateName.SYSTEM_STARTED);

        // A recording start while an action is pending takes precedence and moves the machine to
        // RECORDER_ACTION_PENDING.
        arcs.add(new Transition(actionPendingState, recorderActionPendingState, UserEvent.FS_RECORDING_STARTED));
        arcs.add(new Transition(actionPendingState, recorderActionPendingState, UserEvent.FS_PRERECORDING_STARTED));

        // Charger, USB, start and reinitialisation events complete the pending action. Leaving
        // ACTION_PENDING by any of these arcs runs its exit list, which clears the LEDs set on
        // entry.
        arcs.add(new Transition(actionPendingState, systemStartedState, SystemEvent.CHARGER_PRESENT_CHARGING));
        arcs.add(new Transition(actionPendingState, systemStartedState, SystemEvent.CHARGER_PRESENT_COMPLETE));
        arcs.add(new Transition(actionPendingState, systemStartedState, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(actionPendingState, systemStartedState, SystemEvent.SYSTEM_STARTED));
        arcs.add(new Transition(actionPendingState, systemStartedState, SystemEvent.CONFIG_REINITIALIZED));

        arcs.add(new Transition(actionPendingState, neutralState, SystemEvent.SYSTEM_SHUTTING_DOWN));
    }

    private void insertRecorderActionPendingStateTransitions(Profile profile) {
        State recorderActionPendingState = getState(StateName.RECORDER_ACTION_PENDING);
        State neutralState = getState(StateName.NEUTRAL);
        State recorderStartedState = getState(StateName.RECORDER_STARTED);

        // Advances only on SYSTEM_STARTED. Other start events such as SYSTEM_START_EVENTS_HANDLED
        // have no arc here.
        arcs.add(new Transition(recorderActionPendingState, recorderStartedState, SystemEvent.SYSTEM_STARTED));

        arcs.add(new Transition(recorderActionPendingState, neutralState, SystemEvent.SYSTEM_SHUTTING_DOWN));
    }

    private void insertSystemStartedStateTransitions(Profile profile) {
        State systemStartedState = getState(StateName.SYSTEM_STARTED);
        State neutralState = getState(StateName.NEUTRAL);

        // SYSTEM_STARTED and RECORDER_STARTED each stay put until shutdown returns them to
        // NEUTRAL.
        arcs.add(new Transition(systemStartedState, neutralState, SystemEvent.SYSTEM_SHUTTING_DOWN));
    }
    private void insertRecorderStartedStateTransitions(Profile profile) {
        State recorderStartedState = getState(StateName.RECORDER_STARTED);
        State neutralState = getState(StateName.NEUTRAL);

        arcs.add(new Transition(recorderStartedState, neutralState, SystemEvent.SYSTEM_SHUTTING_DOWN));
    }

    /**
     * Uses the VB400 LEDs for every accepted layout: RED1 is lit solid and GREEN1 dimmed.
     */
    static List<Action> getActionPendingEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        actions.add(new AnimateLedAction(Vb400Led.RED1, AnimationLibrary.AnimationName.SOLID));
        actions.add(new AnimateLedAction(Vb400Led.GREEN1, AnimationLibrary.AnimationName.SOLID_DIMMED));

        return actions;
    }

    /**
     * Clears the same two LEDs that the entry list lit, through the profile-aware
     * ClearLedAnimationAction factory.
     */
    static List<Action> getActionPendingExitActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED1, profile));
        actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, profile));

        return actions;
    }
}
