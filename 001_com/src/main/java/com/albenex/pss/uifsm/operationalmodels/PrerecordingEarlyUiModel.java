/*
 * Builds the state machine that tracks prerecording and mute requests until start-up events are
 * handled. It refuses a profile whose schema version reports
 * isPreFastStartRecordingPreRecordingSupport, and it refuses the XX00 layout. It then adds states
 * before transitions, because the transition builders look states up with getState. The machine
 * waits in LOCKED until an operator is assigned, then follows the user's mute and prerecord-start
 * requests, posting events along the way. Start-up completion, config reinitialisation or a
 * prerecording start moves it to CONFIRMED, which it leaves only on shutdown.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;

import java.util.ArrayList;
import java.util.List;

public class PrerecordingEarlyUiModel extends OperationalModel {

	/**
	 * NOT_PRERECORDING_MUTED and PRERECORDING_MUTED are used only when the profile reports
	 * audioMuteSupported.
	 */
	private static enum StateName {
		LOCKED, NOT_PRERECORDING, NOT_PRERECORDING_MUTED, PRERECORDING, PRERECORDING_MUTED, CONFIRMED
	}

	public PrerecordingEarlyUiModel(Profile profile) {
		super("Prerecording Early Ui");
		// Both checks run before any state is inserted, so a refused profile never yields a partly
		// built model.
		if (profile.schemaVersion.isPreFastStartRecordingPreRecordingSupport()) {
			throw new RuntimeException("Early Ui for Prerecording feature is not supported");
		}
		if (!isUiLayoutSupported(profile.layout)) {
			throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
		}
		insertStates(profile);
		insertTransitions(profile);
	}

	/**
	 * Only XX00 is rejected. The method reads no instance state, so it can be called from the
	 * constructor before any state exists.
	 */
	public boolean isUiLayoutSupported(DeviceUiLayout layout) {
		if (layout == DeviceUiLayout.XX00) {
			return false;
		} else {
			return true;
		}
	}

	private void insertStates(Profile profile) {
		// LOCKED is the state given the extra true flag. The prerecording states get entry actions
		// only; their exit actions are null.
		states.add(new State(StateName.LOCKED, true));
		states.add(new State(StateName.NOT_PRERECORDING));
		states.add(new State(StateName.PRERECORDING, getPrerecordingStateEntryActions(profile), null));
		states.add(new State(StateName.CONFIRMED));
		if (profile.audioMuteSupported()) {
			states.add(new State(StateName.NOT_PRERECORDING_MUTED));
			states.add(new State(StateName.PRERECORDING_MUTED, getPrerecordingMutedStateEntryActions(profile), null));
		}
	}

	private void insertTransitions(Profile profile) {
		insertLockedStateTransitions(profile);

		insertNotPrerecordingStateTransitions(profile);
		insertPrerecordingStateTransitions(profile);
		insertConfirmedStateTransitions(profile);
		if (profile.audioMuteSupported()) {
			insertNotPrerecordingMutedStateTransitions(profile);
			insertPrerecordingMutedStateTransitions(profile);
		}
	}

	private void insertLockedStateTransitions(Profile profile) {
		State locked = getState(StateName.LOCKED);
		State notPrerecording = getState(StateName.NOT_PRERECORDING);
		State confirmed = getState(StateName.CONFIRMED);

		// audioInitiallyMuted picks which idle state operator assignment leads to. The same flag
		// picks where CONFIRMED returns on shutdown, so start-up and shutdown agree on the mute
		// setting.
		if (profile.audioInitiallyMuted) {
			State notRecordingMuted = getState(StateName.NOT_PRERECORDING_MUTED);
			arcs.add(new Transition(locked, notRecordingMuted, SystemEvent.OPERATOR_ASSIGNED));
		} else {
			arcs.add(new Transition(locked, notPrerecording, SystemEvent.OPERATOR_ASSIGNED));
		}
		// Start-up completion or config reinitialisation moves straight from LOCKED to CONFIRMED,
		// even if no operator has been assigned.
		arcs.add(new Transition(locked, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
		arcs.add(new Transition(locked, confirmed, SystemEvent.CONFIG_REINITIALIZED));

	}

	private void insertNotPrerecordingStateTransitions(Profile profile) {
		State notPrerecording = getState(StateName.NOT_PRERECORDING);
		State prerecording = getState(StateName.PRERECORDING);
		State confirmed = getState(StateName.CONFIRMED);

		if (profile.audioMuteSupported()) {
			State notPrerecordingMuted = getState(StateName.NOT_PRERECORDING_MUTED);

			arcs.add(new Transition(notPrerecording, notPrerecordingMuted, UserEvent.FS_AUDIO_MUTED));
		}
		// The start request moves to PRERECORDING and posts FS_PRERECORDING_STARTED. Entering
		// PRERECORDING then posts FS_RECORDING_UNMUTED, so one request yields two posted events.
		arcs.add(new Transition(notPrerecording, prerecording, UserEvent.FS_PRERECORD_START_REQUESTED, getPrerecordingStartedActions(profile)));
		arcs.add(new Transition(notPrerecording, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
		arcs.add(new Transition(notPrerecording, confirmed, SystemEvent.CONFIG_REINITIALIZED));
	}

	private void insertNotPrerecordingMutedStateTransitions(Profile profile) {
		State notPrerecordingMuted = getState(StateName.NOT_PRERECORDING_MUTED);
		State notPrerecording = getState(StateName.NOT_PRERECORDING);
		State prerecordingMuted = getState(StateName.PRERECORDING_MUTED);
		State confirmed = getState(StateName.CONFIRMED);

		arcs.add(new Transition(notPrerecordingMuted, notPrerecording, UserEvent.FS_AUDIO_UNMUTED));
		// From the muted idle state, a start request goes to PRERECORDING_MUTED, whose entry posts
		// FS_RECORDING_MUTED instead. This carries the mute choice into prerecording.
		arcs.add(new Transition(notPrerecordingMuted, prerecordingMuted, UserEvent.FS_PRERECORD_START_REQUESTED, getPrerecordingStartedActions(profile)));
		arcs.add(new Transition(notPrerecordingMuted, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
		arcs.add(new Transition(notPrerecordingMuted, confirmed, SystemEvent.CONFIG_REINITIALIZED));
	}

	private void insertPrerecordingStateTransitions(Profile profile) {
		State prerecording = getState(StateName.PRERECORDING);
		State confirmed = getState(StateName.CONFIRMED);

		if (profile.audioMuteSupported()) {
			State prerecordingMuted = getState(StateName.PRERECORDING_MUTED);
			arcs.add(new Transition(prerecording, prerecordingMuted, UserEvent.FS_AUDIO_MUTED));
		}
		// There are two exits to CONFIRMED. The PRERECORDING_STARTED system event moves without
		// actions, while start-up completion also posts PRERECORDING_STOPPED.
		arcs.add(new Transition(prerecording, confirmed, SystemEvent.PRERECORDING_STARTED));
		arcs.add(new Transition(prerecording, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED, getPrerecordingToConfirmedStateTransitionActions(profile)));
	}

	private void insertPrerecordingMutedStateTransitions(Profile profile) {
		State prerecordingMuted = getState(StateName.PRERECORDING_MUTED);
		State prerecording = getState(StateName.PRERECORDING);
		State confirmed = getState(StateName.CONFIRMED);

		// Unmuting moves to PRERECORDING and so posts FS_RECORDING_UNMUTED again through that
		// state's entry actions.
		arcs.add(new Transition(prerecordingMuted, prerecording, UserEvent.FS_AUDIO_UNMUTED));
		arcs.add(new Transition(prerecordingMuted, confirmed, SystemEvent.PRERECORDING_STARTED));
		arcs.add(new Transition(prerecordingMuted, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED, getPrerecordingToConfirmedStateTransitionActions(profile)));
	}

	/**
	 * CONFIRMED has a single exit, taken on shutdown.
	 */
	private void insertConfirmedStateTransitions(Profile profile) {
		State confirmed = getState(StateName.CONFIRMED);
		State notPrerecording = getState(StateName.NOT_PRERECORDING);

		if (profile.audioInitiallyMuted) {
			State notPrerecordingMuted = getState(StateName.NOT_PRERECORDING_MUTED);
			arcs.add(new Transition(confirmed, notPrerecordingMuted, SystemEvent.SYSTEM_SHUTTING_DOWN));
		} else {
			arcs.add(new Transition(confirmed, notPrerecording, SystemEvent.SYSTEM_SHUTTING_DOWN));
		}
	}

	/**
	 * These helpers ignore the profile argument. Each returns a new one-element list, so no two
	 * transitions or states share an action list.
	 */
	private static List<Action> getPrerecordingStartedActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();
		actions.add(new PostEventAction(UserEvent.FS_PRERECORDING_STARTED));

		return actions;
	}

	private static List<Action> getPrerecordingToConfirmedStateTransitionActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();
		actions.add(new PostEventAction(SystemEvent.PRERECORDING_STOPPED));

		return actions;
	}

	private static List<Action> getPrerecordingStateEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();
		actions.add(new PostEventAction(UserEvent.FS_RECORDING_UNMUTED));

		return actions;
	}

	private static List<Action> getPrerecordingMutedStateEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();
		actions.add(new PostEventAction(UserEvent.FS_RECORDING_MUTED));

		return actions;
	}

}
