/*
 * Builds a state machine that drives the recording feature before start-up completes, using user
 * events posted by the UI as well as system events. From LOCKED, OPERATOR_ASSIGNED leads to a
 * not-recording state. In that state, user events toggle mute and request a recording start, which
 * posts FS_RECORDING_STARTED. The recording states post their mute status on entry. The end of
 * start-up handling or a configuration reinitialisation settles the machine in CONFIRMED, and
 * shutdown leaves CONFIRMED for a not-recording state chosen by the profile's initial mute
 * setting. The muted states and their arcs exist only when the profile supports audio mute.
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

/**
 * An operational model for the early UI of the recording feature.
 *
 * Unlike the other models, this model uses "user" events as triggers for
 * several of its transitions, rather than only internal system events.
 */
public class RecordingEarlyUiModel extends OperationalModel {

    /**
     * The state names for the model.
     */
    private enum StateName {
        /**
         * LOCKED is the only state built with the flag set to true.
         */
        LOCKED,
        NOT_RECORDING,
        NOT_RECORDING_MUTED,
        RECORDING,
        RECORDING_MUTED,
        CONFIRMED
    }

    /**
     * Construct the operational model for Recording.
     *
     * @param profile profile
     */
    public RecordingEarlyUiModel(Profile profile) {
        super("Recording Early Ui");

        // The schema check runs before the layout check. Either check failing throws before any
        // state or arc is added.
        if (profile.schemaVersion.isPreFastStartRecordingPreRecordingSupport()) {
            throw new RuntimeException("Early Ui for Recording feature is not supported");
        }
        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
        }

