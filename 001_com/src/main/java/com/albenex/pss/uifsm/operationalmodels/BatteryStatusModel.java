/*
 * Builds the battery-status state machine for one device profile: states keyed by a private enum,
 * plus a list of event-driven arcs between them, both kept in the inherited states and arcs
 * collections. The constructor checks the layout, then adds the states, then adds the arcs. LOCKED
 * is included only when safety mode is both enabled and supported, and the two servicing states
 * only when servicing is supported. The states follow charger connection and operator assignment.
 * Entering some states, or taking some arcs, mutes or unmutes the RED3 and GREEN3 LEDs, and a
 * battery-status gesture opens a timed DISPLAYED state.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.Utils;
import com.albenex.pss.uifsm.actions.MuteLedAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.actions.UnmuteLedAction;
import com.albenex.pss.uifsm.definitions.CustomSystemEvent;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;
import com.albenex.pss.uifsm.definitions.Vb400Led;

import java.util.ArrayList;
import java.util.List;

public class BatteryStatusModel extends OperationalModel {
    /**
     * State identifiers used as keys when states are added and when they are fetched back with
     * getState. LOCKED and the two SERVICING_REQUIRED values become states only when the profile
     * enables them.
     */
    private enum StateName {
                INITIAL,
                LOCKED,
                DISCONNECTED_AND_UNASSIGNED,
                DISCONNECTED_AND_ASSIGNED,
                CONNECTED_AND_UNASSIGNED,
                CONNECTED_AND_ASSIGNED,
                DISPLAYED,
                SERVICING_REQUIRED_DISCONNECTED,
                SERVICING_REQUIRED_CONNECTED
    };

    /**
     * A rejected layout throws before any state is added. States go in before transitions because
     * each transition method looks up its endpoints by name with getState. A layout that passes
     * the check but is not VB400 still fails, inside insertStates, when the LED action list for
     * INITIAL is built.
     */
    public BatteryStatusModel(final Profile profile) {
        super("Battery Status");
        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported UI layout: " +
                                                                   profile.layout.name());
        }
        insertStates(profile);
        insertTransitions(profile);
    }

        /**
         * Rejects only VB300 and XX00, so every other layout passes here. The LED action builders
         * below accept only VB400, so any layout other than VB400 that gets through this check
         * throws later with "No Implementation for layout".
         */
        private boolean isUiLayoutSupported(DeviceUiLayout layout) {
                if ((layout == DeviceUiLayout.VB300) || (layout == DeviceUiLayout.XX00))
                        return false;
                return true;
        }

    /**
     * True only when the profile both enables and supports safety mode. If either is false, no
     * LOCKED state and no SAFETY_MODE arcs are built.
     */
    private boolean safetyModePresent(final Profile profile) {
        return profile.safetyModeEnabled() && profile.safetyModeSupported();
    }

        /**
         * The LOCKED state and every arc that touches it depend on this one predicate, which keeps
         * insertStates and insertTransitions in step.
         */
        private boolean lockedStateRequired(final Profile profile) {
                return safetyModePresent(profile);
        }

    /**
     * Each State gets its own fresh action list. INITIAL and DISCONNECTED_AND_UNASSIGNED unmute
     * the RED3/GREEN3 pair, while LOCKED and DISCONNECTED_AND_ASSIGNED mute it. The two CONNECTED
     * states and both servicing states carry no actions, and DISPLAYED starts a timer and unmutes
     * the pair. Only INITIAL passes true for the State constructor's flag.
     */
    private void insertStates(final Profile profile) {
        states.add(new State(StateName.INITIAL, true, getUnmuteStatusGroupActions(profile), null));
        if (lockedStateRequired(profile)) {
            states.add(new State(StateName.LOCKED, getMuteStatusGroupActions(profile), null));
        }
        states.add(new State(StateName.DISCONNECTED_AND_UNASSIGNED, getUnmuteStatusGroupActions(profile), null));
        states.add(new State(StateName.DISCONNECTED_AND_ASSIGNED, getMuteStatusGroupActions(profile), null));
        states.add(new State(StateName.CONNECTED_AND_UNASSIGNED));
        states.add(new State(StateName.CONNECTED_AND_ASSIGNED));
        states.add(new State(StateName.DISPLAYED, getDisplayedStateEntryActions(profile), null));
        // The servicing states are optional. Every lookup of them in the transition methods sits
        // behind the same servicingSupported check, so the two checks must stay paired.
        if (profile.servicingSupported()) {
                states.add(new State(StateName.SERVICING_REQUIRED_DISCONNECTED));
            states.add(new State(StateName.SERVICING_REQUIRED_CONNECTED));
        }
    }

    /**
     * Uses the same conditions as insertStates: LOCKED arcs and servicing arcs are added only when
     * those states were added, so getState is never asked for a state that is absent.
     */
    private void insertTransitions(final Profile profile) {
        insertInitialStateTransitions(profile);
        if (lockedStateRequired(profile)) {
            insertLockedStateTransitions(profile);
        }
        insertDisconnectedAndUnassignedStateTransitions(profile);
        insertDisconnectedAndAssignedStateTransitions(profile);
        insertConnectedAndUnassignedStateTransitions(profile);
        insertConnectedAndAssignedStateTransitions(profile);
        insertDisplayedStateTransitions(profile);
        if (profile.servicingSupported()) {
            insertServicingRequiredDisconnectedStateTransitions(profile);
            insertServicingRequiredConnectedStateTransitions(profile);
        }
    }

    /**
     * INITIAL routes on the first relevant event. No charger, or unassignment, goes to
     * DISCONNECTED_AND_UNASSIGNED. Any assignment goes to DISCONNECTED_AND_ASSIGNED. Charger, VBUS
     * or USB presence goes to CONNECTED_AND_UNASSIGNED, and a later assignment from there reaches
     * CONNECTED_AND_ASSIGNED.
     */
    private void insertInitialStateTransitions(final Profile profile) {
        final State initial = getState(StateName.INITIAL);
        final State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
        final State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
        final State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
        // Every non-servicing state except LOCKED gets this same SAFETY_MODE_ON arc, so safety
        // mode can lock the UI from any of them. The servicing states get no such arc.
        if (lockedStateRequired(profile)) {
            final State locked = getState(StateName.LOCKED);
            if (safetyModePresent(profile)) {
                arcs.add(new Transition(initial, locked, SystemEvent.SAFETY_MODE_ON));
            }
        }

        arcs.add(new Transition(initial, disconnectedAndUnassigned, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(initial, disconnectedAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
        arcs.add(new Transition(initial, disconnectedAndAssigned, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(initial, disconnectedAndAssigned, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
        arcs.add(new Transition(initial, connectedAndUnassigned, SystemEvent.CHARGER_PRESENT_CHARGING));
        arcs.add(new Transition(initial, connectedAndUnassigned, SystemEvent.CHARGER_PRESENT_COMPLETE));
        // VBUS_PRESENT is a CustomSystemEvent rather than a SystemEvent, and among the arcs built
        // in this model only INITIAL reacts to it.
        arcs.add(new Transition(initial, connectedAndUnassigned, CustomSystemEvent.VBUS_PRESENT));
        arcs.add(new Transition(initial, connectedAndUnassigned, SystemEvent.USB_CONNECTED));

        // INITIAL, the disconnected states and DISPLAYED send SERVICING_REQUIRED to the
        // disconnected servicing state. The two connected states send it to
        // SERVICING_REQUIRED_CONNECTED.
        if (profile.servicingSupported()) {
            final State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_DISCONNECTED);
                arcs.add(new Transition(initial, servicingRequiredDisconnected, SystemEvent.SERVICING_REQUIRED));
         }
    }

    /**
     * Every arc out of LOCKED leads back to INITIAL, not to a specific state, and INITIAL unmutes
     * the LED pair and then routes on the next event. Charger presence also leaves LOCKED, not
     * only safety mode being turned off.
     */
    private void insertLockedStateTransitions(final Profile profile) {
        final State locked = getState(StateName.LOCKED);
        final State inital = getState(StateName.INITIAL);
        arcs.add(new Transition(locked, inital, SystemEvent.CHARGER_PRESENT_CHARGING));
        arcs.add(new Transition(locked, inital, SystemEvent.CHARGER_PRESENT_COMPLETE));
        if (safetyModePresent(profile)) {
            arcs.add(new Transition(locked, inital, SystemEvent.SAFETY_MODE_OFF));
            arcs.add(new Transition(locked, inital, UserEvent.SAFETY_MODE_DISABLED));
            arcs.add(new Transition(locked, inital, SystemEvent.SYSTEM_STARTED));
        }
    }

    private void insertDisconnectedAndUnassignedStateTransitions(final Profile profile) {
        final State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
        final State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
        final State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
        if (lockedStateRequired(profile)) {
            final State locked = getState(StateName.LOCKED);
            if (safetyModePresent(profile)) {
                arcs.add(new Transition(disconnectedAndUnassigned, locked, SystemEvent.SAFETY_MODE_ON));
            }
        }

        // Connection and assignment change one at a time: charger or USB presence keeps the
        // unassigned side, and assignment keeps the disconnected side.
        arcs.add(new Transition(disconnectedAndUnassigned, connectedAndUnassigned, SystemEvent.CHARGER_PRESENT_CHARGING));
        arcs.add(new Transition(disconnectedAndUnassigned, connectedAndUnassigned, SystemEvent.CHARGER_PRESENT_COMPLETE));
        arcs.add(new Transition(disconnectedAndUnassigned, connectedAndUnassigned, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(disconnectedAndUnassigned, disconnectedAndAssigned, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(disconnectedAndUnassigned, disconnectedAndAssigned, SystemEvent.OPERATOR_TOUCH_ASSIGNED));

        if (profile.servicingSupported()) {
            final State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_DISCONNECTED);
            arcs.add(new Transition(disconnectedAndUnassigned, servicingRequiredDisconnected, SystemEvent.SERVICING_REQUIRED));
        }
    }

    private void insertDisconnectedAndAssignedStateTransitions(final Profile profile) {
        final State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
        final State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
        final State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
        final State displayed = getState(StateName.DISPLAYED);
        if (lockedStateRequired(profile)) {
            final State locked = getState(StateName.LOCKED);
            if (safetyModePresent(profile)) {
                arcs.add(new Transition(disconnectedAndAssigned, locked, SystemEvent.SAFETY_MODE_ON));
            }
        }

        // CONNECTED_AND_ASSIGNED has no actions of its own, so these three arcs carry the unmute
        // list themselves. That undoes the mute applied by DISCONNECTED_AND_ASSIGNED's state
        // actions.
        arcs.add(new Transition(disconnectedAndAssigned, connectedAndAssigned, SystemEvent.CHARGER_PRESENT_CHARGING, getUnmuteStatusGroupActions(profile)));
        arcs.add(new Transition(disconnectedAndAssigned, connectedAndAssigned, SystemEvent.CHARGER_PRESENT_COMPLETE, getUnmuteStatusGroupActions(profile)));
        arcs.add(new Transition(disconnectedAndAssigned, connectedAndAssigned, SystemEvent.USB_CONNECTED, getUnmuteStatusGroupActions(profile)));
        arcs.add(new Transition(disconnectedAndAssigned, disconnectedAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
        // Utils builds, from the profile, the gesture arcs that open DISPLAYED for the
        // battery-status intent. Example: a gesture enters DISPLAYED, which starts a 5000 timer
        // and unmutes the pair. TIMEOUT then returns to DISCONNECTED_AND_ASSIGNED, whose state
        // actions mute the pair again.
        arcs.addAll(Utils.getGestureTransitions(profile, disconnectedAndAssigned, displayed, GestureIntent.BATTERY_STATUS));
        if (profile.servicingSupported()) {
                final State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_DISCONNECTED);
                arcs.add(new Transition(disconnectedAndAssigned, servicingRequiredDisconnected, SystemEvent.SERVICING_REQUIRED));
        }
    }

    private void insertConnectedAndUnassignedStateTransitions(final Profile profile) {
        final State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
        final State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
        final State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
        if (lockedStateRequired(profile)) {
            final State locked = getState(StateName.LOCKED);
            if (safetyModePresent(profile)) {
                arcs.add(new Transition(connectedAndUnassigned, locked, SystemEvent.SAFETY_MODE_ON));
            }
        }

        // Only CHARGER_NOT_PRESENT leaves the connected side from here. Assignment events move to
        // the assigned twin without changing the connection.
        arcs.add(new Transition(connectedAndUnassigned, disconnectedAndUnassigned, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(connectedAndUnassigned, connectedAndAssigned, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(connectedAndUnassigned, connectedAndAssigned, SystemEvent.OPERATOR_TOUCH_ASSIGNED));

        if (profile.servicingSupported()) {
                final State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
                arcs.add(new Transition(connectedAndUnassigned, servicingRequiredConnected, SystemEvent.SERVICING_REQUIRED));
            }
    }

    private void insertConnectedAndAssignedStateTransitions(final Profile profile) {
        final State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);
        final State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
        final State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);

        if (lockedStateRequired(profile)) {
            final State locked = getState(StateName.LOCKED);
            if (safetyModePresent(profile)) {
                arcs.add(new Transition(connectedAndAssigned, locked, SystemEvent.SAFETY_MODE_ON));
            }
        }

        // Unplugging while assigned goes to DISCONNECTED_AND_ASSIGNED, whose state actions mute
        // the LED pair. Unassignment keeps the connection and drops to CONNECTED_AND_UNASSIGNED.
        arcs.add(new Transition(connectedAndAssigned, disconnectedAndAssigned, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(connectedAndAssigned, connectedAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
        if (profile.servicingSupported()) {
                final State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
                arcs.add(new Transition(connectedAndAssigned, servicingRequiredConnected, SystemEvent.SERVICING_REQUIRED));
         }
    }

    /**
     * DISPLAYED is left on TIMEOUT, on charger or USB presence toward CONNECTED_AND_ASSIGNED, or
     * on unassignment. The two charger arcs carry the unmute list, while the USB_CONNECTED arc
     * carries none.
     */
    private void insertDisplayedStateTransitions(final Profile profile) {
        final State displayed = getState(StateName.DISPLAYED);
        final State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
        final State disconnectedAndAssigned = getState(StateName.DISCONNECTED_AND_ASSIGNED);
        final State connectedAndAssigned = getState(StateName.CONNECTED_AND_ASSIGNED);

        if (lockedStateRequired(profile)) {
                final State locked = getState(StateName.LOCKED);
                if (safetyModePresent(profile)) {
                        arcs.add(new Transition(displayed, locked, SystemEvent.SAFETY_MODE_ON));
                }
         }

        // TIMEOUT pairs with the StartTimerAction(5000) in DISPLAYED's state actions.
        arcs.add(new Transition(displayed, disconnectedAndAssigned, SystemEvent.TIMEOUT));
        arcs.add(new Transition(displayed, connectedAndAssigned, SystemEvent.CHARGER_PRESENT_CHARGING, getUnmuteStatusGroupActions(profile)));
        arcs.add(new Transition(displayed, connectedAndAssigned, SystemEvent.CHARGER_PRESENT_COMPLETE, getUnmuteStatusGroupActions(profile)));
        arcs.add(new Transition(displayed, connectedAndAssigned, SystemEvent.USB_CONNECTED));
         arcs.add(new Transition(displayed, disconnectedAndUnassigned, SystemEvent.OPERATOR_UNASSIGNED));
        if (profile.servicingSupported()) {
                final State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_DISCONNECTED);
                arcs.add(new Transition(displayed, servicingRequiredDisconnected, SystemEvent.SERVICING_REQUIRED));
         }
    }

    /**
     * SERVICING_NOT_REQUIRED returns to the unassigned variant even if an operator was assigned
     * before servicing began, so assignment has to arrive again. USB_CONNECTED is the only arc to
     * the connected twin.
     */
    private void insertServicingRequiredDisconnectedStateTransitions(final Profile profile) {
        final State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_DISCONNECTED);
            final State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
        final State disconnectedAndUnassigned = getState(StateName.DISCONNECTED_AND_UNASSIGNED);
        arcs.add(new Transition(servicingRequiredDisconnected, disconnectedAndUnassigned, SystemEvent.SERVICING_NOT_REQUIRED));
        arcs.add(new Transition(servicingRequiredDisconnected, servicingRequiredConnected, SystemEvent.USB_CONNECTED));
    }

    /**
     * Either USB_DISCONNECTED or CHARGER_NOT_PRESENT moves back to the disconnected twin. Clearing
     * servicing lands in CONNECTED_AND_UNASSIGNED.
     */
    private void insertServicingRequiredConnectedStateTransitions(final Profile profile) {
        final State servicingRequiredConnected = getState(StateName.SERVICING_REQUIRED_CONNECTED);
            final State servicingRequiredDisconnected = getState(StateName.SERVICING_REQUIRED_DISCONNECTED);
        final State connectedAndUnassigned = getState(StateName.CONNECTED_AND_UNASSIGNED);
        arcs.add(new Transition(servicingRequiredConnected, connectedAndUnassigned, SystemEvent.SERVICING_NOT_REQUIRED));
        arcs.add(new Transition(servicingRequiredConnected, servicingRequiredDisconnected, SystemEvent.USB_DISCONNECTED));
        arcs.add(new Transition(servicingRequiredConnected, servicingRequiredDisconnected, SystemEvent.CHARGER_NOT_PRESENT));
    }

    /**
     * Returns a new list on each call, so no two states or arcs share one. Only VB400 is handled,
     * and any other layout throws; this is where layouts that isUiLayoutSupported accepts but that
     * are not VB400 are stopped.
     */
    private List<Action> getUnmuteStatusGroupActions(final Profile profile) {
        List<Action> actions = new ArrayList<>();
        if (profile.layout == DeviceUiLayout.VB400) {
            actions.add(new UnmuteLedAction(Vb400Led.RED3));
            actions.add(new UnmuteLedAction(Vb400Led.GREEN3));
            return actions;
        } else {
            throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
        }
    }

    /**
     * Counterpart of the unmute builder, with the same VB400-only rule and the same RED3 and
     * GREEN3 pair.
     */
    private List<Action> getMuteStatusGroupActions(final Profile profile) {
        List<Action> actions = new ArrayList<>();
        if (profile.layout == DeviceUiLayout.VB400) {
            actions.add(new MuteLedAction(Vb400Led.RED3));
            actions.add(new MuteLedAction(Vb400Led.GREEN3));
            return actions;
        } else {
            throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
        }
    }


    /**
     * Starts the timer before unmuting, following list order. The 5000 value pairs with the
     * TIMEOUT arc out of DISPLAYED, and a layout other than VB400 throws here through the unmute
     * builder.
     */
    private List<Action> getDisplayedStateEntryActions(final Profile profile) {
        List<Action> actions = new ArrayList<>();
        actions.add(new StartTimerAction(5000));
            actions.addAll(getUnmuteStatusGroupActions(profile));
        return actions;
    }
}
