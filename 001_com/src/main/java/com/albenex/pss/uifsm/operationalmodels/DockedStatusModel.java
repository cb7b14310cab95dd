/*
 * Builds the docking-status state machine for one device profile: a fixed set of states, each with
 * optional entry and exit action lists, and the event-driven transitions between them, all stored
 * in the inherited states and arcs collections. The constructor rejects one layout, then fills
 * states before transitions, because every transition is built from State objects already
 * inserted. Profile flags shape the graph: full docking UI adds an OFFLOADING state that
 * manager-connected events lead to instead of IDLE, and servicing support adds two servicing
 * states. The static builders at the end supply the timers, tones, alarm events and LED
 * animations; only the VB400 layout gets LED actions.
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
import com.albenex.pss.uifsm.actions.ClearLedAnimationAction;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.TimeBase;
import com.albenex.pss.uifsm.definitions.UserEvent;
import com.albenex.pss.uifsm.definitions.Vb400Led;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields of its own; everything it builds goes into the states and arcs collections of
 * OperationalModel.
 */
public class DockedStatusModel extends OperationalModel
{
	/**
	 * Used as the keys passed to State and getState; OFFLOADING and the two SERVICING_REQUIRED
	 * states are only inserted when the profile enables them.
	 */
	enum StateName {INITIAL, DISCONNECTED, POWERED, USB_ENUMERATED, OFFLOADING, IDLE, NO_MANAGER_CONNECTION_DELAY,
		NO_USB_CONNECTION_W_ALARM, NO_USB_CONNECTION_NO_ALARM, UPGRADING, SERVICING_REQUIRED_DISCONNECTED,
		SERVICING_REQUIRED_CONNECTED}

	public DockedStatusModel(Profile profile)
	{
		// The string passed here is the model's display name for the superclass.
		super("Docking Status");
		
		// Only XX00 is rejected here. Other layouts besides VB300 and VB400 pass this check, but
		// the action builders below throw for them, so construction still fails during
		// insertStates.
		if(!isUiLayoutSupported(profile.layout))
		{
			throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
		}
		
		insertStates(profile);
		insertTransitions(profile);
	}
	