        insertStates(profile);
        insertTransitions(profile);
    }

    /**
     * Check if the Recording early feature is supported on this layout or not.
     *
     * @param layout layout to check
     * @return true if the layout is supported
     */
    public boolean isUiLayoutSupported(DeviceUiLayout layout) {
        // Only XX00 is rejected; every other layout passes.
        if (layout == DeviceUiLayout.XX00) return false;
        return true;
    }

    private void insertStates(Profile profile) {
        states.add(new State(StateName.LOCKED, true));

        states.add(new State(StateName.NOT_RECORDING));
        // Entering RECORDING posts FS_RECORDING_UNMUTED. The exit actions are null, so leaving
        // this state adds no actions.
        states.add(new State(StateName.RECORDING, getRecordingStateEntryActions(profile), null));
        states.add(new State(StateName.CONFIRMED));

        // The muted twins of NOT_RECORDING and RECORDING are added only when audioMuteSupported is
        // true. Their arcs are inserted under the same check.
        if (profile.audioMuteSupported()) {
            states.add(new State(StateName.NOT_RECORDING_MUTED));
            states.add(new State(StateName.RECORDING_MUTED, getMutedRecordingStateEntryActions(profile), null));
        }
    }

    private void insertTransitions(Profile profile) {
        insertLockedStateTransitions(profile);
        insertNotRecordingStateTransitions(profile);
        insertRecordingStateTransitions(profile);
        insertConfirmedStateTransitions(profile);
        if (profile.audioMuteSupported()) {
            insertNotRecordingMutedStateTransitions(profile);
            insertRecordingMutedStateTransitions(profile);
        }
    }

    private void insertLockedStateTransitions(Profile profile) {
        State locked = getState(StateName.LOCKED);
        State notRecording = getState(StateName.NOT_RECORDING);
        State confirmed = getState(StateName.CONFIRMED);

        // The target of OPERATOR_ASSIGNED depends on audioInitiallyMuted: when it is true the arc
        // goes to NOT_RECORDING_MUTED, and otherwise to NOT_RECORDING.
        if (profile.audioInitiallyMuted) {
            State notRecordingMuted = getState(StateName.NOT_RECORDING_MUTED);
            arcs.add(new Transition(locked, notRecordingMuted, SystemEvent.OPERATOR_ASSIGNED));
        } else {
            arcs.add(new Transition(locked, notRecording, SystemEvent.OPERATOR_ASSIGNED));
        }

        // If start-up handling finishes or the configuration is reinitialised before an operator
        // is assigned, the machine skips straight to CONFIRMED.
        arcs.add(new Transition(locked, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
        arcs.add(new Transition(locked, confirmed, SystemEvent.CONFIG_REINITIALIZED));
    }

    private void insertNotRecordingStateTransitions(Profile profile) {
        State notRecording = getState(StateName.NOT_RECORDING);
        State recording = getState(StateName.RECORDING);
        State confirmed = getState(StateName.CONFIRMED);

        if (profile.audioMuteSupported()) {
            State notRecordingMuted = getState(StateName.NOT_RECORDING_MUTED);
            // The FS_AUDIO_MUTED user event moves the machine into the muted twin, and
            // FS_AUDIO_UNMUTED in that twin moves it back.
            arcs.add(new Transition(notRecording, notRecordingMuted, UserEvent.FS_AUDIO_MUTED));
        }

        // A record request posts FS_RECORDING_STARTED as the transition's action, and entering
        // RECORDING then posts FS_RECORDING_UNMUTED.
        arcs.add(new Transition(notRecording, recording,
            UserEvent.FS_RECORD_START_REQUESTED,
            getRecordingStartedActions(profile)));
        arcs.add(new Transition(notRecording, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
        arcs.add(new Transition(notRecording, confirmed, SystemEvent.CONFIG_REINITIALIZED));
    }

    private void insertNotRecordingMutedStateTransitions(Profile profile) {
        State notRecordingMuted = getState(StateName.NOT_RECORDING_MUTED);
        State notRecording = getState(StateName.NOT_RECORDING);
        State recordingMuted = getState(StateName.RECORDING_MUTED);
        State confirmed = getState(StateName.CONFIRMED);

        arcs.add(new Transition(notRecordingMuted, notRecording, UserEvent.FS_AUDIO_UNMUTED));
        // A record request made while muted lands in RECORDING_MUTED, whose entry posts
        // FS_RECORDING_MUTED instead of the unmuted event.
        arcs.add(new Transition(notRecordingMuted, recordingMuted,
            UserEvent.FS_RECORD_START_REQUESTED,
            getRecordingStartedActions(profile)));
        arcs.add(new Transition(notRecordingMuted, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
        arcs.add(new Transition(notRecordingMuted, confirmed, SystemEvent.CONFIG_REINITIALIZED));
    }

    private void insertRecordingStateTransitions(Profile profile) {
        State recording = getState(StateName.RECORDING);
        State confirmed = getState(StateName.CONFIRMED);

        if (profile.audioMuteSupported()) {
            State recordingMuted = getState(StateName.RECORDING_MUTED);
            arcs.add(new Transition(recording, recordingMuted, UserEvent.FS_AUDIO_MUTED));
        }

        // RECORDING_STARTED confirms without any transition action, whereas the
        // SYSTEM_START_EVENTS_HANDLED arc below also posts RECORDING_STOPPED. The recording states
        // have no CONFIG_REINITIALIZED arc.
        arcs.add(new Transition(recording, confirmed, SystemEvent.RECORDING_STARTED));

        arcs.add(new Transition(recording, confirmed,
            SystemEvent.SYSTEM_START_EVENTS_HANDLED,
            getRecordingToConfirmedStateTransitionActions(profile)));
    }

    private void insertRecordingMutedStateTransitions(Profile profile) {
        State recordingMuted = getState(StateName.RECORDING_MUTED);
        State recording = getState(StateName.RECORDING);
        State confirmed = getState(StateName.CONFIRMED);

        // Unmuting while recording re-enters RECORDING, so its entry posts FS_RECORDING_UNMUTED.
        arcs.add(new Transition(recordingMuted, recording, UserEvent.FS_AUDIO_UNMUTED));

        // The muted recording state has the same two exits to CONFIRMED as RECORDING, including
        // the RECORDING_STOPPED post.
        arcs.add(new Transition(recordingMuted, confirmed, SystemEvent.RECORDING_STARTED));

        arcs.add(new Transition(recordingMuted, confirmed,
            SystemEvent.SYSTEM_START_EVENTS_HANDLED,
            getRecordingToConfirmedStateTransitionActions(profile)));
    }

    /**
     * The shutdown target follows the same audioInitiallyMuted rule as the OPERATOR_ASSIGNED arc
     * out of LOCKED, so the machine restarts in the initial mute state.
     */
    private void insertConfirmedStateTransitions(Profile profile) {
        State confirmed = getState(StateName.CONFIRMED);
        State notRecording = getState(StateName.NOT_RECORDING);

        if (profile.audioInitiallyMuted) {
            State notRecordingMuted = getState(StateName.NOT_RECORDING_MUTED);
            arcs.add(new Transition(confirmed, notRecordingMuted, SystemEvent.SYSTEM_SHUTTING_DOWN));
        } else {
            arcs.add(new Transition(confirmed, notRecording, SystemEvent.SYSTEM_SHUTTING_DOWN));
        }
    }

    /**
     * This list is shared by both record-start arcs: one from NOT_RECORDING and one from
     * NOT_RECORDING_MUTED.
     */
    private static List<Action> getRecordingStartedActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        actions.add(new PostEventAction(UserEvent.FS_RECORDING_STARTED));

        return actions;
    }

    private static List<Action> getRecordingStateEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        actions.add(new PostEventAction(UserEvent.FS_RECORDING_UNMUTED));

        return actions;
    }

    private static List<Action> getMutedRecordingStateEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        actions.add(new PostEventAction(UserEvent.FS_RECORDING_MUTED));

        return actions;
    }

    /**
     * Unlike the other posted events in this model, which are UserEvents, this one posts a
     * SystemEvent.
     */
    private static List<Action> getRecordingToConfirmedStateTransitionActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        actions.add(new PostEventAction(SystemEvent.RECORDING_STOPPED));

        return actions;
    }
}
