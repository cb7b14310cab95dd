/*
 * Builds a ten-state machine that tracks whether the charger is present, whether an operator is
 * assigned and whether servicing is required, plus a LOCKED and an UPGRADING state, and drives
 * LEDs from the servicing-required and upgrading states. The constructor first rejects profiles
 * without servicing support or with an excluded layout. It then fills the inherited states list
 * before the inherited arcs list, because every transition builder resolves its endpoints through
 * getState. Entry and exit action lists come from the static builders at the bottom. Each builder
 * returns a fresh list for one state.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary.AnimationName;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.AnimateLedAction;
import com.albenex.pss.uifsm.actions.ClearLedAnimationAction;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.actions.UnmuteLedAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;
import com.albenex.pss.uifsm.definitions.Vb400Led;

import java.util.ArrayList;
import java.util.List;

/**
 * Every transition is keyed on a SystemEvent. Only the four servicing-required states and
 * UPGRADING carry actions, so all LED changes made by this model happen when those states are
 * entered or left.
 */
public class ServiceStatusModel extends OperationalModel {

	/**
	 * Names passed to State and later handed to getState to find the matching State. Eight names
	 * combine the connected/disconnected, assigned/unassigned and servicing required/not required
	 * flags; LOCKED and UPGRADING stand outside those combinations.
	 */
	private enum StateName {
		LOCKED,
		CONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED,
		CONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED,
		CONNECTED_ASSIGNED_SERVICING_REQUIRED,
		CONNECTED_UNASSIGNED_SERVICING_REQUIRED,
		DISCONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED,
		DISCONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED,
		DISCONNECTED_ASSIGNED_SERVICING_REQUIRED,
		DISCONNECTED_UNASSIGNED_SERVICING_REQUIRED,
		UPGRADING;
	}

	/**
	 * A rejected profile throws before any state or arc is added, so an object whose constructor
	 * throws never holds a partly built graph.
	 */
	public ServiceStatusModel(Profile profile) {
		super("Service Status");

		// The servicing check runs first. A profile that fails both checks reports the servicing
		// message, not the layout message.
		if (profile.servicingSupported() == false) {
			throw new RuntimeException("Service Requirement is not supported");
		}

		// profile.layout.name() is only evaluated when the layout is rejected, to put the enum
		// constant's name in the message.
		if (isUiLayoutSupported(profile.layout) == false) {
			throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
		}

		// States must exist before transitions are built, since each transition builder looks its
		// endpoints up by StateName in the states list.
		insertStates(profile);
		insertTransitions(profile);
	}

	/**
	 * Uses no instance fields, which is why the constructor can call it before any state exists.
	 * It returns false for exactly VB300 and XX00 and true for every other layout, so a newly
	 * added DeviceUiLayout constant is accepted by default.
	 */
	public boolean isUiLayoutSupported(DeviceUiLayout layout) {
		if ((layout == DeviceUiLayout.VB300) || (layout == DeviceUiLayout.XX00)) {
			return false;
		}
		else {
			return true;
		}
	}


	private void insertStates(Profile profile) {
		// LOCKED is the only state built with the extra boolean argument. It is also the target of
		// every SYSTEM_SHUTTING_DOWN arc and of the single SYSTEM_AWAITING_UPGRADE arc.
		states.add(new State(StateName.LOCKED, true));
		// The servicing-not-required states get no entry or exit actions. Moving into one of them
		// changes no LEDs beyond what the previous state's exit list does.
		states.add(new State(StateName.CONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED));
		states.add(new State(StateName.CONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED));

		// Each builder call allocates a new ArrayList, so the two connected servicing-required
		// states receive separate List objects with the same content.
		states.add(new State(
				StateName.CONNECTED_ASSIGNED_SERVICING_REQUIRED,
				getConnectedServicingRequiredStateEntryActions(profile),
				getConnectedServicingRequiredStateExitActions(profile)));

		states.add(new State(
				StateName.CONNECTED_UNASSIGNED_SERVICING_REQUIRED,
				getConnectedServicingRequiredStateEntryActions(profile),
				getConnectedServicingRequiredStateExitActions(profile)));

		states.add(new State(StateName.DISCONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED));
		states.add(new State(StateName.DISCONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED));

		states.add(new State(
				StateName.DISCONNECTED_ASSIGNED_SERVICING_REQUIRED,
				getDisonnectedServicingRequiredStateEntryActions(profile),
				getDisonnectedServicingRequiredStateExitActions(profile)));

		states.add(new State(
				StateName.DISCONNECTED_UNASSIGNED_SERVICING_REQUIRED,
				getDisonnectedServicingRequiredStateEntryActions(profile),
				getDisonnectedServicingRequiredStateExitActions(profile)));

		// No exit list is passed here, so leaving UPGRADING runs no actions from this model,
		// unlike the four servicing-required states.
		states.add(new State(
				StateName.UPGRADING,
				getUpgradingStateEntryActions(profile),
				null));
	}


