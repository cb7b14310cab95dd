/*
 * Builds, from a device profile, a state machine for charger connection and charge progress, with
 * entry actions that drive one LED per layout. Three base states always exist. When servicing is
 * supported, three servicing-required counterparts are added: SERVICING_REQUIRED moves each base
 * state to its counterpart, and SERVICING_NOT_REQUIRED moves it back. Within the servicing layer,
 * charger events mirror the base arcs, except that USB_CONNECTED and REFRESH_CHARGING_STATUS have
 * no servicing arcs. The constructor checks the layout, then adds states, then transitions,
 * because transitions look states up by name.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.AnimateLedAction;
import com.albenex.pss.uifsm.actions.ClearLedAnimationAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;
import com.albenex.pss.uifsm.definitions.Vb300Led;
import com.albenex.pss.uifsm.definitions.Vb400Led;

import java.util.ArrayList;
import java.util.List;

public class ChargingModel extends OperationalModel {
	
	/**
	 * Each SERVICING_REQUIRED_ name pairs with the base state sharing its suffix, e.g.
	 * SERVICING_REQUIRED_CHARGING with CHARGING.
	 */
	enum StateName {
		OFF_CHARGER,
		CHARGING,
		CHARGED,
		SERVICING_REQUIRED_OFF_CHARGER,
		SERVICING_REQUIRED_CHARGING,
		SERVICING_REQUIRED_CHARGED,
	}
	
	public ChargingModel(Profile profile) {
		super("Charging");
		// Only XX00 fails here. Any other layout besides VB300 and VB400 passes this check but
		// still throws in insertStates, when the entry actions are computed.
		if (!isUiLayoutSupported(profile.layout)) {
			throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
		}
		insertStates(profile);
		insertTransitions(profile);
	}

	private boolean isUiLayoutSupported(DeviceUiLayout layout) {
		if (layout == DeviceUiLayout.XX00) {
			return false;
		}
		return true;
	}

	private void insertStates(Profile profile) {
		// Entry actions are built here, eagerly. OFF_CHARGER alone gets the extra true flag.
		states.add(new State(StateName.OFF_CHARGER, true, getOffChargerEntryActions(profile), null));
		states.add(new State(StateName.CHARGING, getChargingEntryActions(profile), null));
		states.add(new State(StateName.CHARGED, getChargedEntryActions(profile), null));
		// The servicing states are built without entry actions.
		if (profile.servicingSupported()) {
			states.add(new State(StateName.SERVICING_REQUIRED_OFF_CHARGER));
			states.add(new State(StateName.SERVICING_REQUIRED_CHARGING));
			states.add(new State(StateName.SERVICING_REQUIRED_CHARGED));
		}
	}

	private void insertTransitions(Profile profile) {
		insertOffChargerStateTransitions(profile);
		insertChargingStateTransitions(profile);
		insertChargedStateTransitions(profile);
		if (profile.servicingSupported()) {
			insertServicingRequiredDisconnectedStateTransitions(profile);
			insertServicingRequiredChargingStateTransitions(profile);
			insertServicingRequiredChargedStateTransitions(profile);
		}
	}

	private void insertOffChargerStateTransitions(Profile profile) {
		State offCharger = getState(StateName.OFF_CHARGER);
		State charging = getState(StateName.CHARGING);
		State charged = getState(StateName.CHARGED);
		arcs.add(new Transition(
			offCharger,
			charging,
			SystemEvent.CHARGER_PRESENT_CHARGING));
		// USB connection counts as charging only from OFF_CHARGER; CHARGED has no USB_CONNECTED
		// arc.
		arcs.add(new Transition(
				offCharger,
				charging,
				SystemEvent.USB_CONNECTED));
		arcs.add(new Transition(
			offCharger,
			charged,
			SystemEvent.CHARGER_PRESENT_COMPLETE));
		// The servicing target exists only when servicing is supported, matching the check in
		// insertStates.
		if (profile.servicingSupported()) {
			State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_OFF_CHARGER);
			arcs.add(new Transition(
				offCharger,
				servicingRequiredDisconnected,
				SystemEvent.SERVICING_REQUIRED));
		}
	}

	private void insertChargingStateTransitions(Profile profile) {
		State charging = getState(StateName.CHARGING);
		State offCharger = getState(StateName.OFF_CHARGER);
		State charged = getState(StateName.CHARGED);
		arcs.add(new Transition(
			charging,
			charged,
			SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(
			charging,
			offCharger,
			SystemEvent.CHARGER_NOT_PRESENT));
		// REFRESH_CHARGING_STATUS is handled as a self-loop, so the state does not change.
		arcs.add(new Transition(
			charging,
			charging,
			UserEvent.REFRESH_CHARGING_STATUS));
		if (profile.servicingSupported()) {
			State servicingRequiredCharging = getState(StateName.SERVICING_REQUIRED_CHARGING);
			arcs.add(new Transition(
				charging,
				servicingRequiredCharging,
				SystemEvent.SERVICING_REQUIRED));
		}
	}

	private void insertChargedStateTransitions(Profile profile) {
		State charged = getState(StateName.CHARGED);
		State offCharger = getState(StateName.OFF_CHARGER);
		State charging = getState(StateName.CHARGING);
		arcs.add(new Transition(
			charged,
			charging,
			SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(
			charged,
			offCharger,
			SystemEvent.CHARGER_NOT_PRESENT));
		arcs.add(new Transition(
			charged,
			charged,
			UserEvent.REFRESH_CHARGING_STATUS));
		if (profile.servicingSupported()) {
			State servicingRequiredCharged = getState(StateName.SERVICING_REQUIRED_CHARGED);
			arcs.add(new Transition(
				charged,
				servicingRequiredCharged,
				SystemEvent.SERVICING_REQUIRED));
		}
	}

	/**
	 * "Disconnected" here means the counterpart of OFF_CHARGER.
	 */
	private void insertServicingRequiredDisconnectedStateTransitions(Profile profile) {
		State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_OFF_CHARGER);
		State servicingRequiredCharging = getState(StateName.SERVICING_REQUIRED_CHARGING);
		State servicingRequiredCharged = getState(StateName.SERVICING_REQUIRED_CHARGED);
		State offCharger = getState(StateName.OFF_CHARGER);
		// Clearing servicing returns to the matching base state. Charger events keep the machine
		// inside the servicing layer, so the charge status is tracked while servicing is required.
		arcs.add(new Transition(
			servicingRequiredDisconnected,
			offCharger,
			SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(
			servicingRequiredDisconnected,
			servicingRequiredCharging,
			SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(
			servicingRequiredDisconnected,
			servicingRequiredCharged,
			SystemEvent.CHARGER_PRESENT_COMPLETE));
	}

	private void insertServicingRequiredChargingStateTransitions(Profile profile) {
		State servicingRequiredCharging = getState(StateName.SERVICING_REQUIRED_CHARGING);
		State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_OFF_CHARGER);
		State servicingRequiredCharged = getState(StateName.SERVICING_REQUIRED_CHARGED);
		State charging = getState(StateName.CHARGING);
		arcs.add(new Transition(
			servicingRequiredCharging,
			charging,
			SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(
			servicingRequiredCharging,
			servicingRequiredCharged,
			SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(
			servicingRequiredCharging,
			servicingRequiredDisconnected,
			SystemEvent.CHARGER_NOT_PRESENT));
	}

	private void insertServicingRequiredChargedStateTransitions(Profile profile) {
		State servicingRequiredCharged = getState(StateName.SERVICING_REQUIRED_CHARGED);
		State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_OFF_CHARGER);
		State servicingRequiredCharging = getState(StateName.SERVICING_REQUIRED_CHARGING);
		State charged = getState(StateName.CHARGED);
		arcs.add(new Transition(
			servicingRequiredCharged,
			charged,
			SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(
			servicingRequiredCharged,
			servicingRequiredCharging,
			SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(
			servicingRequiredCharged,
			servicingRequiredDisconnected,
			SystemEvent.CHARGER_NOT_PRESENT));
	}
	
	
	/**
	 * Static because insertStates calls it with only the profile. VB300 uses its CHARGE LED and
	 * VB400 its GREEN1 LED; any other layout throws.
	 */
	private static List<Action> getOffChargerEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<>();
		if (profile.layout == DeviceUiLayout.VB300) {
			actions.add(ClearLedAnimationAction.getAction(Vb300Led.CHARGE, profile));
		} else if (profile.layout == DeviceUiLayout.VB400) {
			actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN1, profile));
		} else {
			throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
		}
		return actions;
	}

	/**
	 * Same layout mapping as the off-charger actions, but the LED throbs while charging.
	 */
	private static List<Action> getChargingEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<>();
		if (profile.layout == DeviceUiLayout.VB300) {
			actions.add(new AnimateLedAction(Vb300Led.CHARGE, AnimationLibrary.AnimationName.THROB));
		} else if (profile.layout == DeviceUiLayout.VB400) {
			actions.add(new AnimateLedAction(Vb400Led.GREEN1, AnimationLibrary.AnimationName.THROB));
		} else {
			throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
		}
		return actions;
	}

	/**
	 * Same layout mapping, with a solid LED once charging is complete.
	 */
	private static List<Action> getChargedEntryActions(Profile profile) {
		List<Action> actions = new ArrayList<>();
		if (profile.layout == DeviceUiLayout.VB300) {
			actions.add(new AnimateLedAction(Vb300Led.CHARGE, AnimationLibrary.AnimationName.SOLID));
		} else if (profile.layout == DeviceUiLayout.VB400) {
			actions.add(new AnimateLedAction(Vb400Led.GREEN1, AnimationLibrary.AnimationName.SOLID));
		} else {
			throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
		}
		return actions;
	}

}
