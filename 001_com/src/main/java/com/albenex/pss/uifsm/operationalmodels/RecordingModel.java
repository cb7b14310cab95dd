/*
 * Builds the recording part of a device UI state machine from a Profile. The constructor rejects
 * an unsupported layout, adds only the states whose features the profile enables, and then wires
 * the transitions between them. States go into the inherited states collection and transitions
 * into arcs. Every transition builder finds its endpoints with getState, so all states must be
 * added before any transition. Entry, exit and per-transition action lists come from the private
 * getters at the end, which branch on layout and on the audio, haptic, mute, early-UI and
 * primary-UI flags. Layouts those getters do not handle raise RuntimeException while the model is
 * being constructed.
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
import com.albenex.pss.uifsm.actions.MuteLedAction;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.actions.SetAudioInputMuted;
import com.albenex.pss.uifsm.actions.StartPrerecordingAction;
import com.albenex.pss.uifsm.actions.StartRecordingAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.actions.StopPrerecordingAction;
import com.albenex.pss.uifsm.actions.StopRecordingAction;
import com.albenex.pss.uifsm.actions.UnmuteLedAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.RequestSource;
import com.albenex.pss.uifsm.definitions.StartReason;
import com.albenex.pss.uifsm.definitions.StopReason;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.TimeBase;
import com.albenex.pss.uifsm.definitions.UserEvent;
import com.albenex.pss.uifsm.definitions.Vb400Led;
import com.albenex.pss.uifsm.definitions.Xx00Led;

import java.util.ArrayList;
import java.util.List;

/**
 * Recording operational model, registered under the name "Recording". The whole state graph is
 * fixed in the constructor from one Profile, and no method here changes it afterwards. To change
 * behaviour for a feature, edit both the state list in insertStates and the matching
 * insert*Transitions builder, because both are gated on the same profile flags.
 */
public class RecordingModel extends OperationalModel {

  /**
   * Every state this model can use. A given profile gets only a subset: LOCKED needs safety mode,
   * the MANUAL_* states need manual prerecord, the *_MUTED states need audio mute, the FS_* states
   * need early UI, and SERVICING_REQUIRED needs servicing support. A state left out of
   * insertStates must not be referenced by any transition built for the same profile.
   */
  private enum States {
    UNASSIGNED,
    LOCKED,
    NOT_RECORDING,
    /**
     * The INTERRUPTED_* states are entered on SYSTEM_STARTED or START_REASON_INTERRUPTED. They
     * carry no entry or exit actions of their own, so the arcs into and out of them supply the LED
     * and restart actions.
     */
    INTERRUPTED_FROM_RECORDING,
    INTERRUPTED_FROM_RECORDING_MUTED,
    INTERRUPTED_FROM_MANUAL_PRERECORD,
    INTERRUPTED_FROM_MANUAL_PRERECORD_MUTED,
    INTERRUPTED_FROM_AUTOMATIC_PRERECORD,
    INTERRUPTED_FROM_AUTOMATIC_PRERECORD_MUTED,
    RECORDING,
    RECORDING_MUTED,
    /**
     * The FS_* states exist only when the profile has early UI. They are entered from user events
     * such as FS_RECORDING_STARTED and are left once a matching system event arrives.
     */
    FS_RECORDING,
    FS_RECORDING_MUTED,
    MANUAL_PRERECORDING,
    MANUAL_PRERECORDING_MUTED,
    FS_MANUAL_PRERECORDING,
    FS_MANUAL_PRERECORDING_MUTED,
    AUTOMATIC_PRERECORDING,
    AUTOMATIC_PRERECORDING_MUTED,
    RECORDING_FROM_MANUAL_PRERECORD,
    RECORDING_FROM_MANUAL_PRERECORD_MUTED,
    FS_RECORDING_FROM_MANUAL_PRERECORD,
    FS_RECORDING_FROM_MANUAL_PRERECORD_MUTED,
    RECORDING_FROM_AUTOMATIC_PRERECORD,
    RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED,
    FS_RECORDING_FROM_AUTOMATIC_PRERECORD,
    FS_RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED,
    /**
     * These five states form the media-full chain. HANDLE_STOP_REASON_FOR_MEDIA_FULL and
     * PRERECORD_STOPPED_MEDIA_FULL wait for the recorder to stop.
     * DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY pauses before the alarm. MEDIA_FULL_DISPLAY shows it,
     * and MEDIA_FULL is the resting state.
     */
    HANDLE_STOP_REASON_FOR_MEDIA_FULL,
    PRERECORD_STOPPED_MEDIA_FULL,
    DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY,
    MEDIA_FULL_DISPLAY,
    MEDIA_FULL,
    SERVICING_REQUIRED,
    /**
     * This state is reached from NOT_RECORDING on START_REASON_INPUT_CHANGE. It waits for
     * RECORDING_STARTED or, with manual prerecord, PRERECORDING_STARTED.
     */
    HANDLE_START_REASON_INPUT_CHANGE
  }

  /**
   * The layout check runs before anything is added, so an unsupported profile fails with no
   * partial graph. States are inserted before transitions because every transition builder
   * resolves its endpoints through getState.
   */
  public RecordingModel(Profile profile) {
    super("Recording");

    // Only VB300 is refused here. Any other layout still has to be handled by the action getters,
    // and those throw for layouts other than VB400 and XX00.
    if (!isUiLayoutSupported(profile.layout)) {
      throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
    }

    insertStates(profile);
    insertTransitions(profile);
  }

  /**
   * Returns false only for VB300 and true for every other DeviceUiLayout value. Passing this check
   * does not guarantee construction succeeds: for example, an XX00 profile with early UI still
   * throws from getEarlyUiRecordingEntryActions.
   */
  public boolean isUiLayoutSupported(DeviceUiLayout layout) {
    if (layout == DeviceUiLayout.VB300) {
      return false;
    }
    return true;
  }

  /**
   * Adds the states this profile needs, each with optional entry and exit action lists built from
   * the profile. The entry and exit getters run here, so a layout without an implementation fails
   * at this point. Each getter call returns a fresh list, so states that share behaviour, like
   * RECORDING and RECORDING_FROM_AUTOMATIC_PRERECORD, receive separate but equal lists.
   */
  private void insertStates(Profile profile) {
    // UNASSIGNED is added for every profile and is the target of OPERATOR_UNASSIGNED from
    // NOT_RECORDING and from the media-full states.
    states.add(new State(States.UNASSIGNED));

    // LOCKED exists only when safety mode is both enabled and supported.
    // insertSafetyModeCommonTransitions relies on this same test before looking it up.
    if (lockedStateRequired(profile)) {
      states.add(new State(States.LOCKED));
    }

    // NOT_RECORDING is the only state built with the extra boolean argument set to true.
    states.add(new State(States.NOT_RECORDING, true));
    states.add(new State(States.INTERRUPTED_FROM_RECORDING));
    // Recording states light the recording LEDs on entry and clear them on exit. The transitions
    // that enter them add only tones and haptics, so the LED handling stays with the state.
    states.add(
        new State(
            States.RECORDING, getRecordingStartActions(profile), getRecordingStopActions(profile)));
    // AUTOMATIC_PRERECORDING and its recording and interrupted companions are added for every
    // profile, whether or not manual prerecord is enabled. The unmuted prerecording LED actions
    // are used on entry and exit.
    states.add(
        new State(
            States.AUTOMATIC_PRERECORDING,
            getPreRecordingStartActions(profile),
            getPreRecordingStopActions(profile)));
    states.add(
        new State(
            States.RECORDING_FROM_AUTOMATIC_PRERECORD,
            getRecordingStartActions(profile),
            getRecordingStopActions(profile)));
    // This state has no entry or exit actions. The SYSTEM_STARTED arc into it lights the
    // prerecording LEDs, and the SYSTEM_START_EVENTS_HANDLED arc out of it clears them.
    states.add(new State(States.INTERRUPTED_FROM_AUTOMATIC_PRERECORD));
    // With manual prerecord enabled, MANUAL_PRERECORDING reuses the same prerecording LED actions
    // as the automatic variant. It adds its own recording and interrupted companions.
    if (profile.manualPreRecordEnabled()) {
      states.add(
          new State(
              States.MANUAL_PRERECORDING,
              getPreRecordingStartActions(profile),
              getPreRecordingStopActions(profile)));
      states.add(
          new State(
              States.RECORDING_FROM_MANUAL_PRERECORD,
              getRecordingStartActions(profile),
              getRecordingStopActions(profile)));
      states.add(new State(States.INTERRUPTED_FROM_MANUAL_PRERECORD));
    }
    // The muted counterparts use the muted LED action getters, so on VB400 a muted state shows
    // different LEDs from its unmuted twin.
    if (profile.audioMuteSupported()) {
      states.add(
          new State(
              States.RECORDING_MUTED,
              getMutedRecordingStartActions(profile),
              getMutedRecordingStopActions(profile)));
      states.add(new State(States.INTERRUPTED_FROM_RECORDING_MUTED));
      states.add(
          new State(
              States.AUTOMATIC_PRERECORDING_MUTED,
              getMutedPreRecordingStartActions(profile),
              getMutedPreRecordingStopActions(profile)));
      states.add(new State(States.INTERRUPTED_FROM_AUTOMATIC_PRERECORD_MUTED));
      states.add(
          new State(
              States.RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED,
              getMutedRecordingStartActions(profile),
              getMutedRecordingStopActions(profile)));
    }
    // The muted manual-prerecord states need both flags, mirroring the gate on the matching
    // transition builders in insertTransitions.
    if (profile.audioMuteSupported() && profile.manualPreRecordEnabled()) {
      states.add(
          new State(
              States.MANUAL_PRERECORDING_MUTED,
              getMutedPreRecordingStartActions(profile),
              getMutedPreRecordingStopActions(profile)));
      states.add(
          new State(
              States.RECORDING_FROM_MANUAL_PRERECORD_MUTED,
              getMutedRecordingStartActions(profile),
              getMutedRecordingStopActions(profile)));
      states.add(new State(States.INTERRUPTED_FROM_MANUAL_PRERECORD_MUTED));
    }

    // The media-full chain states are added for every profile. HANDLE_STOP_REASON_FOR_MEDIA_FULL
    // has no actions, because it only waits for RECORDING_STOPPED or PRERECORDING_STOPPED.
    states.add(new State(States.HANDLE_STOP_REASON_FOR_MEDIA_FULL));
    // The timer started on entry produces the TIMEOUT that moves on to
    // DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY. Exit cancels the timer, so leaving early, for
    // example on RECORDING_STOPPED or MEDIA_OK, leaves no timer running into the next state.
    states.add(
        new State(
            States.PRERECORD_STOPPED_MEDIA_FULL,
            List.of(new StartTimerAction(50)),
            List.of(Action.SimpleActions.CANCEL_TIMER)));
    // This delay holds the media-full alarm back after recording stops. Its TIMEOUT moves on to
    // MEDIA_FULL_DISPLAY, and exit cancels the timer for the same reason as above.
    states.add(
        new State(
            States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY,
            List.of(new StartTimerAction(2000)),
            List.of(Action.SimpleActions.CANCEL_TIMER)));
    // The entry and exit lists start and cancel a 30-second timer, start and stop the alarm when
    // audio output exists, and blink the VB400 red LED.
    states.add(
        new State(
            States.MEDIA_FULL_DISPLAY,
            getMediaFullDisplayEntryActions(profile),
            getMediaFullDisplayExitActions(profile)));
    // MEDIA_FULL has no actions. It is re-entered from the display state on TIMEOUT, and gestures
    // send it back to MEDIA_FULL_DISPLAY.
    states.add(new State(States.MEDIA_FULL));

    // The FS_* states use VB400-only LED getters, so a profile with early UI and any other layout
    // throws here.
    if (profile.hasEarlyUi()) {
      states.add(
          new State(
              States.FS_RECORDING,
              getEarlyUiRecordingEntryActions(profile),
              getEarlyUiRecordingExitActions(profile)));
      states.add(
          new State(
              States.FS_RECORDING_FROM_AUTOMATIC_PRERECORD,
              getEarlyUiRecordingEntryActions(profile),
              getEarlyUiRecordingExitActions(profile)));

      // The FS_ manual-prerecord states need manual prerecord as well as early UI, which matches
      // the nested check in insertTransitions.
      if (profile.manualPreRecordEnabled()) {
        states.add(
            new State(
                States.FS_MANUAL_PRERECORDING,
                getEarlyUiPrerecordingEntryAction(profile),
                getEarlyUiPrerecordingExitActions(profile)));
        states.add(
            new State(
                States.FS_RECORDING_FROM_MANUAL_PRERECORD,
                getEarlyUiRecordingEntryActions(profile),
                getEarlyUiRecordingExitActions(profile)));
      }
    }
    // The muted FS_ states need both early UI and audio mute support. Their recording variants
    // take the muted fast-start LED actions.
    if (profile.hasEarlyUi() && profile.audioMuteSupported()) {
      states.add(
          new State(
              States.FS_RECORDING_MUTED,
              getEarlyUiMutedRecordingEntryActions(profile),
              getEarlyUiMutedRecordingExitActions(profile)));
      states.add(
          new State(
              States.FS_RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED,
              getEarlyUiMutedRecordingEntryActions(profile),
              getEarlyUiMutedRecordingExitActions(profile)));

      if (profile.manualPreRecordEnabled()) {
        states.add(
            new State(
                States.FS_MANUAL_PRERECORDING_MUTED,
                getEarlyUiMutedPrerecordingEntryAction(profile),
                getEarlyUiMutedPrerecordingExitActions(profile)));
        states.add(
            new State(
                States.FS_RECORDING_FROM_MANUAL_PRERECORD_MUTED,
                getEarlyUiRecordingEntryActions(profile),
                getEarlyUiRecordingExitActions(profile)));
      }
    }
    // SERVICING_REQUIRED is added only with servicing support. Every builder that targets it
    // checks servicingSupported first.
    if (profile.servicingSupported()) {
      states.add(new State(States.SERVICING_REQUIRED));
    }
    // HANDLE_START_REASON_INPUT_CHANGE is added for every profile, because NOT_RECORDING always
    // has an arc into it.
    states.add(new State(States.HANDLE_START_REASON_INPUT_CHANGE));
  }

