/*
 * Builds a state machine that repeatedly alerts the user while recording is in progress.
 * RECORDING_STARTED moves the machine from NOT_RECORDING to RECORDING. On entry, RECORDING starts
 * a seconds timer, and each TIMEOUT fires a self-arc that buzzes the vibrator and/or plays the
 * alarm tone. Leaving RECORDING cancels the timer. When the profile enables the audio-mute alarm,
 * a RECORDING_MUTED state and its arcs are added, so muted recording raises no timed alarm.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.AnimateVibratorAction;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.TimeBase;

import java.util.ArrayList;
import java.util.List;

/**
 * An operational model for the recording alarm.
 */
public class RecordingAlarmModel extends OperationalModel {

    /**
     * The states for the model.
     */
    private enum StateName {
        /**
         * Just idle, waiting for the record state to change.
         */
        NOT_RECORDING,

        /**
         * We are recording.
         */
        RECORDING,

        /**
         * We are recording, but audio input muted.
         */
        RECORDING_MUTED
    }

    /**
     * Construct the operational model for recording alarm feature.
     *
     * @param profile profile
     */
    public RecordingAlarmModel(Profile profile) {
        super("Recording Alarm");
        // An unsupported layout throws here, before any state or arc is registered.
        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported device UI layout: " +
                profile.layout.name());
        }
        insertStates(profile);
        insertTransitions(profile);
    }

    private static boolean isUiLayoutSupported(DeviceUiLayout layout) {
        if (layout == DeviceUiLayout.XX00) return false;
        return true;
    }

    private void insertStates(Profile profile) {
        // NOT_RECORDING is the only state built with the flag set to true.
        states.add(new State(StateName.NOT_RECORDING, true));
        states.add(new State(StateName.RECORDING,
            getRecordingStateEntryActions(profile),
            getRecordingStateExitActions(profile)));

        // RECORDING_MUTED exists only when audioMuteAlarmEnabled is true. The transition builders
        // test the same flag before asking getState for this state, so the two stay in step.
        if (profile.audioMuteAlarmEnabled()) {
            states.add(new State(StateName.RECORDING_MUTED));
        }
    }

    private void insertTransitions(Profile profile) {
        insertNotRecordingStateTransitions(profile);
        insertRecordingStateTransitions(profile);
        // The muted state's arcs are skipped under the same condition that skipped creating the
        // state.
        if (profile.audioMuteAlarmEnabled()) {
            insertRecordingMutedStateTransitions(profile);
        }
    }

    private void insertNotRecordingStateTransitions(Profile profile) {
        State notRecording = getState(StateName.NOT_RECORDING);
        State recording = getState(StateName.RECORDING);

        arcs.add(new Transition(notRecording, recording, SystemEvent.RECORDING_STARTED));
    }

    private void insertRecordingStateTransitions(Profile profile) {
        State recording = getState(StateName.RECORDING);
        State notRecording = getState(StateName.NOT_RECORDING);

        arcs.add(new Transition(recording, notRecording, SystemEvent.RECORDING_STOPPED));
        // Shutdown ends recording just as a stop does, so the exit action cancels the timer in
        // both cases.
        arcs.add(new Transition(recording, notRecording, SystemEvent.SYSTEM_SHUTTING_DOWN));

        // This TIMEOUT self-arc raises the alarm each time the timer started by RECORDING's entry
        // actions expires; its action list may be empty.
        arcs.add(new Transition(recording, recording,
            SystemEvent.TIMEOUT,
            getAlarmActions(profile)));

        // Any of three mute events moves into RECORDING_MUTED, and the exit action cancels the
        // timer on the way.
        if (profile.audioMuteAlarmEnabled()) {
            State recordingMuted = getState(StateName.RECORDING_MUTED);
            arcs.add(new Transition(recording, recordingMuted, SystemEvent.RECORDING_MUTED));
            arcs.add(new Transition(recording, recordingMuted, SystemEvent.AUDIO_INPUT_MUTED_GESTURE_ACK));
            arcs.add(new Transition(recording, recordingMuted, SystemEvent.AUDIO_INPUT_MUTED_SYSTEM));
        }
    }

    private void insertRecordingMutedStateTransitions(Profile profile) {
        State recordingMuted = getState(StateName.RECORDING_MUTED);
        State notRecording = getState(StateName.NOT_RECORDING);
        State recording = getState(StateName.RECORDING);

        arcs.add(new Transition(recordingMuted, notRecording, SystemEvent.RECORDING_STOPPED));
        arcs.add(new Transition(recordingMuted, notRecording, SystemEvent.SYSTEM_SHUTTING_DOWN));

        // Any of three unmute events returns to RECORDING, so its entry action starts a fresh
        // timer.
        arcs.add(new Transition(recordingMuted, recording, SystemEvent.RECORDING_UNMUTED));
        arcs.add(new Transition(recordingMuted, recording, SystemEvent.AUDIO_INPUT_UNMUTED_GESTURE_ACK));
        arcs.add(new Transition(recordingMuted, recording, SystemEvent.AUDIO_INPUT_UNMUTED_SYSTEM));
    }

    /**
     * The interval comes from recordAlarmSettings and is given to the timer as whole seconds
     * through intValue and TimeBase.SECONDS.
     */
    private List<Action> getRecordingStateEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        actions.add(StartTimerAction.getAction(
            profile.recordAlarmSettings.alarmIntervalSeconds.intValue(),
            TimeBase.SECONDS,
            profile));
        return actions;
    }

    /**
     * Actions performed when exiting the recording state.
     *
     * @param profile profile
     * @return actions
     */
    private List<Action> getRecordingStateExitActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        // Cancelling the timer on exit keeps TIMEOUT from firing after recording stops or is
        // muted; RECORDING_MUTED has no TIMEOUT arc of its own.
        actions.add(Action.SimpleActions.CANCEL_TIMER);
        return actions;
    }

    /**
     * Actions performed when the alarm timer expires while recording.
     *
     * @param profile profile
     * @return actions
     */
    private List<Action> getAlarmActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        // The haptic buzz is added before the tone. Each needs both the device capability and its
        // own recordAlarmSettings flag. For example, with haptics available and enabled but the
        // audio setting off, only the buzz is added.
        if (profile.hapticFeedbackAvailable() && profile.recordAlarmSettings.hapticFeedback.enabled) {
            actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ));
        }
        if (profile.audioOutputAvailable() && profile.recordAlarmSettings.audio.enabled) {
            actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.ALARM));
        }
        return actions;
    }
}
