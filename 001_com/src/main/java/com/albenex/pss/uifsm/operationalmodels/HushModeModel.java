/*
 * Builds the hush-mode state machine from a profile: OFF is the initial state and ON the hushed
 * one, each with its own shutting-down state and, when safety mode is both enabled and supported,
 * a locked twin. States must be added before transitions because every transition builder fetches
 * its endpoints with getState, and both steps test the same lockedStatesRequired condition. Entry
 * actions of OFF and ON switch LED, audio and vibrator output modes, while transition actions
 * request the hush change (primary UI only) and play a haptic buzz when available. ON also drops
 * to OFF on recording start when the profile makes hush and recording mutually exclusive and asks
 * for it.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.Utils;
import com.albenex.pss.uifsm.actions.AnimateVibratorAction;
import com.albenex.pss.uifsm.actions.SetActiveModeAction;
import com.albenex.pss.uifsm.actions.SetHushModeAction;
import com.albenex.pss.uifsm.actions.SetLedBrightnessAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GenericLed;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.OperationMode;
import com.albenex.pss.uifsm.definitions.RequestSource;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HushModeModel extends OperationalModel {
    /**
     * Each SHUTTING_DOWN state records which hush side it was entered from so SYSTEM_POWERED_OFF
     * can return there; the LOCKED states exist only when safety mode is present.
     */
    private enum StateName { LOCKED_ON, LOCKED_OFF, SHUTTING_DOWN_ON, SHUTTING_DOWN_OFF, ON, OFF }

    public HushModeModel(Profile profile) {
        super("Hush Mode");

        // Profiles whose schema predates hush mode are refused with a RuntimeException carrying
        // layout, version name and capabilities, before any state is added.
        if (profile.schemaVersion.isPreHushModeSupport()) {
            throw new RuntimeException(profile.layout.name() +
                    ": Hush mode not supported - [" + profile.schemaVersion.versionName + "," + profile.schemaVersion.capabilities + "]");
        }

        addStates(profile);
        addTransitions(profile);
    }

    /**
     * Safety mode counts only when the profile both enables and supports it; either being false
     * gives false.
     */
    private boolean safetyModePresent(Profile profile) { return profile.safetyModeEnabled() && profile.safetyModeSupported(); }
    
    private boolean lockedStatesRequired(Profile profile) {
        return safetyModePresent(profile);
    }

    private void addStates(Profile profile) {
        if (lockedStatesRequired(profile)) {
            states.add(new State(StateName.LOCKED_ON));
            states.add(new State(StateName.LOCKED_OFF));
        }

        // OFF is the initial state and carries the normal-mode output setup as entry actions; ON
        // carries only the differences between hush and normal settings.
        states.add(new State(StateName.OFF, true, getOffStateEntryActions(profile), null));
        states.add(new State(StateName.ON, getOnStateEntryActions(profile), null));

        // Shutting-down states carry no actions; they only hold the hush side until power-off.
        states.add(new State(StateName.SHUTTING_DOWN_ON));
        states.add(new State(StateName.SHUTTING_DOWN_OFF));
    }

    private void addTransitions(Profile profile) {
        // Must test the same condition as addStates, otherwise getState would be asked for LOCKED
        // states that were never added.
        if (lockedStatesRequired(profile)) {
            addLockedOnStateTransitions();
            addLockedOffStateTransitions();
        }

        addOffStateTransitions(profile);
        addOnStateTransitions(profile);
        addShuttingDownOnStateTransitions();
        addShuttingDownOffStateTransitions();
    }

    private void addLockedOnStateTransitions() {
        State lockedOn = getState(StateName.LOCKED_ON);
        State lockedOff = getState(StateName.LOCKED_OFF);
        State on = getState(StateName.ON);

        // While locked, HUSH_MODE_OFF only moves between the locked twins, and these arcs carry no
        // actions; leaving the lock through safety mode off, safety mode disabled or system start
        // lands in the unlocked state of the same hush side, here ON.
        arcs.add(new Transition(lockedOn, lockedOff, SystemEvent.HUSH_MODE_OFF));
        arcs.add(new Transition(lockedOn, on, SystemEvent.SAFETY_MODE_OFF));
        arcs.add(new Transition(lockedOn, on, UserEvent.SAFETY_MODE_DISABLED));
        arcs.add(new Transition(lockedOn, on, SystemEvent.SYSTEM_STARTED));
    }

    private void addLockedOffStateTransitions() {
        State lockedOff = getState(StateName.LOCKED_OFF);
        State lockedOn = getState(StateName.LOCKED_ON);
        State off = getState(StateName.OFF);

        // Mirror of LOCKED_ON: HUSH_MODE_ON moves to LOCKED_ON, and the three unlock events return
        // to OFF.
        arcs.add(new Transition(lockedOff, lockedOn, SystemEvent.HUSH_MODE_ON));
        arcs.add(new Transition(lockedOff, off, SystemEvent.SAFETY_MODE_OFF)); // Reverting to not-locked with same HushModeState
        arcs.add(new Transition(lockedOff, off, UserEvent.SAFETY_MODE_DISABLED));
        arcs.add(new Transition(lockedOff, off, SystemEvent.SYSTEM_STARTED));
    }

    private void addOffStateTransitions(Profile profile) {
        State off = getState(StateName.OFF);
        State on = getState(StateName.ON);
        State shuttingDown = getState(StateName.SHUTTING_DOWN_OFF);

        if (lockedStatesRequired(profile)) {
            State lockedOff = getState(StateName.LOCKED_OFF);

            if (safetyModePresent(profile)) {
                // SAFETY_MODE_ON locks without changing the hush side: OFF goes to LOCKED_OFF.
                arcs.add(new Transition(off, lockedOff, SystemEvent.SAFETY_MODE_ON));
            }
        }

        // User Commands
        if (profile.gesturesSupported()) {
            // Both ENTER_COVERT_MODE and TOGGLE_COVERT_MODE gestures move OFF to ON;
            // Utils.getGestureTransitions builds the arcs for the intent and takes their action
            // list from the given factory, which receives the profile and gesture source.
            arcs.addAll(Utils.getGestureTransitions(profile, off, on, GestureIntent.ENTER_COVERT_MODE, HushModeModel::getUserEnterCovertModeGestureActions));
            arcs.addAll(Utils.getGestureTransitions(profile, off, on, GestureIntent.TOGGLE_COVERT_MODE, HushModeModel::getUserEnterCovertModeGestureActions));
        }

        // System Events
        arcs.add(new Transition(off, on, SystemEvent.HUSH_MODE_ON, getSystemHushOnTransitionActions(profile)));

        // A config reinitialisation while OFF is a self-loop with no actions, whereas in ON the
        // same event exits hush mode.
        arcs.add(new Transition(off, off, SystemEvent.CONFIG_REINITIALIZED));

        // Shutdown from OFF goes to SHUTTING_DOWN_OFF so that power-off returns to OFF.
        arcs.add(new Transition(off, shuttingDown, SystemEvent.SYSTEM_SHUTTING_DOWN));
    }

    private void addOnStateTransitions(Profile profile) {
        State on = getState(StateName.ON);
        State off = getState(StateName.OFF);
        State shuttingDown = getState(StateName.SHUTTING_DOWN_ON);

        if (lockedStatesRequired(profile)) {
            State lockedOn = getState(StateName.LOCKED_ON);

            if (safetyModePresent(profile)) {
                arcs.add(new Transition(on, lockedOn, SystemEvent.SAFETY_MODE_ON));
            }
        }

        // User Commands
        if (profile.gesturesSupported()) {
            // From ON, EXIT_COVERT_MODE and TOGGLE_COVERT_MODE gestures move to OFF with the exit
            // actions; together with the OFF arcs, TOGGLE alternates between the two states.
            arcs.addAll(Utils.getGestureTransitions(profile, on, off, GestureIntent.EXIT_COVERT_MODE, HushModeModel::getUserExitCovertModeGestureActions));
            arcs.addAll(Utils.getGestureTransitions(profile, on, off, GestureIntent.TOGGLE_COVERT_MODE, HushModeModel::getUserExitCovertModeGestureActions));
        }

        // System Events
        if (profile.mutuallyExclusiveHushAndRecordingSupported()
                && Boolean.TRUE.equals(profile.disableHushModeOnRecordingStart)) {
            // Transition when recording has started
            arcs.add(new Transition(on, off, SystemEvent.RECORDING_STARTED, getRecordingStartedTransitionActions(profile)));
        }

        // Transitions when Hush Mode turns off
        arcs.add(new Transition(on, off, SystemEvent.HUSH_MODE_OFF, getSystemHushOffTransitionActions(profile)));
        // Transition when we detect USB connection
        arcs.add(new Transition(on, off, SystemEvent.USB_CONNECTED, getSystemHushOffTransitionActions(profile)));
        // Transition when we detect that the config partition has been updated
        arcs.add(new Transition(on, off, SystemEvent.CONFIG_REINITIALIZED, getSystemHushOffTransitionActions(profile)));

        // Shutdown from ON goes to SHUTTING_DOWN_ON, whose power-off arc returns to ON, keeping
        // the hush side across the shutdown sequence.
        arcs.add(new Transition(on, shuttingDown, SystemEvent.SYSTEM_SHUTTING_DOWN));
    }

    private void addShuttingDownOnStateTransitions() {
        State shuttingDown = getState(StateName.SHUTTING_DOWN_ON);
        State on = getState(StateName.ON);

        arcs.add(new Transition(shuttingDown, on, SystemEvent.SYSTEM_POWERED_OFF));
    }

    private void addShuttingDownOffStateTransitions() {
        State shuttingDown = getState(StateName.SHUTTING_DOWN_OFF);
        State off = getState(StateName.OFF);

        arcs.add(new Transition(shuttingDown, off, SystemEvent.SYSTEM_POWERED_OFF));
    }

    // =================== Actions ===================
    private static List<Action> getOffStateEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        // XX00 has a single camera LED switch; the else branch handles LEDs, brightness, audio and
        // haptics separately.
        if (profile.layout == DeviceUiLayout.XX00) {
            // Boolean.TRUE.equals makes a null setting count as disabled, so null gives
            // OUTPUT_DISABLED rather than a NullPointerException from unboxing.
            OperationMode mode = Boolean.TRUE.equals(profile.normalMode.xCamera.ledsEnabled) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
            actions.add(SetActiveModeAction.set_leds_mode(mode));
        } else {
            OperationMode mode = Boolean.TRUE.equals(profile.normalMode.leds.enabled) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
            actions.add(SetActiveModeAction.set_leds_mode(mode));

            // Normal brightness is set only when LEDs are active; disabled LEDs get no brightness
            // action.
            if (mode == OperationMode.NORMAL) {
                actions.add(new SetLedBrightnessAction(GenericLed.ALL_INTERNAL, profile.normalMode.leds.brightness, OperationMode.NORMAL));
            }

            // Audio and vibrator modes are set only when the profile reports that output
            // available, reusing the mode variable.
            if (profile.audioOutputAvailable()) {
                mode = Boolean.TRUE.equals(profile.normalMode.audio.enabled) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
                actions.add(SetActiveModeAction.set_audio_mode(mode));
            }
            
            if (profile.hapticFeedbackAvailable()) {
                mode = Boolean.TRUE.equals(profile.normalMode.hapticFeedback.enabled) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
                actions.add(SetActiveModeAction.set_vibrator_mode(mode));
            }
        }

        return actions;
    }

    /**
     * Unlike OFF entry, ON entry emits a mode change only for outputs whose hush setting differs
     * from the normal one.
     */
    private static List<Action> getOnStateEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        if (profile.layout == DeviceUiLayout.XX00) {
            // UI :: LEDs
            Boolean normal = profile.normalMode.xCamera.ledsEnabled;
            Boolean hush = profile.hushMode.xCamera.ledsEnabled;
            OperationMode mode = Boolean.TRUE.equals(hush) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
            // Example: normal true and hush false gives set_leds_mode(OUTPUT_DISABLED); both true
            // gives no action; normal null and hush false differ under Objects.equals, so
            // OUTPUT_DISABLED is still emitted.
            if (!Objects.equals(normal, hush)) {
                actions.add(SetActiveModeAction.set_leds_mode(mode));
            }
        } else {
            // UI :: LEDs
            Boolean normal = profile.normalMode.leds.enabled;
            Boolean hush = profile.hushMode.leds.enabled;
            OperationMode mode = Boolean.TRUE.equals(hush) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
            if (!Objects.equals(normal, hush)) {
                actions.add(SetActiveModeAction.set_leds_mode(mode));
            }
            // Hush brightness is applied whenever hush LEDs are enabled, even when the mode action
            // was skipped because both settings matched.
            if (Boolean.TRUE.equals(hush)) {
                actions.add(new SetLedBrightnessAction(GenericLed.ALL_INTERNAL, profile.hushMode.leds.brightness, OperationMode.NORMAL));
            }

            // UI :: Audio
            if (profile.audioOutputAvailable()) {
                // The normal, hush and mode variables are reused for audio and then haptics, each
                // compared the same way as the LEDs.
                normal = profile.normalMode.audio.enabled;
                hush = profile.hushMode.audio.enabled;
                mode = Boolean.TRUE.equals(hush) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
                if (!Objects.equals(normal, hush)) {
                    actions.add(SetActiveModeAction.set_audio_mode(mode));
                }
            }

            // UI :: Haptic
            if (profile.hapticFeedbackAvailable()) {
                normal = profile.normalMode.hapticFeedback.enabled;
                hush = profile.hushMode.hapticFeedback.enabled;
                mode = Boolean.TRUE.equals(hush) ? OperationMode.NORMAL : OperationMode.OUTPUT_DISABLED;
                if (!Objects.equals(normal, hush)) {
                    actions.add(SetActiveModeAction.set_vibrator_mode(mode));
                }
            }
        }

        return actions;
    }

    /**
     * Only a primary UI issues the hush request, marked as coming from the user; any UI with
     * haptics confirms the gesture with a HAPTIC_BUZZ animation in NORMAL mode.
     */
    private static List<Action> getUserEnterCovertModeGestureActions(Profile profile, GestureSource gestureSource) {
        List<Action> actions = new ArrayList<>();

        if (profile.isPrimaryUi()) {
            actions.add(new SetHushModeAction(RequestSource.USER, true));
        }

        if (profile.hapticFeedbackAvailable()) {
            actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ, 1, OperationMode.NORMAL));
        }

        return actions;
    }

    /**
     * Same shape as the gesture actions, but the request is marked SYSTEM; used for the
     * HUSH_MODE_ON arc out of OFF.
     */
    private static List<Action> getSystemHushOnTransitionActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        if (profile.isPrimaryUi()) {
            actions.add(new SetHushModeAction(RequestSource.SYSTEM, true));
        }

        if (profile.hapticFeedbackAvailable()) {
            actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ, 1, OperationMode.NORMAL));
        }

        return actions;
    }

    private static List<Action> getUserExitCovertModeGestureActions(Profile profile, GestureSource gestureSource) {
        List<Action> actions = new ArrayList<>();

        if (profile.isPrimaryUi()) {
            actions.add(new SetHushModeAction(RequestSource.USER, false));
        }

        if (profile.hapticFeedbackAvailable()) {
            actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ, 1, OperationMode.NORMAL));
        }

        return actions;
    }

    /**
     * Shared by the HUSH_MODE_OFF, USB_CONNECTED and CONFIG_REINITIALIZED arcs out of ON.
     */
    private static List<Action> getSystemHushOffTransitionActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        if (profile.isPrimaryUi()) {
            actions.add(new SetHushModeAction(RequestSource.SYSTEM, false));
        }

        if (profile.hapticFeedbackAvailable()) {
            actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ, 1, OperationMode.NORMAL));
        }

        return actions;
    }

    /**
     * Like the system hush-off actions, but the request also carries RECORDING_STARTED as its
     * cause.
     */
    private static List<Action> getRecordingStartedTransitionActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        if (profile.isPrimaryUi()) {
            actions.add(new SetHushModeAction(RequestSource.SYSTEM, false, SystemEvent.RECORDING_STARTED));
        }

        if (profile.hapticFeedbackAvailable()) {
            actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ, 1, OperationMode.NORMAL));
        }

        return actions;
    }
}