  /**
   * Builds every arc after all states exist. Each builder is gated by the same profile flags that
   * gated its states in insertStates, so the getState lookups inside find states that were added.
   * Keep the two methods in step when adding a feature-dependent state.
   */
  private void insertTransitions(Profile profile) {
    insertUnassignedTransitions(profile);
    if (lockedStateRequired(profile)) {
      insertLockedStateTransitions(profile);
    }
    insertNotRecordingTransitions(profile);
    insertRecordingTransitions(profile);
    insertAutomaticPreRecordTransitions(profile);
    insertRecordingFromAutoPreRecordTransitions(profile);
    if (profile.manualPreRecordEnabled()) {
      insertManualPreRecordingTransitions(profile);
      insertRecordingFromManualPreRecordTransitions(profile);
    }
    if (profile.audioMuteSupported()) {
      insertMutedRecordingTransitions(profile);
      insertMutedAutomaticPreRecordTransitions(profile);
      insertMutedRecordingFromAutoPreRecordTransitions(profile);
    }
    if (profile.audioMuteSupported() && profile.manualPreRecordEnabled()) {
      insertMutedManualPreRecordingTransitions(profile);
      insertMutedRecordingFromManualPreRecordTransitions(profile);
    }
    // The interrupted builders run after every main state builder. They depend only on states
    // added in insertStates, not on arcs added earlier.
    insertInterruptedFromRecordingTransitions(profile);
    insertInterruptedFromAutoPreRecordTransitions(profile);
    if (profile.manualPreRecordEnabled()) {
      insertInterruptedFromManualPreRecordTransitions(profile);
    }
    if (profile.audioMuteSupported()) {
      insertInterruptedFromMutedRecordingTransitions(profile);
      insertInterruptedFromMutedAutoPreRecordTransitions(profile);
    }
    if (profile.audioMuteSupported() && profile.manualPreRecordEnabled()) {
      insertInterruptedFromMutedManualPreRecordTransitions(profile);
    }
    // The media-full chain and MEDIA_FULL builders run for every profile, matching the
    // unconditional states in insertStates.
    insertHandleStopReasonForMediaFullTransitions(profile);
    insertPrerecordStoppedMediaFullTransitions(profile);
    insertDelayTransitionToMediaFullDisplayTransitions(profile);
    insertMediaFullDisplayTransitions(profile);
    insertMediaFullTransitions(profile);
    if (profile.hasEarlyUi()) {
      insertEarlyUiRecordingTransitions(profile);
      insertEarlyUiRecordingFromAutomaticPreRecordTransitions(profile);

      if (profile.manualPreRecordEnabled()) {
        insertEarlyUiManualPreRecordingTransitions(profile);
        insertRecordingFromEarlyUiPreRecordTransitions(profile);
      }
    }
    if (profile.hasEarlyUi() && profile.audioMuteSupported()) {
      insertEarlyUiMutedRecordingTransitions(profile);
      insertEarlyUiMutedRecordingFromAutomaticPreRecordTransitions(profile);

      if (profile.manualPreRecordEnabled()) {
        insertEarlyUiMutedManualPreRecordingTransitions(profile);
        insertMutedRecordingFromEarlyUiPreRecordTransitions(profile);
      }
    }
    if (profile.servicingSupported()) {
      insertServicingRequiredStateTransitions(profile);
    }
    insertHandleStartReasonInputChangeTransitions(profile);
  }

  /**
   * Safety mode counts only when the profile both enables and supports it. For example, enabled
   * but unsupported gives false, so no LOCKED state and no SAFETY_MODE_ON arcs are created.
   */
  private boolean safetyModePresent(Profile profile) {
    return profile.safetyModeEnabled() && profile.safetyModeSupported();
  }

  /**
   * Currently the same test as safetyModePresent. It is kept as its own method so that state
   * creation and locked transitions share one decision point.
   */
  private boolean lockedStateRequired(Profile profile) {
    return safetyModePresent(profile);
  }

  /**
   * An operator becoming assigned, through either OPERATOR_ASSIGNED or OPERATOR_TOUCH_ASSIGNED,
   * moves UNASSIGNED to NOT_RECORDING. No arc out of UNASSIGNED leads to LOCKED.
   */
  private void insertUnassignedTransitions(Profile profile) {
    var unassigned = getState(States.UNASSIGNED);
    var notRecording = getState(States.NOT_RECORDING);

    arcs.add(new Transition(unassigned, notRecording, SystemEvent.OPERATOR_ASSIGNED));
    arcs.add(new Transition(unassigned, notRecording, SystemEvent.OPERATOR_TOUCH_ASSIGNED));

    // The servicing arc is added only when SERVICING_REQUIRED was inserted.
    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);

      arcs.add(new Transition(unassigned, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }
  }

  /**
   * LOCKED returns to NOT_RECORDING on the safety-mode-off system or user event, or on
   * SYSTEM_STARTED.
   */
  private void insertLockedStateTransitions(Profile profile) {
    var locked = getState(States.LOCKED);
    var notRecording = getState(States.NOT_RECORDING);

    // For a schema version that predates safety mode, this method adds no arcs leaving LOCKED.
    if (!profile.schemaVersion.isPreSafetyMode()) {
      arcs.add(new Transition(locked, notRecording, SystemEvent.SAFETY_MODE_OFF));
      arcs.add(new Transition(locked, notRecording, UserEvent.SAFETY_MODE_DISABLED));
      arcs.add(new Transition(locked, notRecording, SystemEvent.SYSTEM_STARTED));
    }
  }

