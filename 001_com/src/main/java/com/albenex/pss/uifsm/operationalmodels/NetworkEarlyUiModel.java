/*
 * Builds a four-state machine for early network UI handling. Operator assignment moves LOCKED to
 * IDLE, and config reinitialisation or a network connection moves LOCKED straight to CONFIRMED. In
 * IDLE, start or toggle wireless gestures lead to PENDING, whose entry posts FS_ACTION_PENDING,
 * and stop or toggle gestures lead back. Network progress or start-up completion moves IDLE or
 * PENDING to CONFIRMED, which returns to IDLE on shutdown or to LOCKED on operator unassignment.
 * Entering IDLE posts NETWORK_IDLE, the same event on which IDLE has an arc to CONFIRMED.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.Utils;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;

import java.util.ArrayList;
import java.util.List;

public class NetworkEarlyUiModel extends OperationalModel {
	private enum StateName {
		LOCKED,
		IDLE,
		PENDING,
		CONFIRMED,
	}

	public NetworkEarlyUiModel(Profile profile) {
		super("Network Early Ui");

		if (!isUiLayoutSupported(profile.layout)) {
			throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
		}

		insertStates(profile);
		insertTransitions(profile);
	}

	/**
	 * Only layout XX00 is rejected; with it, the constructor throws before any state or arc is
	 * added.
	 */
	public boolean isUiLayoutSupported(DeviceUiLayout layout) {
		if (layout == DeviceUiLayout.XX00) {
			return false;
		}

		return true;
	}


	private void insertStates(Profile profile) {
		states.add(new State(StateName.LOCKED, true));
		// The IDLE entry list and the PENDING-to-CONFIRMED transition list come from the same
		// builder, so both post NETWORK_IDLE. Each call returns a new list, so the two do not
		// share one.
		states.add(new State(StateName.IDLE, getIdleStateEntryPendingStateTransitionActions(profile), null));
		states.add(new State(StateName.PENDING, getPendingStateEntryActions(profile), null));
		states.add(new State(StateName.CONFIRMED));
	}

	private void insertTransitions(Profile profile) {
		insertLockedStateTransitions(profile);
		insertIdleStateTransitions(profile);
		insertPendingStateTransitions(profile);
		insertConfirmedStateTransitions(profile);
	}

	private void insertLockedStateTransitions(Profile profile) {
		State locked = getState(StateName.LOCKED);
		State idle = getState(StateName.IDLE);
		State confirmed = getState(StateName.CONFIRMED);

		arcs.add(new Transition(locked, idle, SystemEvent.OPERATOR_ASSIGNED));
		arcs.add(new Transition(locked, confirmed, SystemEvent.CONFIG_REINITIALIZED));
		arcs.add(new Transition(locked, confirmed, SystemEvent.NETWORK_CONNECTED));
	}

	private void insertIdleStateTransitions(Profile profile) {
		State idle = getState(StateName.IDLE);
		State pending = getState(StateName.PENDING);
		State confirmed = getState(StateName.CONFIRMED);

		// Each call adds the arcs that Utils builds for one gesture intent. Because
		// TOGGLE_WIRELESS is also registered from PENDING back to IDLE, the same gesture switches
		// between the two states.
		arcs.addAll(Utils.getGestureTransitions(profile, idle, pending, GestureIntent.START_WIRELESS));
		arcs.addAll(Utils.getGestureTransitions(profile, idle, pending, GestureIntent.TOGGLE_WIRELESS));

		// IDLE reaches CONFIRMED on NETWORK_IDLE, the event its own entry action posts.
		arcs.add(new Transition(idle, confirmed, SystemEvent.NETWORK_IDLE));
		arcs.add(new Transition(idle, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
	}

	private void insertPendingStateTransitions(Profile profile) {
		State pending = getState(StateName.PENDING);
		State idle = getState(StateName.IDLE);
		State confirmed = getState(StateName.CONFIRMED);

		arcs.addAll(Utils.getGestureTransitions(profile, pending, idle, GestureIntent.STOP_WIRELESS));
		arcs.addAll(Utils.getGestureTransitions(profile, pending, idle, GestureIntent.TOGGLE_WIRELESS));

		// Any of three network progress events confirms a pending request.
		arcs.add(new Transition(pending, confirmed, SystemEvent.NETWORK_SCANNING));
		arcs.add(new Transition(pending, confirmed, SystemEvent.NETWORK_CONNECTING));
		arcs.add(new Transition(pending, confirmed, SystemEvent.NETWORK_CONNECTED));
		// This is the only arc built here with an action list. It posts NETWORK_IDLE while moving
		// to CONFIRMED, and CONFIRMED has no NETWORK_IDLE arc of its own.
		arcs.add(new Transition(pending, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED, getIdleStateEntryPendingStateTransitionActions(profile)));
	}

	private void insertConfirmedStateTransitions(Profile profile) {
		State confirmed = getState(StateName.CONFIRMED);
		State idle = getState(StateName.IDLE);
		State locked = getState(StateName.LOCKED);

		// Shutdown returns to IDLE, whose entry posts NETWORK_IDLE. This unassignment arc is the
		// only arc in the model that leads back to LOCKED.
		arcs.add(new Transition(confirmed, idle, SystemEvent.SYSTEM_SHUTTING_DOWN));
		arcs.add(new Transition(confirmed, locked, SystemEvent.OPERATOR_UNASSIGNED));
	}

	private static List<Action> getIdleStateEntryPendingStateTransitionActions(Profile profile) {
		List<Action> actions = new ArrayList<>();
		actions.add(new PostEventAction(SystemEvent.NETWORK_IDLE));
		return actions;
	}

	/**
	 * This list runs on each entry to PENDING and posts a user event, whereas the other builder
	 * posts a system event.
	 */
	private static List<Action> getPendingStateEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<>();
		actions.add(new PostEventAction(UserEvent.FS_ACTION_PENDING));
		return actions;
	}
}
