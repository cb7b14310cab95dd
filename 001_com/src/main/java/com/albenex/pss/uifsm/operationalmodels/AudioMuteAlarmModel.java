/*
 * Builds a state machine that tracks whether prerecording, recording or both are active, and
 * whether recording is muted, and raises an alarm while muted. The constructor rejects an
 * unsupported layout, fills the inherited states list, and then fills the arcs list from Profile
 * settings. Each muted state has a start-timer entry action and a cancel-timer exit action, and a
 * TIMEOUT arc that loops back to the same muted state carries the vibration and tone actions.
 * SYSTEM_SHUTTING_DOWN leads from every state other than IDLE back to IDLE.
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

public class AudioMuteAlarmModel extends OperationalModel {
    private enum StateName {
        IDLE,
        PRERECORDING,
        RECORDING,
        PRERECORDING_AND_RECORDING,
        PRERECORDING_MUTED,
        RECORDING_MUTED,
        PRERECORDING_AND_RECORDING_MUTED
    }

    /**
     * The layout check runs before any state or arc is added, so an XX00 profile fails with a
     * RuntimeException and no model is returned.
     */
    public AudioMuteAlarmModel (Profile profile) {
        super("Audio Mute Alarm");
        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported device UI layout: " + profile.layout.name());
        }
        insertStates(profile);
        insertTransitions(profile);
    }

    /**
     * Rejects only XX00 and accepts every other DeviceUiLayout value, unlike the mute tracking
     * model, which also rejects VB300.
     */
    private static boolean isUiLayoutSupported (DeviceUiLayout layout) {
        if (layout == DeviceUiLayout.XX00) return false;
        return true;
    }

    /**
     * IDLE is the only state built with the true flag. The three muted states each receive their
     * own newly built entry and exit lists, because each getter call creates a new list. The
     * unmuted states carry no actions.
     */
    private void insertStates (Profile profile) {
        states.add(new State(StateName.IDLE, true));
        states.add(new State(StateName.PRERECORDING));
        states.add(new State(StateName.RECORDING));
        states.add(new State(StateName.PRERECORDING_AND_RECORDING));
        states.add(new State(StateName.PRERECORDING_MUTED, getAlarmEntryActions(profile), getAlarmExitActions(profile)));
        states.add(new State(StateName.RECORDING_MUTED, getAlarmEntryActions(profile), getAlarmExitActions(profile)));
        states.add(new State(StateName.PRERECORDING_AND_RECORDING_MUTED, getAlarmEntryActions(profile), getAlarmExitActions(profile)));
    }

    /**
     * Runs after insertStates because each builder looks up its endpoints with getState. There is
     * one builder per source state, and the call order only fixes the order in which arcs are
     * appended.
     */
    private void insertTransitions (Profile profile) {
        insertNotPrerecordingStateTransitions(profile);
        insertPrerecordingStateTransitions(profile);
        insertRecordingStateTransitions(profile);
        insertPrerecordingAndRecordingStateTransitions(profile);
        insertPrerecordingMutedStateTransitions(profile);
        insertRecordingMutedStateTransitions(profile);
        insertPrerecordingAndRecordingMutedStateTransitions(profile);
    }

    /**
     * IDLE has arcs only for the two start events, so a mute, unmute or stop event has no arc
     * leaving IDLE.
     */
    private void insertNotPrerecordingStateTransitions (Profile profile) {
        State idle = getState(StateName.IDLE);
        State prerecording = getState(StateName.PRERECORDING);
        State recording = getState(StateName.RECORDING);
        arcs.add(new Transition(idle, prerecording, SystemEvent.PRERECORDING_STARTED));
        arcs.add(new Transition(idle, recording, SystemEvent.RECORDING_STARTED));
    }

    /**
     * Muting moves to the muted twin, and starting recording moves to the combined state; both
     * PRERECORDING_STOPPED and shutdown return to IDLE.
     */
    private void insertPrerecordingStateTransitions (Profile profile) {
        State prerecording = getState(StateName.PRERECORDING);
        State idle = getState(StateName.IDLE);
        State prerecordingMuted = getState(StateName.PRERECORDING_MUTED);
        State recordingAndPrerecording = getState(StateName.PRERECORDING_AND_RECORDING);

        arcs.add(new Transition(prerecording, idle, SystemEvent.PRERECORDING_STOPPED));
        arcs.add(new Transition(prerecording, idle, SystemEvent.SYSTEM_SHUTTING_DOWN));
        arcs.add(new Transition(prerecording, prerecordingMuted, SystemEvent.RECORDING_MUTED));
        arcs.add(new Transition(prerecording, recordingAndPrerecording, SystemEvent.RECORDING_STARTED));
    }

    /**
     * Mirrors the prerecording arcs with the mute kept: RECORDING_STARTED goes to the combined
     * muted state, and RECORDING_UNMUTED goes back to PRERECORDING. The TIMEOUT arc targets its
     * own state and carries the alarm actions.
     */
    private void insertPrerecordingMutedStateTransitions (Profile profile) {
        State prerecordingMuted = getState(StateName.PRERECORDING_MUTED);
        State idle = getState(StateName.IDLE);
        State prerecording = getState(StateName.PRERECORDING);
        State recordingAndPrerecordingMuted = getState(StateName.PRERECORDING_AND_RECORDING_MUTED);
        arcs.add(new Transition(prerecordingMuted, idle, SystemEvent.PRERECORDING_STOPPED));
        arcs.add(new Transition(prerecordingMuted, idle, SystemEvent.SYSTEM_SHUTTING_DOWN));
        arcs.add(new Transition(prerecordingMuted, prerecording, SystemEvent.RECORDING_UNMUTED));
        arcs.add(new Transition(prerecordingMuted, recordingAndPrerecordingMuted, SystemEvent.RECORDING_STARTED));
        arcs.add(new Transition(prerecordingMuted, prerecordingMuted, SystemEvent.TIMEOUT, getAlarmActions(profile)));
    }

    /**
     * Same shape as the prerecording arcs with the roles swapped: RECORDING_STOPPED ends at IDLE,
     * and PRERECORDING_STARTED joins the combined state.
     */
    private void insertRecordingStateTransitions (Profile profile) {
        State recording = getState(StateName.RECORDING);
        State idle = getState(StateName.IDLE);
        State recordingMuted = getState(StateName.RECORDING_MUTED);
        State prerecordingAndRecording = getState(StateName.PRERECORDING_AND_RECORDING);

        arcs.add(new Transition(recording, idle, SystemEvent.RECORDING_STOPPED));
        arcs.add(new Transition(recording, idle, SystemEvent.SYSTEM_SHUTTING_DOWN));
        arcs.add(new Transition(recording, recordingMuted, SystemEvent.RECORDING_MUTED));
        arcs.add(new Transition(recording, prerecordingAndRecording, SystemEvent.PRERECORDING_STARTED));
    }

    /**
     * Keeps the mute on every move except stop and shutdown: PRERECORDING_STARTED enters the
     * combined muted state, and TIMEOUT loops here with the alarm actions.
     */
    private void insertRecordingMutedStateTransitions (Profile profile) {
        State recordingMuted = getState(StateName.RECORDING_MUTED);
        State idle = getState(StateName.IDLE);
        State recording = getState(StateName.RECORDING);
        State prerecordingAndRecordingMuted = getState(StateName.PRERECORDING_AND_RECORDING_MUTED);

        arcs.add(new Transition(recordingMuted, idle, SystemEvent.RECORDING_STOPPED));
        arcs.add(new Transition(recordingMuted, idle, SystemEvent.SYSTEM_SHUTTING_DOWN));
        arcs.add(new Transition(recordingMuted, recording, SystemEvent.RECORDING_UNMUTED));
        arcs.add(new Transition(recordingMuted, prerecordingAndRecordingMuted, SystemEvent.PRERECORDING_STARTED));
        arcs.add(new Transition(recordingMuted, recordingMuted, SystemEvent.TIMEOUT, getAlarmActions(profile)));
    }

    /**
     * Stopping one activity keeps the other, so RECORDING_STOPPED lands in PRERECORDING and
     * PRERECORDING_STOPPED lands in RECORDING. Only shutdown returns straight to IDLE.
     */
    private void insertPrerecordingAndRecordingStateTransitions (Profile profile) {
        State prerecordingAndRecording = getState(StateName.PRERECORDING_AND_RECORDING);
        State idle = getState(StateName.IDLE);
        State prerecording = getState(StateName.PRERECORDING);
        State recording = getState(StateName.RECORDING);
        State prerecordingAndRecordingMuted = getState(StateName.PRERECORDING_AND_RECORDING_MUTED);

        arcs.add(new Transition(prerecordingAndRecording, idle, SystemEvent.SYSTEM_SHUTTING_DOWN));
        arcs.add(new Transition(prerecordingAndRecording, prerecording, SystemEvent.RECORDING_STOPPED));
        arcs.add(new Transition(prerecordingAndRecording, recording, SystemEvent.PRERECORDING_STOPPED));
        arcs.add(new Transition(prerecordingAndRecording, prerecordingAndRecordingMuted, SystemEvent.RECORDING_MUTED));
    }

    /**
     * The mute survives when one activity stops; for example, RECORDING_STOPPED goes to
     * PRERECORDING_MUTED, whose own TIMEOUT alarm arc then applies. RECORDING_UNMUTED returns to
     * the unmuted combined state.
     */
    private void insertPrerecordingAndRecordingMutedStateTransitions (Profile profile) {
        State prerecordingAndRecordingMuted = getState(StateName.PRERECORDING_AND_RECORDING_MUTED);
        State idle = getState(StateName.IDLE);
        State prerecordingMuted = getState(StateName.PRERECORDING_MUTED);
        State recordingMuted = getState(StateName.RECORDING_MUTED);
        State prerecordingAndRecording = getState(StateName.PRERECORDING_AND_RECORDING);

        arcs.add(new Transition(prerecordingAndRecordingMuted, idle, SystemEvent.SYSTEM_SHUTTING_DOWN));
        arcs.add(new Transition(prerecordingAndRecordingMuted, prerecordingMuted, SystemEvent.RECORDING_STOPPED));
        arcs.add(new Transition(prerecordingAndRecordingMuted, recordingMuted, SystemEvent.PRERECORDING_STOPPED));
        arcs.add(new Transition(prerecordingAndRecordingMuted, prerecordingAndRecording, SystemEvent.RECORDING_UNMUTED));
        arcs.add(new Transition(prerecordingAndRecordingMuted, prerecordingAndRecordingMuted, SystemEvent.TIMEOUT, getAlarmActions(profile)));
    }

    /**
     * Builds a one-element list holding a start-timer action for the profile's alarm interval in
     * seconds. Calling intValue() on a null interval throws NullPointerException while the states
     * are being built.
     */
    private List<Action> getAlarmEntryActions (Profile profile) {
        List<Action> actions = new ArrayList<>();
        actions.add(StartTimerAction.getAction(profile.muteAlarmSettings.alarmIntervalSeconds.intValue(),
                TimeBase.SECONDS,
                profile));
        return actions;
    }

    /**
     * Pairs with getAlarmEntryActions, so leaving a muted state cancels the timer listed on entry.
     * The shared CANCEL_TIMER constant goes into a new list on each call.
     */
    private List<Action> getAlarmExitActions (Profile profile) {
        List<Action> actions = new ArrayList<>();
        actions.add(Action.SimpleActions.CANCEL_TIMER);
        return actions;
    }

    /**
     * Each output needs both the hardware and the matching mute alarm setting. For example,
     * vibration that is present and enabled with no audio output yields only HAPTIC_BUZZ. With
     * neither, the list is empty and the TIMEOUT arc fires with no actions.
     */
    private List<Action> getAlarmActions (Profile profile) {
        List<Action> actions = new ArrayList<>();
        if (profile.hapticFeedbackAvailable() && profile.muteAlarmSettings.hapticFeedback.enabled) {
            actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ));
        }
        if (profile.audioOutputAvailable() && profile.muteAlarmSettings.audio.enabled) {
            actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.ALARM));
        }
        return actions;
    }
}