  /**
   * Wires the idle state. Recording, prerecording, media-full, servicing, unassignment,
   * input-change and early-UI starts all branch from here. The gesture arcs attach the actions
   * that ask the recorder to start. The later system events, such as RECORDING_STARTED, perform
   * the state change.
   */
  private void insertNotRecordingTransitions(Profile profile) {
    var notRecording = getState(States.NOT_RECORDING);
    var unassigned = getState(States.UNASSIGNED);
    var recording = getState(States.RECORDING);
    var automaticPreRecording = getState(States.AUTOMATIC_PRERECORDING);
    var mediaFull = getState(States.MEDIA_FULL);
    var handleStartReasonInputChange = getState(States.HANDLE_START_REASON_INPUT_CHANGE);

    // The safety-mode check inside is the same test as lockedStateRequired, so it holds whenever
    // this block runs.
    if (lockedStateRequired(profile)) {
      var locked = getState(States.LOCKED);

      if (safetyModePresent(profile)) {
        arcs.add(new Transition(notRecording, locked, SystemEvent.SAFETY_MODE_ON));
      }
    }

    arcs.add(new Transition(notRecording, unassigned, SystemEvent.OPERATOR_UNASSIGNED));

    // In NOT_RECORDING, both TOGGLE_RECORDING and START_RECORDING use the start-recording actions.
    // The prerecord gestures are added whenever gestures are supported, independent of
    // manualPreRecordEnabled.
    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile, notRecording, GestureIntent.TOGGLE_RECORDING, RecordingModel::getStartRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile, notRecording, GestureIntent.START_RECORDING, RecordingModel::getStartRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile, notRecording, GestureIntent.TOGGLE_PRE_RECORD, RecordingModel::getStartPrerecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile, notRecording, GestureIntent.START_PRE_RECORD, RecordingModel::getStartPrerecordingGestureActions));
    }

    // Reaching RECORDING plays the start tone and buzz on the transition. The RECORDING state's
    // own entry actions then light the LEDs.
    arcs.add(
        new Transition(notRecording, recording, SystemEvent.RECORDING_STARTED, getRecordingStartTransitionActions(profile)));
    // A manual prerecord start reason goes to MANUAL_PRERECORDING with the prerecord start tone.
    // An automatic one, on the next added arc, goes to AUTOMATIC_PRERECORDING without transition
    // actions.
    if (profile.manualPreRecordEnabled()) {
      var manualPreRecording = getState(States.MANUAL_PRERECORDING);
      arcs.add(
          new Transition(
              notRecording,
              manualPreRecording,
              SystemEvent.START_REASON_MANUAL_PRERECORD,
              getPreRecordingStartTransitionActions(profile)));
    }
    arcs.add(new Transition(notRecording, automaticPreRecording, SystemEvent.START_REASON_PRERECORD));
    // MEDIA_FULL while idle jumps straight to the resting MEDIA_FULL state, skipping the delay and
    // the alarm display.
    arcs.add(new Transition(notRecording, mediaFull, SystemEvent.MEDIA_FULL));

    // The fast-start target depends on audioInitiallyMuted. For example, with audioInitiallyMuted
    // true, FS_RECORDING_STARTED leads to FS_RECORDING_MUTED, and with false it leads to
    // FS_RECORDING. The same choice is made for FS_PRERECORDING_STARTED.
    if (profile.hasEarlyUi()) {
      var fastStartRecording =
          getState(profile.audioInitiallyMuted ? States.FS_RECORDING_MUTED : States.FS_RECORDING);
      arcs.add(
          new Transition(
              notRecording,
              fastStartRecording,
              UserEvent.FS_RECORDING_STARTED,
              getRecordingStartTransitionActions(profile)));

      if (profile.manualPreRecordEnabled()) {
        var fastStartManualPreRecording =
            getState(
                profile.audioInitiallyMuted
                    ? States.FS_MANUAL_PRERECORDING_MUTED
                    : States.FS_MANUAL_PRERECORDING);
        arcs.add(
            new Transition(
                notRecording,
                fastStartManualPreRecording,
                UserEvent.FS_PRERECORDING_STARTED,
                getPreRecordingStartTransitionActions(profile)));
      }
    }

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(notRecording, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    // An input-change start reason parks the model in HANDLE_START_REASON_INPUT_CHANGE until the
    // recorder reports which mode actually started.
    arcs.add(new Transition(notRecording, handleStartReasonInputChange, SystemEvent.START_REASON_INPUT_CHANGE));

    // This adds the SAFETY_MODE_ON arc to LOCKED when safety mode is present. Together with the
    // explicit arc added above, NOT_RECORDING can receive that arc twice.
    insertSafetyModeCommonTransitions(profile, notRecording);
  }

  /**
   * Wires RECORDING. Stopping, shutdown and media-full leave it, prerecord events move to a
   * *_FROM_*_PRERECORD state, mute moves to RECORDING_MUTED, and SYSTEM_STARTED goes to
   * INTERRUPTED_FROM_RECORDING.
   */
  private void insertRecordingTransitions(Profile profile) {
    var recording = getState(States.RECORDING);
    var notRecording = getState(States.NOT_RECORDING);
    var recordingFromAutoPreRecord = getState(States.RECORDING_FROM_AUTOMATIC_PRERECORD);
    var interruptedFromRecording = getState(States.INTERRUPTED_FROM_RECORDING);
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);
    var mediaFull = getState(States.MEDIA_FULL);

    // This self-loop on REFRESH_TOP_GREEN_LED is added only when the VB400 helper reports that the
    // top green LED group is used while recording.
    if (profile.vb400Utils.isTopGroupGreenLedUsedInRecording()) {
      arcs.add(new Transition(recording, recording, UserEvent.REFRESH_TOP_GREEN_LED));
    }

    // In a recording state, TOGGLE_RECORDING means stop. It therefore shares the stop-recording
    // actions with STOP_RECORDING.
    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile, recording, GestureIntent.TOGGLE_RECORDING, RecordingModel::getStopRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile, recording, GestureIntent.STOP_RECORDING, RecordingModel::getStopRecordingGestureActions));
    }

    arcs.add(
        new Transition(recording, notRecording, SystemEvent.RECORDING_STOPPED, getRecordingStopTransitionActions(profile)));
    // With manual prerecord enabled, START_REASON_PRERECORD still goes to the automatic variant.
    // Manual prerecord, input change and PRERECORDING_STARTED all go to
    // RECORDING_FROM_MANUAL_PRERECORD. Without manual prerecord, only PRERECORDING_STARTED is
    // handled, and it goes to the automatic variant.
    if (profile.manualPreRecordEnabled()) {
      var recordingFromManualPreRecord = getState(States.RECORDING_FROM_MANUAL_PRERECORD);

      arcs.add(new Transition(recording, recordingFromAutoPreRecord, SystemEvent.START_REASON_PRERECORD));
      arcs.add(
          new Transition(recording, recordingFromManualPreRecord, SystemEvent.START_REASON_MANUAL_PRERECORD));
      arcs.add(
          new Transition(recording, recordingFromManualPreRecord, SystemEvent.START_REASON_INPUT_CHANGE));
      arcs.add(new Transition(recording, recordingFromManualPreRecord, SystemEvent.PRERECORDING_STARTED));
    } else {
      arcs.add(new Transition(recording, recordingFromAutoPreRecord, SystemEvent.PRERECORDING_STARTED));
    }
    if (profile.audioMuteSupported()) {
      var mutedRecording = getState(States.RECORDING_MUTED);
      arcs.add(new Transition(recording, mutedRecording, SystemEvent.RECORDING_MUTED));
    }

    // Shutdown uses the same stop tone and buzz as a normal RECORDING_STOPPED.
    arcs.add(
        new Transition(
            recording, notRecording, SystemEvent.SYSTEM_SHUTTING_DOWN, getRecordingStopTransitionActions(profile)));

    // On SYSTEM_STARTED, the transition restarts recording and relights the LEDs on the way into
    // INTERRUPTED_FROM_RECORDING, because that state has no entry actions of its own.
    arcs.add(
        new Transition(
            recording,
            interruptedFromRecording,
            SystemEvent.SYSTEM_STARTED,
            getRecordingInterruptedTransitionActions(profile)));

    // A plain MEDIA_FULL event goes directly to MEDIA_FULL with no tone. STOP_REASON_MEDIA_FULL,
    // on the next arc, plays the stop tone and passes through the delay and display states first.
    arcs.add(new Transition(recording, mediaFull, SystemEvent.MEDIA_FULL));

    arcs.add(
        new Transition(
            recording,
            delayTransitionToMediaFullDisplay,
            SystemEvent.STOP_REASON_MEDIA_FULL,
            getRecordingStopTransitionActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(recording, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, recording);
  }

  /**
   * Mirrors insertRecordingTransitions for RECORDING_MUTED. Targets use the muted variants where
   * they exist, RECORDING_UNMUTED returns to RECORDING, and SYSTEM_STARTED uses the muted
   * interrupted actions.
   */
  private void insertMutedRecordingTransitions(Profile profile) {

    var mutedRecording = getState(States.RECORDING_MUTED);
    var recording = getState(States.RECORDING);
    var notRecording = getState(States.NOT_RECORDING);
    var mutedRecordingFromAutoPreRecord = getState(States.RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED);
    var interruptedFromMutedRecording = getState(States.INTERRUPTED_FROM_RECORDING_MUTED);
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);
    var mediaFull = getState(States.MEDIA_FULL);

    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedRecording,
              GestureIntent.TOGGLE_RECORDING,
              RecordingModel::getStopRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedRecording,
              GestureIntent.STOP_RECORDING,
              RecordingModel::getStopRecordingGestureActions));
    }
    arcs.add(
        new Transition(
            mutedRecording, notRecording, SystemEvent.RECORDING_STOPPED, getRecordingStopTransitionActions(profile)));

    // The same prerecord routing as in RECORDING, but every target is the muted variant. With
    // manual prerecord enabled, START_REASON_PRERECORD still goes to the automatic muted state.
    if (profile.manualPreRecordEnabled()) {
      var mutedRecordingFromMutedManualPreRecord =
          getState(States.RECORDING_FROM_MANUAL_PRERECORD_MUTED);
      arcs.add(new Transition(mutedRecording, mutedRecordingFromAutoPreRecord, SystemEvent.START_REASON_PRERECORD));
      arcs.add(
          new Transition(
              mutedRecording, mutedRecordingFromMutedManualPreRecord, SystemEvent.START_REASON_MANUAL_PRERECORD));
      arcs.add(
          new Transition(
              mutedRecording, mutedRecordingFromMutedManualPreRecord, SystemEvent.START_REASON_INPUT_CHANGE));
      arcs.add(
          new Transition(
              mutedRecording, mutedRecordingFromMutedManualPreRecord, SystemEvent.PRERECORDING_STARTED));
    } else {
      arcs.add(new Transition(mutedRecording, mutedRecordingFromAutoPreRecord, SystemEvent.PRERECORDING_STARTED));
    }

    arcs.add(new Transition(mutedRecording, recording, SystemEvent.RECORDING_UNMUTED));

    arcs.add(
        new Transition(
            mutedRecording, notRecording, SystemEvent.SYSTEM_SHUTTING_DOWN, getRecordingStopTransitionActions(profile)));

    arcs.add(
        new Transition(
            mutedRecording,
            interruptedFromMutedRecording,
            SystemEvent.SYSTEM_STARTED,
            getMutedRecordingInterruptedTransitionActions(profile)));

    arcs.add(new Transition(mutedRecording, mediaFull, SystemEvent.MEDIA_FULL));

    arcs.add(
        new Transition(
            mutedRecording,
            delayTransitionToMediaFullDisplay,
            SystemEvent.STOP_REASON_MEDIA_FULL,
            getRecordingStopTransitionActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(mutedRecording, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, mutedRecording);
  }

  /**
   * Wires AUTOMATIC_PRERECORDING. A recording start moves to RECORDING_FROM_AUTOMATIC_PRERECORD
   * with the incident-start tone, while stop and shutdown return to NOT_RECORDING silently,
   * leaving the state's exit actions to clear the LEDs.
   */
  private void insertAutomaticPreRecordTransitions(Profile profile) {
    var autoPreRecording = getState(States.AUTOMATIC_PRERECORDING);
    var recordingFromAutoPreRecord = getState(States.RECORDING_FROM_AUTOMATIC_PRERECORD);
    var notRecording = getState(States.NOT_RECORDING);
    var interruptedFromAutomaticPreRecord = getState(States.INTERRUPTED_FROM_AUTOMATIC_PRERECORD);
    var mediaFullDisplay = getState(States.MEDIA_FULL_DISPLAY);

    if (profile.vb400Utils.isTopGreenGroupLedUsedInPreRecording()) {
      arcs.add(new Transition(autoPreRecording, autoPreRecording, UserEvent.REFRESH_TOP_GREEN_LED));
    }

    // In a prerecording state, TOGGLE_RECORDING means start recording, so it uses the start
    // actions rather than the stop actions used in the recording states.
    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              autoPreRecording,
              GestureIntent.TOGGLE_RECORDING,
              RecordingModel::getStartRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              autoPreRecording,
              GestureIntent.START_RECORDING,
              RecordingModel::getStartRecordingGestureActions));
    }

    arcs.add(
        new Transition(
            autoPreRecording,
            recordingFromAutoPreRecord,
            SystemEvent.RECORDING_STARTED,
            getRecordingStartFromPreRecordTransitionActions(profile)));

    arcs.add(new Transition(autoPreRecording, notRecording, SystemEvent.PRERECORDING_STOPPED));
    arcs.add(new Transition(autoPreRecording, notRecording, SystemEvent.SYSTEM_SHUTTING_DOWN));

    // START_REASON_INTERRUPTED is treated like RECORDING_STARTED here: both go to
    // RECORDING_FROM_AUTOMATIC_PRERECORD with the same tone.
    arcs.add(
        new Transition(
            autoPreRecording,
            recordingFromAutoPreRecord,
            SystemEvent.START_REASON_INTERRUPTED,
            getRecordingStartFromPreRecordTransitionActions(profile)));

    // On SYSTEM_STARTED, only the prerecording LED actions run on the way to the interrupted
    // state. No restart action is added, unlike the manual prerecord handling.
    arcs.add(
        new Transition(
            autoPreRecording,
            interruptedFromAutomaticPreRecord,
            SystemEvent.SYSTEM_STARTED,
            getPreRecordingStartActions(profile)));

    // Both media-full events skip the delay and go straight to MEDIA_FULL_DISPLAY. The recording
    // states instead pass through DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY on
    // STOP_REASON_MEDIA_FULL.
    arcs.add(new Transition(autoPreRecording, mediaFullDisplay, SystemEvent.MEDIA_FULL));

    arcs.add(new Transition(autoPreRecording, mediaFullDisplay, SystemEvent.STOP_REASON_MEDIA_FULL));

    if (profile.audioMuteSupported()) {
      var mutedAutoPrerecording = getState(States.AUTOMATIC_PRERECORDING_MUTED);
      arcs.add(new Transition(autoPreRecording, mutedAutoPrerecording, SystemEvent.RECORDING_MUTED));
    }

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(autoPreRecording, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, autoPreRecording);
  }

  /**
   * Muted twin of the automatic prerecord wiring. RECORDING_UNMUTED returns to
   * AUTOMATIC_PRERECORDING, and SYSTEM_STARTED lights the muted prerecording LEDs on the way to
   * its interrupted state.
   */
  private void insertMutedAutomaticPreRecordTransitions(Profile profile) {
    var mutedAutoPreRecording = getState(States.AUTOMATIC_PRERECORDING_MUTED);
    var autoPreRecording = getState(States.AUTOMATIC_PRERECORDING);
    var recordingFromMutedAutoPreRecord = getState(States.RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED);
    var notRecording = getState(States.NOT_RECORDING);
    var interruptedFromMutedAutomaticPreRecord =
        getState(States.INTERRUPTED_FROM_AUTOMATIC_PRERECORD_MUTED);
    var mediaFullDisplay = getState(States.MEDIA_FULL_DISPLAY);

    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedAutoPreRecording,
              GestureIntent.TOGGLE_RECORDING,
              RecordingModel::getStartRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedAutoPreRecording,
              GestureIntent.START_RECORDING,
              RecordingModel::getStartRecordingGestureActions));
    }

    arcs.add(
        new Transition(
            mutedAutoPreRecording,
            recordingFromMutedAutoPreRecord,
            SystemEvent.RECORDING_STARTED,
            getRecordingStartFromPreRecordTransitionActions(profile)));

    arcs.add(new Transition(mutedAutoPreRecording, notRecording, SystemEvent.PRERECORDING_STOPPED));
    arcs.add(new Transition(mutedAutoPreRecording, autoPreRecording, SystemEvent.RECORDING_UNMUTED));
    arcs.add(new Transition(mutedAutoPreRecording, notRecording, SystemEvent.SYSTEM_SHUTTING_DOWN));

    arcs.add(
        new Transition(
            mutedAutoPreRecording,
            recordingFromMutedAutoPreRecord,
            SystemEvent.START_REASON_INTERRUPTED,
            getRecordingStartFromPreRecordTransitionActions(profile)));

    arcs.add(
        new Transition(
            mutedAutoPreRecording,
            interruptedFromMutedAutomaticPreRecord,
            SystemEvent.SYSTEM_STARTED,
            getMutedPreRecordingStartActions(profile)));

    arcs.add(new Transition(mutedAutoPreRecording, mediaFullDisplay, SystemEvent.MEDIA_FULL));
    arcs.add(new Transition(mutedAutoPreRecording, mediaFullDisplay, SystemEvent.STOP_REASON_MEDIA_FULL));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(mutedAutoPreRecording, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, mutedAutoPreRecording);
  }

  /**
   * Wires recording that began during automatic prerecord. Stopping the recording returns to
   * AUTOMATIC_PRERECORDING rather than idle, and stopping the prerecord leaves plain RECORDING
   * running.
   */
  private void insertRecordingFromAutoPreRecordTransitions(Profile profile) {
    var recordingFromAutoPreRecord = getState(States.RECORDING_FROM_AUTOMATIC_PRERECORD);
    var autoPreRecording = getState(States.AUTOMATIC_PRERECORDING);
    var recording = getState(States.RECORDING);
    var notRecording = getState(States.NOT_RECORDING);
    var interruptedFromRecording = getState(States.INTERRUPTED_FROM_RECORDING);
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);
    var mediaFull = getState(States.MEDIA_FULL);

    if (profile.vb400Utils.isTopGroupGreenLedUsedInRecording()) {
      arcs.add(
          new Transition(
              recordingFromAutoPreRecord, recordingFromAutoPreRecord, UserEvent.REFRESH_TOP_GREEN_LED));
    }
    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              recordingFromAutoPreRecord,
              GestureIntent.TOGGLE_RECORDING,
              RecordingModel::getStopRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              recordingFromAutoPreRecord,
              GestureIntent.STOP_RECORDING,
              RecordingModel::getStopRecordingGestureActions));
    }

    // RECORDING_STOPPED uses the incident-stop tone, because prerecording continues after the
    // recording ends.
    arcs.add(
        new Transition(
            recordingFromAutoPreRecord,
            autoPreRecording,
            SystemEvent.RECORDING_STOPPED,
            getRecordingStopFromPreRecordTransitionActions(profile)));

    // PRERECORDING_STOPPED has no transition actions. The recording LEDs stay valid, because
    // RECORDING and this state share the same entry and exit lists, although the exit and entry
    // actions may still run.
    arcs.add(new Transition(recordingFromAutoPreRecord, recording, SystemEvent.PRERECORDING_STOPPED));

    arcs.add(
        new Transition(
            recordingFromAutoPreRecord,
            notRecording,
            SystemEvent.SYSTEM_SHUTTING_DOWN,
            getRecordingStopTransitionActions(profile)));

    // An interruption here ends in INTERRUPTED_FROM_RECORDING, the same target as from RECORDING.
    // The prerecord context is not kept.
    arcs.add(
        new Transition(
            recordingFromAutoPreRecord,
            interruptedFromRecording,
            SystemEvent.SYSTEM_STARTED,
            getRecordingInterruptedTransitionActions(profile)));

    arcs.add(new Transition(recordingFromAutoPreRecord, mediaFull, SystemEvent.MEDIA_FULL));

    arcs.add(
        new Transition(
            recordingFromAutoPreRecord,
            delayTransitionToMediaFullDisplay,
            SystemEvent.STOP_REASON_MEDIA_FULL,
            getRecordingStopFromPreRecordTransitionActions(profile)));

    if (profile.audioMuteSupported()) {
      var mutedRecordingFromAutoPreRecord =
          getState(States.RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED);
      arcs.add(
          new Transition(recordingFromAutoPreRecord, mutedRecordingFromAutoPreRecord, SystemEvent.RECORDING_MUTED));
    }

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(recordingFromAutoPreRecord, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, recordingFromAutoPreRecord);
  }

  /**
   * Muted twin of insertRecordingFromAutoPreRecordTransitions. Stopping returns to
   * AUTOMATIC_PRERECORDING_MUTED, PRERECORDING_STOPPED goes to RECORDING_MUTED, and unmute returns
   * to the unmuted variant.
   */
  private void insertMutedRecordingFromAutoPreRecordTransitions(Profile profile) {
    var mutedRecordingFromAutoPreRecord = getState(States.RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED);
    var mutedAutoPreRecording = getState(States.AUTOMATIC_PRERECORDING_MUTED);
    var mutedRecording = getState(States.RECORDING_MUTED);
    var recordingFromAutoPreRecord = getState(States.RECORDING_FROM_AUTOMATIC_PRERECORD);
    var notRecording = getState(States.NOT_RECORDING);
    var interruptedFromMutedRecording = getState(States.INTERRUPTED_FROM_RECORDING_MUTED);
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);
    var mediaFull = getState(States.MEDIA_FULL);

    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedRecordingFromAutoPreRecord,
              GestureIntent.TOGGLE_RECORDING,
              RecordingModel::getStopRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedRecordingFromAutoPreRecord,
              GestureIntent.STOP_RECORDING,
              RecordingModel::getStopRecordingGestureActions));
    }

    arcs.add(
        new Transition(
            mutedRecordingFromAutoPreRecord,
            mutedAutoPreRecording,
            SystemEvent.RECORDING_STOPPED,
            getRecordingStopFromPreRecordTransitionActions(profile)));

    arcs.add(new Transition(mutedRecordingFromAutoPreRecord, mutedRecording, SystemEvent.PRERECORDING_STOPPED));
    arcs.add(
        new Transition(mutedRecordingFromAutoPreRecord, recordingFromAutoPreRecord, SystemEvent.RECORDING_UNMUTED));

    arcs.add(
        new Transition(
            mutedRecordingFromAutoPreRecord,
            notRecording,
            SystemEvent.SYSTEM_SHUTTING_DOWN,
            getRecordingStopTransitionActions(profile)));

    arcs.add(
        new Transition(
            mutedRecordingFromAutoPreRecord,
            interruptedFromMutedRecording,
            SystemEvent.SYSTEM_STARTED,
            getMutedRecordingInterruptedTransitionActions(profile)));

    arcs.add(new Transition(mutedRecordingFromAutoPreRecord, mediaFull, SystemEvent.MEDIA_FULL));

    arcs.add(
        new Transition(
            mutedRecordingFromAutoPreRecord,
            delayTransitionToMediaFullDisplay,
            SystemEvent.STOP_REASON_MEDIA_FULL,
            getRecordingStopFromPreRecordTransitionActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(mutedRecordingFromAutoPreRecord, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, mutedRecordingFromAutoPreRecord);
  }

  /**
   * Wires MANUAL_PRERECORDING. Recording gestures start recording, prerecord gestures stop
   * prerecording, and stop or shutdown return to NOT_RECORDING with the prerecord stop tone.
   */
  private void insertManualPreRecordingTransitions(Profile profile) {
    var manualPreRecording = getState(States.MANUAL_PRERECORDING);
    var recordingFromPreRecord = getState(States.RECORDING_FROM_MANUAL_PRERECORD);
    var interruptedFromManualPreRecord = getState(States.INTERRUPTED_FROM_MANUAL_PRERECORD);
    var notRecording = getState(States.NOT_RECORDING);
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);
    var mediaFull = getState(States.MEDIA_FULL);

    if (profile.vb400Utils.isTopGreenGroupLedUsedInPreRecording()) {
      arcs.add(new Transition(manualPreRecording, manualPreRecording, UserEvent.REFRESH_TOP_GREEN_LED));
    }
    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              manualPreRecording,
              GestureIntent.TOGGLE_RECORDING,
              RecordingModel::getStartRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              manualPreRecording,
              GestureIntent.START_RECORDING,
              RecordingModel::getStartRecordingGestureActions));
      // TOGGLE_PRE_RECORD and STOP_PRE_RECORD both stop prerecording in this state. Their stop
      // reason depends on the profile schema version, as set in getStopPrerecordingGestureActions.
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              manualPreRecording,
              GestureIntent.TOGGLE_PRE_RECORD,
              RecordingModel::getStopPrerecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              manualPreRecording,
              GestureIntent.STOP_PRE_RECORD,
              RecordingModel::getStopPrerecordingGestureActions));
    }
    arcs.add(
        new Transition(
            manualPreRecording,
            recordingFromPreRecord,
            SystemEvent.RECORDING_STARTED,
            getRecordingStartFromPreRecordTransitionActions(profile)));
    arcs.add(
        new Transition(
            manualPreRecording,
            notRecording,
            SystemEvent.PRERECORDING_STOPPED,
            getPreRecordingStopTransitionActions(profile)));
    if (profile.audioMuteSupported()) {
      var mutedManualPreRecording = getState(States.MANUAL_PRERECORDING_MUTED);
      arcs.add(
          new Transition(manualPreRecording, mutedManualPreRecording, SystemEvent.RECORDING_MUTED));
    }
    arcs.add(
        new Transition(
            manualPreRecording,
            notRecording,
            SystemEvent.SYSTEM_SHUTTING_DOWN,
            getPreRecordingStopTransitionActions(profile)));

    // In contrast to the automatic variant, START_REASON_INTERRUPTED here goes to the interrupted
    // state and relights the prerecording LEDs, rather than starting a recording.
    arcs.add(
        new Transition(
            manualPreRecording,
            interruptedFromManualPreRecord,
            SystemEvent.START_REASON_INTERRUPTED,
            getPreRecordingStartActions(profile)));

    // SYSTEM_STARTED is a self-loop whose actions, on the primary UI, adjust the mute and restart
    // prerecording with reason INTERRUPTED.
    arcs.add(
        new Transition(
            manualPreRecording,
            manualPreRecording,
            SystemEvent.SYSTEM_STARTED,
            getPreRecordingInterruptedTransitionActions(profile)));

    // MEDIA_FULL goes straight to MEDIA_FULL silently. STOP_REASON_MEDIA_FULL plays the prerecord
    // stop tone and passes through the delay state.
    arcs.add(new Transition(manualPreRecording, mediaFull, SystemEvent.MEDIA_FULL));

    arcs.add(
        new Transition(
            manualPreRecording,
            delayTransitionToMediaFullDisplay,
            SystemEvent.STOP_REASON_MEDIA_FULL,
            getPreRecordingStopTransitionActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);

      arcs.add(new Transition(manualPreRecording, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, manualPreRecording);
  }

  /**
   * Muted twin of the manual prerecord wiring. The SYSTEM_STARTED self-loop uses the muted
   * interrupted actions, which mute input when the profile does not start muted.
   */
  private void insertMutedManualPreRecordingTransitions(Profile profile) {
    var mutedManualPreRecording = getState(States.MANUAL_PRERECORDING_MUTED);
    var mutedRecordingFromPreRecord = getState(States.RECORDING_FROM_MANUAL_PRERECORD_MUTED);
    var manualPreRecording = getState(States.MANUAL_PRERECORDING);
    var interruptedFromMutedManualPreRecord = getState(States.INTERRUPTED_FROM_MANUAL_PRERECORD_MUTED);
    var notRecording = getState(States.NOT_RECORDING);
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);
    var mediaFull = getState(States.MEDIA_FULL);

    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedManualPreRecording,
              GestureIntent.TOGGLE_RECORDING,
              RecordingModel::getStartRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedManualPreRecording,
              GestureIntent.START_RECORDING,
              RecordingModel::getStartRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedManualPreRecording,
              GestureIntent.TOGGLE_PRE_RECORD,
              RecordingModel::getStopPrerecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedManualPreRecording,
              GestureIntent.STOP_PRE_RECORD,
              RecordingModel::getStopPrerecordingGestureActions));
    }
    arcs.add(
        new Transition(
            mutedManualPreRecording,
            mutedRecordingFromPreRecord,
            SystemEvent.RECORDING_STARTED,
            getRecordingStartFromPreRecordTransitionActions(profile)));
    arcs.add(
        new Transition(
            mutedManualPreRecording,
            notRecording,
            SystemEvent.PRERECORDING_STOPPED,
            getPreRecordingStopTransitionActions(profile)));

    arcs.add(new Transition(mutedManualPreRecording, manualPreRecording, SystemEvent.RECORDING_UNMUTED));
    arcs.add(
        new Transition(
            mutedManualPreRecording,
            notRecording,
            SystemEvent.SYSTEM_SHUTTING_DOWN,
            getPreRecordingStopTransitionActions(profile)));

    // The LED actions on this arc come from the unmuted prerecording getter, even though the
    // target is the muted interrupted state.
    arcs.add(
        new Transition(
            mutedManualPreRecording,
            interruptedFromMutedManualPreRecord,
            SystemEvent.START_REASON_INTERRUPTED,
            getPreRecordingStartActions(profile)));

    arcs.add(
        new Transition(
            mutedManualPreRecording,
            mutedManualPreRecording,
            SystemEvent.SYSTEM_STARTED,
            getMutedPreRecordingInterruptedTransitionActions(profile)));

    arcs.add(new Transition(mutedManualPreRecording, mediaFull, SystemEvent.MEDIA_FULL));

    arcs.add(
        new Transition(
            mutedManualPreRecording,
            delayTransitionToMediaFullDisplay,
            SystemEvent.STOP_REASON_MEDIA_FULL,
            getPreRecordingStopTransitionActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(mutedManualPreRecording, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, mutedManualPreRecording);
  }

  /**
   * Wires recording that began during manual prerecord. Stopping returns to MANUAL_PRERECORDING,
   * and stopping the prerecord leaves plain RECORDING.
   */
  private void insertRecordingFromManualPreRecordTransitions(Profile profile) {
    var recordingFromManualPreRecord = getState(States.RECORDING_FROM_MANUAL_PRERECORD);
    var manualPreRecord = getState(States.MANUAL_PRERECORDING);
    var recording = getState(States.RECORDING);
    var notRecording = getState(States.NOT_RECORDING);
    var interruptedFromRecording = getState(States.INTERRUPTED_FROM_RECORDING);
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);
    var mediaFull = getState(States.MEDIA_FULL);

    if (profile.vb400Utils.isTopGroupGreenLedUsedInRecording()) {
      arcs.add(
          new Transition(
              recordingFromManualPreRecord, recordingFromManualPreRecord, UserEvent.REFRESH_TOP_GREEN_LED));
    }
    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              recordingFromManualPreRecord,
              GestureIntent.TOGGLE_RECORDING,
              RecordingModel::getStopRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              recordingFromManualPreRecord,
              GestureIntent.STOP_RECORDING,
              RecordingModel::getStopRecordingGestureActions));
    }

    // On SYSTEM_STARTED, the primary UI restarts both prerecording and recording, in that order,
    // and then relights the recording LEDs before INTERRUPTED_FROM_RECORDING.
    arcs.add(
        new Transition(
            recordingFromManualPreRecord,
            interruptedFromRecording,
            SystemEvent.SYSTEM_STARTED,
            getRecordingFromManualPreRecodingInterruptedTransitionActions(profile)));
    arcs.add(
        new Transition(
            recordingFromManualPreRecord,
            manualPreRecord,
            SystemEvent.RECORDING_STOPPED,
            getRecordingStopFromPreRecordTransitionActions(profile)));

    if (profile.audioMuteSupported()) {
      var mutedRecordingFromManualPreRecord =
          getState(States.RECORDING_FROM_MANUAL_PRERECORD_MUTED);
      arcs.add(
          new Transition(
              recordingFromManualPreRecord, mutedRecordingFromManualPreRecord, SystemEvent.RECORDING_MUTED));
    }

    arcs.add(
        new Transition(
            recordingFromManualPreRecord,
            notRecording,
            SystemEvent.SYSTEM_SHUTTING_DOWN,
            getRecordingStopTransitionActions(profile)));

    arcs.add(new Transition(recordingFromManualPreRecord, recording, SystemEvent.PRERECORDING_STOPPED));

    arcs.add(new Transition(recordingFromManualPreRecord, mediaFull, SystemEvent.MEDIA_FULL));

    arcs.add(
        new Transition(
            recordingFromManualPreRecord,
            delayTransitionToMediaFullDisplay,
            SystemEvent.STOP_REASON_MEDIA_FULL,
            getRecordingStopFromPreRecordTransitionActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(recordingFromManualPreRecord, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, recordingFromManualPreRecord);
  }

  /**
   * Muted twin of insertRecordingFromManualPreRecordTransitions. Unmute returns to
   * RECORDING_FROM_MANUAL_PRERECORD, and PRERECORDING_STOPPED leaves RECORDING_MUTED.
   */
  private void insertMutedRecordingFromManualPreRecordTransitions(Profile profile) {
    var mutedRecordingFromManualPreRecord = getState(States.RECORDING_FROM_MANUAL_PRERECORD_MUTED);
    var mutedManualPreRecord = getState(States.MANUAL_PRERECORDING_MUTED);
    var mutedRecording = getState(States.RECORDING_MUTED);
    var recordingFromManualPreRecord = getState(States.RECORDING_FROM_MANUAL_PRERECORD);
    var notRecording = getState(States.NOT_RECORDING);
    var interruptedFromMutedRecording = getState(States.INTERRUPTED_FROM_RECORDING_MUTED);
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);
    var mediaFull = getState(States.MEDIA_FULL);

    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedRecordingFromManualPreRecord,
              GestureIntent.TOGGLE_RECORDING,
              RecordingModel::getStopRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              mutedRecordingFromManualPreRecord,
              GestureIntent.STOP_RECORDING,
              RecordingModel::getStopRecordingGestureActions));
    }

    arcs.add(
        new Transition(
            mutedRecordingFromManualPreRecord,
            interruptedFromMutedRecording,
            SystemEvent.SYSTEM_STARTED,
            getMutedRecordingFromManualPreRecodingInterruptedTransitionActions(profile)));
    arcs.add(
        new Transition(
            mutedRecordingFromManualPreRecord,
            mutedManualPreRecord,
            SystemEvent.RECORDING_STOPPED,
            getRecordingStopFromPreRecordTransitionActions(profile)));
    arcs.add(
        new Transition(
            mutedRecordingFromManualPreRecord, recordingFromManualPreRecord, SystemEvent.RECORDING_UNMUTED));
    arcs.add(
        new Transition(
            mutedRecordingFromManualPreRecord,
            notRecording,
            SystemEvent.SYSTEM_SHUTTING_DOWN,
            getRecordingStopTransitionActions(profile)));

    arcs.add(new Transition(mutedRecordingFromManualPreRecord, mutedRecording, SystemEvent.PRERECORDING_STOPPED));

    arcs.add(new Transition(mutedRecordingFromManualPreRecord, mediaFull, SystemEvent.MEDIA_FULL));

    arcs.add(
        new Transition(
            mutedRecordingFromManualPreRecord,
            delayTransitionToMediaFullDisplay,
            SystemEvent.STOP_REASON_MEDIA_FULL,
            getRecordingStopFromPreRecordTransitionActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(mutedRecordingFromManualPreRecord, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, mutedRecordingFromManualPreRecord);
  }

  /**
   * The interrupted state waits for the recorder. PRERECORDING_STARTED resumes
   * MANUAL_PRERECORDING, while SYSTEM_START_EVENTS_HANDLED without a restart clears the
   * prerecording LEDs lit on the way in and goes idle.
   */
  private void insertInterruptedFromManualPreRecordTransitions(Profile profile) {
    var interruptedFromPrerecord = getState(States.INTERRUPTED_FROM_MANUAL_PRERECORD);
    var notRecording = getState(States.NOT_RECORDING);
    var manualPreRecording = getState(States.MANUAL_PRERECORDING);

    arcs.add(new Transition(interruptedFromPrerecord, manualPreRecording, SystemEvent.PRERECORDING_STARTED));

    arcs.add(
        new Transition(
            interruptedFromPrerecord,
            notRecording,
            SystemEvent.SYSTEM_START_EVENTS_HANDLED,
            getPreRecordingStopActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(interruptedFromPrerecord, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, interruptedFromPrerecord);
  }

  /**
   * Muted twin. The exit to NOT_RECORDING clears the muted prerecording LEDs, although the arc
   * into this state lit the unmuted ones.
   */
  private void insertInterruptedFromMutedManualPreRecordTransitions(Profile profile) {
    var interruptedFromMutedPrerecord = getState(States.INTERRUPTED_FROM_MANUAL_PRERECORD_MUTED);
    var notRecording = getState(States.NOT_RECORDING);
    var mutedManualPreRecording = getState(States.MANUAL_PRERECORDING_MUTED);

    arcs.add(new Transition(interruptedFromMutedPrerecord, mutedManualPreRecording,
            SystemEvent.PRERECORDING_STARTED));

    arcs.add(
        new Transition(
            interruptedFromMutedPrerecord,
            notRecording,
            SystemEvent.SYSTEM_START_EVENTS_HANDLED,
            getMutedPreRecordingStopActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(interruptedFromMutedPrerecord, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, interruptedFromMutedPrerecord);
  }

  /**
   * Resolves INTERRUPTED_FROM_RECORDING. A confirmed restart returns to RECORDING. A prerecord
   * start goes to manual or automatic prerecording depending on the profile. Otherwise,
   * SYSTEM_START_EVENTS_HANDLED clears the recording LEDs and goes idle.
   */
  private void insertInterruptedFromRecordingTransitions(Profile profile) {
    var interruptedFromRecording = getState(States.INTERRUPTED_FROM_RECORDING);
    var recording = getState(States.RECORDING);
    var notRecording = getState(States.NOT_RECORDING);

    // The start tone plays here because the arc into this state carried only the restart and LED
    // actions.
    arcs.add(
        new Transition(
            interruptedFromRecording,
            recording,
            SystemEvent.RECORDING_STARTED,
            getRecordingStartTransitionActions(profile)));

    // The prerecording target follows manualPreRecordEnabled. Only the manual target plays the
    // prerecord start tone and buzz.
    if(profile.manualPreRecordEnabled())
    {
      var manualPreRecording = getState(States.MANUAL_PRERECORDING);
      arcs.add(
              new Transition(
                  interruptedFromRecording,
                  manualPreRecording,
                  SystemEvent.PRERECORDING_STARTED,
                  getPreRecordingStartTransitionActions(profile)));
    }
    else
    {
      var autoPreRecording = getState(States.AUTOMATIC_PRERECORDING);
      arcs.add(
              new Transition(
                  interruptedFromRecording,
                  autoPreRecording,
                  SystemEvent.PRERECORDING_STARTED));
    }

    arcs.add(
        new Transition(
            interruptedFromRecording,
            notRecording,
            SystemEvent.SYSTEM_START_EVENTS_HANDLED,
            getRecordingStopActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(interruptedFromRecording, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, interruptedFromRecording);
  }

  /**
   * Muted twin of insertInterruptedFromRecordingTransitions. Its targets are the muted recording
   * and prerecording states, and the idle exit clears the muted recording LEDs.
   */
  private void insertInterruptedFromMutedRecordingTransitions(Profile profile) {
    var interruptedFromMutedRecording = getState(States.INTERRUPTED_FROM_RECORDING_MUTED);
    var recordingMuted = getState(States.RECORDING_MUTED);
    var notRecording = getState(States.NOT_RECORDING);

    // We can only run this code if muting is supported.
    if(!profile.audioMuteSupported()){
      // It is intentional to not return an error here.
      return;
    }

    arcs.add(
        new Transition(
            interruptedFromMutedRecording,
            recordingMuted,
            SystemEvent.RECORDING_STARTED,
            getRecordingStartTransitionActions(profile)));

    if(profile.manualPreRecordEnabled())
    {
      var mutedManualPreRecording = getState(States.MANUAL_PRERECORDING_MUTED);
      arcs.add(
              new Transition(
                  interruptedFromMutedRecording,
                  mutedManualPreRecording,
                  SystemEvent.PRERECORDING_STARTED,
                  getPreRecordingStartTransitionActions(profile)));
    }
    else
    {
      var mutedAutoPreRecording = getState(States.AUTOMATIC_PRERECORDING_MUTED);
      arcs.add(
              new Transition(
                  interruptedFromMutedRecording,
                  mutedAutoPreRecording,
                  SystemEvent.PRERECORDING_STARTED));
    }

    arcs.add(
        new Transition(
            interruptedFromMutedRecording,
            notRecording,
            SystemEvent.SYSTEM_START_EVENTS_HANDLED,
            getMutedRecordingStopActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(interruptedFromMutedRecording, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, interruptedFromMutedRecording);
  }

  /**
   * Resolves INTERRUPTED_FROM_AUTOMATIC_PRERECORD. PRERECORDING_STARTED resumes
   * AUTOMATIC_PRERECORDING silently. SYSTEM_START_EVENTS_HANDLED clears the prerecording LEDs lit
   * on entry and goes idle.
   */
  private void insertInterruptedFromAutoPreRecordTransitions(Profile profile) {
    var interruptedFromAutomaticPrerecord = getState(States.INTERRUPTED_FROM_AUTOMATIC_PRERECORD);
    var autoPreRecording = getState(States.AUTOMATIC_PRERECORDING);
    var notRecording = getState(States.NOT_RECORDING);

    arcs.add(
        new Transition(
            interruptedFromAutomaticPrerecord,
            autoPreRecording,
            SystemEvent.PRERECORDING_STARTED));

    arcs.add(
        new Transition(
            interruptedFromAutomaticPrerecord,
            notRecording,
            SystemEvent.SYSTEM_START_EVENTS_HANDLED,
            getPreRecordingStopActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(interruptedFromAutomaticPrerecord, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, interruptedFromAutomaticPrerecord);
  }

  /**
   * Muted twin. It resumes AUTOMATIC_PRERECORDING_MUTED or clears the muted prerecording LEDs on
   * the way to idle.
   */
  private void insertInterruptedFromMutedAutoPreRecordTransitions(Profile profile) {
    var interruptedFromMutedAutomaticPrerecord =
        getState(States.INTERRUPTED_FROM_AUTOMATIC_PRERECORD_MUTED);
    var mutedAutoPreRecording = getState(States.AUTOMATIC_PRERECORDING_MUTED);
    var notRecording = getState(States.NOT_RECORDING);

    arcs.add(new Transition(interruptedFromMutedAutomaticPrerecord, mutedAutoPreRecording, SystemEvent.PRERECORDING_STARTED));

    arcs.add(
        new Transition(
            interruptedFromMutedAutomaticPrerecord,
            notRecording,
            SystemEvent.SYSTEM_START_EVENTS_HANDLED,
            getMutedPreRecordingStopActions(profile)));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(
          new Transition(interruptedFromMutedAutomaticPrerecord, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }

    insertSafetyModeCommonTransitions(profile, interruptedFromMutedAutomaticPrerecord);
  }

  /**
   * Reached from MEDIA_FULL on STOP_REASON_MEDIA_FULL. A stopped recording plays the stop tone and
   * starts the display delay at once. A stopped prerecord first goes through the short-timer
   * state, which can still see RECORDING_STOPPED.
   */
  private void insertHandleStopReasonForMediaFullTransitions(Profile profile) {
    var handleStopReasonForMediaFull = getState(States.HANDLE_STOP_REASON_FOR_MEDIA_FULL);
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);
    var prerecordStoppedMediaFull = getState(States.PRERECORD_STOPPED_MEDIA_FULL);

    arcs.add(new Transition(handleStopReasonForMediaFull, prerecordStoppedMediaFull, SystemEvent.PRERECORDING_STOPPED));
    arcs.add(
        new Transition(
            handleStopReasonForMediaFull,
            delayTransitionToMediaFullDisplay,
            SystemEvent.RECORDING_STOPPED,
            getRecordingStopTransitionActions(profile)));

    // Adds the exits to NOT_RECORDING, UNASSIGNED and SERVICING_REQUIRED that every media-full
    // chain state shares.
    insertMediaFullCommonTransitions(profile, handleStopReasonForMediaFull);
    insertSafetyModeCommonTransitions(profile, handleStopReasonForMediaFull);
  }

  /**
   * Either the short timer expires, giving the prerecord stop tone, or RECORDING_STOPPED arrives
   * first, giving the incident-stop tone. Both paths continue to
   * DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY, and the timer is cancelled on exit either way.
   */
  private void insertPrerecordStoppedMediaFullTransitions(Profile profile) {
    var prerecordStoppedMediaFull = getState(States.PRERECORD_STOPPED_MEDIA_FULL);
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);

    arcs.add(
        new Transition(
            prerecordStoppedMediaFull,
            delayTransitionToMediaFullDisplay,
            SystemEvent.TIMEOUT,
            getPreRecordingStopTransitionActions(profile)));

    arcs.add(
        new Transition(
            prerecordStoppedMediaFull,
            delayTransitionToMediaFullDisplay,
            SystemEvent.RECORDING_STOPPED,
            getRecordingStopFromPreRecordTransitionActions(profile)));

    insertMediaFullCommonTransitions(profile, prerecordStoppedMediaFull);
    insertSafetyModeCommonTransitions(profile, prerecordStoppedMediaFull);
  }

  /**
   * The only way forward is TIMEOUT from the 2000 timer started on entry. Media OK or low,
   * unassignment, servicing or safety mode can still leave early through the common arcs.
   */
  private void insertDelayTransitionToMediaFullDisplayTransitions(Profile profile) {
    var delayTransitionToMediaFullDisplay = getState(States.DELAY_TRANSITION_TO_MEDIA_FULL_DISPLAY);
    var mediaFullDisplay = getState(States.MEDIA_FULL_DISPLAY);

    arcs.add(new Transition(delayTransitionToMediaFullDisplay, mediaFullDisplay, SystemEvent.TIMEOUT));

    insertMediaFullCommonTransitions(profile, delayTransitionToMediaFullDisplay);
    insertSafetyModeCommonTransitions(profile, delayTransitionToMediaFullDisplay);
  }

  /**
   * After the display timer, which starts at 30 seconds, the model settles in MEDIA_FULL. The exit
   * actions stop the alarm and clear the red LED.
   */
  private void insertMediaFullDisplayTransitions(Profile profile) {
    var mediaFullDisplay = getState(States.MEDIA_FULL_DISPLAY);
    var mediaFull = getState(States.MEDIA_FULL);

    arcs.add(new Transition(mediaFullDisplay, mediaFull, SystemEvent.TIMEOUT));

    insertMediaFullCommonTransitions(profile, mediaFullDisplay);
    insertSafetyModeCommonTransitions(profile, mediaFullDisplay);
  }

  /**
   * In the resting MEDIA_FULL state, a later STOP_REASON_MEDIA_FULL restarts the chain through
   * HANDLE_STOP_REASON_FOR_MEDIA_FULL. Recording gestures re-enter MEDIA_FULL_DISPLAY to show the
   * alarm again.
   */
  private void insertMediaFullTransitions(Profile profile) {
    var mediaFull = getState(States.MEDIA_FULL);
    var mediaFullDisplay = getState(States.MEDIA_FULL_DISPLAY);
    var handleStopReasonForMediaFull = getState(States.HANDLE_STOP_REASON_FOR_MEDIA_FULL);

    arcs.add(new Transition(mediaFull, handleStopReasonForMediaFull, SystemEvent.STOP_REASON_MEDIA_FULL));

    if (profile.gesturesSupported()) {
      // This overload takes an explicit target state and no action factory, so these gestures only
      // change state and do not ask the recorder to start.
      arcs.addAll(
          Utils.getGestureTransitions(profile, mediaFull, mediaFullDisplay, GestureIntent.START_RECORDING));
      arcs.addAll(
          Utils.getGestureTransitions(profile, mediaFull, mediaFullDisplay, GestureIntent.TOGGLE_RECORDING));
    }

    // Prerecord gestures redisplay the alarm only when manual prerecord is enabled as well as
    // gestures.
    if (profile.gesturesSupported() && profile.manualPreRecordEnabled()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile, mediaFull, mediaFullDisplay, GestureIntent.START_PRE_RECORD));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile, mediaFull, mediaFullDisplay, GestureIntent.TOGGLE_PRE_RECORD));
    }

    insertMediaFullCommonTransitions(profile, mediaFull);
    insertSafetyModeCommonTransitions(profile, mediaFull);
  }

  /**
   * Shared exits for the media-full chain. MEDIA_OK and MEDIA_LOW both mean storage is usable
   * again and return to NOT_RECORDING, while OPERATOR_UNASSIGNED returns to UNASSIGNED.
   */
  private void insertMediaFullCommonTransitions(Profile profile, State s) {
    var notRecording = getState(States.NOT_RECORDING);
    var unassigned = getState(States.UNASSIGNED);

    arcs.add(new Transition(s, notRecording, SystemEvent.MEDIA_OK));
    arcs.add(new Transition(s, notRecording, SystemEvent.MEDIA_LOW));
    arcs.add(new Transition(s, unassigned, SystemEvent.OPERATOR_UNASSIGNED));

    if (profile.servicingSupported()) {
      var servicingRequired = getState(States.SERVICING_REQUIRED);
      arcs.add(new Transition(s, servicingRequired, SystemEvent.SERVICING_REQUIRED));
    }
  }

  /**
   * FS_RECORDING is a provisional state shown before the recorder confirms. RECORDING_STARTED
   * promotes it to RECORDING, and RECORDING_STOPPED or SYSTEM_START_EVENTS_HANDLED fall back to
   * NOT_RECORDING. No safety-mode, servicing or media-full arcs are added for it here.
   */
  private void insertEarlyUiRecordingTransitions(Profile profile) {
    var fastStartRecording = getState(States.FS_RECORDING);
    var notRecording = getState(States.NOT_RECORDING);
    var recording = getState(States.RECORDING);
    var fastStartRecordingFromAutomaticPreRecord =
        getState(States.FS_RECORDING_FROM_AUTOMATIC_PRERECORD);

    // The user mute arc exists only when the FS_RECORDING_MUTED state was also inserted.
    if (profile.audioMuteSupported()) {
      var fastStartRecordingMuted = getState(States.FS_RECORDING_MUTED);
      arcs.add(new Transition(fastStartRecording, fastStartRecordingMuted, UserEvent.FS_RECORDING_MUTED));
    }
    arcs.add(new Transition(fastStartRecording, notRecording, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
    arcs.add(new Transition(fastStartRecording, notRecording, SystemEvent.RECORDING_STOPPED));

    // A prerecord start reason during fast start moves to FS_RECORDING_FROM_AUTOMATIC_PRERECORD,
    // which keeps the provisional display until the recorder confirms.
    arcs.add(
        new Transition(
            fastStartRecording,
            fastStartRecordingFromAutomaticPreRecord,
            SystemEvent.START_REASON_PRERECORD));

    arcs.add(new Transition(fastStartRecording, recording, SystemEvent.RECORDING_STARTED));
  }

  /**
   * Muted fast-start recording. A user unmute returns to FS_RECORDING, and confirmation promotes
   * it to RECORDING_MUTED.
   */
  private void insertEarlyUiMutedRecordingTransitions(Profile profile) {

    var fastStartMutedRecording = getState(States.FS_RECORDING_MUTED);
    var notRecording = getState(States.NOT_RECORDING);
    var mutedRecording = getState(States.RECORDING_MUTED);
    var fastStartRecording = getState(States.FS_RECORDING);
    var fastStartRecordingFromMutedAutomaticPreRecord =
        getState(States.FS_RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED);

    arcs.add(new Transition(fastStartMutedRecording, fastStartRecording, UserEvent.FS_RECORDING_UNMUTED));
    arcs.add(
        new Transition(fastStartMutedRecording, notRecording, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
    arcs.add(new Transition(fastStartMutedRecording, notRecording, SystemEvent.RECORDING_STOPPED));

    arcs.add(
        new Transition(
            fastStartMutedRecording,
            fastStartRecordingFromMutedAutomaticPreRecord,
            SystemEvent.START_REASON_PRERECORD));

    arcs.add(new Transition(fastStartMutedRecording, mutedRecording, SystemEvent.RECORDING_STARTED));
  }

  /**
   * Provisional recording over automatic prerecord. Confirmation promotes it to
   * RECORDING_FROM_AUTOMATIC_PRERECORD, while a stop or handled start events fall back to
   * AUTOMATIC_PRERECORDING rather than idle.
   */
  private void insertEarlyUiRecordingFromAutomaticPreRecordTransitions(Profile profile) {
    var fastStartRecordingFromAutomaticPreRecord =
        getState(States.FS_RECORDING_FROM_AUTOMATIC_PRERECORD);
    var automaticPreRecording = getState(States.AUTOMATIC_PRERECORDING);
    var recordingFromAutomaticPreRecord =
        getState(States.RECORDING_FROM_AUTOMATIC_PRERECORD);

    if (profile.audioMuteSupported()) {
      var fastStartRecordingFromAutomaticPreRecordMuted =
          getState(States.FS_RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED);

      arcs.add(
              new Transition(
                  fastStartRecordingFromAutomaticPreRecord,
                  fastStartRecordingFromAutomaticPreRecordMuted,
                  UserEvent.FS_RECORDING_MUTED));
    }

    arcs.add(
        new Transition(
            fastStartRecordingFromAutomaticPreRecord,
            automaticPreRecording,
            SystemEvent.SYSTEM_START_EVENTS_HANDLED));

    arcs.add(
        new Transition(
            fastStartRecordingFromAutomaticPreRecord,
            automaticPreRecording,
            SystemEvent.RECORDING_STOPPED));

    arcs.add(
        new Transition(
            fastStartRecordingFromAutomaticPreRecord,
            recordingFromAutomaticPreRecord,
            SystemEvent.RECORDING_STARTED));
  }

  /**
   * Muted twin. It falls back to AUTOMATIC_PRERECORDING_MUTED and promotes to
   * RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED.
   */
  private void insertEarlyUiMutedRecordingFromAutomaticPreRecordTransitions(Profile profile) {
    var fastStartMutedRecordingFromAutomaticPreRecord =
        getState(States.FS_RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED);
    var mutedAutomaticPreRecording = getState(States.AUTOMATIC_PRERECORDING_MUTED);
    var mutedRecordingFromAutomaticPreRecord =
        getState(States.RECORDING_FROM_AUTOMATIC_PRERECORD_MUTED);
    var fastStartRecordingFromAutomaticPreRecord =
        getState(States.FS_RECORDING_FROM_AUTOMATIC_PRERECORD);

    arcs.add(
            new Transition(
                fastStartMutedRecordingFromAutomaticPreRecord,
                fastStartRecordingFromAutomaticPreRecord,
                UserEvent.FS_RECORDING_UNMUTED));

    arcs.add(
            new Transition(
                fastStartMutedRecordingFromAutomaticPreRecord,
                mutedAutomaticPreRecording,
                SystemEvent.SYSTEM_START_EVENTS_HANDLED));

    arcs.add(
            new Transition(
                fastStartMutedRecordingFromAutomaticPreRecord,
                mutedAutomaticPreRecording,
                SystemEvent.RECORDING_STOPPED));

    arcs.add(
            new Transition(
                fastStartMutedRecordingFromAutomaticPreRecord,
                mutedRecordingFromAutomaticPreRecord,
                SystemEvent.RECORDING_STARTED));
  }

  /**
   * Provisional manual prerecording. START_REASON_MANUAL_PRERECORD confirms it into
   * MANUAL_PRERECORDING, while PRERECORDING_STOPPED or handled start events return to
   * NOT_RECORDING. A user recording start during it moves to FS_RECORDING_FROM_MANUAL_PRERECORD
   * with the incident-start tone.
   */
  private void insertEarlyUiManualPreRecordingTransitions(Profile profile) {
    var fastStartManualPreRecording = getState(States.FS_MANUAL_PRERECORDING);
    var notRecording = getState(States.NOT_RECORDING);
    var fastStartRecordingFromPreRecord = getState(States.FS_RECORDING_FROM_MANUAL_PRERECORD);
    var manualPreRecording = getState(States.MANUAL_PRERECORDING);

    // The mute target uses the UserEvent.FS_RECORDING_MUTED event, the same event used by the
    // fast-start recording states.
    if (profile.audioMuteSupported()) {
      var fastStartManualPreRecordingMuted = getState(States.FS_MANUAL_PRERECORDING_MUTED);
      arcs.add(
          new Transition(
              fastStartManualPreRecording, fastStartManualPreRecordingMuted, UserEvent.FS_RECORDING_MUTED));
    }

    arcs.add(new Transition(fastStartManualPreRecording, notRecording, SystemEvent.PRERECORDING_STOPPED));
    arcs.add(
        new Transition(fastStartManualPreRecording, notRecording, SystemEvent.SYSTEM_START_EVENTS_HANDLED));

    if (profile.gesturesSupported()) {
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              fastStartManualPreRecording,
              GestureIntent.TOGGLE_RECORDING,
              RecordingModel::getStartRecordingGestureActions));
      arcs.addAll(
          Utils.getGestureTransitions(
              profile,
              fastStartManualPreRecording,
              GestureIntent.START_RECORDING,
              RecordingModel::getStartRecordingGestureActions));
    }

    arcs.add(
        new Transition(
            fastStartManualPreRecording,
            fastStartRecordingFromPreRecord,
            UserEvent.FS_RECORDING_STARTED,
            getRecordingStartFromPreRecordTransitionActions(profile)));

    arcs.add(
        new Transition(
            fastStartManualPreRecording, manualPreRecording, SystemEvent.START_REASON_MANUAL_PRERECORD));
  }

  /**
   * Muted twin of insertEarlyUiManualPreRecordingTransitions. A user unmute returns to
   * FS_MANUAL_PRERECORDING, and confirmation goes to MANUAL_PRERECORDING_MUTED.
   */
  private void insertEarlyUiMutedManualPreRecordingTransitions(Profile profile) {
    var fastStartMutedManualPreRecording = getState(States.FS_MANUAL_PRERECORDING_MUTED);
    var fastStartManualPreRecording = getState(States.FS_MANUAL_PRERECORDING);
    var notRecording = getState(States.NOT_RECORDING);
    var fastStartMutedRecordingFromPreRecord = getState(States.FS_RECORDING_FROM_MANUAL_PRERECORD_MUTED);
    var mutedManualPreRecording = getState(States.MANUAL_PRERECORDING_MUTED);

    arcs.add(
            new Transition(
                fastStartMutedManualPreRecording, fastStartManualPreRecording, UserEvent.FS_RECORDING_UNMUTED));
    arcs.add(new Transition(fastStartMutedManualPreRecording, notRecording, SystemEvent.PRERECORDING_STOPPED));
    arcs.add(
            new Transition(fastStartMutedManualPreRecording, notRecording, SystemEvent.SYSTEM_START_EVENTS_HANDLED));

    if (profile.gesturesSupported()) {
      arcs.addAll(
              Utils.getGestureTransitions(
                  profile,
                  fastStartMutedManualPreRecording,
                  GestureIntent.TOGGLE_RECORDING,
                  RecordingModel::getStartRecordingGestureActions));
      arcs.addAll(
              Utils.getGestureTransitions(
                  profile,
                  fastStartMutedManualPreRecording,
                  GestureIntent.START_RECORDING,
                  RecordingModel::getStartRecordingGestureActions));
    }

    arcs.add(
            new Transition(
                fastStartMutedManualPreRecording,
                fastStartMutedRecordingFromPreRecord,
                UserEvent.FS_RECORDING_STARTED,
                getRecordingStartFromPreRecordTransitionActions(profile)));

    arcs.add(
            new Transition(
                fastStartMutedManualPreRecording, mutedManualPreRecording, SystemEvent.START_REASON_MANUAL_PRERECORD));
  }

  /**
   * Provisional recording over fast-start manual prerecord. RECORDING_STARTED confirms it into
   * plain RECORDING, and START_REASON_MANUAL_PRERECORD confirms only the prerecord part, into
   * MANUAL_PRERECORDING. Stopping either half falls back to the provisional state of the other
   * half.
   */
  private void insertRecordingFromEarlyUiPreRecordTransitions(Profile profile) {
    var recordingFromFastStartPreRecord = getState(States.FS_RECORDING_FROM_MANUAL_PRERECORD);
    var notRecording = getState(States.NOT_RECORDING);
    var recording = getState(States.RECORDING);
    var manualPreRecord = getState(States.MANUAL_PRERECORDING);
    var fastStartManualPreRecord = getState(States.FS_MANUAL_PRERECORDING);
    var fastStartRecord = getState(States.FS_RECORDING);

    if (profile.audioMuteSupported()) {
      var recordingFromFastStartPreRecordMuted =
          getState(States.FS_RECORDING_FROM_MANUAL_PRERECORD_MUTED);
      arcs.add(
          new Transition(
              recordingFromFastStartPreRecord,
              recordingFromFastStartPreRecordMuted,
              SystemEvent.RECORDING_MUTED));
    }

    arcs.add(
        new Transition(
            recordingFromFastStartPreRecord, fastStartManualPreRecord, SystemEvent.RECORDING_STOPPED));

    arcs.add(new Transition(recordingFromFastStartPreRecord, fastStartRecord, SystemEvent.PRERECORDING_STOPPED));
    arcs.add(
        new Transition(recordingFromFastStartPreRecord, notRecording, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
    arcs.add(new Transition(recordingFromFastStartPreRecord, recording, SystemEvent.RECORDING_STARTED));
    arcs.add(
        new Transition(
            recordingFromFastStartPreRecord, manualPreRecord, SystemEvent.START_REASON_MANUAL_PRERECORD));
  }

  /**
   * Muted twin. Each fallback and confirmation target is the muted variant, and RECORDING_UNMUTED
   * returns to FS_RECORDING_FROM_MANUAL_PRERECORD.
   */
  private void insertMutedRecordingFromEarlyUiPreRecordTransitions(Profile profile) {
    var mutedRecordingFromFastStartPreRecord =
        getState(States.FS_RECORDING_FROM_MANUAL_PRERECORD_MUTED);
    var notRecording = getState(States.NOT_RECORDING);
    var mutedRecording = getState(States.RECORDING_MUTED);
    var mutedManualPreRecord = getState(States.MANUAL_PRERECORDING_MUTED);
    var recordingFromFastStartPreRecord = getState(States.FS_RECORDING_FROM_MANUAL_PRERECORD);
    var fastStartMutedManualPreRecord = getState(States.FS_MANUAL_PRERECORDING_MUTED);
    var fastStartMutedRecord = getState(States.FS_RECORDING_MUTED);

    arcs.add(
            new Transition(
                mutedRecordingFromFastStartPreRecord, recordingFromFastStartPreRecord, SystemEvent.RECORDING_UNMUTED));
    arcs.add(
            new Transition(
                mutedRecordingFromFastStartPreRecord, fastStartMutedManualPreRecord, SystemEvent.RECORDING_STOPPED));
    arcs.add(
            new Transition(
                mutedRecordingFromFastStartPreRecord, fastStartMutedRecord, SystemEvent.PRERECORDING_STOPPED));
    arcs.add(
            new Transition(
                mutedRecordingFromFastStartPreRecord, notRecording, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
    arcs.add(new Transition(mutedRecordingFromFastStartPreRecord, mutedRecording, SystemEvent.RECORDING_STARTED));
    arcs.add(
            new Transition(
                mutedRecordingFromFastStartPreRecord, mutedManualPreRecord, SystemEvent.START_REASON_MANUAL_PRERECORD));
  }

  /**
   * SERVICING_REQUIRED leaves only on SERVICING_NOT_REQUIRED and goes to UNASSIGNED rather than
   * NOT_RECORDING, so an operator must be assigned again.
   */
  private void insertServicingRequiredStateTransitions(Profile profile) {
    var servicingRequired = getState(States.SERVICING_REQUIRED);
    var unassigned = getState(States.UNASSIGNED);

    arcs.add(new Transition(servicingRequired, unassigned, SystemEvent.SERVICING_NOT_REQUIRED));
  }

  /**
   * The recorder reports what the input change started. Recording goes to RECORDING. Prerecording
   * is handled only with manual prerecord enabled and goes to MANUAL_PRERECORDING.
   */
  private void insertHandleStartReasonInputChangeTransitions(Profile profile) {
    var handleStartReasonInputChange = getState(States.HANDLE_START_REASON_INPUT_CHANGE);
    var recording = getState(States.RECORDING);

    arcs.add(new Transition(handleStartReasonInputChange, recording, SystemEvent.RECORDING_STARTED));
    if(profile.manualPreRecordEnabled()) {
      var manualPrerecording = getState(States.MANUAL_PRERECORDING);
      arcs.add(new Transition(handleStartReasonInputChange, manualPrerecording, SystemEvent.PRERECORDING_STARTED));
    }

    insertSafetyModeCommonTransitions(profile, handleStartReasonInputChange);
  }

  /**
   * Adds a SAFETY_MODE_ON arc from the given state to LOCKED, or does nothing when safety mode is
   * absent. The early return is needed because LOCKED is not inserted in that case and could not
   * be looked up.
   */
  void insertSafetyModeCommonTransitions(Profile profile, State startingState) {
    if (!lockedStateRequired(profile)) {
      return;
    }
    var locked = getState(States.LOCKED);

    arcs.add(new Transition(startingState, locked, SystemEvent.SAFETY_MODE_ON));
  }

  // ACTIONS
  private List<Action> getEarlyUiRecordingEntryActions(Profile profile) {
    // The early-UI LED getters support VB400 only. Because insertStates calls them for every FS_
    // state, enabling early UI on any other layout fails construction.
    List<Action> actions = new ArrayList<>();

    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getFastStartRecordingLedActions());
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private List<Action> getEarlyUiMutedRecordingEntryActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getFastStartMutedRecordingLedActions());
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private List<Action> getEarlyUiRecordingExitActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getClearFastStartRecordingLedActions());
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private List<Action> getEarlyUiMutedRecordingExitActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getClearFastStartMutedRecordingLedActions());
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private List<Action> getEarlyUiPrerecordingEntryAction(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getFastStartPreRecordingLedActions());
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private List<Action> getEarlyUiMutedPrerecordingEntryAction(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getFastStartMutedPreRecordingLedActions());
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private List<Action> getEarlyUiPrerecordingExitActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getClearFastStartPreRecordingLedActions());
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private List<Action> getEarlyUiMutedPrerecordingExitActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getClearFastStartMutedPreRecordingLedActions());
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  /**
   * Static so that getRecordingInterruptedTransitionActions and other callers can reuse it. VB400
   * takes its LED list from the profile helper, while XX00 runs a single SOLID animation on the
   * STATUS LED.
   */
  private static List<Action> getRecordingStartActions(Profile profile) {
    List<Action> actions = new ArrayList<>();
    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getRecordingLedActions());
    } else if (profile.layout == DeviceUiLayout.XX00) {
      actions.add(new AnimateLedAction(Xx00Led.STATUS, AnimationLibrary.AnimationName.SOLID));
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private static List<Action> getMutedRecordingStartActions(Profile profile) {
    List<Action> actions = new ArrayList<>();
    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getRecordingMutedLedActions());
    } else if (profile.layout == DeviceUiLayout.XX00) {
      // On XX00 the muted and unmuted recording entry actions are identical, so mute is not shown
      // on the STATUS LED.
      actions.add(new AnimateLedAction(Xx00Led.STATUS, AnimationLibrary.AnimationName.SOLID));
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  /**
   * Undoes getRecordingStartActions on state exit. On XX00, the STATUS animation is cleared
   * through ClearLedAnimationAction.getAction with the profile.
   */
  private List<Action> getRecordingStopActions(Profile profile) {
    List<Action> actions = new ArrayList<>();
    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getClearRecordingLedActions());
    } else if (profile.layout == DeviceUiLayout.XX00) {
      actions.add(ClearLedAnimationAction.getAction(Xx00Led.STATUS, profile));
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private List<Action> getMutedRecordingStopActions(Profile profile) {
    List<Action> actions = new ArrayList<>();
    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getClearRecordingMutedLedActions());
    } else if (profile.layout == DeviceUiLayout.XX00) {
      actions.add(ClearLedAnimationAction.getAction(Xx00Led.STATUS, profile));
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  /**
   * XX00 shows nothing for prerecording, so it returns an empty list, while VB400 uses the
   * helper's prerecording LED list.
   */
  private static List<Action> getPreRecordingStartActions(Profile profile) {
    List<Action> actions = new ArrayList<>();
    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getPreRecordingLedActions());
    }
    // XX00 do nothing.
    else if (profile.layout == DeviceUiLayout.XX00) {
      // NO OP
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private static List<Action> getMutedPreRecordingStartActions(Profile profile) {
    List<Action> actions = new ArrayList<>();
    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getMutedPreRecordingLedActions());
    } else if (profile.layout == DeviceUiLayout.XX00) {
      // NO OP
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  /**
   * Exit counterpart of getPreRecordingStartActions. It is also used on the arcs out of
   * INTERRUPTED_FROM_*_PRERECORD to clear the LEDs lit on the way in.
   */
  private List<Action> getPreRecordingStopActions(Profile profile) {
    List<Action> actions = new ArrayList<>();
    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getClearPreRecordingLedActions());
    } else if (profile.layout == DeviceUiLayout.XX00) {
      // NO OP
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  private List<Action> getMutedPreRecordingStopActions(Profile profile) {
    List<Action> actions = new ArrayList<>();
    if (profile.layout == DeviceUiLayout.VB400) {
      actions.addAll(profile.vb400Utils.getClearMutedPreRecordingLedActions());
    } else if (profile.layout == DeviceUiLayout.XX00) {
      // NO OP
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  /**
   * Built in this order: a 30-second timer whose TIMEOUT leaves MEDIA_FULL_DISPLAY, an alarm start
   * event when audio output exists, and on VB400 unmuting RED3 before setting it to blink. XX00
   * gets only the timer and alarm.
   */
  private List<Action> getMediaFullDisplayEntryActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    actions.add(StartTimerAction.getAction(30, TimeBase.SECONDS, profile));

    if (profile.audioOutputAvailable()) {
      actions.add(new PostEventAction(UserEvent.START_PLAYING_ALARM));
    }
    if (profile.layout == DeviceUiLayout.VB400) {
      actions.add(new UnmuteLedAction(Vb400Led.RED3));
      actions.add(new AnimateLedAction(Vb400Led.RED3, AnimationLibrary.AnimationName.BLINK));
    } else if (profile.layout == DeviceUiLayout.XX00) {
      // NO OP
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  /**
   * Reverses the entry list: it cancels the timer, stops the alarm if one was started, and on
   * VB400 mutes RED3 and clears its animation. The audioOutputAvailable check matches the entry
   * list, so the alarm is only stopped when it could have been started.
   */
  private List<Action> getMediaFullDisplayExitActions(Profile profile) {
    List<Action> actions = new ArrayList<>();
    actions.add(Action.SimpleActions.CANCEL_TIMER);

    if (profile.audioOutputAvailable()) {
      actions.add(new PostEventAction(UserEvent.STOP_PLAYING_ALARM));
    }
    if (profile.layout == DeviceUiLayout.VB400) {
      actions.add(new MuteLedAction(Vb400Led.RED3));
      actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED3, profile));
    } else if (profile.layout == DeviceUiLayout.XX00) {
      // NO OP
    } else {
      throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    return actions;
  }

  /**
   * Static and shaped as (Profile, GestureSource), so it can be passed as a method reference to
   * Utils.getGestureTransitions. It asks the recorder to start with reason MANUAL and, with early
   * UI, also posts a fast-start request so the provisional FS_ state can be entered.
   */
  private static List<Action> getStartRecordingGestureActions(
      Profile profile, GestureSource gestureSource) {
    List<Action> actions = new ArrayList<>();
    actions.add(new StartRecordingAction(gestureSource, StartReason.MANUAL));
    if (profile.hasEarlyUi()) {
      actions.add(new PostEventAction(UserEvent.FS_RECORD_START_REQUESTED));
    }

    return actions;
  }

  /**
   * Stop counterpart of getStartRecordingGestureActions. It uses reason MANUAL and posts
   * FS_RECORD_STOP_REQUESTED when the profile has early UI.
   */
  private static List<Action> getStopRecordingGestureActions(
      Profile profile, GestureSource gestureSource) {
    List<Action> actions = new ArrayList<>();
    actions.add(new StopRecordingAction(gestureSource, StopReason.MANUAL));
    if (profile.hasEarlyUi()) {
      actions.add(new PostEventAction(UserEvent.FS_RECORD_STOP_REQUESTED));
    }

    return actions;
  }

  /**
   * Starts prerecording with reason MANUAL_PRERECORD. With early UI it posts
   * FS_PRERECORD_START_REQUESTED.
   */
  private static List<Action> getStartPrerecordingGestureActions(
      Profile profile, GestureSource gestureSource) {
    List<Action> actions = new ArrayList<>();
    actions.add(new StartPrerecordingAction(gestureSource, StartReason.MANUAL_PRERECORD));
    if (profile.hasEarlyUi()) {
      actions.add(new PostEventAction(UserEvent.FS_PRERECORD_START_REQUESTED));
    }

    return actions;
  }

  /**
   * The stop reason depends on the schema version. For example, a schema that is
   * pre-stop-reasons-fixed reports MANUAL, and any later schema reports MANUAL_PRERECORD_DISABLED.
   * With early UI, FS_PRERECORD_STOP_REQUESTED is posted as well.
   */
  private static List<Action> getStopPrerecordingGestureActions(
      Profile profile, GestureSource gestureSource) {
    List<Action> actions = new ArrayList<>();

    StopReason stopReason;
    if (profile.schemaVersion.isPreStopReasonsFixed()) {
      stopReason = StopReason.MANUAL;
    } else {
      stopReason = StopReason.MANUAL_PRERECORD_DISABLED;
    }

    actions.add(new StopPrerecordingAction(gestureSource, stopReason));
    if (profile.hasEarlyUi()) {
      actions.add(new PostEventAction(UserEvent.FS_PRERECORD_STOP_REQUESTED));
    }

    return actions;
  }

  /**
   * Feedback for starting a recording from idle. It adds a tone when audio output exists and a
   * buzz when haptics exist, and returns an empty list when the profile has neither.
   */
  private List<Action> getRecordingStartTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.audioOutputAvailable()) {
      actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.PEEP));
    }
    if (profile.hapticFeedbackAvailable()) {
      actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ_START));
    }

    return actions;
  }

  /**
   * Used when recording starts on top of prerecording. It uses a different tone, and its buzz
   * passes a second argument of 2, where the plain start buzz passes none.
   */
  private List<Action> getRecordingStartFromPreRecordTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.audioOutputAvailable()) {
      actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.START_INCIDENT_RECORDING));
    }
    if (profile.hapticFeedbackAvailable()) {
      actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ_START, 2));
    }

    return actions;
  }

  /**
   * Feedback for stopping a recording back to idle or on shutdown. The tone and buzz are each
   * gated on their own profile flag.
   */
  private List<Action> getRecordingStopTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.audioOutputAvailable()) {
      actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.PARP));
    }
    if (profile.hapticFeedbackAvailable()) {
      actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ_STOP));
    }

    return actions;
  }

  /**
   * Used when a recording stops but prerecording continues, and on media-full stops from the
   * prerecord-backed states.
   */
  private List<Action> getRecordingStopFromPreRecordTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.audioOutputAvailable()) {
      actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.STOP_INCIDENT_RECORDING));
    }
    if (profile.hapticFeedbackAvailable()) {
      actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ_STOP, 2));
    }

    return actions;
  }

  /**
   * Prerecord start feedback. It uses the HAPTIC_BUZZ animation with a second argument of 2,
   * rather than a start or stop buzz.
   */
  private List<Action> getPreRecordingStartTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.audioOutputAvailable()) {
      actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.START_PRERECORDING));
    }
    if (profile.hapticFeedbackAvailable()) {
      actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ, 2));
    }

    return actions;
  }

  /**
   * Prerecord stop feedback. Its buzz passes a second argument of 3, unlike the recording stop
   * variants.
   */
  private List<Action> getPreRecordingStopTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.audioOutputAvailable()) {
      actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.STOP_PRERECORDING));
    }
    if (profile.hapticFeedbackAvailable()) {
      actions.add(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ_STOP, 3));
    }

    return actions;
  }

  /**
   * Used on SYSTEM_STARTED from a recording state. On the primary UI, if the profile starts muted
   * and supports mute, input is unmuted first, and then recording restarts with reason
   * INTERRUPTED. For example, a primary VB400 profile that starts muted gets [unmute, start
   * recording, recording LEDs]. A non-primary UI gets only the LEDs.
   */
  private List<Action> getRecordingInterruptedTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.isPrimaryUi()) {
      if (profile.audioMuteSupported() && profile.audioInitiallyMuted) {
        actions.add(new SetAudioInputMuted(RequestSource.SYSTEM, false));
      }
      actions.add(new StartRecordingAction(GestureSource.NONE, StartReason.INTERRUPTED));
    }
    actions.addAll(getRecordingStartActions(profile));

    return actions;
  }

  /**
   * Muted counterpart. On the primary UI, input is muted only when the profile does not already
   * start muted, and then recording restarts. The muted recording LEDs are appended for every UI.
   */
  private List<Action> getMutedRecordingInterruptedTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.isPrimaryUi()) {
      if (!profile.audioInitiallyMuted) {
        actions.add(new SetAudioInputMuted(RequestSource.SYSTEM, true));
      }
      actions.add(new StartRecordingAction(GestureSource.NONE, StartReason.INTERRUPTED));
    }
    actions.addAll(getMutedRecordingStartActions(profile));

    return actions;
  }

  /**
   * Used on the SYSTEM_STARTED self-loop in MANUAL_PRERECORDING. On the primary UI it unmutes when
   * the profile starts muted and restarts prerecording. This list has no LED actions, so it is
   * empty on a non-primary UI.
   */
  private List<Action> getPreRecordingInterruptedTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.isPrimaryUi()) {
      if (profile.audioInitiallyMuted) {
        actions.add(new SetAudioInputMuted(RequestSource.SYSTEM, false));
      }
      actions.add(new StartPrerecordingAction(GestureSource.NONE, StartReason.INTERRUPTED));
    }

    return actions;
  }

  /**
   * Muted counterpart. On the primary UI it mutes input unless the profile already starts muted
   * and restarts prerecording. No LED actions are added.
   */
  private List<Action> getMutedPreRecordingInterruptedTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.isPrimaryUi()) {
      if (!profile.audioInitiallyMuted) {
        actions.add(new SetAudioInputMuted(RequestSource.SYSTEM, true));
      }
      actions.add(new StartPrerecordingAction(GestureSource.NONE, StartReason.INTERRUPTED));
    }

    return actions;
  }

  /**
   * Used on SYSTEM_STARTED from RECORDING_FROM_MANUAL_PRERECORD. On the primary UI it fixes the
   * mute and then starts prerecording before recording, both with reason INTERRUPTED. The
   * recording LEDs are appended for every UI.
   */
  private List<Action> getRecordingFromManualPreRecodingInterruptedTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.isPrimaryUi()) {
      if (profile.audioInitiallyMuted) {
        actions.add(new SetAudioInputMuted(RequestSource.SYSTEM, false));
      }
      actions.add(new StartPrerecordingAction(GestureSource.NONE, StartReason.INTERRUPTED));
      actions.add(new StartRecordingAction(GestureSource.NONE, StartReason.INTERRUPTED));
    }
    actions.addAll(getRecordingStartActions(profile));

    return actions;
  }

  /**
   * Muted counterpart of the previous method. It mutes input when the profile does not start
   * muted, restarts prerecording and then recording on the primary UI, and appends the muted
   * recording LEDs.
   */
  private List<Action> getMutedRecordingFromManualPreRecodingInterruptedTransitionActions(Profile profile) {
    List<Action> actions = new ArrayList<>();

    if (profile.isPrimaryUi()) {
      if (!profile.audioInitiallyMuted) {
        actions.add(new SetAudioInputMuted(RequestSource.SYSTEM, true));
      }
      actions.add(new StartPrerecordingAction(GestureSource.NONE, StartReason.INTERRUPTED));
      actions.add(new StartRecordingAction(GestureSource.NONE, StartReason.INTERRUPTED));
    }
    actions.addAll(getMutedRecordingStartActions(profile));

    return actions;
  }
}
