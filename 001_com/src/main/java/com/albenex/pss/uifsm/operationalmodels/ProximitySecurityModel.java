/*
 * Builds a state machine for the proximity security feature on top of OperationalModel, filling
 * the inherited states and arcs collections from a Profile. After a layout check, the constructor
 * registers four states and then the arcs out of each one. A gesture with the CONNECT_PERIPHERAL
 * intent starts connecting. System events about wireless device connections move the machine into
 * and out of WINDOW_OPEN. While that state is active, the BLUE1 LED is lit, and when the profile
 * enables the alarm, a seconds timer fires TIMEOUT arcs that play a tone or buzz the vibrator.
 * Shutdown returns the machine to FAST_START.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.Utils;
import com.albenex.pss.uifsm.actions.AnimateLedAction;
import com.albenex.pss.uifsm.actions.AnimateVibratorAction;
import com.albenex.pss.uifsm.actions.ClearLedAnimationAction;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.TimeBase;
import com.albenex.pss.uifsm.definitions.UserEvent;
import com.albenex.pss.uifsm.definitions.Vb400Led;

import java.util.ArrayList;
import java.util.List;

/**
 * An operational model for the proximity security feature.
 */
public class ProximitySecurityModel extends OperationalModel {

    /**
     * State names.
     */
    enum StateName {
        /**
         * Fast start - just ready to connect on a gesture event.
         */
        FAST_START,

        /**
         * Fast start - a gesture has started connecting and the action is pending.
         */
        FAST_START_ACTION_PENDING,

        /**
         * Connection allowed but no connection is in progress.
         */
        IDLE,

        /**
         * A wireless device connection is in progress.
         */
        WINDOW_OPEN
    }

