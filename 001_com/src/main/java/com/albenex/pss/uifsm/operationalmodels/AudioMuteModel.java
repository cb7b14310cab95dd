/*
 * Builds a state machine for the audio input mute status, split into early states and regular
 * MUTED and UNMUTED states. In the early states, a mute or unmute gesture moves straight to the
 * opposite early state and carries the input change, feedback and posted events. In the regular
 * states, the gesture actions only request the change, and the arcs for the acknowledgement and
 * system events make the switch. CONFIG_REINITIALIZED or SYSTEM_START_EVENTS_HANDLED promotes an
 * early state to its regular counterpart, and every shutdown arc ends in the early state that
 * matches audioInitiallyMuted.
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
import com.albenex.pss.uifsm.actions.AnimateVibratorAction;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.actions.SetAudioInputMuted;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.RequestSource;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;

import java.util.ArrayList;
import java.util.List;

public class AudioMuteModel extends OperationalModel {
    private enum StateName {
        EARLY_MUTED,
        EARLY_UNMUTED,
        MUTED,
        UNMUTED
    }

    /**
     * The layout is checked first, so VB300 and XX00 profiles throw before any states or arcs
     * exist.
     */
    public AudioMuteModel (Profile profile) {
        super("Audio Mute Tracking Model");
        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
        }
        insertStates(profile);
        insertTransitions(profile);
    }

    /**
     * Exactly one early state gets a true flag: audioInitiallyMuted true flags EARLY_MUTED, and
     * false flags EARLY_UNMUTED. MUTED and UNMUTED get no flag.
     */
    private void insertStates (Profile profile) {
        states.add(new State(StateName.EARLY_MUTED, profile.audioInitiallyMuted));
        states.add(new State(StateName.EARLY_UNMUTED, !profile.audioInitiallyMuted));
        states.add(new State(StateName.MUTED));
        states.add(new State(StateName.UNMUTED));
    }

    /**
     * Call after insertStates, since every builder resolves its endpoints through getState.
     */
    private void insertTransitions (Profile profile) {
        insertEarlyMutedTransitions(profile);
        insertEarlyUnmutedTransitions(profile);
        insertMutedTransitions(profile);
        insertUnmutedTransitions(profile);
    }

    /**
     * Both the toggle intent and the explicit unmute intent lead to EARLY_UNMUTED with the same
     * actions, which unmute the input themselves. The acknowledgement and system unmute events
     * also lead there but carry no actions, so in early states feedback comes only from the
     * gesture path.
     */
    private void insertEarlyMutedTransitions (Profile profile) {
        State earlyMuted = getState(StateName.EARLY_MUTED);
        State muted = getState(StateName.MUTED);
        State earlyUnmuted = getState(StateName.EARLY_UNMUTED);
        arcs.addAll(Utils.getGestureTransitions(profile,
                earlyMuted,
                earlyUnmuted,
                GestureIntent.TOGGLE_AUDIO_MUTE,
                AudioMuteModel::getEarlyUnmuteGestureActions));
        arcs.addAll(Utils.getGestureTransitions(profile,
                earlyMuted,
                earlyUnmuted,
                GestureIntent.UNMUTE_AUDIO,
                AudioMuteModel::getEarlyUnmuteGestureActions));
        arcs.add(new Transition(earlyMuted, earlyUnmuted, SystemEvent.AUDIO_INPUT_UNMUTED_GESTURE_ACK));
        arcs.add(new Transition(earlyMuted, earlyUnmuted, SystemEvent.AUDIO_INPUT_UNMUTED_SYSTEM));
        // Either event promotes the early state to MUTED and keeps the mute status.
        arcs.add(new Transition(earlyMuted, muted, SystemEvent.CONFIG_REINITIALIZED));
        arcs.add(new Transition(earlyMuted, muted, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
        // Added only when the profile is configured unmuted; when it is configured muted,
        // EARLY_MUTED already matches and gets no shutdown arc.
        if (!profile.audioInitiallyMuted) {
            arcs.add(new Transition(earlyMuted, earlyUnmuted, SystemEvent.SYSTEM_SHUTTING_DOWN));
        }
    }

    /**
     * Gestures here only send a user unmute request. The move to UNMUTED, with its tone and
     * vibration, happens on the gesture acknowledgement arc, while a system unmute moves without
     * feedback.
     */
    private void insertMutedTransitions (Profile profile) {
        State muted = getState(StateName.MUTED);
        State earlyUnmuted = getState(StateName.EARLY_UNMUTED);
        State earlyMuted = getState(StateName.EARLY_MUTED);
        State unmuted = getState(StateName.UNMUTED);
        arcs.addAll(Utils.getGestureTransitions(profile,
                muted,
                GestureIntent.TOGGLE_AUDIO_MUTE,
                AudioMuteModel::getUnmuteGestureActions));
        arcs.addAll(Utils.getGestureTransitions(profile,
                muted,
                GestureIntent.UNMUTE_AUDIO,
                AudioMuteModel::getUnmuteGestureActions));
        arcs.add(new Transition(muted, unmuted, SystemEvent.AUDIO_INPUT_UNMUTED_GESTURE_ACK,
                getEnterUnmuteStateActions(profile)));
        arcs.add(new Transition(muted, unmuted, SystemEvent.AUDIO_INPUT_UNMUTED_SYSTEM));
        // Shutdown returns to the early state that matches the configured initial mute.
        if (profile.audioInitiallyMuted) {
            arcs.add(new Transition(muted, earlyMuted, SystemEvent.SYSTEM_SHUTTING_DOWN));
        } else {
            arcs.add(new Transition(muted, earlyUnmuted, SystemEvent.SYSTEM_SHUTTING_DOWN));
            // On a system start while muted but configured unmuted, the system unmutes the input
            // again to reconcile the device with the model.
            arcs.add(new Transition(muted, earlyUnmuted, SystemEvent.SYSTEM_STARTED, getReconcileUnmuteActions(profile)));
        }
    }

    /**
     * Mirrors the early muted arcs: toggle or mute gestures lead to EARLY_MUTED with actions that
     * mute the input, give feedback and post events, while the acknowledgement and system mute
     * events move there silently.
     */
    private void insertEarlyUnmutedTransitions (Profile profile) {
        State earlyUnmuted = getState(StateName.EARLY_UNMUTED);
        State unmuted = getState(StateName.UNMUTED);
        State earlyMuted = getState(StateName.EARLY_MUTED);
        arcs.addAll(Utils.getGestureTransitions(profile,
                earlyUnmuted,
                earlyMuted,
                GestureIntent.TOGGLE_AUDIO_MUTE,
                AudioMuteModel::getEarlyMuteGestureActions));
        arcs.addAll(Utils.getGestureTransitions(profile,
                earlyUnmuted,
                earlyMuted,
                GestureIntent.MUTE_AUDIO,
                AudioMuteModel::getEarlyMuteGestureActions));
        arcs.add(new Transition(earlyUnmuted, earlyMuted, SystemEvent.AUDIO_INPUT_MUTED_GESTURE_ACK));
        arcs.add(new Transition(earlyUnmuted, earlyMuted, SystemEvent.AUDIO_INPUT_MUTED_SYSTEM));
        arcs.add(new Transition(earlyUnmuted, unmuted, SystemEvent.CONFIG_REINITIALIZED));
        arcs.add(new Transition(earlyUnmuted, unmuted, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
        // Only when the profile is configured muted does shutdown flip this early state; otherwise
        // EARLY_UNMUTED already matches.
        if (profile.audioInitiallyMuted) {
            arcs.add(new Transition(earlyUnmuted, earlyMuted, SystemEvent.SYSTEM_SHUTTING_DOWN));
        }
    }

    /**
     * Gestures only send a user mute request. MUTED is entered with feedback on the
     * acknowledgement and silently on a system mute.
     */
    private void insertUnmutedTransitions (Profile profile) {
        State unmuted = getState(StateName.UNMUTED);
        State earlyMuted = getState(StateName.EARLY_MUTED);
        State earlyUnmuted = getState(StateName.EARLY_UNMUTED);
        State muted = getState(StateName.MUTED);
        arcs.addAll(Utils.getGestureTransitions(profile,
                unmuted,
                GestureIntent.TOGGLE_AUDIO_MUTE,
                AudioMuteModel::getMuteGestureActions));
        arcs.addAll(Utils.getGestureTransitions(profile,
                unmuted,
                GestureIntent.MUTE_AUDIO,
                AudioMuteModel::getMuteGestureActions));
        arcs.add(new Transition(unmuted, muted, SystemEvent.AUDIO_INPUT_MUTED_GESTURE_ACK,
                getEnterMuteStateActions(profile)));
        arcs.add(new Transition(unmuted, muted, SystemEvent.AUDIO_INPUT_MUTED_SYSTEM));
        // When the profile is configured muted, both shutdown and a system start while unmuted go
        // back to EARLY_MUTED. For example, UNMUTED plus SYSTEM_STARTED with audioInitiallyMuted
        // true gives EARLY_MUTED and a SYSTEM mute request.
        if (profile.audioInitiallyMuted) {
            arcs.add(new Transition(unmuted, earlyMuted, SystemEvent.SYSTEM_SHUTTING_DOWN));
            arcs.add(new Transition(unmuted, earlyMuted, SystemEvent.SYSTEM_STARTED, getReconcileMuteActions(profile)));
        } else {
            arcs.add(new Transition(unmuted, earlyUnmuted, SystemEvent.SYSTEM_SHUTTING_DOWN));
        }
    }

    /**
     * Runs in order: the user mute request first, then the mute tone and vibration, then
     * FS_ACTION_PENDING, followed by FS_AUDIO_MUTED.
     */
    private static List<Action> getEarlyEnterMuteStateActions (Profile profile) {
        List<Action> actions = new ArrayList<>();
        actions.add(new SetAudioInputMuted(RequestSource.USER, true));
        actions.addAll(getEnterMuteStateActions(profile));
        actions.add(new PostEventAction(UserEvent.FS_ACTION_PENDING));
        actions.add(new PostEventAction(UserEvent.FS_AUDIO_MUTED));
        return actions;
    }

    /**
     * Feedback depends only on the hardware, not on any setting; with neither audio output nor
     * haptics, the list is empty. Mute uses the STOP_INCIDENT_RECORDING tone and HAPTIC_BUZZ_STOP.
     */
    private static List<Action> getEnterMuteStateActions (Profile profile) {
        List<Action> actions = new ArrayList<>();
        if (profile.audioOutputAvailable()) {
            actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.STOP_INCIDENT_RECORDING));
        }
        if (profile.hapticFeedbackAvailable()) {
            actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ_STOP));
        }
        return actions;
    }

    /**
     * Issued as a SYSTEM request, whereas every gesture path issues USER requests.
     */
    private static List<Action> getReconcileMuteActions (Profile profile) {
        List<Action> actions = new ArrayList<>();
        actions.add(new SetAudioInputMuted(RequestSource.SYSTEM, true));
        return actions;
    }

    /**
     * Same order as the early mute list: the user unmute request, then the feedback, then
     * FS_ACTION_PENDING, followed by FS_AUDIO_UNMUTED.
     */
    private static List<Action> getEarlyEnterUnmuteStateActions (Profile profile) {
        List<Action> actions = new ArrayList<>();
        actions.add(new SetAudioInputMuted(RequestSource.USER, false));
        actions.addAll(getEnterUnmuteStateActions(profile));
        actions.add(new PostEventAction(UserEvent.FS_ACTION_PENDING));
        actions.add(new PostEventAction(UserEvent.FS_AUDIO_UNMUTED));
        return actions;
    }

    /**
     * Unmute feedback uses the START_INCIDENT_RECORDING tone and HAPTIC_BUZZ_START, again gated
     * only on the hardware.
     */
    private static List<Action> getEnterUnmuteStateActions (Profile profile) {
        List<Action> actions = new ArrayList<>();
        if (profile.audioOutputAvailable()) {
            actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.START_INCIDENT_RECORDING));
        }
        if (profile.hapticFeedbackAvailable()) {
            actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ_START));
        }
        return actions;
    }

    /**
     * Issued as a SYSTEM unmute, used on the SYSTEM_STARTED arc from MUTED when the profile is
     * configured unmuted.
     */
    private static List<Action> getReconcileUnmuteActions (Profile profile) {
        List<Action> actions = new ArrayList<>();
        actions.add(new SetAudioInputMuted(RequestSource.SYSTEM, false));
        return actions;
    }

    /**
     * The gesture source is ignored, so every source yields the same early unmute actions.
     */
    private static List<Action> getEarlyUnmuteGestureActions (Profile profile, GestureSource source) {
        return getEarlyEnterUnmuteStateActions(profile);
    }

    /**
     * Holds only a user unmute request with no feedback, since the feedback is attached to the
     * acknowledgement arc into UNMUTED.
     */
    private static List<Action> getUnmuteGestureActions (Profile profile, GestureSource source) {
        List<Action> actions = new ArrayList<>();
        actions.add(new SetAudioInputMuted(RequestSource.USER, false));
        return actions;
    }


    /**
     * The gesture source is ignored, so every source yields the same early mute actions.
     */
    private static List<Action> getEarlyMuteGestureActions (Profile profile, GestureSource source) {
        return getEarlyEnterMuteStateActions(profile);
    }

    /**
     * Holds only a user mute request; the tone and vibration come from the acknowledgement arc
     * into MUTED.
     */
    private static List<Action> getMuteGestureActions (Profile profile, GestureSource source) {
        List<Action> actions = new ArrayList<>();
        actions.add(new SetAudioInputMuted(RequestSource.USER, true));
        return actions;
    }

    /**
     * Rejects VB300 and XX00; all other layouts pass.
     */
    private boolean isUiLayoutSupported (DeviceUiLayout layout) {
        if (layout == DeviceUiLayout.VB300 || layout == DeviceUiLayout.XX00) return false;
        return true;
    }
}
