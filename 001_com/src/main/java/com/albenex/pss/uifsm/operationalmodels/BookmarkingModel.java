/*
 * Builds, from a device profile, a state machine that follows recording and turns bookmark
 * gestures into bookmark actions. The constructor rejects some layouts, then adds states, then
 * transitions; transitions look states up by name through getState, so the states must be in place
 * first. LOCKED and POST_RECORDING, and every arc that touches them, are added only when the
 * profile calls for them. Both passes use the same predicates, so no arc names a state that was
 * not added. Bookmarks are accepted while recording and, if enabled, in a post-recording window: a
 * timer starts when recording stops and is cancelled on restart or deletion.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.Utils;
import com.albenex.pss.uifsm.actions.AddBookmarkAction;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.TimeBase;
import com.albenex.pss.uifsm.definitions.UserEvent;

import java.util.ArrayList;
import java.util.List;

public class BookmarkingModel extends OperationalModel {

	/**
	 * NEUTRAL is the only state built with the extra true flag.
	 */
	private enum StateName {
		LOCKED,
		NEUTRAL,
		RECORDING,
		POST_RECORDING,
	};
	
	public BookmarkingModel(Profile profile) {
		super("Bookmarking");
		// The layout is checked before any state or arc is built, so a rejected profile leaves
		// nothing half-built.
		if (!isUiLayoutSupported(profile.layout)) {
			throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
		}
		insertStates(profile);
		insertTransitions(profile);
	}

	private boolean isUiLayoutSupported(DeviceUiLayout layout) {
		// Only VB300 and XX00 are rejected; every other layout, VB400 included, is accepted.
		if (layout == DeviceUiLayout.VB300 || layout == DeviceUiLayout.XX00) {
			return false;
		}
		return true;
	}

	private void insertStates(Profile profile) {
		// LOCKED exists only when safety mode is both enabled and supported.
		if (lockedStateRequired(profile)) {
			states.add(new State(StateName.LOCKED));
		}
		
		states.add(new State(StateName.NEUTRAL, true));
		states.add(new State(StateName.RECORDING));
		
		if (postRecordingEnabled(profile)) {
			states.add(new State(StateName.POST_RECORDING));
		}
	}

	private void insertTransitions(Profile profile) {
		// Each insert method runs only when its source state was added by insertStates.
		if (lockedStateRequired(profile)) {
			insertLockedStateTransitions(profile);
		}
		insertNeutralStateTransitions(profile);
		insertRecordingStateTransitions(profile);
		if (postRecordingEnabled(profile)) {
			insertPostRecordStateTransitions(profile);
		}
	}

	private void insertLockedStateTransitions(Profile profile) {
		State locked = getState(StateName.LOCKED);
		State neutral = getState(StateName.NEUTRAL);
		
		if (safetyModePresent(profile)) {
			// LOCKED can be left to NEUTRAL by either the system event or the user event; there is
			// no other way out of LOCKED.
			arcs.add(new Transition(
				locked,
				neutral,
				SystemEvent.SAFETY_MODE_OFF));
			arcs.add(new Transition(
				locked,
				neutral,
				UserEvent.SAFETY_MODE_DISABLED));
		}
		
	}

	private void insertNeutralStateTransitions(Profile profile) {
		State neutral = getState(StateName.NEUTRAL);
		State recording = getState(StateName.RECORDING);
		
		arcs.add(new Transition(
			neutral,
			recording,
			SystemEvent.RECORDING_STARTED));
		arcs.add(new Transition(
			neutral,
			recording,
			UserEvent.FS_RECORDING_STARTED));
		insertSafetyModeCommonTransitions(profile, neutral);
	}

	private void insertRecordingStateTransitions(Profile profile) {
		State recording = getState(StateName.RECORDING);
		// Defaults to NEUTRAL. For example, with post-recording bookmarks off, RECORDING_STOPPED
		// goes straight to NEUTRAL with an empty action list.
		State postRecordingState = getState(StateName.NEUTRAL);
		if (postRecordingEnabled(profile)) {
			postRecordingState = getState(StateName.POST_RECORDING);
		}
		
		// The system and user stop events share one target and the same timer start, so either
		// path opens the post-recording window.
		arcs.add(new Transition(
			recording,
			postRecordingState,
			SystemEvent.RECORDING_STOPPED,
			getPostRecordStartActions(profile)));
		arcs.add(new Transition(
				recording,
				postRecordingState,
				UserEvent.FS_RECORDING_STOPPED,
				getPostRecordStartActions(profile)));
		// Utils builds the BOOKMARK gesture arcs for this state and is handed
		// getBookmarkingGestureActions to make the actions for a gesture source.
		arcs.addAll(Utils.getGestureTransitions(
			profile,
			recording,
			GestureIntent.BOOKMARK,
			BookmarkingModel::getBookmarkingGestureActions));
		// A self-loop that keeps RECORDING and plays the bookmark tone when a bookmark is
		// confirmed.
		arcs.add(new Transition(
			recording,
			recording,
			SystemEvent.BOOKMARK_CREATED,
			getBookmarkCreatedActions(profile)));
		insertSafetyModeCommonTransitions(profile, recording);
	}

	private void insertPostRecordStateTransitions(Profile profile) {
		State postRecording = getState(StateName.POST_RECORDING);
		State neutral = getState(StateName.NEUTRAL);
		State recording = getState(StateName.RECORDING);
		
		// Restarting recording inside the window cancels the timer first, so a late TIMEOUT cannot
		// fire after the restart.
		arcs.add(new Transition(
			postRecording,
			recording,
			SystemEvent.RECORDING_STARTED,
			getPostRecordingCancelledActions(profile)));
		arcs.add(new Transition(
				postRecording,
				recording,
				UserEvent.FS_RECORDING_STARTED,
				getPostRecordingCancelledActions(profile)));
		// TIMEOUT carries no actions, so no cancel is issued on this path.
		arcs.add(new Transition(
			postRecording,
			neutral,
			SystemEvent.TIMEOUT));
		arcs.add(new Transition(
			postRecording,
			neutral,
			SystemEvent.LATEST_RECORDING_DELETED,
			getPostRecordingCancelledActions(profile)));
		arcs.addAll(Utils.getGestureTransitions(
			profile,
			postRecording,
			GestureIntent.BOOKMARK,
			BookmarkingModel::getBookmarkingGestureActions));
		arcs.add(new Transition(
			postRecording,
			postRecording,
			SystemEvent.BOOKMARK_CREATED,
			getBookmarkCreatedActions(profile)));
		insertSafetyModeCommonTransitions(profile, postRecording);
	}

	/**
	 * Does nothing without safety mode. Otherwise LOCKED is present, because insertStates used the
	 * same predicate.
	 */
	private void insertSafetyModeCommonTransitions(Profile profile, State startingState) {
		if (!safetyModePresent(profile)) {
			return;
		}
		State locked = getState(StateName.LOCKED);
		arcs.add(new Transition(
				startingState,
				locked,
				SystemEvent.SAFETY_MODE_ON));
	}

	private boolean safetyModePresent(Profile profile) {
		return profile.safetyModeEnabled() && profile.safetyModeSupported();
	}
	
	private boolean lockedStateRequired(Profile profile) {
		return safetyModePresent(profile);
	}
	
	private boolean postRecordingEnabled(Profile profile) {
		return profile.bookmarking.postRecordingBookmarksEnabled;
	}

	/**
	 * Returns an empty list when post-recording is off, so the stop arcs then carry no actions.
	 */
	private List<Action> getPostRecordStartActions(Profile profile) {
		List<Action> actions = new ArrayList<>();
		if (postRecordingEnabled(profile)) {
			actions.add(StartTimerAction.getAction(
					profile.bookmarking.postRecordingBookmarksTimeoutSeconds, TimeBase.SECONDS, profile));
		}
		return actions;
	}
	
	private List<Action> getPostRecordingCancelledActions(Profile profile) {
		List<Action> actions = new ArrayList<>();
		actions.add(Action.SimpleActions.CANCEL_TIMER);
		return actions;
	}	
	
	private List<Action> getBookmarkCreatedActions(Profile profile) { // NOSONAR
		List<Action> actions = new ArrayList<>();
		actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.BOOKMARK));
		return actions;
	}
	
	/**
	 * Static so it can be passed as a method reference. The actions stay in list order: add the
	 * bookmark for the source, then post BOOKMARK_REQUESTED, then FS_ACTION_PENDING.
	 */
	private static List<Action> getBookmarkingGestureActions(Profile profile, GestureSource gestureSource) {
		List<Action> actions = new ArrayList<>();
		actions.add(new AddBookmarkAction(gestureSource));
		actions.add(new PostEventAction(UserEvent.BOOKMARK_REQUESTED));
		actions.add(new PostEventAction(UserEvent.FS_ACTION_PENDING));
		return actions;
	}
	
}
