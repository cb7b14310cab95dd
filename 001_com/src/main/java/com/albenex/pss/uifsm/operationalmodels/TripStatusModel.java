/*
 * Builds the "Trip Status" UI state machine, a table of states and event-driven transitions that
 * track whether the device is charging, connected over USB or detached, whether an operator is
 * assigned, and whether servicing is required. The constructor rejects unsupported layouts, then
 * adds every state to the inherited states list before building the arcs list, because each
 * transition builder looks its endpoints up by name through getState. Entry and exit actions on a
 * state start timers, drive LEDs, play tones or post user events. The Profile decides the optional
 * parts: the four servicing states, the standby notifications, the SYSTEM_IDLE arc, and which
 * LED-clearing action the schema version allows.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.Action.SimpleActions;
import com.albenex.pss.uifsm.AnimationLibrary.AnimationName;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary.ToneName;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.Utils;
import com.albenex.pss.uifsm.actions.AnimateLedAction;
import com.albenex.pss.uifsm.actions.ClearLedAnimationAction;
import com.albenex.pss.uifsm.actions.MuteLedAction;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.actions.UnmuteLedAction;
import com.albenex.pss.uifsm.definitions.CustomSystemEvent;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.OperationMode;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;
import com.albenex.pss.uifsm.definitions.Vb400Led;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor fills the states and arcs collections inherited from OperationalModel, and
 * nothing here changes them afterwards.
 */
public class TripStatusModel extends OperationalModel {
	
	/**
	 * Keys used both to create each State and to fetch it again through getState. The four
	 * SERVICING_REQUIRED values only get a State when the profile supports servicing.
	 */
	private enum StateName {
		INITIAL,
		CHARGING,
		CHARGING_AND_UNASSIGNED,
		CHARGING_AND_ASSIGNED,
		DISCONNECTED_AND_UNASSIGNED,
		CONNECTED_AND_UNASSIGNED,
		DISCONNECTED_AND_ASSIGNED,
		CONNECTED_AND_ASSIGNED,
		TOUCH_ASSIGNED,
		CONNECTED_ASSIGNED_AND_ACTIONED,
		CHECK_VBUS_STILL_PRESENT,
		DELAY_TRANSITION_TO_UNASSIGNED,
		ASSIGNED_AND_EJECTED,
		SERVICING_REQUIRED_DISCONNECTED_ASSIGNED,
		SERVICING_REQUIRED_DISCONNECTED_UNASSIGNED,
		SERVICING_REQUIRED_CONNECTED_ASSIGNED,
		SERVICING_REQUIRED_CONNECTED_UNASSIGNED,
	}
	
	/**
	 * Throws before any state or arc is added, so a model is never half-built for VB300 or XX00
	 * layouts.
	 */
	public TripStatusModel(Profile profile) {
		super("Trip Status");
		
		// Runs first so an unsupported layout fails fast, before insertStates touches the
		// profile's flags or schema version.
		if (!isUiLayoutSupported(profile.layout)) {
			throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
		}
		
		// Order matters: the transition builders call getState for their endpoints, so every state
		// has to exist in states before insertTransitions runs.
		insertStates(profile);
		insertTransitions(profile);
	}
	
	/**
	 * Any layout other than DeviceUiLayout.VB300 and DeviceUiLayout.XX00 is accepted. For example,
	 * a Vb400 profile passes and a VB300 profile returns false.
	 */
	private boolean isUiLayoutSupported(DeviceUiLayout layout) {
		return !(layout == DeviceUiLayout.VB300 || layout == DeviceUiLayout.XX00);
	}

	/**
	 * Adds the thirteen always-present states, then the four servicing states only when
	 * profile.servicingSupported() is true, giving 13 or 17 states in all.
	 */
	private void insertStates(Profile profile) {
		insertInitialState(profile);
		insertChargingState(profile);
		insertChargingAndUnassignedState(profile);
		insertChargingAndAssignedState(profile);
		
		insertDisconnectedAndUnassignedState(profile);
		insertConnectedAndUnassignedState(profile);
		insertDisconnectedAndAssignedState(profile);
		insertConnectedAndAssignedState(profile);
		
		insertTouchAssignedState(profile);
		insertConnectedAssignedAndActionedState(profile);
		insertCheckVbusStillPresent(profile);
		insertDelayTransitionToUnassignedState(profile);
		
		insertAssignedAndEjectedState(profile);
		
		// This check must agree with the matching check in insertTransitions and in each
		// transition builder. Otherwise getState would be asked for a servicing state that was
		// never added.
		if (profile.servicingSupported()) {
			insertServicingRequiredDisconnectedAssignedState(profile);
			insertServicingRequiredDisconnectedUnassignedState(profile);
			insertServicingRequiredConnectedAssignedState(profile);
			insertServicingRequiredConnectedUnassignedState(profile);
		}
	}
	
