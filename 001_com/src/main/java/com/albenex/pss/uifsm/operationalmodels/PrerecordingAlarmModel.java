/*
 * Builds a state machine that repeats an alarm while prerecording is active. The constructor
 * rejects the XX00 layout, fills the inherited states list, and only then fills the arcs list.
 * That order matters because the transition builders look states up with getState. Entering
 * PRERECORDING starts a timer of alarmIntervalSeconds, leaving it cancels the timer, and a TIMEOUT
 * self-transition carries the vibrate and tone actions. When the profile enables the audio mute
 * alarm, muted copies of PRERECORDING and RECORDING are added with their own transitions;
 * otherwise the model has three states.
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

public class PrerecordingAlarmModel extends OperationalModel {

	/**
	 * PRERECORDING_MUTED and RECORDING_MUTED are used only when audioMuteAlarmEnabled is true.
	 */
	private static enum StateName {
		NOT_PRERECORDING, PRERECORDING, PRERECORDING_MUTED, RECORDING, RECORDING_MUTED
	};

	public PrerecordingAlarmModel(Profile profile) {
		super("Prerecording Alarm");
		// The layout is checked before any state is built, so an unsupported layout never leaves a
		// partly built model. The exception message carries the layout name.
		if (!isUiLayoutSupported(profile.layout)) {
			throw new RuntimeException("Unsupported device UI layout: " + profile.layout.name());
		}
		insertStates(profile);
		insertTransitions(profile);
	}

	/**
	 * Only XX00 is rejected; every other layout value passes.
	 */
	private static boolean isUiLayoutSupported(DeviceUiLayout layout) {
		if (layout == DeviceUiLayout.XX00) {
			return false;
		} else {
			return true;
		}
	}

	private void insertStates(Profile profile) {
		// NOT_PRERECORDING is the only state built with the extra true flag.
		states.add(new State(StateName.NOT_PRERECORDING, true));
		// PRERECORDING alone gets entry and exit actions, so the alarm timer is started and
		// cancelled only around this state. The recording and muted states carry none.
		states.add(new State(StateName.PRERECORDING, getPrerecordingStateEntryActions(profile), getPrerecordingStateExitActions(profile)));
		states.add(new State(StateName.RECORDING));
		// This condition must stay in step with the one in insertTransitions and the checks in the
		// two builders that refer to the muted states, because those builders look the muted
		// states up only under it.
		if (profile.audioMuteAlarmEnabled()) {
			states.add(new State(StateName.PRERECORDING_MUTED));
			states.add(new State(StateName.RECORDING_MUTED));
		}
	}

	private void insertTransitions(Profile profile) {
		insertNotPrerecordingStateTransitions(profile);
		insertPrerecordingStateTransitions(profile);
		insertRecordingStateTransitions(profile);
		if (profile.audioMuteAlarmEnabled()) {
			insertPrerecordingMutedStateTransitions(profile);
			insertRecordingMutedStateTransitions(profile);
		}
	}

	private void insertNotPrerecordingStateTransitions(Profile profile) {
		State notPrerecording = getState(StateName.NOT_PRERECORDING);
		State prerecording = getState(StateName.PRERECORDING);

		// This is the only transition out of NOT_PRERECORDING, even when mute is enabled, so the
		// machine always enters the unmuted PRERECORDING state first.
		arcs.add(new Transition(notPrerecording, prerecording, SystemEvent.PRERECORDING_STARTED));
	}

	private void insertPrerecordingStateTransitions(Profile profile) {
		State prerecording = getState(StateName.PRERECORDING);
		State notPrerecording = getState(StateName.NOT_PRERECORDING);
		State recording = getState(StateName.RECORDING);

		arcs.add(new Transition(prerecording, recording, SystemEvent.RECORDING_STARTED));
		arcs.add(new Transition(prerecording, notPrerecording, SystemEvent.PRERECORDING_STOPPED));
		arcs.add(new Transition(prerecording, notPrerecording, SystemEvent.SYSTEM_SHUTTING_DOWN));
		// Each TIMEOUT while prerecording runs the alarm actions and stays in PRERECORDING.
		arcs.add(new Transition(prerecording, prerecording, SystemEvent.TIMEOUT, getAlarmActions(profile)));

		// Three different mute events all lead to the same muted state. That state has no TIMEOUT
		// transition and no timer action, so no alarm fires while muted.
		if (profile.audioMuteAlarmEnabled()) {
			State prerecordingMuted = getState(StateName.PRERECORDING_MUTED);

			arcs.add(new Transition(prerecording, prerecordingMuted, SystemEvent.RECORDING_MUTED));
			arcs.add(new Transition(prerecording, prerecordingMuted, SystemEvent.AUDIO_INPUT_MUTED_GESTURE_ACK));
			arcs.add(new Transition(prerecording, prerecordingMuted, SystemEvent.AUDIO_INPUT_MUTED_SYSTEM));
		}
	}

	private void insertRecordingStateTransitions(Profile profile) {
		State recording = getState(StateName.RECORDING);
		State prerecording = getState(StateName.PRERECORDING);
		State notPrerecording = getState(StateName.NOT_PRERECORDING);

		// Stopping recording re-enters PRERECORDING and so its timer-starting entry actions.
		// Stopping prerecording or shutting down ends in NOT_PRERECORDING.
		arcs.add(new Transition(recording, prerecording, SystemEvent.RECORDING_STOPPED));
		arcs.add(new Transition(recording, notPrerecording, SystemEvent.PRERECORDING_STOPPED));
		arcs.add(new Transition(recording, notPrerecording, SystemEvent.SYSTEM_SHUTTING_DOWN));

		if (profile.audioMuteAlarmEnabled()) {
			State recordingMuted = getState(StateName.RECORDING_MUTED);

			arcs.add(new Transition(recording, recordingMuted, SystemEvent.RECORDING_MUTED));
			arcs.add(new Transition(recording, recordingMuted, SystemEvent.AUDIO_INPUT_MUTED_GESTURE_ACK));
			arcs.add(new Transition(recording, recordingMuted, SystemEvent.AUDIO_INPUT_MUTED_SYSTEM));
		}
	}

	/**
	 * The muted states mirror their unmuted pair. Stopping recording keeps the mute
	 * (RECORDING_MUTED to PRERECORDING_MUTED), and any of three unmute events returns to
	 * RECORDING.
	 */
	private void insertRecordingMutedStateTransitions(Profile profile) {
		State recordingMuted = getState(StateName.RECORDING_MUTED);
		State notPrerecording = getState(StateName.NOT_PRERECORDING);
		State recording = getState(StateName.RECORDING);
		State prerecordingMuted = getState(StateName.PRERECORDING_MUTED);

		arcs.add(new Transition(recordingMuted, notPrerecording, SystemEvent.SYSTEM_SHUTTING_DOWN));
		arcs.add(new Transition(recordingMuted, notPrerecording, SystemEvent.PRERECORDING_STOPPED));
		arcs.add(new Transition(recordingMuted, prerecordingMuted, SystemEvent.RECORDING_STOPPED));
		arcs.add(new Transition(recordingMuted, recording, SystemEvent.RECORDING_UNMUTED));
		arcs.add(new Transition(recordingMuted, recording, SystemEvent.AUDIO_INPUT_UNMUTED_GESTURE_ACK));
		arcs.add(new Transition(recordingMuted, recording, SystemEvent.AUDIO_INPUT_UNMUTED_SYSTEM));
	}

	private void insertPrerecordingMutedStateTransitions(Profile profile) {
		State prerecordingMuted = getState(StateName.PRERECORDING_MUTED);
		State notPrerecording = getState(StateName.NOT_PRERECORDING);
		State prerecording = getState(StateName.PRERECORDING);
		State recordingMuted = getState(StateName.RECORDING_MUTED);

		arcs.add(new Transition(prerecordingMuted, notPrerecording, SystemEvent.SYSTEM_SHUTTING_DOWN));
		arcs.add(new Transition(prerecordingMuted, notPrerecording, SystemEvent.PRERECORDING_STOPPED));
		arcs.add(new Transition(prerecordingMuted, prerecording, SystemEvent.RECORDING_UNMUTED));
		arcs.add(new Transition(prerecordingMuted, prerecording, SystemEvent.AUDIO_INPUT_UNMUTED_GESTURE_ACK));
		arcs.add(new Transition(prerecordingMuted, prerecording, SystemEvent.AUDIO_INPUT_UNMUTED_SYSTEM));
		// Starting to record while muted stays muted, moving to RECORDING_MUTED rather than
		// RECORDING.
		arcs.add(new Transition(prerecordingMuted, recordingMuted, SystemEvent.RECORDING_STARTED));

	}

	private List<Action> getPrerecordingStateEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();

		// The interval is taken from the profile and converted with intValue. For example, a
		// setting of 30 gives a 30-unit timer in TimeBase.SECONDS.
		actions.add(StartTimerAction.getAction(profile.prerecordAlarmSettings.alarmIntervalSeconds.intValue(), TimeBase.SECONDS, profile));

		return actions;
	}

	private List<Action> getPrerecordingStateExitActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();

		// Because the timer is cancelled on exit, leaving PRERECORDING for any other state drops
		// the pending alarm timer.
		actions.add(Action.SimpleActions.CANCEL_TIMER);

		return actions;
	}

	/**
	 * Each alarm output needs both the device capability and its own setting. If haptics are
	 * available and enabled but audio is disabled, the list holds only HAPTIC_BUZZ. With neither,
	 * the list is empty and the TIMEOUT loop runs no actions.
	 */
	private List<Action> getAlarmActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();

		if (profile.hapticFeedbackAvailable() && profile.prerecordAlarmSettings.hapticFeedback.enabled) {
			actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ));
		}
		if (profile.audioOutputAvailable() && profile.prerecordAlarmSettings.audio.enabled) {
			actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.ALARM));
		}
		return actions;
	}
}