	/**
	 * Returns false for XX00 alone and true for every other layout value.
	 */
	private boolean isUiLayoutSupported(DeviceUiLayout layout)
	{
		if(layout == DeviceUiLayout.XX00)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Each state is created once and given its entry and exit actions now; a null argument means
	 * that side has no actions.
	 */
	private void insertStates(Profile profile)
	{
		// INITIAL is the only state built with the boolean flag set to true.
		states.add(new State(StateName.INITIAL, true));
		states.add(new State(StateName.DISCONNECTED));
		// Entering POWERED starts a 5-second timer and leaving it cancels the timer. That way only
		// a TIMEOUT raised while still in POWERED leads to the alarm state.
		states.add(new State(StateName.POWERED, getPoweredStateEntryActions(profile), getPoweredStateExitActions(profile)));
		// Leaving USB_ENUMERATED clears both VB400 LEDs, which removes the fast green blink set on
		// entry.
		states.add(new State(StateName.USB_ENUMERATED, getUsbEnumeratedStateEntryActions(profile), getClearLedStateActions(profile)));
		
		// Both this check and the one in insertTransitions must agree, since the transition
		// builders ask for OFFLOADING only under the same flag.
		if(profile.fullDockingUiSupported())
		{
			states.add(new State(StateName.OFFLOADING, getOffloadingStateEntryActions(profile), getClearLedStateActions(profile)));
		}
		
		states.add(new State(StateName.IDLE));
		// This state has a 10-second entry timer and no exit actions.
		states.add(new State(StateName.NO_MANAGER_CONNECTION_DELAY, getNoManagerConnectionDelayStateEntryActions(profile), null));
		// The exit action posts STOP_PLAYING_ALARM, so any way out of this state ends the alarm
		// started on entry.
		states.add(new State(StateName.NO_USB_CONNECTION_W_ALARM, getNoUsbConnectionWithAlarmStateEntryActions(profile),
				getNoUsbConnectionWithAlarmStateExitActions(profile)));
		// No entry actions. On exit it clears the red alarm LED that was left on when the alarm
		// state timed out into it.
		states.add(new State(StateName.NO_USB_CONNECTION_NO_ALARM, null, getClearAlarmLedActions(profile)));
		states.add(new State(StateName.UPGRADING, getUpgradeStateEntryActions(profile), getClearLedStateActions(profile)));
		
		// Both servicing states are added together because their transitions point at each other.
		if(profile.servicingSupported())
		{
			states.add(new State(StateName.SERVICING_REQUIRED_DISCONNECTED));
			states.add(new State(StateName.SERVICING_REQUIRED_CONNECTED));
		}
	}
	
	/**
	 * Runs after insertStates. Each helper adds the outgoing arcs of one state, and the
	 * conditional calls follow the same profile flags that decided which states exist.
	 */
	private void insertTransitions(Profile profile)
	{
		insertInitialStateTransitions(profile);
		insertDisconnectedStateTransitions(profile);
		insertPoweredStateTransitions(profile);
		insertUsbEnumeratedStateTransitions(profile);
		
		if(profile.fullDockingUiSupported())
		{
			insertOffloadingStateTransitions(profile);
		}
		
		insertIdleStateTransitions(profile);
		insertNoManagerConnectionDelayStateTransitions(profile);
		insertNoUsbConnectionWithAlarmStateTransitions(profile);
		insertNoUsbConnectionNoAlarmStateTransitions(profile);
		insertUpgradingStateTransitions(profile);
		
		if(profile.servicingSupported())
		{
			insertServicingRequiredDisconnectedStateTransitions(profile);
			insertServicingRequiredConnectedStateTransitions(profile);
		}
	}
	
	private void insertInitialStateTransitions(Profile profile)
	{
		State initial = getState(StateName.INITIAL);
		State disconnected = getState(StateName.DISCONNECTED);
		State powered = getState(StateName.POWERED);
		State usbEnumerated = getState(StateName.USB_ENUMERATED);
		State idle = getState(StateName.IDLE);
		
		// The only arc that skips the charger and USB checks and goes straight to IDLE, whatever
		// the docking UI flag.
		arcs.add(new Transition(initial, idle, SystemEvent.CONFIG_REINITIALIZED));
		arcs.add(new Transition(initial, disconnected, SystemEvent.CHARGER_NOT_PRESENT));
		arcs.add(new Transition(initial, powered, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(initial, powered, SystemEvent.CHARGER_PRESENT_COMPLETE));
		arcs.add(new Transition(initial, usbEnumerated, SystemEvent.USB_CONNECTED, getUsbEnumeratedActions(profile)));
		
		// Without full docking UI, a manager connection goes to IDLE. With it, the connection goes
		// to OFFLOADING. Only the DOCKED variant plays the connected tone.
		if(!profile.fullDockingUiSupported())
		{
			arcs.add(new Transition(initial, idle, SystemEvent.MANAGER_CONNECTED_DOCKED, getUsbEnumeratedActions(profile)));
			arcs.add(new Transition(initial, idle, SystemEvent.MANAGER_CONNECTED_UNDOCKED));
		}
		else
		{
			State offloading = getState(StateName.OFFLOADING);
			
			arcs.add(new Transition(initial, offloading, SystemEvent.MANAGER_CONNECTED_DOCKED, getUsbEnumeratedActions(profile)));
			arcs.add(new Transition(initial, offloading, SystemEvent.MANAGER_CONNECTED_UNDOCKED));
		}
		
		if(profile.servicingSupported())
		{
			State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_DISCONNECTED);
			
			// Out of INITIAL, servicing leads to the disconnected variant, since no charger event
			// has been seen yet.
			arcs.add(new Transition(initial, servicingRequiredDisconnected, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	private void insertDisconnectedStateTransitions(Profile profile)
	{	
		State disconnected = getState(StateName.DISCONNECTED);
		State powered = getState(StateName.POWERED);
		State usbEnumerated = getState(StateName.USB_ENUMERATED);
		
		arcs.add(new Transition(disconnected, powered, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(disconnected, powered, SystemEvent.CHARGER_PRESENT_COMPLETE));
		// Any arc on USB_CONNECTED plays the CONNECTED tone when the profile has audio output.
		arcs.add(new Transition(disconnected, usbEnumerated, SystemEvent.USB_CONNECTED, getUsbEnumeratedActions(profile)));
		
		if(profile.servicingSupported())
		{
			State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_DISCONNECTED);
			
			arcs.add(new Transition(disconnected, servicingRequiredDisconnected, SystemEvent.SERVICING_REQUIRED));
		}
	}
	
	private void insertPoweredStateTransitions(Profile profile)
	{
		State powered = getState(StateName.POWERED);
		State disconnected = getState(StateName.DISCONNECTED);
		State usbEnumerated = getState(StateName.USB_ENUMERATED);
		State noUsbConnectionWithAlarm = getState(StateName.NO_USB_CONNECTION_W_ALARM);
		
		arcs.add(new Transition(powered, disconnected, SystemEvent.CHARGER_NOT_PRESENT));
		arcs.add(new Transition(powered, usbEnumerated, SystemEvent.USB_CONNECTED, getUsbEnumeratedActions(profile)));
		
		if(!profile.fullDockingUiSupported())
		{
			State idle = getState(StateName.IDLE);
			
			arcs.add(new Transition(powered, idle, SystemEvent.MANAGER_CONNECTED_DOCKED, getUsbEnumeratedActions(profile)));
			arcs.add(new Transition(powered, idle, SystemEvent.MANAGER_CONNECTED_UNDOCKED));
		}
		else
		{
			State offloading = getState(StateName.OFFLOADING);
			
			arcs.add(new Transition(powered, offloading, SystemEvent.MANAGER_CONNECTED_DOCKED, getUsbEnumeratedActions(profile)));
			arcs.add(new Transition(powered, offloading, SystemEvent.MANAGER_CONNECTED_UNDOCKED));
		}
		
		// Fires once the 5-second POWERED entry timer runs out without USB or manager events.
		// Example: charger present at 0 s, no USB_CONNECTED by 5 s, so the device enters
		// NO_USB_CONNECTION_W_ALARM.
		arcs.add(new Transition(powered, noUsbConnectionWithAlarm, SystemEvent.TIMEOUT));
		
		if(profile.servicingSupported())
		{
			State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
			
			// Servicing from a powered or connected state goes to the connected variant and clears
			// both LEDs on the way.
			arcs.add(new Transition(powered, servicingRequiredConnected, SystemEvent.SERVICING_REQUIRED, getClearLedStateActions(profile)));
		}
		
		// During shutdown the model drops back to DISCONNECTED. POWERED's exit action cancels its
		// timer along the way.
		arcs.add(new Transition(powered, disconnected, SystemEvent.SYSTEM_SHUTTING_DOWN));
	}
	
	private void insertUsbEnumeratedStateTransitions(Profile profile)
	{
		State usbEnumerated = getState(StateName.USB_ENUMERATED);
		State disconnected = getState(StateName.DISCONNECTED);
		State idle = getState(StateName.IDLE);
		State powered = getState(StateName.POWERED);
		
		// Removing the charger or only the USB cable both play the DISCONNECTED tone. Losing USB
		// with the charger still present lands in POWERED, which restarts the 5-second timer that
		// leads to the alarm.
		arcs.add(new Transition(usbEnumerated, disconnected, SystemEvent.CHARGER_NOT_PRESENT, getDisconnectActions(profile)));
		arcs.add(new Transition(usbEnumerated, powered, SystemEvent.USB_DISCONNECTED, getDisconnectActions(profile)));
		
		if(!profile.fullDockingUiSupported())
		{
			// No tone on these arcs; the CONNECTED tone was already played on the USB_CONNECTED
			// arc into this state.
			arcs.add(new Transition(usbEnumerated, idle, SystemEvent.MANAGER_CONNECTED_DOCKED));
			arcs.add(new Transition(usbEnumerated, idle, SystemEvent.MANAGER_CONNECTED_UNDOCKED));
		}
		else
		{
			State offloading = getState(StateName.OFFLOADING);
			
			arcs.add(new Transition(usbEnumerated, offloading, SystemEvent.MANAGER_CONNECTED_DOCKED));
			arcs.add(new Transition(usbEnumerated, offloading, SystemEvent.MANAGER_CONNECTED_UNDOCKED));
			// With full docking UI, manager busy and idle reports choose between OFFLOADING and
			// IDLE straight from enumeration.
			arcs.add(new Transition(usbEnumerated, offloading, SystemEvent.MANAGER_BUSY));
			arcs.add(new Transition(usbEnumerated, idle, SystemEvent.MANAGER_IDLE));
		}
		
		if(profile.servicingSupported())
		{
			State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
			
			arcs.add(new Transition(usbEnumerated, servicingRequiredConnected, SystemEvent.SERVICING_REQUIRED, getClearLedStateActions(profile)));
		}
		
		arcs.add(new Transition(usbEnumerated, disconnected, SystemEvent.SYSTEM_SHUTTING_DOWN));
	}
	
	private void insertOffloadingStateTransitions(Profile profile)
	{
		State offloading = getState(StateName.OFFLOADING);
		State disconnected = getState(StateName.DISCONNECTED);
		State idle = getState(StateName.IDLE);
		State powered = getState(StateName.POWERED);
		State noManagerConnectionDelay = getState(StateName.NO_MANAGER_CONNECTION_DELAY);
		State upgrading = getState(StateName.UPGRADING);
		
		// Same disconnect handling as the other connected states: the charger going away leads to
		// DISCONNECTED, and USB going away leads to POWERED, both with the disconnect tone.
		arcs.add(new Transition(offloading, disconnected, SystemEvent.CHARGER_NOT_PRESENT, getDisconnectActions(profile)));
		arcs.add(new Transition(offloading, idle, SystemEvent.MANAGER_IDLE));
		arcs.add(new Transition(offloading, powered, SystemEvent.USB_DISCONNECTED, getDisconnectActions(profile)));
		// Losing the manager does not leave the connected states at once. It waits in
		// NO_MANAGER_CONNECTION_DELAY for up to 10 seconds first.
		arcs.add(new Transition(offloading, noManagerConnectionDelay, SystemEvent.MANAGER_DISCONNECTED));
		arcs.add(new Transition(offloading, upgrading, SystemEvent.SYSTEM_RUNNING_UPGRADE));
				
		if(profile.servicingSupported())
		{
			State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
			
			arcs.add(new Transition(offloading, servicingRequiredConnected, SystemEvent.SERVICING_REQUIRED, getClearLedStateActions(profile)));
		}
		
		arcs.add(new Transition(offloading, disconnected, SystemEvent.SYSTEM_SHUTTING_DOWN));
	}
	
	private void insertIdleStateTransitions(Profile profile)
	{
		State idle = getState(StateName.IDLE);
		State disconnected = getState(StateName.DISCONNECTED);
		State powered = getState(StateName.POWERED);
		State noManagerConnectionDelay = getState(StateName.NO_MANAGER_CONNECTION_DELAY);
		State upgrading = getState(StateName.UPGRADING);
		
		arcs.add(new Transition(idle, disconnected, SystemEvent.CHARGER_NOT_PRESENT, getDisconnectActions(profile)));
		
		if(profile.fullDockingUiSupported())
		{
			State offloading = getState(StateName.OFFLOADING);
			
			// IDLE and OFFLOADING switch back and forth on MANAGER_BUSY and MANAGER_IDLE; this arc
			// exists only with full docking UI.
			arcs.add(new Transition(idle, offloading, SystemEvent.MANAGER_BUSY));
		}
		
		arcs.add(new Transition(idle, powered, SystemEvent.USB_DISCONNECTED, getDisconnectActions(profile)));
		arcs.add(new Transition(idle, noManagerConnectionDelay, SystemEvent.MANAGER_DISCONNECTED));
		arcs.add(new Transition(idle, upgrading, SystemEvent.SYSTEM_RUNNING_UPGRADE));
				
		if(profile.servicingSupported())
		{
			State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
			
			arcs.add(new Transition(idle, servicingRequiredConnected, SystemEvent.SERVICING_REQUIRED, getClearLedStateActions(profile)));
		}
		
		arcs.add(new Transition(idle, disconnected, SystemEvent.SYSTEM_SHUTTING_DOWN));
	}
	
	private void insertNoManagerConnectionDelayStateTransitions(Profile profile)
	{
		State noManagerConnectionDelay = getState(StateName.NO_MANAGER_CONNECTION_DELAY);
		State disconnected = getState(StateName.DISCONNECTED);
		State powered = getState(StateName.POWERED);
		State usbEnumerated = getState(StateName.USB_ENUMERATED);
		
		arcs.add(new Transition(noManagerConnectionDelay, disconnected, SystemEvent.CHARGER_NOT_PRESENT, getDisconnectActions(profile)));
		arcs.add(new Transition(noManagerConnectionDelay, powered, SystemEvent.USB_DISCONNECTED, getDisconnectActions(profile)));
		
		if(!profile.fullDockingUiSupported())
		{
			State idle = getState(StateName.IDLE);
			
			arcs.add(new Transition(noManagerConnectionDelay, idle, SystemEvent.MANAGER_CONNECTED_DOCKED));
			arcs.add(new Transition(noManagerConnectionDelay, idle, SystemEvent.MANAGER_CONNECTED_UNDOCKED));
		}
		else
		{
			State offloading = getState(StateName.OFFLOADING);
			
			arcs.add(new Transition(noManagerConnectionDelay, offloading, SystemEvent.MANAGER_CONNECTED_DOCKED));
			arcs.add(new Transition(noManagerConnectionDelay, offloading, SystemEvent.MANAGER_CONNECTED_UNDOCKED));
		}
		
		// If no manager reconnects within the 10-second entry timer, the model falls back to
		// USB_ENUMERATED and its fast green blink.
		arcs.add(new Transition(noManagerConnectionDelay, usbEnumerated, SystemEvent.TIMEOUT));
		
		if(profile.servicingSupported())
		{
			State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
			
			arcs.add(new Transition(noManagerConnectionDelay, servicingRequiredConnected, SystemEvent.SERVICING_REQUIRED, getClearLedStateActions(profile)));
		}
		
		arcs.add(new Transition(noManagerConnectionDelay, disconnected, SystemEvent.SYSTEM_SHUTTING_DOWN));
	}
	
	private void insertNoUsbConnectionWithAlarmStateTransitions(Profile profile)
	{
		State noUsbConnectionWithAlarm = getState(StateName.NO_USB_CONNECTION_W_ALARM);
		State disconnected = getState(StateName.DISCONNECTED);
		State usbEnumerated = getState(StateName.USB_ENUMERATED);
		State noUsbConnectionNoAlarm = getState(StateName.NO_USB_CONNECTION_NO_ALARM);
		
		// This state's exit actions only stop the alarm sound, so each arc out of it clears the
		// red blinking LED itself where needed.
		arcs.add(new Transition(noUsbConnectionWithAlarm, disconnected, SystemEvent.CHARGER_NOT_PRESENT, getClearAlarmLedActions(profile)));
		arcs.add(new Transition(noUsbConnectionWithAlarm, usbEnumerated, SystemEvent.USB_CONNECTED, getAlarmToEnumeratedActions(profile)));
		
		if(!profile.fullDockingUiSupported())
		{
			State idle = getState(StateName.IDLE);
			
			arcs.add(new Transition(noUsbConnectionWithAlarm, idle, SystemEvent.MANAGER_CONNECTED_DOCKED, getAlarmToEnumeratedActions(profile)));
			// An undocked manager connection clears the red LED but plays no tone; a docked one
			// also plays CONNECTED through getAlarmToEnumeratedActions.
			arcs.add(new Transition(noUsbConnectionWithAlarm, idle, SystemEvent.MANAGER_CONNECTED_UNDOCKED, getClearAlarmLedActions(profile)));
		}
		else
		{
			State offloading = getState(StateName.OFFLOADING);
			
			arcs.add(new Transition(noUsbConnectionWithAlarm, offloading, SystemEvent.MANAGER_CONNECTED_DOCKED, getAlarmToEnumeratedActions(profile)));
			arcs.add(new Transition(noUsbConnectionWithAlarm, offloading, SystemEvent.MANAGER_CONNECTED_UNDOCKED, getClearAlarmLedActions(profile)));
		}
		
		// After the second 5-second timer set on entry, the alarm stops via the exit action. The
		// model then moves to the no-alarm state, which keeps the red LED until it is left.
		arcs.add(new Transition(noUsbConnectionWithAlarm, noUsbConnectionNoAlarm, SystemEvent.TIMEOUT));
		// A BATTERY_STATUS gesture also ends the alarm early. Utils builds the gesture arcs toward
		// the no-alarm state, and this class's method reference supplies their actions for each
		// gesture source.
		arcs.addAll(Utils.getGestureTransitions(profile, noUsbConnectionWithAlarm, noUsbConnectionNoAlarm,
				GestureIntent.BATTERY_STATUS, DockedStatusModel::getCancelAlarmGestureActions));
		
		if(profile.servicingSupported())
		{
			State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
			
			arcs.add(new Transition(noUsbConnectionWithAlarm, servicingRequiredConnected, SystemEvent.SERVICING_REQUIRED, getClearLedStateActions(profile)));
		}
		
		arcs.add(new Transition(noUsbConnectionWithAlarm, disconnected, SystemEvent.SYSTEM_SHUTTING_DOWN, getClearLedStateActions(profile)));
	}
	
	private void insertNoUsbConnectionNoAlarmStateTransitions(Profile profile)
	{
		State noUsbConnectionNoAlarm = getState(StateName.NO_USB_CONNECTION_NO_ALARM);
		State disconnected = getState(StateName.DISCONNECTED);
		State usbEnumerated = getState(StateName.USB_ENUMERATED);
		
		// Removing the charger here attaches no actions, because this state's exit actions already
		// clear the red LED.
		arcs.add(new Transition(noUsbConnectionNoAlarm, disconnected, SystemEvent.CHARGER_NOT_PRESENT));
		
		arcs.add(new Transition(noUsbConnectionNoAlarm, usbEnumerated, SystemEvent.USB_CONNECTED, getAlarmToEnumeratedActions(profile)));
		
		if(!profile.fullDockingUiSupported())
		{
			State idle = getState(StateName.IDLE);
			
			arcs.add(new Transition(noUsbConnectionNoAlarm, idle, SystemEvent.MANAGER_CONNECTED_DOCKED, getAlarmToEnumeratedActions(profile)));
			arcs.add(new Transition(noUsbConnectionNoAlarm, idle, SystemEvent.MANAGER_CONNECTED_UNDOCKED));
		}
		else
		{
			State offloading = getState(StateName.OFFLOADING);
			
			arcs.add(new Transition(noUsbConnectionNoAlarm, offloading, SystemEvent.MANAGER_CONNECTED_DOCKED, getAlarmToEnumeratedActions(profile)));
			arcs.add(new Transition(noUsbConnectionNoAlarm, offloading, SystemEvent.MANAGER_CONNECTED_UNDOCKED));
		}
		
		// This call passes only the state itself and the intent, with no target state or action
		// builder, unlike the gesture call in the alarm state.
		arcs.addAll(Utils.getGestureTransitions(profile, noUsbConnectionNoAlarm, GestureIntent.BATTERY_STATUS));
		
		if(profile.servicingSupported())
		{
			State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
			
			arcs.add(new Transition(noUsbConnectionNoAlarm, servicingRequiredConnected, SystemEvent.SERVICING_REQUIRED, getClearLedStateActions(profile)));
		}
		
		arcs.add(new Transition(noUsbConnectionNoAlarm, disconnected, SystemEvent.SYSTEM_SHUTTING_DOWN, getClearLedStateActions(profile)));
	}
	
	/**
	 * UPGRADING has a single way out: SYSTEM_AWAITING_UPGRADE returns it to IDLE. Its exit actions
	 * clear the solid red LED.
	 */
	private void insertUpgradingStateTransitions(Profile profile)
	{
		State upgrading = getState(StateName.UPGRADING);
		State idle = getState(StateName.IDLE);
		
		arcs.add(new Transition(upgrading, idle, SystemEvent.SYSTEM_AWAITING_UPGRADE));
	}
	
	private void insertServicingRequiredDisconnectedStateTransitions(Profile profile)
	{
		State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_DISCONNECTED);
		State disconnected = getState(StateName.DISCONNECTED);
		State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
		
		// Once servicing is no longer needed, the disconnected variant returns to DISCONNECTED.
		// Either charger-present event moves it to the connected variant.
		arcs.add(new Transition(servicingRequiredDisconnected, disconnected, SystemEvent.SERVICING_NOT_REQUIRED));
		arcs.add(new Transition(servicingRequiredDisconnected, servicingRequiredConnected, SystemEvent.CHARGER_PRESENT_CHARGING));
		arcs.add(new Transition(servicingRequiredDisconnected, servicingRequiredConnected, SystemEvent.CHARGER_PRESENT_COMPLETE));
	}
	
	private void insertServicingRequiredConnectedStateTransitions(Profile profile)
	{
		State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
		State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_DISCONNECTED);
		
		arcs.add(new Transition(servicingRequiredConnected, servicingRequiredDisconnected, SystemEvent.CHARGER_NOT_PRESENT));
		
		// Where servicing ends while connected depends on the profile's schema version: IDLE for
		// schemas before the additional manager status messages, OFFLOADING otherwise.
		if(profile.schemaVersion.isPreAdditionalManagerStatusMessages())
		{
			State idle = getState(StateName.IDLE);
			
			arcs.add(new Transition(servicingRequiredConnected, idle, SystemEvent.SERVICING_NOT_REQUIRED));
		}
		else
		{
			State offloading = getState(StateName.OFFLOADING);
			
			arcs.add(new Transition(servicingRequiredConnected, offloading, SystemEvent.SERVICING_NOT_REQUIRED));
		}
		
		arcs.add(new Transition(servicingRequiredConnected, servicingRequiredDisconnected, SystemEvent.SYSTEM_SHUTTING_DOWN));
	}
	
	/**
	 * One timer action with a 5-second duration, built through StartTimerAction with the profile.
	 */
	private static List<Action> getPoweredStateEntryActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		actions.add(StartTimerAction.getAction(5, TimeBase.SECONDS, profile));
		
		return actions;
	}
	
	/**
	 * Cancels the timer started on entry to POWERED.
	 */
	private static List<Action> getPoweredStateExitActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		actions.add(Action.SimpleActions.CANCEL_TIMER);
		
		return actions;
	}
	
	/**
	 * Returns an empty list when the profile has no audio output. Transitions accept that the same
	 * way as having no actions.
	 */
	private static List<Action> getUsbEnumeratedActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		if(profile.audioOutputAvailable())
		{
			actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.CONNECTED));
		}
		
		return actions;
	}
	
	/**
	 * Each LED builder has the same three-way branch: VB300 gets an empty list, VB400 gets LED
	 * actions, and any other layout throws.
	 */
	private static List<Action> getUsbEnumeratedStateEntryActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		if(profile.layout == DeviceUiLayout.VB300)
		{
					
		}
		else if(profile.layout == DeviceUiLayout.VB400)
		{
			actions.add(new AnimateLedAction(Vb400Led.GREEN3, AnimationLibrary.AnimationName.FAST_BLINK, Integer.valueOf(1)));
		}
		else
		{
			// This is the throw the constructor's layout check does not catch for layouts other
			// than VB300, VB400 and XX00.
			throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
		}
		
		return actions;
	}
	
	/**
	 * On VB400, offloading shows solid GREEN3, while the enumerated state fast-blinks the same
	 * LED.
	 */
	private static List<Action> getOffloadingStateEntryActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		if(profile.layout == DeviceUiLayout.VB300)
		{
			
		}
		else if(profile.layout == DeviceUiLayout.VB400)
		{
			actions.add(new AnimateLedAction(Vb400Led.GREEN3, AnimationLibrary.AnimationName.SOLID, Integer.valueOf(1)));
		}
		else
		{
			throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
		}
		
		return actions;
	}
	
	/**
	 * A 10-second timer. Its TIMEOUT moves NO_MANAGER_CONNECTION_DELAY back to USB_ENUMERATED.
	 */
	private static List<Action> getNoManagerConnectionDelayStateEntryActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		actions.add(StartTimerAction.getAction(10, TimeBase.SECONDS, profile));
		
		return actions;
	}
	
	private static List<Action> getNoUsbConnectionWithAlarmStateEntryActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		// The alarm sound is started by posting a user event rather than by playing a tone
		// directly; the matching STOP event is posted on exit. The 5-second timer bounds how long
		// the alarm state lasts.
		actions.add(new PostEventAction(UserEvent.START_PLAYING_ALARM));
		actions.add(StartTimerAction.getAction(5, TimeBase.SECONDS, profile));
		
		if(profile.layout == DeviceUiLayout.VB300)
		{
			
		}
		else if(profile.layout == DeviceUiLayout.VB400)
		{
			actions.add(new AnimateLedAction(Vb400Led.RED3, AnimationLibrary.AnimationName.BLINK, Integer.valueOf(1)));
		}
		else
		{
			throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
		}
		
		return actions;
	}
	
	/**
	 * Undoes the START_PLAYING_ALARM event posted on entry.
	 */
	private static List<Action> getNoUsbConnectionWithAlarmStateExitActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		actions.add(new PostEventAction(UserEvent.STOP_PLAYING_ALARM));
		return actions;
	}
	
	/**
	 * On VB400, upgrading shows solid RED3, which the UPGRADING exit actions clear again.
	 */
	private static List<Action> getUpgradeStateEntryActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		if(profile.layout == DeviceUiLayout.VB300)
		{
			
		}
		else if(profile.layout == DeviceUiLayout.VB400)
		{
			actions.add(new AnimateLedAction(Vb400Led.RED3, AnimationLibrary.AnimationName.SOLID, Integer.valueOf(1)));
		}
		else
		{
			throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
		}
		
		return actions;
	}
	
	/**
	 * Clears the red LED first, then adds the CONNECTED tone when audio exists. On VB300 without
	 * audio the result is empty.
	 */
	private static List<Action> getAlarmToEnumeratedActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		actions.addAll(getClearAlarmLedActions(profile));
		
		if(profile.audioOutputAvailable())
		{
			actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.CONNECTED));
		}
		
		return actions;
	}
	
	/**
	 * Plays the DISCONNECTED tone only when audio output exists, and otherwise returns an empty
	 * list.
	 */
	private static List<Action> getDisconnectActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		if(profile.audioOutputAvailable())
		{
			actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.DISCONNECTED));
		}
		
		return actions;
	}
	
	/**
	 * Clears both VB400 LEDs, RED3 then GREEN3, so it ends any animation this model starts.
	 */
	private static List<Action> getClearLedStateActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		if(profile.layout == DeviceUiLayout.VB300)
		{
			
		}
		else if(profile.layout == DeviceUiLayout.VB400)
		{
			actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED3, Integer.valueOf(1), profile));
			actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN3, Integer.valueOf(1), profile));
		}
		else
		{
			throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
		}
		
		return actions;
	}
	
	/**
	 * Its signature matches the builder Utils.getGestureTransitions expects, so one instance can
	 * be made for each gesture source; the source argument is not read. It extends the fresh list
	 * from getClearAlarmLedActions, so the red LED is cleared before the SILENCE tone is queued.
	 */
	private static List<Action> getCancelAlarmGestureActions(Profile profile, GestureSource gestureSource)
	{
		List<Action> actions = getClearAlarmLedActions(profile);
		
		if(profile.audioOutputAvailable())
		{
			actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.SILENCE));
		}
		
		return actions;
	}
	
	/**
	 * Clears only RED3, used by both the alarm blink and the upgrade indicator; GREEN3 is left as
	 * it is.
	 */
	private static List<Action> getClearAlarmLedActions(Profile profile)
	{
		List<Action> actions = new ArrayList<>();
		
		if(profile.layout == DeviceUiLayout.VB300)
		{
			
		}
		else if(profile.layout == DeviceUiLayout.VB400)
		{
			actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED3, Integer.valueOf(1), profile));
		}
		else
		{
			throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
		}
		
		return actions;
	}
}