	private void insertTransitions(Profile profile) {
		insertInitialStateTransitions(profile);
		insertChargingStateTransitions(profile);
		insertChargingAndUnassignedStateTransitions(profile);
		insertChargingAndAssignedStateTransitions(profile);
		
		insertDisconnectedAndUnassignedStateTransitions(profile);
		insertDisconnectedAndAssignedStateTransitions(profile);
		insertConnectedAndUnassignedStateTransitions(profile);
		insertConnectedAndAssignedStateTransitions(profile);
		
		insertTouchAssignedStateTransitions(profile);
		insertConnectedAssignedAndActionedStateTransitions(profile);
		insertCheckVbusStillPresentStateTransitions(profile);
		insertAssignedAndEjectedStateTransitions(profile);
		insertDelayTransitionToUnassignedStateTransitions(profile);
		// Same gate as in insertStates: the outgoing arcs of the servicing states are only built
		// when those states exist.
		if (profile.servicingSupported()) {
			insertServicingRequiredDisconnectedAssignedStateTransitions(profile);
			insertServicingRequiredDisconnectedUnassignedStateTransitions(profile);
			insertServicingRequiredConnectedAssignedStateTransitions(profile);
			insertServicingRequiredConnectedUnassignedStateTransitions(profile);
		}
	}
	
	/**
	 * INITIAL is the only state built with the two-argument constructor and true. It is also where
	 * the disconnected states return on SYSTEM_SHUTTING_DOWN.
	 */
	private void insertInitialState(Profile profile) {
		states.add(new State(StateName.INITIAL, true));
	}
	
	/**
	 * CHARGING has no entry or exit actions. It only holds the machine until an assignment or USB
	 * event decides which charging state applies.
	 */
	private void insertChargingState(Profile profile) {
		states.add(new State(StateName.CHARGING));
	}
	
	private void insertChargingAndUnassignedState(Profile profile) {
		states.add(new State(StateName.CHARGING_AND_UNASSIGNED));
	}
	
	/**
	 * Posting REFRESH_CHARGING_STATUS on entry asks for the charging display to be refreshed each
	 * time the assigned device comes back on the charger.
	 */
	private void insertChargingAndAssignedState(Profile profile) {
		State s = new State(StateName.CHARGING_AND_ASSIGNED);
		s.addEntryAction(new PostEventAction(UserEvent.REFRESH_CHARGING_STATUS));
		states.add(s);
	}
	
	/**
	 * The 5000 timer pairs with the TIMEOUT arc that loops back into this same state, and RED3
	 * blinks while the device is detached with no operator. The AT_BASE_ALARM tone is created with
	 * OperationMode.NORMAL and false.
	 */
	private void insertDisconnectedAndUnassignedState(Profile profile) {
		State s = new State(StateName.DISCONNECTED_AND_UNASSIGNED);
		s.addEntryAction(new StartTimerAction(5000));
		s.addEntryAction(new PlayToneAction(ToneName.AT_BASE_ALARM, OperationMode.NORMAL, false));
		s.addEntryAction(new AnimateLedAction(Vb400Led.RED3, AnimationName.BLINK));
		// Exit cancels the timer started on entry and clears the RED3 blink, so leaving the state
		// leaves no running timer or LED animation behind.
		s.addExitAction(SimpleActions.CANCEL_TIMER);
		// ClearLedAnimationAction.getAction receives the profile, so the helper picks the clearing
		// action rather than this method branching on the schema version as other states do.
		s.addExitAction(ClearLedAnimationAction.getAction(Vb400Led.RED3, profile));
		states.add(s);
	}
	
	private void insertConnectedAndUnassignedState(Profile profile) {
		states.add(new State(StateName.CONNECTED_AND_UNASSIGNED));
	}
	
	private void insertDisconnectedAndAssignedState(Profile profile) {
		State s = new State(StateName.DISCONNECTED_AND_ASSIGNED);

		// The enabled and disabled events are added as a pair, so each entry that turns standby
		// notifications on is matched by an exit that turns them off. With the flag false, the
		// state has no actions.
		if (profile.standbyBlinkEnabled) {
			s.addEntryAction(new PostEventAction(UserEvent.STANDBY_NOTIFICATIONS_ENABLED));
			s.addExitAction(new PostEventAction(UserEvent.STANDBY_NOTIFICATIONS_DISABLED));
		}
		
		states.add(s);
	}
	