    /**
     * Construct the operational model for proximity security feature.
     *
     * @param profile configuration profile
     */
    public ProximitySecurityModel(Profile profile) {
        super("Proximity Security");
        // The layout is checked before anything is built, so an unsupported layout throws before
        // any state or arc is added.
        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported device UI layout: " +
                profile.layout.name());
        }
        // States are registered before transitions because each transition builder fetches its
        // endpoints through getState.
        addStates(profile);
        addTransitions(profile);
    }

    private void addStates(Profile profile) {
        // FAST_START is the only state in this model built with the flag set to true; the other
        // states use the other constructors.
        states.add(new State(StateName.FAST_START, true));
        states.add(new State(StateName.FAST_START_ACTION_PENDING));
        states.add(new State(StateName.IDLE));

        // WINDOW_OPEN is the only state here with entry and exit action lists, and both lists
        // depend on the profile's alarm flag.
        states.add(new State(StateName.WINDOW_OPEN,
            getWindowOpenEntryActions(profile),
            getWindowOpenExitActions(profile)));
    }

    private void addTransitions(Profile profile) {
        addFastStartStateTransitions(profile);
        addFastStartActionPendingStateTransitions(profile);
        addIdleStateTransitions(profile);
        addWindowOpenStateTransitions(profile);
    }

    private void addFastStartStateTransitions(Profile profile) {
        State fastStart = getState(StateName.FAST_START);
        State fastStartActionPending = getState(StateName.FAST_START_ACTION_PENDING);
        State idle = getState(StateName.IDLE);
        State windowOpen = getState(StateName.WINDOW_OPEN);

        // These gesture arcs lead from FAST_START to FAST_START_ACTION_PENDING for the
        // CONNECT_PERIPHERAL intent, and getFastStartGestureActions supplies the actions for each
        // gesture source.
        arcs.addAll(Utils.getGestureTransitions(profile,
            fastStart,
            fastStartActionPending,
            GestureIntent.CONNECT_PERIPHERAL,
            ProximitySecurityModel::getFastStartGestureActions));
        // Either a configuration reinitialisation or the end of start-up event handling moves the
        // machine from fast start into normal IDLE operation.
        arcs.add(new Transition(fastStart, idle, SystemEvent.CONFIG_REINITIALIZED));
        arcs.add(new Transition(fastStart, idle, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
        // A connection started by some other path still opens the window straight from FAST_START,
        // without passing through the pending state.
        arcs.add(new Transition(fastStart, windowOpen, SystemEvent.WIRELESS_DEVICE_CONNECT_STARTED));
    }

    private void addFastStartActionPendingStateTransitions(Profile profile) {
        State fastStartActionPending = getState(StateName.FAST_START_ACTION_PENDING);
        State idle = getState(StateName.IDLE);
        State windowOpen = getState(StateName.WINDOW_OPEN);

        // Unlike FAST_START, this state has no CONFIG_REINITIALIZED arc; only the end of start-up
        // handling takes it to IDLE.
        arcs.add(new Transition(fastStartActionPending, idle, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
        arcs.add(new Transition(fastStartActionPending, windowOpen, SystemEvent.WIRELESS_DEVICE_CONNECT_STARTED));
    }

    private void addIdleStateTransitions(Profile profile) {
        State idle = getState(StateName.IDLE);
        State windowOpen = getState(StateName.WINDOW_OPEN);
        State fastStart = getState(StateName.FAST_START);

        // This overload is given no target state, and its actions come from getGestureActions,
        // which starts connecting but posts no FS_ACTION_PENDING event.
        arcs.addAll(Utils.getGestureTransitions(profile,
            idle,
            GestureIntent.CONNECT_PERIPHERAL,
            ProximitySecurityModel::getGestureActions));
        arcs.add(new Transition(idle, windowOpen, SystemEvent.WIRELESS_DEVICE_CONNECT_STARTED));
        // Shutdown from IDLE or WINDOW_OPEN returns the machine to FAST_START.
        arcs.add(new Transition(idle, fastStart, SystemEvent.SYSTEM_SHUTTING_DOWN));
    }

    private void addWindowOpenStateTransitions(Profile profile) {
        State windowOpen = getState(StateName.WINDOW_OPEN);
        State idle = getState(StateName.IDLE);
        State fastStart = getState(StateName.FAST_START);

        // The TIMEOUT arc exists only when the alarm is enabled, which matches the timer started
        // on entry and cancelled on exit under the same flag; with the alarm disabled, no timer is
        // started and no TIMEOUT arc is registered.
        if (profile.proximitySecurity.alarm.enabled) {
            arcs.add(new Transition(windowOpen, windowOpen,
                SystemEvent.TIMEOUT,
                getWindowOpenTimeoutActions(profile)));
        }

        // A connection that finishes and one that fails both close the window back to IDLE, and
        // the exit actions run either way.
        arcs.add(new Transition(windowOpen, idle, SystemEvent.WIRELESS_DEVICE_CONNECT_FINISHED));
        arcs.add(new Transition(windowOpen, idle, SystemEvent.WIRELESS_DEVICE_CONNECT_FAILED));
        arcs.add(new Transition(windowOpen, fastStart, SystemEvent.SYSTEM_SHUTTING_DOWN));
    }

    /**
     * The LED animation is always added first and the timer second. For example, with the alarm
     * enabled and an interval of 30, entry lights BLUE1 and starts a 30-second timer.
     */
    private static List<Action> getWindowOpenEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        actions.add(new AnimateLedAction(Vb400Led.BLUE1,
            AnimationLibrary.AnimationName.AUDIO_MUTED_SOLID));

        if (profile.proximitySecurity.alarm.enabled) {
            actions.add(StartTimerAction.getAction(
                profile.proximitySecurity.alarm.alarmIntervalSeconds.intValue(),
                TimeBase.SECONDS,
                profile));
        }

        return actions;
    }

    private static List<Action> getWindowOpenExitActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        // This clears the BLUE1 animation set on entry, and CANCEL_TIMER follows under the same
        // flag that started the timer.
        actions.add(ClearLedAnimationAction.getAction(Vb400Led.BLUE1, profile));

        if (profile.proximitySecurity.alarm.enabled) {
            actions.add(Action.SimpleActions.CANCEL_TIMER);
        }

        return actions;
    }

    /**
     * Each alarm action needs both the device capability and its setting. With audio output
     * available but the audio alarm disabled, no tone is added. If neither action qualifies, the
     * TIMEOUT arc carries an empty list.
     */
    private static List<Action> getWindowOpenTimeoutActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        if (profile.audioOutputAvailable() && profile.proximitySecurity.alarm.audio.enabled) {
            actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.BOOKMARK));
        }
        if (profile.hapticFeedbackAvailable() && profile.proximitySecurity.alarm.hapticFeedback.enabled) {
            actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ));
        }
        return actions;
    }

    /**
     * START_CONNECTING is added before FS_ACTION_PENDING is posted. Both parameters go unused;
     * they only match the shape that the method reference passed to Utils.getGestureTransitions
     * needs.
     */
    private static List<Action> getFastStartGestureActions(Profile profile, GestureSource gestureSource) {
        List<Action> actions = new ArrayList<>();

        actions.add(Action.SimpleActions.START_CONNECTING);
        actions.add(new PostEventAction(UserEvent.FS_ACTION_PENDING));

        return actions;
    }

    private static List<Action> getGestureActions(Profile profile, GestureSource gestureSource) {
        List<Action> actions = new ArrayList<>();

        actions.add(Action.SimpleActions.START_CONNECTING);

        return actions;
    }

    /**
     * Only VB300 and XX00 are rejected; every other layout passes.
     */
    private boolean isUiLayoutSupported(DeviceUiLayout layout) {
        if (layout == DeviceUiLayout.VB300 || layout == DeviceUiLayout.XX00) return false;
        return true;
    }
}
