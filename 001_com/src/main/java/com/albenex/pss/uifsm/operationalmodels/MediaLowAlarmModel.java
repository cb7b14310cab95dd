/*
 * Builds a six-state machine in which each state pairs one media level (ok, low or full) with
 * whether recording is running. The constructor checks the profile's layout, fills the inherited
 * states list, and then adds arcs. RECORDING_STARTED and RECORDING_STOPPED move between the two
 * states of the same media level, while MEDIA_OK, MEDIA_LOW and MEDIA_FULL change the level and
 * keep the recording flag. Only the low-and-recording state carries actions: entering it starts a
 * 60-second timer and, when the profile has audio output, plays a tone, and leaving it cancels the
 * timer.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.TimeBase;

import java.util.ArrayList;
import java.util.List;

public class MediaLowAlarmModel extends OperationalModel {
	/**
	 * Each name pairs a media level with the recording flag, and every transition builder looks
	 * its states up by these constants.
	 */
	private enum StateName {
		MEDIA_OK_NOT_RECORDING,
		MEDIA_OK_RECORDING,
		MEDIA_LOW_NOT_RECORDING,
		MEDIA_LOW_RECORDING,
		MEDIA_FULL_NOT_RECORDING,
		MEDIA_FULL_RECORDING,
	}

	/**
	 * The layout check runs before any state is added. States are inserted before transitions
	 * because each transition builder fetches its endpoints with getState, so the states must
	 * already be in the list.
	 */
	public MediaLowAlarmModel(Profile profile) {
		super("Media Low Alarm");

		if (!isUiLayoutSupported(profile.layout)) {
			throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
		}

		insertStates(profile);
		insertTransitions(profile);
	}

	/**
	 * In this class every layout is accepted, so the constructor check passes for any profile
	 * unless a subclass overrides this method.
	 */
	public boolean isUiLayoutSupported(DeviceUiLayout layout) {
		return true;
	}

	private void insertStates(Profile profile) {
		// MEDIA_OK_NOT_RECORDING is the only state built with the extra true flag; the other five
		// use the plain or the action-list constructor.
		states.add(new State(StateName.MEDIA_OK_NOT_RECORDING, true));
		states.add(new State(StateName.MEDIA_OK_RECORDING));
		states.add(new State(StateName.MEDIA_LOW_NOT_RECORDING));
		// Both action lists are built once here from the profile, so whether the tone is included
		// is decided when the model is constructed, not on each entry.
		states.add(new State(StateName.MEDIA_LOW_RECORDING, getMediaLowRecordingStateEntryActions(profile), getMediaLowRecordingStateExitActions(profile)));
		states.add(new State(StateName.MEDIA_FULL_NOT_RECORDING));
		states.add(new State(StateName.MEDIA_FULL_RECORDING));
	}

	/**
	 * Each helper adds the outgoing arcs of one state, with at most one arc per event. An event
	 * that has no arc from the current state, such as RECORDING_STARTED while already recording,
	 * has no transition in this model.
	 */
	private void insertTransitions(Profile profile) {
		insertMediaOkNotRecordingStateTransitions(profile);
		insertMediaOkRecordingStateTransitions(profile);
		insertMediaLowNotRecordingStateTransitions(profile);
		insertMediaLowRecordingStateTransitions(profile);
		insertMediaFullNotRecordingStateTransitions(profile);
		insertMediaFullRecordingStateTransitions(profile);
	}

	/**
	 * From ok-and-idle, starting a recording keeps the level, and a level change keeps the
	 * not-recording flag.
	 */
	private void insertMediaOkNotRecordingStateTransitions(Profile profile) {
		State mediaOkNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_OK_NOT_RECORDING);
		State mediaOkRecording = getState(MediaLowAlarmModel.StateName.MEDIA_OK_RECORDING);
		State mediaLowNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_LOW_NOT_RECORDING);
		State mediaFullNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_FULL_NOT_RECORDING);

		arcs.add(new Transition(mediaOkNotRecording, mediaOkRecording, SystemEvent.RECORDING_STARTED));
		arcs.add(new Transition(mediaOkNotRecording, mediaLowNotRecording, SystemEvent.MEDIA_LOW));
		arcs.add(new Transition(mediaOkNotRecording, mediaFullNotRecording, SystemEvent.MEDIA_FULL));
	}

	/**
	 * This mirrors the not-recording builder: a level change keeps recording on, and stopping
	 * keeps the ok level.
	 */
	private void insertMediaOkRecordingStateTransitions(Profile profile) {
		State mediaOkRecording = getState(MediaLowAlarmModel.StateName.MEDIA_OK_RECORDING);
		State mediaOkNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_OK_NOT_RECORDING);
		State mediaLowRecording = getState(MediaLowAlarmModel.StateName.MEDIA_LOW_RECORDING);
		State mediaFullRecording = getState(MediaLowAlarmModel.StateName.MEDIA_FULL_RECORDING);

		arcs.add(new Transition(mediaOkRecording, mediaOkNotRecording, SystemEvent.RECORDING_STOPPED));
		arcs.add(new Transition(mediaOkRecording, mediaLowRecording, SystemEvent.MEDIA_LOW));
		arcs.add(new Transition(mediaOkRecording, mediaFullRecording, SystemEvent.MEDIA_FULL));
	}

	/**
	 * MEDIA_OK leads back to the initial ok state, and MEDIA_FULL skips ahead while recording
	 * stays off.
	 */
	private void insertMediaLowNotRecordingStateTransitions(Profile profile) {
		State mediaLowNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_LOW_NOT_RECORDING);
		State mediaLowRecording = getState(MediaLowAlarmModel.StateName.MEDIA_LOW_RECORDING);
		State mediaOkNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_OK_NOT_RECORDING);
		State mediaFullNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_FULL_NOT_RECORDING);

		arcs.add(new Transition(mediaLowNotRecording, mediaLowRecording, SystemEvent.RECORDING_STARTED));
		arcs.add(new Transition(mediaLowNotRecording, mediaOkNotRecording, SystemEvent.MEDIA_OK));
		arcs.add(new Transition(mediaLowNotRecording, mediaFullNotRecording, SystemEvent.MEDIA_FULL));
	}

	/**
	 * This is the only state with a TIMEOUT arc, which matches the timer its entry list starts.
	 * Its other three arcs lead to different states, where the exit list's CANCEL_TIMER applies.
	 */
	private void insertMediaLowRecordingStateTransitions(Profile profile) {
		State mediaLowRecording = getState(MediaLowAlarmModel.StateName.MEDIA_LOW_RECORDING);
		State mediaLowNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_LOW_NOT_RECORDING);
		State mediaOkRecording = getState(MediaLowAlarmModel.StateName.MEDIA_OK_RECORDING);
		State mediaFullRecording = getState(MediaLowAlarmModel.StateName.MEDIA_FULL_RECORDING);

		arcs.add(new Transition(mediaLowRecording, mediaLowNotRecording, SystemEvent.RECORDING_STOPPED));
		arcs.add(new Transition(mediaLowRecording, mediaOkRecording, SystemEvent.MEDIA_OK));
		arcs.add(new Transition(mediaLowRecording, mediaFullRecording, SystemEvent.MEDIA_FULL));
		// Re-entering the state on timeout restarts the timer and repeats the alarm tone
		arcs.add(new Transition(mediaLowRecording, mediaLowRecording, SystemEvent.TIMEOUT));
	}

	/**
	 * Leaving full needs an explicit MEDIA_OK or MEDIA_LOW event; starting a recording while full
	 * stays at the full level.
	 */
	private void insertMediaFullNotRecordingStateTransitions(Profile profile) {
		State mediaFullNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_FULL_NOT_RECORDING);
		State mediaFullRecording = getState(MediaLowAlarmModel.StateName.MEDIA_FULL_RECORDING);
		State mediaOkNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_OK_NOT_RECORDING);
		State mediaLowNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_LOW_NOT_RECORDING);

		arcs.add(new Transition(mediaFullNotRecording, mediaFullRecording, SystemEvent.RECORDING_STARTED));
		arcs.add(new Transition(mediaFullNotRecording, mediaOkNotRecording, SystemEvent.MEDIA_OK));
		arcs.add(new Transition(mediaFullNotRecording, mediaLowNotRecording, SystemEvent.MEDIA_LOW));
	}

	/**
	 * Full-and-recording has neither actions nor a TIMEOUT arc, so in this model the repeating
	 * tone belongs only to the low level.
	 */
	private void insertMediaFullRecordingStateTransitions(Profile profile) {
		State mediaFullRecording = getState(MediaLowAlarmModel.StateName.MEDIA_FULL_RECORDING);
		State mediaFullNotRecording = getState(MediaLowAlarmModel.StateName.MEDIA_FULL_NOT_RECORDING);
		State mediaOkRecording = getState(MediaLowAlarmModel.StateName.MEDIA_OK_RECORDING);
		State mediaLowRecording = getState(MediaLowAlarmModel.StateName.MEDIA_LOW_RECORDING);

		arcs.add(new Transition(mediaFullRecording, mediaFullNotRecording, SystemEvent.RECORDING_STOPPED));
		arcs.add(new Transition(mediaFullRecording, mediaOkRecording, SystemEvent.MEDIA_OK));
		arcs.add(new Transition(mediaFullRecording, mediaLowRecording, SystemEvent.MEDIA_LOW));
	}

	/**
	 * Example: with audio output available, the list is [start 60 s timer, PEEP]; without it, the
	 * list is only the timer, so each timeout still re-enters the state but no tone plays.
	 */
	private static List<Action> getMediaLowRecordingStateEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<>();
		actions.add(StartTimerAction.getAction(60, TimeBase.SECONDS, profile));
		if (profile.audioOutputAvailable()) {
			actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.PEEP));
		}
		return actions;
	}

	/**
	 * This list cancels the timer started on entry and holds exactly one action whatever the
	 * profile.
	 */
	private static List<Action> getMediaLowRecordingStateExitActions(Profile profile) {
		List<Action> actions = new ArrayList<>();
		actions.add(Action.SimpleActions.CANCEL_TIMER);
		return actions;
	}
}