	/**
	 * GREEN2 is lit solid while the device sits connected with an operator assigned, and the
	 * charging status is refreshed on each entry.
	 */
	private void insertConnectedAndAssignedState(Profile profile) {
		State s = new State(StateName.CONNECTED_AND_ASSIGNED);
		s.addEntryAction(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.SOLID));
		s.addEntryAction(new PostEventAction(UserEvent.REFRESH_CHARGING_STATUS));
		// Schemas that predate ClearLedAnimationAction can only switch GREEN2 off with an OFF
		// animation. Newer schemas clear the animation instead. Both branches undo the entry
		// animation on exit.
		if (profile.schemaVersion.isPreClearAnimationAction()) {
			s.addExitAction(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.OFF));
		} else {
			s.addExitAction(new ClearLedAnimationAction(Vb400Led.GREEN2));
		}
		states.add(s);
	}
	
	/**
	 * Entry starts a 2000 timer, mutes GREEN1, and drives RED1 solid and GREEN2 fast-blinking. The
	 * timer feeds the TIMEOUT self-loop that replays the touch-assign tones.
	 */
	private void insertTouchAssignedState(Profile profile) {
		State s = new State(StateName.TOUCH_ASSIGNED);
		s.addEntryAction(new StartTimerAction(2000));
		s.addEntryAction(new MuteLedAction(Vb400Led.GREEN1));
		s.addEntryAction(new AnimateLedAction(Vb400Led.RED1, AnimationName.SOLID));
		// Each LED animation is added twice, once in the default mode and once with
		// OperationMode.OUTPUT_DISABLED, so the indication also applies in that mode. Exit mirrors
		// both copies.
		s.addEntryAction(new AnimateLedAction(Vb400Led.RED1, AnimationName.SOLID, OperationMode.OUTPUT_DISABLED));
		s.addEntryAction(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.FAST_BLINK));
		s.addEntryAction(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.FAST_BLINK, OperationMode.OUTPUT_DISABLED));
		s.addExitAction(SimpleActions.CANCEL_TIMER);
		// GREEN1 is unmuted on exit to balance the MuteLedAction on entry. Without it, GREEN1
		// would stay muted after touch assignment ends.
		s.addExitAction(new UnmuteLedAction(Vb400Led.GREEN1));
		// Legacy schemas turn each LED off with an OFF animation and a trailing 0 argument. Newer
		// schemas clear the animation. Either way, all four RED1/GREEN2 entries from entry are
		// undone, one per mode.
		if (profile.schemaVersion.isPreClearAnimationAction()) {
			s.addExitAction(new AnimateLedAction(Vb400Led.RED1, AnimationName.OFF, 0));
			s.addExitAction(new AnimateLedAction(Vb400Led.RED1, AnimationName.OFF, OperationMode.OUTPUT_DISABLED, 0));
			s.addExitAction(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.OFF, 0));
			s.addExitAction(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.OFF, OperationMode.OUTPUT_DISABLED, 0));
		} else {
			s.addExitAction(new ClearLedAnimationAction(Vb400Led.RED1));
			s.addExitAction(new ClearLedAnimationAction(Vb400Led.RED1, OperationMode.OUTPUT_DISABLED));
			s.addExitAction(new ClearLedAnimationAction(Vb400Led.GREEN2));
			s.addExitAction(new ClearLedAnimationAction(Vb400Led.GREEN2, OperationMode.OUTPUT_DISABLED));
		}
		states.add(s);
	}
	
	/**
	 * Entered once recording or a wireless gesture has acted on the connected, assigned device.
	 * GREEN2 stays solid, and the exit undoes it the same schema-dependent way as
	 * CONNECTED_AND_ASSIGNED.
	 */
	private void insertConnectedAssignedAndActionedState(Profile profile) {
		State s = new State(StateName.CONNECTED_ASSIGNED_AND_ACTIONED);
		s.addEntryAction(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.SOLID));
		if (profile.schemaVersion.isPreClearAnimationAction()) {
			s.addExitAction(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.OFF));
		} else {
			s.addExitAction(new ClearLedAnimationAction(Vb400Led.GREEN2));
		}
		states.add(s);
	}
	
	/**
	 * The 500 timer is the shortest in this model. Its TIMEOUT arc decides the outcome if neither
	 * USB_CONNECTED nor CHARGER_NOT_PRESENT arrives first.
	 */
	private void insertCheckVbusStillPresent(Profile profile) {
		State s = new State(StateName.CHECK_VBUS_STILL_PRESENT);
		s.addEntryAction(new StartTimerAction(500));
		s.addExitAction(SimpleActions.CANCEL_TIMER);
		states.add(s);
	}
	
	private void insertDelayTransitionToUnassignedState(Profile profile) {
		// Waits briefly before treating the device as disconnected, in case the
		// charger or USB becomes present again within the delay.
		State s = new State(StateName.DELAY_TRANSITION_TO_UNASSIGNED);
		// The 1000 timer drives the TIMEOUT arc to DISCONNECTED_AND_UNASSIGNED. Any charger, USB
		// or assignment event that arrives before it fires leaves this state and cancels the timer
		// on exit.
		s.addEntryAction(new StartTimerAction(1000));
		// RED3 blinks just as it does in DISCONNECTED_AND_UNASSIGNED, and the exit clears it
		// through the same profile-aware helper.
		s.addEntryAction(new AnimateLedAction(Vb400Led.RED3, AnimationName.BLINK));
		s.addExitAction(SimpleActions.CANCEL_TIMER);
		s.addExitAction(ClearLedAnimationAction.getAction(Vb400Led.RED3, profile));
		states.add(s);
	}
	
	/**
	 * Entry and exit actions are added interleaved. The entry list is therefore timer then GREEN1
	 * solid, and the exit list is cancel timer, clear GREEN1, then the optional refresh event.
	 */
	private void insertAssignedAndEjectedState(Profile profile) {
		State s = new State(StateName.ASSIGNED_AND_EJECTED);
		s.addEntryAction(new StartTimerAction(15000));
		s.addExitAction(SimpleActions.CANCEL_TIMER);
		s.addEntryAction(new AnimateLedAction(Vb400Led.GREEN1, AnimationName.SOLID));
		s.addExitAction(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, profile));
		// The refresh is only posted for profiles that use the top-group green LED, and it is
		// added after GREEN1 is cleared on exit.
		if (profile.vb400Utils.isTopGroupGreenLedUsed()) {
			s.addExitAction(new PostEventAction(UserEvent.REFRESH_TOP_GREEN_LED));
		}
		states.add(s);
	}
	
	/**
	 * The four servicing states carry no actions of their own, and each of them is entered only
	 * through a SERVICING_REQUIRED arc or the moves between them.
	 */
	private void insertServicingRequiredDisconnectedAssignedState(Profile profile) {
		states.add(new State(StateName.SERVICING_REQUIRED_DISCONNECTED_ASSIGNED));
	}
	
	private void insertServicingRequiredDisconnectedUnassignedState(Profile profile) {
		states.add(new State(StateName.SERVICING_REQUIRED_DISCONNECTED_UNASSIGNED));
	}
	
	private void insertServicingRequiredConnectedAssignedState(Profile profile) {
		states.add(new State(StateName.SERVICING_REQUIRED_CONNECTED_ASSIGNED));
	}
	
	private void insertServicingRequiredConnectedUnassignedState(Profile profile) {
		states.add(new State(StateName.SERVICING_REQUIRED_CONNECTED_UNASSIGNED));
	}
	
	/**
	 * Startup routing: charger presence (charging, complete or VBUS_PRESENT) goes to CHARGING,
	 * while assignment and USB events go straight to the matching disconnected or connected state.
	 */
	private void insertInitialStateTransitions(Profile profile) {
		State initial = getState(StateName.INITIAL);
		State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
		State charging = getState(StateName.CHARGING);
		State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
		State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
		
		arcs.add(new Transition(initial, disconnectedAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
		arcs.add(new Transition(initial, charging, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(initial, charging, SystemEvent.CHARGER_PRESENT_COMPLETE));
		// VBUS_PRESENT comes from CustomSystemEvent rather than SystemEvent, and this is the only
		// arc in the model that uses it.
		arcs.add(new Transition(initial, charging, CustomSystemEvent.VBUS_PRESENT));
		arcs.add(new Transition(initial, disconnectedAndAssigned, SystemEvent.OPERATOR_ASSIGNED));
		// A touch assignment seen at startup is treated like a plain assignment and goes to
		// DISCONNECTED_AND_ASSIGNED. The TOUCH_ASSIGNED state is only reached from
		// CONNECTED_AND_UNASSIGNED.
		arcs.add(new Transition(initial, disconnectedAndAssigned, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
		arcs.add(new Transition(initial, connectedAndUnassigned, SystemEvent.USB_CONNECTED));
		
		// From INITIAL, a servicing request assumes the device is disconnected and unassigned.
		if (profile.servicingSupported()) {
			State servicingRequiredDisconnectedUnassigned = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_UNASSIGNED);
			arcs.add(new Transition(initial, servicingRequiredDisconnectedUnassigned, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	/**
	 * CHARGING waits for the operator assignment status, or for USB_CONNECTED, to pick the
	 * concrete state.
	 */
	private void insertChargingStateTransitions(Profile profile) {
		State charging = getState(StateName.CHARGING);
		State chargingAndUnassigned = getState(StateName.CHARGING_AND_UNASSIGNED);
		State chargingAndAssigned = getState(StateName.CHARGING_AND_ASSIGNED);
		State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
		
		arcs.add(new Transition(charging, chargingAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
		arcs.add(new Transition(charging, chargingAndAssigned, SystemEvent.OPERATOR_ASSIGNED));
		arcs.add(new Transition(charging, connectedAndUnassigned, SystemEvent.USB_CONNECTED));
	}
	
	/**
	 * Charger loss goes through DELAY_TRANSITION_TO_UNASSIGNED rather than straight to
	 * DISCONNECTED_AND_UNASSIGNED, so the alarm state is only reached after that state's TIMEOUT.
	 */
	private void insertChargingAndUnassignedStateTransitions(Profile profile) {
		State chargingAndUnassigned = getState(StateName.CHARGING_AND_UNASSIGNED);
		State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
		State delayTransitionToUnassigned = getState(StateName.DELAY_TRANSITION_TO_UNASSIGNED);
		State chargingAndAssigned = getState(StateName.CHARGING_AND_ASSIGNED);
		
		arcs.add(new Transition(chargingAndUnassigned, connectedAndUnassigned, SystemEvent.USB_CONNECTED));
		arcs.add(new Transition(chargingAndUnassigned, delayTransitionToUnassigned, SystemEvent.CHARGER_NOT_PRESENT));
		// Plain and touch assignment both lead to CHARGING_AND_ASSIGNED. No touch-assign tones
		// play on this path.
		arcs.add(new Transition(chargingAndUnassigned, chargingAndAssigned, SystemEvent.OPERATOR_ASSIGNED));
		arcs.add(new Transition(chargingAndUnassigned, chargingAndAssigned, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
		
		if (profile.servicingSupported()) {
			State servicingRequiredConnectedUnassigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_UNASSIGNED);
			// A charging device is classed as connected, so servicing goes to the connected
			// unassigned variant.
			arcs.add(new Transition(chargingAndUnassigned, servicingRequiredConnectedUnassigned, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	/**
	 * Unlike the unassigned case, losing the charger while assigned goes straight to
	 * DISCONNECTED_AND_ASSIGNED without a delay state.
	 */
	private void insertChargingAndAssignedStateTransitions(Profile profile) {
		State chargingAndAssigned = getState(StateName.CHARGING_AND_ASSIGNED);
		State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
		State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
		State chargingAndUnassigned = getState(StateName.CHARGING_AND_UNASSIGNED);
		
		arcs.add(new Transition(chargingAndAssigned, connectedAndAssigned, SystemEvent.USB_CONNECTED));
		arcs.add(new Transition(chargingAndAssigned, disconnectedAndAssigned, SystemEvent.CHARGER_NOT_PRESENT));
		arcs.add(new Transition(chargingAndAssigned, chargingAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
		
		if (profile.servicingSupported()) {
			State servicingRequiredConnectedAssigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_ASSIGNED);
			// Charging plus assigned maps to the connected assigned servicing variant.
			arcs.add(new Transition(chargingAndAssigned, servicingRequiredConnectedAssigned, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	/**
	 * From DISCONNECTED_AND_UNASSIGNED, USB and charger presence move to the matching unassigned
	 * state, assignment moves to DISCONNECTED_AND_ASSIGNED, and shutdown returns to INITIAL.
	 */
	private void insertDisconnectedAndUnassignedStateTransitions(Profile profile) {
		State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
		State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
		State chargingAndUnassigned = getState(StateName.CHARGING_AND_UNASSIGNED);
		State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
		State initial = getState(StateName.INITIAL);
		
		arcs.add(new Transition(disconnectedAndUnassigned, connectedAndUnassigned, SystemEvent.USB_CONNECTED));
		arcs.add(new Transition(disconnectedAndUnassigned, chargingAndUnassigned, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(disconnectedAndUnassigned, chargingAndUnassigned, SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(disconnectedAndUnassigned, disconnectedAndAssigned, SystemEvent.OPERATOR_ASSIGNED));
		arcs.add(new Transition(disconnectedAndUnassigned, initial, SystemEvent.SYSTEM_SHUTTING_DOWN));
		// TIMEOUT targets this same state, so the machine stays in DISCONNECTED_AND_UNASSIGNED
		// when the 5000 timer fires.
		arcs.add(new Transition(disconnectedAndUnassigned, disconnectedAndUnassigned, SystemEvent.TIMEOUT));
		
		if (profile.servicingSupported()) {
			State servicingRequiredDisconnectedUnassigned = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_UNASSIGNED);
			arcs.add(new Transition(disconnectedAndUnassigned, servicingRequiredDisconnectedUnassigned, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	/**
	 * Mirror of the unassigned builder for an assigned operator: connection events keep the
	 * assignment, and OPERATOR_UNASSIGNED drops to DISCONNECTED_AND_UNASSIGNED.
	 */
	private void insertDisconnectedAndAssignedStateTransitions(Profile profile) {
		State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
		State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
		State chargingAndAssigned = getState(StateName.CHARGING_AND_ASSIGNED);
		State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
		State initial = getState(StateName.INITIAL);
		
		// The SYSTEM_IDLE self-loop is only added for schemas that are not
		// pre-system-activity-notification. On older schemas SYSTEM_IDLE has no arc here.
		if (!profile.schemaVersion.isPreSystemActivityNotification()) {
			arcs.add(new Transition(disconnectedAndAssigned, disconnectedAndAssigned, SystemEvent.SYSTEM_IDLE));
		}
		arcs.add(new Transition(disconnectedAndAssigned, connectedAndAssigned, SystemEvent.USB_CONNECTED));
		arcs.add(new Transition(disconnectedAndAssigned, chargingAndAssigned, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(disconnectedAndAssigned, chargingAndAssigned, SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(disconnectedAndAssigned, disconnectedAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
		arcs.add(new Transition(disconnectedAndAssigned, initial, SystemEvent.SYSTEM_SHUTTING_DOWN));
		
		if (profile.servicingSupported()) {
			State servicingRequiredDisconnectedAssigned = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_ASSIGNED);
			arcs.add(new Transition(disconnectedAndAssigned, servicingRequiredDisconnectedAssigned, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	/**
	 * Arcs are added in the order the events appear below, and this builder is the only route into
	 * TOUCH_ASSIGNED.
	 */
	private void insertConnectedAndUnassignedStateTransitions(Profile profile) {
		State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
		State chargingAndUnassigned = getState(StateName.CHARGING_AND_UNASSIGNED);
		State delayTransitionToUnassigned = getState(StateName.DELAY_TRANSITION_TO_UNASSIGNED);
		State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
		State touchAssigned = getState(StateName.TOUCH_ASSIGNED);
		// USB_DISCONNECTED lands in CHARGING_AND_UNASSIGNED, while CHARGER_NOT_PRESENT goes
		// through the delay state.
		arcs.add(new Transition(connectedAndUnassigned, chargingAndUnassigned, SystemEvent.USB_DISCONNECTED));
		arcs.add(new Transition(connectedAndUnassigned, delayTransitionToUnassigned, SystemEvent.CHARGER_NOT_PRESENT));
		arcs.add(new Transition(connectedAndUnassigned, connectedAndAssigned, SystemEvent.OPERATOR_ASSIGNED));
		// Only the touch-assign arc carries transition actions: the two TOUCH_ASSIGN tones from
		// getTouchAssignedActions, played in addition to TOUCH_ASSIGNED's entry actions.
		arcs.add(new Transition(connectedAndUnassigned, touchAssigned, SystemEvent.OPERATOR_TOUCH_ASSIGNED, getTouchAssignedActions(profile)));
		
		if (profile.servicingSupported()) {
			State servicingRequiredConnectedUnassigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_UNASSIGNED);
			arcs.add(new Transition(connectedAndUnassigned, servicingRequiredConnectedUnassigned, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	/**
	 * Returns a new two-element list on every call, so the arc into TOUCH_ASSIGNED and its TIMEOUT
	 * self-loop each get their own list. The tone is added once for the default mode and once for
	 * OperationMode.OUTPUT_DISABLED.
	 */
	private List<Action> getTouchAssignedActions(Profile profile) {
		
		List<Action> actions = new ArrayList<Action>();
		actions.add(new PlayToneAction(ToneName.TOUCH_ASSIGN));
		actions.add(new PlayToneAction(ToneName.TOUCH_ASSIGN, OperationMode.OUTPUT_DISABLED));
			
		return actions;
	}
	
	/**
	 * Example trace: USB_DISCONNECTED moves to CHECK_VBUS_STILL_PRESENT. If USB_CONNECTED follows
	 * within 500 the machine returns here, a TIMEOUT goes to CHARGING_AND_ASSIGNED, and
	 * CHARGER_NOT_PRESENT goes to ASSIGNED_AND_EJECTED.
	 */
	private void insertConnectedAndAssignedStateTransitions(Profile profile) {
		State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
		State checkVbusStillPresent = getState(StateName.CHECK_VBUS_STILL_PRESENT);
		State assignedAndEjected = getState(StateName.ASSIGNED_AND_EJECTED);
		State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
		State connectedAssignedAndActioned = getState(StateName.CONNECTED_ASSIGNED_AND_ACTIONED);

		
		arcs.add(new Transition(connectedAndAssigned, checkVbusStillPresent, SystemEvent.USB_DISCONNECTED));
		arcs.add(new Transition(connectedAndAssigned, assignedAndEjected, SystemEvent.CHARGER_NOT_PRESENT));
		arcs.add(new Transition(connectedAndAssigned, connectedAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
		// Recording and prerecording starts both lead to CONNECTED_ASSIGNED_AND_ACTIONED, as do
		// the gesture arcs below.
		arcs.add(new Transition(connectedAndAssigned, connectedAssignedAndActioned, SystemEvent.RECORDING_STARTED));
		arcs.add(new Transition(connectedAndAssigned, connectedAssignedAndActioned, SystemEvent.PRERECORDING_STARTED));
		// Utils.getGestureTransitions builds the arcs for each wireless intent from the profile,
		// and addAll appends whatever collection it returns.
		arcs.addAll(Utils.getGestureTransitions(profile, connectedAndAssigned, connectedAssignedAndActioned, GestureIntent.START_WIRELESS));
		arcs.addAll(Utils.getGestureTransitions(profile, connectedAndAssigned, connectedAssignedAndActioned, GestureIntent.TOGGLE_WIRELESS));
		arcs.addAll(Utils.getGestureTransitions(profile, connectedAndAssigned, connectedAssignedAndActioned, GestureIntent.STOP_WIRELESS));
		// The REFRESH_ASSIGNMENT_STATUS self-loop keeps the machine in CONNECTED_AND_ASSIGNED when
		// that user event is posted.
		arcs.add(new Transition(connectedAndAssigned, connectedAndAssigned, UserEvent.REFRESH_ASSIGNMENT_STATUS));
		
		if (profile.servicingSupported()) {
			State servicingRequiredConnectedAssigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_ASSIGNED);
			arcs.add(new Transition(connectedAndAssigned, servicingRequiredConnectedAssigned, SystemEvent.SERVICING_REQUIRED));
		}
	}
	

	/**
	 * Disconnect and ejection follow the same routes as CONNECTED_AND_ASSIGNED: through the 500
	 * check or to ASSIGNED_AND_EJECTED.
	 */
	private void insertTouchAssignedStateTransitions(Profile profile) {
		State touchAssigned = getState(StateName.TOUCH_ASSIGNED);
		State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
		State checkVbusStillPresent = getState(StateName.CHECK_VBUS_STILL_PRESENT);
		State assignedAndEjected = getState(StateName.ASSIGNED_AND_EJECTED);
		
		
		// Playing ToneName.SILENCE on this arc is the one transition action for leaving
		// TOUCH_ASSIGNED through unassignment.
		arcs.add(new Transition(touchAssigned, connectedAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED, new PlayToneAction(ToneName.SILENCE)));
		arcs.add(new Transition(touchAssigned, checkVbusStillPresent, SystemEvent.USB_DISCONNECTED));
		arcs.add(new Transition(touchAssigned, assignedAndEjected, SystemEvent.CHARGER_NOT_PRESENT));
		// Each 2000 TIMEOUT re-enters TOUCH_ASSIGNED and plays the two touch-assign tones again,
		// so they repeat until another listed event leaves the state.
		arcs.add(new Transition(touchAssigned, touchAssigned, SystemEvent.TIMEOUT, getTouchAssignedActions(profile)));
		
		if (profile.servicingSupported()) {
			// Servicing from TOUCH_ASSIGNED lands in the connected unassigned variant, not the
			// assigned one.
			State state = getState(StateName.SERVICING_REQUIRED_CONNECTED_UNASSIGNED);
			arcs.add(new Transition(touchAssigned, state, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	/**
	 * RECORDER_IDLE is the way back to CONNECTED_AND_ASSIGNED, and it is posted as a UserEvent
	 * rather than a SystemEvent.
	 */
	private void insertConnectedAssignedAndActionedStateTransitions(Profile profile) {
		State connectedAssignedAndActioned = getState(StateName.CONNECTED_ASSIGNED_AND_ACTIONED);
		State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
		State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
		State chargingAndAssigned = getState(StateName.CHARGING_AND_ASSIGNED);
		State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
		
		arcs.add(new Transition(connectedAssignedAndActioned, connectedAndAssigned, UserEvent.RECORDER_IDLE));
		arcs.add(new Transition(connectedAssignedAndActioned, connectedAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
		// Here USB_DISCONNECTED goes straight to CHARGING_AND_ASSIGNED, and CHARGER_NOT_PRESENT
		// straight to DISCONNECTED_AND_ASSIGNED, without passing through the check or ejected
		// states.
		arcs.add(new Transition(connectedAssignedAndActioned, chargingAndAssigned, SystemEvent.USB_DISCONNECTED));
		arcs.add(new Transition(connectedAssignedAndActioned, disconnectedAndAssigned, SystemEvent.CHARGER_NOT_PRESENT));
		arcs.add(new Transition(connectedAssignedAndActioned, connectedAssignedAndActioned, UserEvent.REFRESH_ASSIGNMENT_STATUS));
		
		if (profile.servicingSupported()) {
			State servicingRequiredConnectedAssigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_ASSIGNED);
			arcs.add(new Transition(connectedAssignedAndActioned, servicingRequiredConnectedAssigned, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	/**
	 * Three exits, whichever event comes first: TIMEOUT after 500 means charging power is still
	 * present (CHARGING_AND_ASSIGNED), USB_CONNECTED restores CONNECTED_AND_ASSIGNED, and
	 * CHARGER_NOT_PRESENT means ejection.
	 */
	private void insertCheckVbusStillPresentStateTransitions(Profile profile) {
		State checkVbusStillPresent = getState(StateName.CHECK_VBUS_STILL_PRESENT);
		State chargingAndAssigned = getState(StateName.CHARGING_AND_ASSIGNED);
		State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
		State assignedAndEjected = getState(StateName.ASSIGNED_AND_EJECTED);
		
		arcs.add(new Transition(checkVbusStillPresent, chargingAndAssigned, SystemEvent.TIMEOUT));
		arcs.add(new Transition(checkVbusStillPresent, connectedAndAssigned, SystemEvent.USB_CONNECTED));
		arcs.add(new Transition(checkVbusStillPresent, assignedAndEjected, SystemEvent.CHARGER_NOT_PRESENT));
	}
	
	/**
	 * ASSIGNED_AND_EJECTED leaves on charger or USB presence, on its 15000 TIMEOUT, on recording,
	 * prerecording or wireless gestures, or on shutdown.
	 */
	private void insertAssignedAndEjectedStateTransitions(Profile profile) {
		State assignedAndEjected = getState(StateName.ASSIGNED_AND_EJECTED);
		State chargingAndAssigned = getState(StateName.CHARGING_AND_ASSIGNED);
		State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
		State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
		State initial = getState(StateName.INITIAL);
		
		arcs.add(new Transition(assignedAndEjected, chargingAndAssigned, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(assignedAndEjected, chargingAndAssigned, SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(assignedAndEjected, connectedAndAssigned, SystemEvent.USB_CONNECTED));
		// When the 15000 timer fires with nothing else having happened, the device settles into
		// DISCONNECTED_AND_ASSIGNED.
		arcs.add(new Transition(assignedAndEjected, disconnectedAndAssigned, SystemEvent.TIMEOUT));
		arcs.add(new Transition(assignedAndEjected, disconnectedAndAssigned, SystemEvent.RECORDING_STARTED));
		arcs.add(new Transition(assignedAndEjected, disconnectedAndAssigned, SystemEvent.PRERECORDING_STARTED));
		// Shutdown from this state leads to INITIAL, like the other disconnected states.
		arcs.add(new Transition(assignedAndEjected, initial, SystemEvent.SYSTEM_SHUTTING_DOWN));
		// Unlike the connected case, the wireless gesture arcs from this state lead to
		// DISCONNECTED_AND_ASSIGNED.
		arcs.addAll(Utils.getGestureTransitions(profile, assignedAndEjected, disconnectedAndAssigned, GestureIntent.START_WIRELESS));
		arcs.addAll(Utils.getGestureTransitions(profile, assignedAndEjected, disconnectedAndAssigned, GestureIntent.TOGGLE_WIRELESS));
		arcs.addAll(Utils.getGestureTransitions(profile, assignedAndEjected, disconnectedAndAssigned, GestureIntent.STOP_WIRELESS));
		
		if (profile.servicingSupported()) {
			State servicingRequiredDisconnectedAssigned = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_ASSIGNED);
			arcs.add(new Transition(assignedAndEjected, servicingRequiredDisconnectedAssigned, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	/**
	 * These arcs close the delay started when the charger or USB is lost while unassigned: TIMEOUT
	 * after 1000 confirms the disconnect, and any presence or assignment event cancels it.
	 */
	private void insertDelayTransitionToUnassignedStateTransitions(Profile profile) {
		State delayTransitionToUnassigned = getState(StateName.DELAY_TRANSITION_TO_UNASSIGNED);
		
		State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
		State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
		State initial = getState(StateName.INITIAL);
		State chargingAndUnassigned = getState(StateName.CHARGING_AND_UNASSIGNED);
		State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
		
		
		arcs.add(new Transition(delayTransitionToUnassigned, disconnectedAndUnassigned, SystemEvent.TIMEOUT));
		arcs.add(new Transition(delayTransitionToUnassigned, disconnectedAndAssigned, SystemEvent.OPERATOR_ASSIGNED));
		arcs.add(new Transition(delayTransitionToUnassigned, initial, SystemEvent.SYSTEM_SHUTTING_DOWN));
		arcs.add(new Transition(delayTransitionToUnassigned, chargingAndUnassigned, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(delayTransitionToUnassigned, chargingAndUnassigned, SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(delayTransitionToUnassigned, connectedAndUnassigned, SystemEvent.USB_CONNECTED));
		
		if (profile.servicingSupported()) {
			State state = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_UNASSIGNED);
			arcs.add(new Transition(delayTransitionToUnassigned, state, SystemEvent.SERVICING_REQUIRED));
		}
	}

	/**
	 * The four servicing states form a grid of connected or disconnected by assigned or
	 * unassigned. USB and assignment events move within the grid, and SERVICING_NOT_REQUIRED
	 * leaves it for the matching normal state.
	 */
	private void insertServicingRequiredDisconnectedAssignedStateTransitions(Profile profile) {
		State servicingRequiredDisconnectedAssigned = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_ASSIGNED);
		State servicingRequiredConnectedAssigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_ASSIGNED);
		State servicingRequiredDisconnectedUnassigned = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_UNASSIGNED);
		State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
		
		// Leaving servicing while disconnected and assigned resumes DISCONNECTED_AND_ASSIGNED, so
		// its standby notification entry action, if any, runs again.
		arcs.add(new Transition(servicingRequiredDisconnectedAssigned, disconnectedAndAssigned, SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(servicingRequiredDisconnectedAssigned, servicingRequiredConnectedAssigned, SystemEvent.USB_CONNECTED));
		arcs.add(new Transition(servicingRequiredDisconnectedAssigned, servicingRequiredDisconnectedUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
	}
	
	/**
	 * Unassigned disconnected variant: leaving servicing returns to DISCONNECTED_AND_UNASSIGNED,
	 * which restarts its 5000 timer and RED3 blink.
	 */
	private void insertServicingRequiredDisconnectedUnassignedStateTransitions(Profile profile) {
		State servicingRequiredDisconnectedUnassigned = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_UNASSIGNED);
		State servicingRequiredConnectedUnassigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_UNASSIGNED);
		State servicingRequiredDisconnectedAssigned = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_ASSIGNED);
		State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
		
		arcs.add(new Transition(servicingRequiredDisconnectedUnassigned, disconnectedAndUnassigned, SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(servicingRequiredDisconnectedUnassigned, servicingRequiredConnectedUnassigned, SystemEvent.USB_CONNECTED));
		arcs.add(new Transition(servicingRequiredDisconnectedUnassigned, servicingRequiredDisconnectedAssigned, SystemEvent.OPERATOR_ASSIGNED));
	}
	
	/**
	 * Connected assigned variant: leaving servicing returns to CONNECTED_AND_ASSIGNED, which
	 * relights GREEN2 and posts REFRESH_CHARGING_STATUS.
	 */
	private void insertServicingRequiredConnectedAssignedStateTransitions(Profile profile) {
		State servicingRequiredConnectedAssigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_ASSIGNED);
		State servicingRequiredDisconnectedAssigned = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_ASSIGNED);
		State servicingRequiredConnectedUnassigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_UNASSIGNED);
		State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
		
		arcs.add(new Transition(servicingRequiredConnectedAssigned, connectedAndAssigned, SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(servicingRequiredConnectedAssigned, servicingRequiredDisconnectedAssigned, SystemEvent.USB_DISCONNECTED));
		arcs.add(new Transition(servicingRequiredConnectedAssigned, servicingRequiredConnectedUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
	}
	
	/**
	 * Connected unassigned variant: leaving servicing returns to CONNECTED_AND_UNASSIGNED, from
	 * which touch assignment is possible again.
	 */
	private void insertServicingRequiredConnectedUnassignedStateTransitions(Profile profile) {
		State servicingRequiredConnectedUnassigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_UNASSIGNED);
		State servicingRequiredDisconnectedUnassigned = getState(StateName.SERVICING_REQUIRED_DISCONNECTED_UNASSIGNED);
		State servicingRequiredConnectedAssigned = getState(StateName.SERVICING_REQUIRED_CONNECTED_ASSIGNED);
		State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
		
		arcs.add(new Transition(servicingRequiredConnectedUnassigned, connectedAndUnassigned, SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(servicingRequiredConnectedUnassigned, servicingRequiredDisconnectedUnassigned, SystemEvent.USB_DISCONNECTED));
		arcs.add(new Transition(servicingRequiredConnectedUnassigned, servicingRequiredConnectedAssigned, SystemEvent.OPERATOR_ASSIGNED));
	}
}