	/**
	 * Each builder appends the outgoing arcs of one source state to arcs. Targets are always
	 * fetched by name, so the order of these calls does not matter for which states are linked.
	 */
	private void insertTransitions(Profile profile) {
		insertLockedStateTransitions(profile);

		insertConnectedAssignedServicingNotRequiredStateTransitions(profile);
		insertConnectedUnassignedServicingNotRequiredStateTransitions(profile);
		insertConnectedAssignedServicingRequiredStateTransitions(profile);
		insertConnectedUnassignedServicingRequiredStateTransitions(profile);

		insertDisconnectedAssignedServicingNotRequiredStateTransitions(profile);
		insertDisconnectedUnassignedServicingNotRequiredStateTransitions(profile);
		insertDisconnectedAssignedServicingRequiredStateTransitions(profile);
		insertDisconnectedUnassignedServicingRequiredStateTransitions(profile);

		insertUpgradingStateTransitions(profile);
	}


	/**
	 * LOCKED is left only through operator or charger events. OPERATOR_ASSIGNED and
	 * OPERATOR_TOUCH_ASSIGNED both reach connected-assigned, OPERATOR_UNASSIGNED reaches
	 * connected-unassigned, and CHARGER_NOT_PRESENT reaches disconnected-unassigned. No arc leads
	 * straight from LOCKED to a servicing-required state.
	 */
	private void insertLockedStateTransitions(Profile profile) {
		State locked = getState(StateName.LOCKED);
		State connectedAssignedServicingNotRequired = getState(StateName.CONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED);
		State connectedUnassignedServicingNotRequired = getState(StateName.CONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED);
		State disconnectedUnassignedServicingNotRequired = getState(StateName.DISCONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED);
		
		arcs.add(new Transition(locked, connectedAssignedServicingNotRequired, SystemEvent.OPERATOR_ASSIGNED));
		arcs.add(new Transition(locked, connectedAssignedServicingNotRequired, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
		arcs.add(new Transition(locked, connectedUnassignedServicingNotRequired, SystemEvent.OPERATOR_UNASSIGNED));
		arcs.add(new Transition(locked, disconnectedUnassignedServicingNotRequired, SystemEvent.CHARGER_NOT_PRESENT));
	}


	/**
	 * Each arc flips exactly one flag: SERVICING_REQUIRED sets servicing, OPERATOR_UNASSIGNED
	 * drops assignment and CHARGER_NOT_PRESENT drops the connection. The not-required states have
	 * no SYSTEM_SHUTTING_DOWN or SYSTEM_RUNNING_UPGRADE arcs.
	 */
	private void insertConnectedAssignedServicingNotRequiredStateTransitions(Profile profile) {
		State connectedAssignedServicingNotRequired = getState(StateName.CONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED);
		State connectedAssignedServicingRequired = getState(StateName.CONNECTED_ASSIGNED_SERVICING_REQUIRED);
		State connectedUnassignedServicingNotRequired = getState(StateName.CONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED);
		State disconnectedAssignedServicingNotRequired = getState(StateName.DISCONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED);

		arcs.add(new Transition(connectedAssignedServicingNotRequired, connectedAssignedServicingRequired, SystemEvent.SERVICING_REQUIRED));
		arcs.add(new Transition(connectedAssignedServicingNotRequired, connectedUnassignedServicingNotRequired, SystemEvent.OPERATOR_UNASSIGNED));
		arcs.add(new Transition(connectedAssignedServicingNotRequired, disconnectedAssignedServicingNotRequired, SystemEvent.CHARGER_NOT_PRESENT));
	}


	/**
	 * Mirrors the assigned builder with assignment reversed. Both assignment events lead to the
	 * same target, so either way of assigning an operator gives the same result.
	 */
	private void insertConnectedUnassignedServicingNotRequiredStateTransitions(Profile profile) {
		State connectedUnassignedServicingNotRequired = getState(StateName.CONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED);
		State connectedUnassignedServicingRequired = getState(StateName.CONNECTED_UNASSIGNED_SERVICING_REQUIRED);
		State connectedAssignedServicingNotRequired = getState(StateName.CONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED);
		State disconnectedUnassignedServicingNotRequired = getState(StateName.DISCONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED);

		arcs.add(new Transition(connectedUnassignedServicingNotRequired, connectedUnassignedServicingRequired, SystemEvent.SERVICING_REQUIRED));
		arcs.add(new Transition(connectedUnassignedServicingNotRequired, connectedAssignedServicingNotRequired, SystemEvent.OPERATOR_ASSIGNED));
		arcs.add(new Transition(connectedUnassignedServicingNotRequired, connectedAssignedServicingNotRequired, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
		arcs.add(new Transition(connectedUnassignedServicingNotRequired, disconnectedUnassignedServicingNotRequired, SystemEvent.CHARGER_NOT_PRESENT));
	}



	/**
	 * Besides the one-flag moves, the servicing-required states also react to SYSTEM_SHUTTING_DOWN
	 * (to LOCKED) and SYSTEM_RUNNING_UPGRADE (to UPGRADING). Example: CHARGER_NOT_PRESENT here
	 * leaves through the connected exit list, which clears six LEDs and posts three refresh
	 * events. It then enters disconnected-assigned-required, whose entry list unmutes RED3 and
	 * GREEN3 and animates RED2, GREEN2, RED3 and GREEN3.
	 */
	private void insertConnectedAssignedServicingRequiredStateTransitions(Profile profile) {
		State connectedAssignedServicingRequired = getState(StateName.CONNECTED_ASSIGNED_SERVICING_REQUIRED);
		State connectedAssignedServicingNotRequired = getState(StateName.CONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED);
		State connectedUnassignedServicingRequired = getState(StateName.CONNECTED_UNASSIGNED_SERVICING_REQUIRED);
		State disconnectedAssignedServicingRequired = getState(StateName.DISCONNECTED_ASSIGNED_SERVICING_REQUIRED);
		State locked = getState(StateName.LOCKED);
		State upgrading = getState(StateName.UPGRADING);

		arcs.add(new Transition(connectedAssignedServicingRequired, connectedUnassignedServicingRequired, SystemEvent.OPERATOR_UNASSIGNED));
		arcs.add(new Transition(connectedAssignedServicingRequired, connectedAssignedServicingNotRequired, SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(connectedAssignedServicingRequired, disconnectedAssignedServicingRequired, SystemEvent.CHARGER_NOT_PRESENT));
		arcs.add(new Transition(connectedAssignedServicingRequired, locked, SystemEvent.SYSTEM_SHUTTING_DOWN));
		arcs.add(new Transition(connectedAssignedServicingRequired, upgrading, SystemEvent.SYSTEM_RUNNING_UPGRADE));
	}



	/**
	 * Mirrors the connected assigned-required builder, with two arcs, OPERATOR_ASSIGNED and
	 * OPERATOR_TOUCH_ASSIGNED, instead of OPERATOR_UNASSIGNED. This gives seven outgoing arcs.
	 */
	private void insertConnectedUnassignedServicingRequiredStateTransitions(Profile profile) {
		State connectedUnassignedServicingRequired = getState(StateName.CONNECTED_UNASSIGNED_SERVICING_REQUIRED);
		State connectedUnassignedServicingNotRequired = getState(StateName.CONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED);
		State connectedAssignedServicingRequired = getState(StateName.CONNECTED_ASSIGNED_SERVICING_REQUIRED);
		State disconnectedUnassignedServicingRequired = getState(StateName.DISCONNECTED_UNASSIGNED_SERVICING_REQUIRED);
		State locked = getState(StateName.LOCKED);
		State upgrading = getState(StateName.UPGRADING);

		arcs.add(new Transition(connectedUnassignedServicingRequired, connectedAssignedServicingRequired, SystemEvent.OPERATOR_ASSIGNED));
		arcs.add(new Transition(connectedUnassignedServicingRequired, connectedAssignedServicingRequired, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
		arcs.add(new Transition(connectedUnassignedServicingRequired, connectedUnassignedServicingNotRequired, SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(connectedUnassignedServicingRequired, disconnectedUnassignedServicingRequired, SystemEvent.CHARGER_NOT_PRESENT));
		arcs.add(new Transition(connectedUnassignedServicingRequired, locked, SystemEvent.SYSTEM_SHUTTING_DOWN));
		arcs.add(new Transition(connectedUnassignedServicingRequired, upgrading, SystemEvent.SYSTEM_RUNNING_UPGRADE));
	}


	/**
	 * CHARGER_PRESENT_CHARGING and CHARGER_PRESENT_COMPLETE both restore the connected counterpart
	 * and keep the assignment and servicing flags unchanged.
	 */
	private void insertDisconnectedAssignedServicingNotRequiredStateTransitions(Profile profile) {
		State disconnectedAssignedServicingNotRequired = getState(StateName.DISCONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED);
		State connectedAssignedServicingNotRequired = getState(StateName.CONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED);
		State disconnectedUnassignedServicingNotRequired = getState(StateName.DISCONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED);
		State disconnectedAssignedServicingRequired = getState(StateName.DISCONNECTED_ASSIGNED_SERVICING_REQUIRED);

		arcs.add(new Transition(disconnectedAssignedServicingNotRequired, connectedAssignedServicingNotRequired, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(disconnectedAssignedServicingNotRequired, connectedAssignedServicingNotRequired, SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(disconnectedAssignedServicingNotRequired, disconnectedUnassignedServicingNotRequired, SystemEvent.OPERATOR_UNASSIGNED));
		arcs.add(new Transition(disconnectedAssignedServicingNotRequired, disconnectedAssignedServicingRequired, SystemEvent.SERVICING_REQUIRED));
	}



	/**
	 * Five arcs: two charger-present events to the connected counterpart, two assignment events to
	 * disconnected-assigned, and SERVICING_REQUIRED to disconnected-unassigned-required.
	 */
	private void insertDisconnectedUnassignedServicingNotRequiredStateTransitions(Profile profile) {
		State disconnectedUnassignedServicingNotRequired = getState(StateName.DISCONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED);
		State connectedUnassignedServicingNotRequired = getState(StateName.CONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED);
		State disconnectedAssignedServicingNotRequired = getState(StateName.DISCONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED);
		State disconnectedUnassignedServicingRequired = getState(StateName.DISCONNECTED_UNASSIGNED_SERVICING_REQUIRED);

		arcs.add(new Transition(disconnectedUnassignedServicingNotRequired, connectedUnassignedServicingNotRequired, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(disconnectedUnassignedServicingNotRequired, connectedUnassignedServicingNotRequired, SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(disconnectedUnassignedServicingNotRequired, disconnectedAssignedServicingNotRequired, SystemEvent.OPERATOR_ASSIGNED));
		arcs.add(new Transition(disconnectedUnassignedServicingNotRequired, disconnectedAssignedServicingNotRequired, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
		arcs.add(new Transition(disconnectedUnassignedServicingNotRequired, disconnectedUnassignedServicingRequired, SystemEvent.SERVICING_REQUIRED));
	}


	/**
	 * Moving to connected-assigned-required runs this state's four-LED exit list and then the
	 * connected entry list. That entry list also animates RED1 and GREEN1, so the connected
	 * required pattern covers all six LEDs.
	 */
	private void insertDisconnectedAssignedServicingRequiredStateTransitions(Profile profile) {
		State disconnectedAssignedServicingRequired = getState(StateName.DISCONNECTED_ASSIGNED_SERVICING_REQUIRED);
		State connectedAssignedServicingRequired = getState(StateName.CONNECTED_ASSIGNED_SERVICING_REQUIRED);
		State disconnectedAssignedServicingNotRequired = getState(StateName.DISCONNECTED_ASSIGNED_SERVICING_NOT_REQUIRED);
		State disconnectedUnassignedServicingRequired = getState(StateName.DISCONNECTED_UNASSIGNED_SERVICING_REQUIRED);
		State locked = getState(StateName.LOCKED);
		State upgrading = getState(StateName.UPGRADING);

		arcs.add(new Transition(disconnectedAssignedServicingRequired, connectedAssignedServicingRequired, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(disconnectedAssignedServicingRequired, connectedAssignedServicingRequired, SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(disconnectedAssignedServicingRequired, disconnectedAssignedServicingNotRequired, SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(disconnectedAssignedServicingRequired, disconnectedUnassignedServicingRequired, SystemEvent.OPERATOR_UNASSIGNED));
		arcs.add(new Transition(disconnectedAssignedServicingRequired, locked, SystemEvent.SYSTEM_SHUTTING_DOWN));
		arcs.add(new Transition(disconnectedAssignedServicingRequired, upgrading, SystemEvent.SYSTEM_RUNNING_UPGRADE));
	}



	/**
	 * Same shape as the assigned variant, with both assignment events leading to
	 * disconnected-assigned-required. Like every servicing-required state, it also has the
	 * shutdown and upgrade arcs.
	 */
	private void insertDisconnectedUnassignedServicingRequiredStateTransitions(Profile profile) {
		State disconnectedUnassignedServicingRequired = getState(StateName.DISCONNECTED_UNASSIGNED_SERVICING_REQUIRED);
		State connectedUnassignedServicingRequired = getState(StateName.CONNECTED_UNASSIGNED_SERVICING_REQUIRED);
		State disconnectedUnassignedServicingNotRequired = getState(StateName.DISCONNECTED_UNASSIGNED_SERVICING_NOT_REQUIRED);
		State disconnectedAssignedServicingRequired = getState(StateName.DISCONNECTED_ASSIGNED_SERVICING_REQUIRED);
		State locked = getState(StateName.LOCKED);
		State upgrading = getState(StateName.UPGRADING);

		arcs.add(new Transition(disconnectedUnassignedServicingRequired, connectedUnassignedServicingRequired, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(disconnectedUnassignedServicingRequired, connectedUnassignedServicingRequired, SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(disconnectedUnassignedServicingRequired, disconnectedUnassignedServicingNotRequired, SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(disconnectedUnassignedServicingRequired, disconnectedAssignedServicingRequired, SystemEvent.OPERATOR_ASSIGNED));
		arcs.add(new Transition(disconnectedUnassignedServicingRequired, disconnectedAssignedServicingRequired, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
		arcs.add(new Transition(disconnectedUnassignedServicingRequired, locked, SystemEvent.SYSTEM_SHUTTING_DOWN));
		arcs.add(new Transition(disconnectedUnassignedServicingRequired, upgrading, SystemEvent.SYSTEM_RUNNING_UPGRADE));
	}


	/**
	 * UPGRADING has a single way out, SYSTEM_AWAITING_UPGRADE to LOCKED. Any other event has no
	 * arc from this state.
	 */
	private void insertUpgradingStateTransitions(Profile profile) {
		State upgrading = getState(StateName.UPGRADING);
		State locked = getState(StateName.LOCKED);

		arcs.add(new Transition(upgrading, locked, SystemEvent.SYSTEM_AWAITING_UPGRADE));
	}


	/**
	 * The unmute actions come before the animations in the list, and only RED3 and GREEN3 are
	 * unmuted. Each of the three red/green pairs is then set to red SOLID and green SOLID_DIMMED.
	 */
	private static List<Action> getConnectedServicingRequiredStateEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();

		actions.add(new UnmuteLedAction(Vb400Led.RED3));
		actions.add(new UnmuteLedAction(Vb400Led.GREEN3));
		actions.add(new AnimateLedAction(Vb400Led.RED1, AnimationName.SOLID));
		actions.add(new AnimateLedAction(Vb400Led.GREEN1, AnimationName.SOLID_DIMMED));
		actions.add(new AnimateLedAction(Vb400Led.RED2, AnimationName.SOLID));
		actions.add(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.SOLID_DIMMED));
		actions.add(new AnimateLedAction(Vb400Led.RED3, AnimationName.SOLID));
		actions.add(new AnimateLedAction(Vb400Led.GREEN3, AnimationName.SOLID_DIMMED));

		return actions;
	}


	/**
	 * Clears the same six LEDs the entry list animates, then appends three REFRESH
	 * PostEventActions after the clears in list order. Only the connected servicing-required
	 * states post these events; the disconnected exit list posts none.
	 */
	private static List<Action> getConnectedServicingRequiredStateExitActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();

		actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED1, profile));
		actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, profile));
		actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED2, profile));
		actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN2, profile));
		actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED3, profile));
		actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN3, profile));

		actions.add(new PostEventAction(UserEvent.REFRESH_CHARGING_STATUS));
		actions.add(new PostEventAction(UserEvent.REFRESH_BATTERY_STATUS));
		actions.add(new PostEventAction(UserEvent.REFRESH_ASSIGNMENT_STATUS));

		return actions;
	}




	/**
	 * Same pattern as the connected entry list but without RED1 and GREEN1, so pair 1 is left as
	 * it was. That is four animations after the two unmutes.
	 */
	private static List<Action> getDisonnectedServicingRequiredStateEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();

		actions.add(new UnmuteLedAction(Vb400Led.RED3));
		actions.add(new UnmuteLedAction(Vb400Led.GREEN3));
		actions.add(new AnimateLedAction(Vb400Led.RED2, AnimationName.SOLID));
		actions.add(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.SOLID_DIMMED));
		actions.add(new AnimateLedAction(Vb400Led.RED3, AnimationName.SOLID));
		actions.add(new AnimateLedAction(Vb400Led.GREEN3, AnimationName.SOLID_DIMMED));

		return actions;
	}


	/**
	 * Clears only the four LEDs its entry list animated and posts no refresh events. A move from
	 * here to a not-required state therefore changes no LED beyond these four.
	 */
	private static List<Action> getDisonnectedServicingRequiredStateExitActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();

		actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED2, profile));
		actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN2, profile));
		actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED3, profile));
		actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN3, profile));

		return actions;
	}


	/**
	 * Pairs 1 and 2 get red SOLID with green SOLID_DIMMED, and RED3 goes SOLID. GREEN3 is cleared
	 * instead of dimmed, and this list has no unmute actions.
	 */
	private static List<Action> getUpgradingStateEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<Action>();

		actions.add(new AnimateLedAction(Vb400Led.RED1, AnimationName.SOLID));
		actions.add(new AnimateLedAction(Vb400Led.GREEN1, AnimationName.SOLID_DIMMED));
		actions.add(new AnimateLedAction(Vb400Led.RED2, AnimationName.SOLID));
		actions.add(new AnimateLedAction(Vb400Led.GREEN2, AnimationName.SOLID_DIMMED));
		actions.add(new AnimateLedAction(Vb400Led.RED3, AnimationName.SOLID));
		actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN3, profile));

		return actions;
	}

}
