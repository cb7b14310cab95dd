/*
 * Builds a battery status state machine that crosses three charge bands (top, middle, lower) with
 * a locked start, charger connection and operator assignment, plus optional servicing states. The
 * constructor checks the layout, fills the inherited states list, and then fills the inherited
 * arcs list with transitions. That order is required because every transition builder looks its
 * endpoints up with getState. The Profile decides whether the servicing states and arcs exist,
 * which event family signals band changes, and which LED actions apply. Only the three
 * disconnected-assigned states carry LED actions, and those actions are defined only for the VB400
 * layout.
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
import com.albenex.pss.uifsm.definitions.Vb400Led;

import java.util.ArrayList;
import java.util.List;

public class BatteryStatusTrackerModel extends OperationalModel {

    /**
     * All 21 possible states: three locked states, four connection/assignment combinations per
     * band (twelve), and six servicing states. Only the first fifteen are always registered. The
     * six SERVICING_REQUIRED constants are added only when the profile supports servicing, so they
     * must never be looked up outside a servicingSupported() guard.
     */
    private enum States {
        LOCKED_TOP_BAND                                       ,
        LOCKED_MIDDLE_BAND                                    ,
        LOCKED_LOWER_BAND                                     ,
        CONNECTED_UNASSIGNED_BATTERY_TOP_BAND                 ,
        CONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND              ,
        CONNECTED_UNASSIGNED_BATTERY_LOWER_BAND               ,
        CONNECTED_ASSIGNED_BATTERY_TOP_BAND                   ,
        CONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND                ,
        CONNECTED_ASSIGNED_BATTERY_LOWER_BAND                 ,
        DISCONNECTED_UNASSIGNED_BATTERY_TOP_BAND              ,
        DISCONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND           ,
        DISCONNECTED_UNASSIGNED_BATTERY_LOWER_BAND            ,
        DISCONNECTED_ASSIGNED_BATTERY_TOP_BAND                ,
        DISCONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND             ,
        DISCONNECTED_ASSIGNED_BATTERY_LOWER_BAND              ,
        SERVICING_REQUIRED_CONNECTED_BATTERY_TOP_BAND         ,
        SERVICING_REQUIRED_CONNECTED_BATTERY_MIDDLE_BAND      ,
        SERVICING_REQUIRED_CONNECTED_BATTERY_LOWER_BAND       ,
        SERVICING_REQUIRED_DISCONNECTED_BATTERY_TOP_BAND      ,
        SERVICING_REQUIRED_DISCONNECTED_BATTERY_MIDDLE_BAND   ,
        SERVICING_REQUIRED_DISCONNECTED_BATTERY_LOWER_BAND
    }

    /**
     * Validation runs before any state is built. A rejected layout fails fast with a
     * RuntimeException, and the model is left empty rather than half-populated.
     */
    public BatteryStatusTrackerModel(Profile profile) {
        super("Battery Status Tracker");

        if(!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
        }

        // States must be registered before transitions, because each insert...Transitions method
        // resolves its source and target through getState, which can only find states already
        // present in the states list.
        insertStates(profile);
        insertTransitions(profile);
    }

    /**
     * Rejects only VB300 and XX00; every other layout passes here. The LED action builders below
     * still throw for any layout other than VB400. Since insertStates always calls them,
     * construction completes only for VB400 in the shown code. Example: a VB300 profile fails here
     * with "Unsupported UI layout", while any other non-VB400 layout passes this check and then
     * fails inside getTopBandActions.
     */
    private boolean isUiLayoutSupported(DeviceUiLayout layout) {
        if(layout == DeviceUiLayout.VB300 || layout == DeviceUiLayout.XX00) {
            return false;
        }
        return true;
    }

    /**
     * Registers the fifteen always-present states in band order, then the six servicing states
     * when supported. Only the three DISCONNECTED_ASSIGNED states receive action lists. Each gets
     * its band's LED actions first and a list that clears both status LEDs second, so connected,
     * unassigned, locked and servicing states change no LEDs themselves.
     */
    private void insertStates(Profile profile) {
        // LOCKED_TOP_BAND is the only state built with the extra boolean argument, which sets it
        // apart from every other state in this model. The three locked states can only be entered
        // from one another, because no arc from any other state targets them.
        states.add(new State(States.LOCKED_TOP_BAND, true));
        states.add(new State(States.LOCKED_MIDDLE_BAND));
        states.add(new State(States.LOCKED_LOWER_BAND));
        states.add(new State(States.CONNECTED_UNASSIGNED_BATTERY_TOP_BAND));
        states.add(new State(States.CONNECTED_ASSIGNED_BATTERY_TOP_BAND));
        states.add(new State(States.DISCONNECTED_UNASSIGNED_BATTERY_TOP_BAND));
        // getClearStatusLedGroupActions is called separately for each of the three states, so
        // every state holds its own freshly built list instead of one shared between them.
        states.add(new State(States.DISCONNECTED_ASSIGNED_BATTERY_TOP_BAND, getTopBandActions(profile), getClearStatusLedGroupActions(profile)));
        states.add(new State(States.CONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND));
        states.add(new State(States.CONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND));
        states.add(new State(States.DISCONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND));
        states.add(new State(States.DISCONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND, getMiddleBandActions(profile), getClearStatusLedGroupActions(profile)));
        states.add(new State(States.CONNECTED_UNASSIGNED_BATTERY_LOWER_BAND));
        states.add(new State(States.CONNECTED_ASSIGNED_BATTERY_LOWER_BAND));
        states.add(new State(States.DISCONNECTED_UNASSIGNED_BATTERY_LOWER_BAND));
        states.add(new State(States.DISCONNECTED_ASSIGNED_BATTERY_LOWER_BAND, getLowerBandActions(profile), getClearStatusLedGroupActions(profile)));
        // This guard must match the guards in insertTransitions and in each non-servicing
        // transition builder. Servicing states that are never registered must never be fetched
        // with getState.
        if (profile.servicingSupported()) {
            states.add(new State(States.SERVICING_REQUIRED_CONNECTED_BATTERY_TOP_BAND));
            states.add(new State(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_TOP_BAND));
            states.add(new State(States.SERVICING_REQUIRED_CONNECTED_BATTERY_MIDDLE_BAND));
            states.add(new State(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_MIDDLE_BAND));
            states.add(new State(States.SERVICING_REQUIRED_CONNECTED_BATTERY_LOWER_BAND));
            states.add(new State(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_LOWER_BAND));
        }
    }

    /**
     * Builds arcs one source state at a time, grouped by band. Within each band, band-change arcs
     * keep the connection, assignment, locked or servicing dimension unchanged and only switch the
     * band. The six servicing builders run only under the same servicingSupported() check used in
     * insertStates.
     */
    private void insertTransitions(Profile profile) {
        insertLockedTopBandStateTransitions(profile);
        insertConnectedUnassignedTopBandStateTransitions(profile);
        insertConnectedAssignedTopBandStateTransitions(profile);
        insertDisconnectedUnassignedTopBandStateTransitions(profile);
        insertDisconnectedAssignedTopBandStateTransitions(profile);
        insertLockedMiddleBandStateTransitions(profile);
        insertConnectedUnassignedMiddleBandStateTransitions(profile);
        insertConnectedAssignedMiddleBandStateTransitions(profile);
        insertDisconnectedUnassignedMiddleBandStateTransitions(profile);
        insertDisconnectedAssignedMiddleBandStateTransitions(profile);
        insertLockedLowerBandStateTransitions(profile);
        insertConnectedUnassignedLowerBandStateTransitions(profile);
        insertConnectedAssignedLowerBandStateTransitions(profile);
        insertDisconnectedUnassignedLowerBandStateTransitions(profile);
        insertDisconnectedAssignedLowerBandStateTransitions(profile);
        if (profile.servicingSupported()) {
            insertServicingRequiredConnectedTopBandStateTransitions(profile);
            insertServicingRequiredDisconnectedTopBandStateTransitions(profile);
            insertServicingRequiredConnectedMiddleBandStateTransitions(profile);
            insertServicingRequiredDisconnectedMiddleBandStateTransitions(profile);
            insertServicingRequiredConnectedLowerBandStateTransitions(profile);
            insertServicingRequiredDisconnectedLowerBandStateTransitions(profile);
        }
    }

    /**
     * The locked states react to band changes by staying locked, and they leave the locked group
     * on the first charger, operator or servicing event. Example: in LOCKED_TOP_BAND,
     * OPERATOR_TOUCH_ASSIGNED leads to CONNECTED_ASSIGNED_BATTERY_TOP_BAND, and
     * CHARGER_NOT_PRESENT leads to the disconnected-unassigned top state.
     */
    private void insertLockedTopBandStateTransitions(Profile profile) {
        State lockedTopBand = getState(States.LOCKED_TOP_BAND);
        State lockedMiddleBand = getState(States.LOCKED_MIDDLE_BAND);
        State lockedLowerBand = getState(States.LOCKED_LOWER_BAND);
        State disconnectedUnassignedTopBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State connectedAssignedTopBand = getState(States.CONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State connectedUnassignedTopBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_TOP_BAND);

        // Each state gets arcs only toward the two other bands, never toward its own band. The
        // event used depends on the profile's schema, as selected by getMiddleBandEvent and
        // getLowerBandEvent.
        arcs.add(new Transition(lockedTopBand, lockedMiddleBand, getMiddleBandEvent(profile)));
        arcs.add(new Transition(lockedTopBand, lockedLowerBand, getLowerBandEvent(profile)));
        arcs.add(new Transition(lockedTopBand, disconnectedUnassignedTopBand, SystemEvent.CHARGER_NOT_PRESENT));
        // OPERATOR_ASSIGNED and OPERATOR_TOUCH_ASSIGNED are two separate arcs to the same target,
        // so either event leads to the assigned state.
        arcs.add(new Transition(lockedTopBand, connectedAssignedTopBand, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(lockedTopBand, connectedAssignedTopBand, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
        arcs.add(new Transition(lockedTopBand, connectedUnassignedTopBand, SystemEvent.OPERATOR_UNASSIGNED));
        // From a locked state, SERVICING_REQUIRED always enters the disconnected servicing variant
        // of the same band, whatever the charger status may be at that moment.
        if (profile.servicingSupported()) {
            State servicingRequiredDisconnectedTopBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_TOP_BAND);
            arcs.add(new Transition(lockedTopBand, servicingRequiredDisconnectedTopBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Connected, unassigned, top band. An assignment event keeps the connection and switches to
     * assigned. CHARGER_NOT_PRESENT keeps the assignment and switches to disconnected. A band
     * event keeps both and moves to the matching state of the other band.
     */
    private void insertConnectedUnassignedTopBandStateTransitions(Profile profile) {
        State connectedUnassignedTopBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State connectedAssignedTopBand = getState(States.CONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State disconnectedUnassignedTopBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State connectedUnassignedMiddleBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State connectedUnassignedLowerBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(connectedUnassignedTopBand, connectedAssignedTopBand, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(connectedUnassignedTopBand, connectedAssignedTopBand, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
        // Connected states leave only on CHARGER_NOT_PRESENT. USB_DISCONNECTED is wired only from
        // the servicing-connected states, so here it has no arc.
        arcs.add(new Transition(connectedUnassignedTopBand, disconnectedUnassignedTopBand, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(connectedUnassignedTopBand, connectedUnassignedMiddleBand, getMiddleBandEvent(profile)));
        arcs.add(new Transition(connectedUnassignedTopBand, connectedUnassignedLowerBand, getLowerBandEvent(profile)));
        if (profile.servicingSupported()) {
            // Both connected-unassigned and connected-assigned states lead to the same connected
            // servicing state. The assignment is not kept while servicing is required.
            State servicingRequiredConnectedTopBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_TOP_BAND);
            arcs.add(new Transition(connectedUnassignedTopBand, servicingRequiredConnectedTopBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Connected, assigned, top band. There is no assignment arc here because the state is already
     * assigned. OPERATOR_UNASSIGNED drops back to connected-unassigned while keeping the band and
     * connection.
     */
    private void insertConnectedAssignedTopBandStateTransitions(Profile profile) {
        State connectedAssignedTopBand = getState(States.CONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State connectedUnassignedTopBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State disconnectedAssignedTopBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State connectedAssignedMiddleBand = getState(States.CONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);
        State connectedAssignedLowerBand = getState(States.CONNECTED_ASSIGNED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(connectedAssignedTopBand, connectedUnassignedTopBand, SystemEvent.OPERATOR_UNASSIGNED));
        // Losing the charger here enters DISCONNECTED_ASSIGNED_BATTERY_TOP_BAND, one of the three
        // states carrying LED actions. This is the path by which the top band's LED pattern comes
        // into play.
        arcs.add(new Transition(connectedAssignedTopBand, disconnectedAssignedTopBand, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(connectedAssignedTopBand, connectedAssignedMiddleBand, getMiddleBandEvent(profile)));
        arcs.add(new Transition(connectedAssignedTopBand, connectedAssignedLowerBand, getLowerBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredConnectedTopBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_TOP_BAND);
            arcs.add(new Transition(connectedAssignedTopBand, servicingRequiredConnectedTopBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Disconnected, unassigned, top band. Three different events count as reconnection:
     * CHARGER_PRESENT_CHARGING, CHARGER_PRESENT_COMPLETE and USB_CONNECTED. Each one leads to
     * connected-unassigned in the same band.
     */
    private void insertDisconnectedUnassignedTopBandStateTransitions(Profile profile) {
        State disconnectedUnassignedTopBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State disconnectedAssignedTopBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State connectedUnassignedTopBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State disconnectedUnassignedMiddleBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State disconnectedUnassignedLowerBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);

        // Assignment while disconnected enters the disconnected-assigned state directly, and that
        // state carries the band LED actions.
        arcs.add(new Transition(disconnectedUnassignedTopBand, disconnectedAssignedTopBand, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(disconnectedUnassignedTopBand, disconnectedAssignedTopBand, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
        arcs.add(new Transition(disconnectedUnassignedTopBand, connectedUnassignedTopBand, SystemEvent.CHARGER_PRESENT_CHARGING));
        arcs.add(new Transition(disconnectedUnassignedTopBand, connectedUnassignedTopBand, SystemEvent.CHARGER_PRESENT_COMPLETE));
        arcs.add(new Transition(disconnectedUnassignedTopBand, connectedUnassignedTopBand, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(disconnectedUnassignedTopBand, disconnectedUnassignedMiddleBand, getMiddleBandEvent(profile)));
        arcs.add(new Transition(disconnectedUnassignedTopBand, disconnectedUnassignedLowerBand, getLowerBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredDisconnectedTopBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_TOP_BAND);
            arcs.add(new Transition(disconnectedUnassignedTopBand, servicingRequiredDisconnectedTopBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Disconnected, assigned, top band: the only top-band state with LED actions. It leaves on
     * unassignment, on any of the three reconnection events, or on a band change to the
     * disconnected-assigned state of the new band. That new state carries its own band's actions,
     * so a move from top to middle switches from the top pattern to the middle pattern.
     */
    private void insertDisconnectedAssignedTopBandStateTransitions(Profile profile) {
        State disconnectedAssignedTopBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State disconnectedUnassignedTopBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State connectedAssignedTopBand = getState(States.CONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State disconnectedAssignedMiddleBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);
        State disconnectedAssignedLowerBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(disconnectedAssignedTopBand, disconnectedUnassignedTopBand, SystemEvent.OPERATOR_UNASSIGNED));
        // A self-loop on REFRESH_BATTERY_STATUS, the only UserEvent in this model. The only
        // self-loops appear on the three disconnected-assigned states, the same states that hold
        // LED actions.
        arcs.add(new Transition(disconnectedAssignedTopBand, disconnectedAssignedTopBand, UserEvent.REFRESH_BATTERY_STATUS));
        arcs.add(new Transition(disconnectedAssignedTopBand, connectedAssignedTopBand, SystemEvent.CHARGER_PRESENT_CHARGING));
        arcs.add(new Transition(disconnectedAssignedTopBand, connectedAssignedTopBand, SystemEvent.CHARGER_PRESENT_COMPLETE));
        arcs.add(new Transition(disconnectedAssignedTopBand, connectedAssignedTopBand, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(disconnectedAssignedTopBand, disconnectedAssignedMiddleBand, getMiddleBandEvent(profile)));
        arcs.add(new Transition(disconnectedAssignedTopBand, disconnectedAssignedLowerBand, getLowerBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredDisconnectedTopBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_TOP_BAND);
            arcs.add(new Transition(disconnectedAssignedTopBand, servicingRequiredDisconnectedTopBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Servicing, connected, top band. USB_CONNECTED and USB_DISCONNECTED toggle between the two
     * servicing variants of a band, and band events move between servicing states of the same
     * connection. SERVICING_NOT_REQUIRED exits to the unassigned state of the same band and
     * connection.
     */
    private void insertServicingRequiredConnectedTopBandStateTransitions(Profile profile) {
        State servicingRequiredConnectedTopBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_TOP_BAND);
        State servicingRequiredDisconnectedTopBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_TOP_BAND);
        State connectedUnassignedTopBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State servicingRequiredConnectedMiddleBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_MIDDLE_BAND);
        State servicingRequiredConnectedLowerBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(servicingRequiredConnectedTopBand, servicingRequiredDisconnectedTopBand, SystemEvent.USB_DISCONNECTED));
        // Leaving servicing always lands in an unassigned state, even when servicing was entered
        // from an assigned one. An operator assignment event is needed afterwards to return to the
        // assigned states.
        arcs.add(new Transition(servicingRequiredConnectedTopBand, connectedUnassignedTopBand, SystemEvent.SERVICING_NOT_REQUIRED));
        arcs.add(new Transition(servicingRequiredConnectedTopBand, servicingRequiredConnectedMiddleBand, getMiddleBandEvent(profile)));
        arcs.add(new Transition(servicingRequiredConnectedTopBand, servicingRequiredConnectedLowerBand, getLowerBandEvent(profile)));
    }

    /**
     * Servicing, disconnected, top band: the mirror of the connected servicing state.
     * USB_CONNECTED goes to the connected servicing variant, and clearing the servicing condition
     * returns to disconnected-unassigned in the top band.
     */
    private void insertServicingRequiredDisconnectedTopBandStateTransitions(Profile profile) {
        State servicingRequiredDisconnectedTopBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_TOP_BAND);
        State servicingRequiredConnectedTopBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_TOP_BAND);
        State disconnectedUnassignedTopBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State servicingRequiredDisconnectedMiddleBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_MIDDLE_BAND);
        State servicingRequiredDisconnectedLowerBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(servicingRequiredDisconnectedTopBand, servicingRequiredConnectedTopBand, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(servicingRequiredDisconnectedTopBand, disconnectedUnassignedTopBand, SystemEvent.SERVICING_NOT_REQUIRED));
        arcs.add(new Transition(servicingRequiredDisconnectedTopBand, servicingRequiredDisconnectedMiddleBand, getMiddleBandEvent(profile)));
        arcs.add(new Transition(servicingRequiredDisconnectedTopBand, servicingRequiredDisconnectedLowerBand, getLowerBandEvent(profile)));
    }

    /**
     * Same pattern as the locked top state, but the band arcs point to top and lower. All exits
     * keep the middle band.
     */
    private void insertLockedMiddleBandStateTransitions(Profile profile) {
        State lockedMiddleBand = getState(States.LOCKED_MIDDLE_BAND);
        State lockedTopBand = getState(States.LOCKED_TOP_BAND);
        State lockedLowerBand = getState(States.LOCKED_LOWER_BAND);
        State disconnectedUnassignedMiddleBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State connectedAssignedMiddleBand = getState(States.CONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);
        State connectedUnassignedMiddleBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);

        arcs.add(new Transition(lockedMiddleBand, lockedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(lockedMiddleBand, lockedLowerBand, getLowerBandEvent(profile)));
        arcs.add(new Transition(lockedMiddleBand, disconnectedUnassignedMiddleBand, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(lockedMiddleBand, connectedAssignedMiddleBand, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(lockedMiddleBand, connectedAssignedMiddleBand, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
        arcs.add(new Transition(lockedMiddleBand, connectedUnassignedMiddleBand, SystemEvent.OPERATOR_UNASSIGNED));
        if (profile.servicingSupported()) {
            State servicingRequiredDisconnectedMiddleBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_MIDDLE_BAND);
            arcs.add(new Transition(lockedMiddleBand, servicingRequiredDisconnectedMiddleBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Connected, unassigned, middle band. Its arcs match the top-band version, with band arcs to
     * top and lower, reached through getTopBandEvent and getLowerBandEvent.
     */
    private void insertConnectedUnassignedMiddleBandStateTransitions(Profile profile) {
        State connectedUnassignedMiddleBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State connectedUnassignedTopBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State connectedAssignedMiddleBand = getState(States.CONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);
        State disconnectedUnassignedMiddleBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State connectedUnassignedLowerBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(connectedUnassignedMiddleBand, connectedUnassignedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(connectedUnassignedMiddleBand, connectedAssignedMiddleBand, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(connectedUnassignedMiddleBand, connectedAssignedMiddleBand, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
        arcs.add(new Transition(connectedUnassignedMiddleBand, disconnectedUnassignedMiddleBand, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(connectedUnassignedMiddleBand, connectedUnassignedLowerBand, getLowerBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredConnectedMiddleBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_MIDDLE_BAND);
            arcs.add(new Transition(connectedUnassignedMiddleBand, servicingRequiredConnectedMiddleBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Connected, assigned, middle band. It unassigns, disconnects into the middle band's
     * LED-bearing state, changes band, or enters connected servicing.
     */
    private void insertConnectedAssignedMiddleBandStateTransitions(Profile profile) {
        State connectedAssignedMiddleBand = getState(States.CONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);
        State connectedAssignedTopBand = getState(States.CONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State connectedUnassignedMiddleBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State disconnectedAssignedMiddleBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);
        State connectedAssignedLowerBand = getState(States.CONNECTED_ASSIGNED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(connectedAssignedMiddleBand, connectedAssignedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(connectedAssignedMiddleBand, connectedUnassignedMiddleBand, SystemEvent.OPERATOR_UNASSIGNED));
        arcs.add(new Transition(connectedAssignedMiddleBand, disconnectedAssignedMiddleBand, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(connectedAssignedMiddleBand, connectedAssignedLowerBand, getLowerBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredConnectedMiddleBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_MIDDLE_BAND);
            arcs.add(new Transition(connectedAssignedMiddleBand, servicingRequiredConnectedMiddleBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Disconnected, unassigned, middle band. Assignment leads to
     * DISCONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND, and any of the three charger/USB presence events
     * leads to connected-unassigned.
     */
    private void insertDisconnectedUnassignedMiddleBandStateTransitions(Profile profile) {
        State disconnectedUnassignedMiddleBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State disconnectedUnassignedTopBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State disconnectedAssignedMiddleBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);
        State connectedUnassignedMiddleBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State disconnectedUnassignedLowerBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(disconnectedUnassignedMiddleBand, disconnectedUnassignedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(disconnectedUnassignedMiddleBand, disconnectedAssignedMiddleBand, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(disconnectedUnassignedMiddleBand, disconnectedAssignedMiddleBand, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
        arcs.add(new Transition(disconnectedUnassignedMiddleBand, connectedUnassignedMiddleBand, SystemEvent.CHARGER_PRESENT_CHARGING));
        arcs.add(new Transition(disconnectedUnassignedMiddleBand, connectedUnassignedMiddleBand, SystemEvent.CHARGER_PRESENT_COMPLETE));
        arcs.add(new Transition(disconnectedUnassignedMiddleBand, connectedUnassignedMiddleBand, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(disconnectedUnassignedMiddleBand, disconnectedUnassignedLowerBand, getLowerBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredDisconnectedMiddleBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_MIDDLE_BAND);
            arcs.add(new Transition(disconnectedUnassignedMiddleBand, servicingRequiredDisconnectedMiddleBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Disconnected, assigned, middle band: the state holding the middle-band actions (RED3 solid,
     * GREEN3 dimmed). Band events lead to the top or lower disconnected-assigned states, which
     * hold their own LED patterns.
     */
    private void insertDisconnectedAssignedMiddleBandStateTransitions(Profile profile) {
        State disconnectedAssignedMiddleBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);
        State disconnectedAssignedTopBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State disconnectedUnassignedMiddleBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State connectedAssignedMiddleBand = getState(States.CONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);
        State disconnectedAssignedLowerBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(disconnectedAssignedMiddleBand, disconnectedAssignedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(disconnectedAssignedMiddleBand, disconnectedUnassignedMiddleBand, SystemEvent.OPERATOR_UNASSIGNED));
        // A self-loop on the refresh user event, as in the other two disconnected-assigned states.
        arcs.add(new Transition(disconnectedAssignedMiddleBand, disconnectedAssignedMiddleBand, UserEvent.REFRESH_BATTERY_STATUS));
        arcs.add(new Transition(disconnectedAssignedMiddleBand, connectedAssignedMiddleBand, SystemEvent.CHARGER_PRESENT_CHARGING));
        arcs.add(new Transition(disconnectedAssignedMiddleBand, connectedAssignedMiddleBand, SystemEvent.CHARGER_PRESENT_COMPLETE));
        arcs.add(new Transition(disconnectedAssignedMiddleBand, connectedAssignedMiddleBand, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(disconnectedAssignedMiddleBand, disconnectedAssignedLowerBand, getLowerBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredDisconnectedMiddleBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_MIDDLE_BAND);
            arcs.add(new Transition(disconnectedAssignedMiddleBand, servicingRequiredDisconnectedMiddleBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Servicing, connected, middle band. Band events stay within the connected servicing states,
     * USB_DISCONNECTED switches to the disconnected servicing state, and SERVICING_NOT_REQUIRED
     * returns to connected-unassigned middle.
     */
    private void insertServicingRequiredConnectedMiddleBandStateTransitions(Profile profile) {
        State servicingRequiredConnectedMiddleBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_MIDDLE_BAND);
        State servicingRequiredConnectedTopBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_TOP_BAND);
        State servicingRequiredDisconnectedMiddleBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_MIDDLE_BAND);
        State connectedUnassignedMiddleBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State servicingRequiredConnectedLowerBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(servicingRequiredConnectedMiddleBand, servicingRequiredConnectedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(servicingRequiredConnectedMiddleBand, servicingRequiredDisconnectedMiddleBand, SystemEvent.USB_DISCONNECTED));
        arcs.add(new Transition(servicingRequiredConnectedMiddleBand, connectedUnassignedMiddleBand, SystemEvent.SERVICING_NOT_REQUIRED));
        arcs.add(new Transition(servicingRequiredConnectedMiddleBand, servicingRequiredConnectedLowerBand, getLowerBandEvent(profile)));
    }

    /**
     * Servicing, disconnected, middle band. USB_CONNECTED switches to connected servicing, and
     * clearing the servicing condition returns to disconnected-unassigned middle.
     */
    private void insertServicingRequiredDisconnectedMiddleBandStateTransitions(Profile profile) {
        State servicingRequiredDisconnectedMiddleBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_MIDDLE_BAND);
        State servicingRequiredDisconnectedTopBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_TOP_BAND);
        State servicingRequiredConnectedMiddleBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_MIDDLE_BAND);
        State disconnectedUnassignedMiddleBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);
        State servicingRequiredDisconnectedLowerBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(servicingRequiredDisconnectedMiddleBand, servicingRequiredDisconnectedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(servicingRequiredDisconnectedMiddleBand, servicingRequiredConnectedMiddleBand, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(servicingRequiredDisconnectedMiddleBand, disconnectedUnassignedMiddleBand, SystemEvent.SERVICING_NOT_REQUIRED));
        arcs.add(new Transition(servicingRequiredDisconnectedMiddleBand, servicingRequiredDisconnectedLowerBand, getLowerBandEvent(profile)));
    }

    /**
     * Locked, lower band. Band arcs lead to locked top and middle, and the exits keep the lower
     * band.
     */
    private void insertLockedLowerBandStateTransitions(Profile profile) {
        State lockedLowerBand = getState(States.LOCKED_LOWER_BAND);
        State lockedTopBand = getState(States.LOCKED_TOP_BAND);
        State lockedMiddleBand = getState(States.LOCKED_MIDDLE_BAND);
        State disconnectedUnassignedLowerBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);
        State connectedAssignedLowerBand = getState(States.CONNECTED_ASSIGNED_BATTERY_LOWER_BAND);
        State connectedUnassignedLowerBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);

        arcs.add(new Transition(lockedLowerBand, lockedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(lockedLowerBand, lockedMiddleBand, getMiddleBandEvent(profile)));
        arcs.add(new Transition(lockedLowerBand, disconnectedUnassignedLowerBand, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(lockedLowerBand, connectedAssignedLowerBand, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(lockedLowerBand, connectedAssignedLowerBand, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
        arcs.add(new Transition(lockedLowerBand, connectedUnassignedLowerBand, SystemEvent.OPERATOR_UNASSIGNED));
        if (profile.servicingSupported()) {
            State servicingRequiredDisconnectedLowerBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_LOWER_BAND);
            arcs.add(new Transition(lockedLowerBand, servicingRequiredDisconnectedLowerBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Connected, unassigned, lower band. Band arcs go up to top or middle, and the other arcs
     * mirror the top and middle versions.
     */
    private void insertConnectedUnassignedLowerBandStateTransitions(Profile profile) {
        State connectedUnassignedLowerBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);
        State connectedUnassignedTopBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State connectedAssignedLowerBand = getState(States.CONNECTED_ASSIGNED_BATTERY_LOWER_BAND);
        State disconnectedUnassignedLowerBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);
        State connectedUnassignedMiddleBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);

        arcs.add(new Transition(connectedUnassignedLowerBand, connectedUnassignedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(connectedUnassignedLowerBand, connectedAssignedLowerBand, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(connectedUnassignedLowerBand, connectedAssignedLowerBand, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
        arcs.add(new Transition(connectedUnassignedLowerBand, disconnectedUnassignedLowerBand, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(connectedUnassignedLowerBand, connectedUnassignedMiddleBand, getMiddleBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredConnectedLowerBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_LOWER_BAND);
            arcs.add(new Transition(connectedUnassignedLowerBand, servicingRequiredConnectedLowerBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Connected, assigned, lower band. CHARGER_NOT_PRESENT leads into the lower band's LED-bearing
     * disconnected-assigned state.
     */
    private void insertConnectedAssignedLowerBandStateTransitions(Profile profile) {
        State connectedAssignedLowerBand = getState(States.CONNECTED_ASSIGNED_BATTERY_LOWER_BAND);
        State connectedAssignedTopBand = getState(States.CONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State connectedUnassignedLowerBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);
        State disconnectedAssignedLowerBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_LOWER_BAND);
        State connectedAssignedMiddleBand = getState(States.CONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);

        arcs.add(new Transition(connectedAssignedLowerBand, connectedAssignedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(connectedAssignedLowerBand, connectedUnassignedLowerBand, SystemEvent.OPERATOR_UNASSIGNED));
        arcs.add(new Transition(connectedAssignedLowerBand, disconnectedAssignedLowerBand, SystemEvent.CHARGER_NOT_PRESENT));
        arcs.add(new Transition(connectedAssignedLowerBand, connectedAssignedMiddleBand, getMiddleBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredConnectedLowerBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_LOWER_BAND);
            arcs.add(new Transition(connectedAssignedLowerBand, servicingRequiredConnectedLowerBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Disconnected, unassigned, lower band. Assignment leads to the state with the lower-band
     * actions, and any presence event reconnects while the state stays unassigned.
     */
    private void insertDisconnectedUnassignedLowerBandStateTransitions(Profile profile) {
        State disconnectedUnassignedLowerBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);
        State disconnectedUnassignedTopBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_TOP_BAND);
        State disconnectedAssignedLowerBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_LOWER_BAND);
        State connectedUnassignedLowerBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);
        State disconnectedUnassignedMiddleBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_MIDDLE_BAND);

        arcs.add(new Transition(disconnectedUnassignedLowerBand, disconnectedUnassignedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(disconnectedUnassignedLowerBand, disconnectedAssignedLowerBand, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(disconnectedUnassignedLowerBand, disconnectedAssignedLowerBand, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
        arcs.add(new Transition(disconnectedUnassignedLowerBand, connectedUnassignedLowerBand, SystemEvent.CHARGER_PRESENT_CHARGING));
        arcs.add(new Transition(disconnectedUnassignedLowerBand, connectedUnassignedLowerBand, SystemEvent.CHARGER_PRESENT_COMPLETE));
        arcs.add(new Transition(disconnectedUnassignedLowerBand, connectedUnassignedLowerBand, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(disconnectedUnassignedLowerBand, disconnectedUnassignedMiddleBand, getMiddleBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredDisconnectedLowerBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_LOWER_BAND);
            arcs.add(new Transition(disconnectedUnassignedLowerBand, servicingRequiredDisconnectedLowerBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Disconnected, assigned, lower band: the state holding the lower-band actions (RED3 solid,
     * GREEN3 cleared). Example: BATTERY_OK on a pre-threshold schema, or BATTERY_STATUS_BAND_TOP
     * otherwise, moves it to DISCONNECTED_ASSIGNED_BATTERY_TOP_BAND.
     */
    private void insertDisconnectedAssignedLowerBandStateTransitions(Profile profile) {
        State disconnectedAssignedLowerBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_LOWER_BAND);
        State disconnectedAssignedTopBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_TOP_BAND);
        State disconnectedUnassignedLowerBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);
        State connectedAssignedLowerBand = getState(States.CONNECTED_ASSIGNED_BATTERY_LOWER_BAND);
        State disconnectedAssignedMiddleBand = getState(States.DISCONNECTED_ASSIGNED_BATTERY_MIDDLE_BAND);

        arcs.add(new Transition(disconnectedAssignedLowerBand, disconnectedAssignedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(disconnectedAssignedLowerBand, disconnectedUnassignedLowerBand, SystemEvent.OPERATOR_UNASSIGNED));
        // A self-loop on REFRESH_BATTERY_STATUS, matching the other two bands.
        arcs.add(new Transition(disconnectedAssignedLowerBand, disconnectedAssignedLowerBand, UserEvent.REFRESH_BATTERY_STATUS));
        arcs.add(new Transition(disconnectedAssignedLowerBand, connectedAssignedLowerBand, SystemEvent.CHARGER_PRESENT_CHARGING));
        arcs.add(new Transition(disconnectedAssignedLowerBand, connectedAssignedLowerBand, SystemEvent.CHARGER_PRESENT_COMPLETE));
        arcs.add(new Transition(disconnectedAssignedLowerBand, connectedAssignedLowerBand, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(disconnectedAssignedLowerBand, disconnectedAssignedMiddleBand, getMiddleBandEvent(profile)));
        if (profile.servicingSupported()) {
            State servicingRequiredDisconnectedLowerBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_LOWER_BAND);
            arcs.add(new Transition(disconnectedAssignedLowerBand, servicingRequiredDisconnectedLowerBand, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Servicing, connected, lower band. Band events move among the connected servicing states,
     * USB_DISCONNECTED switches connection, and SERVICING_NOT_REQUIRED exits to
     * connected-unassigned lower.
     */
    private void insertServicingRequiredConnectedLowerBandStateTransitions(Profile profile) {
        State servicingRequiredConnectedLowerBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_LOWER_BAND);
        State servicingRequiredConnectedTopBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_TOP_BAND);
        State servicingRequiredDisconnectedLowerBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_LOWER_BAND);
        State connectedUnassignedLowerBand = getState(States.CONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);
        State servicingRequiredConnectedMiddleBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_MIDDLE_BAND);

        arcs.add(new Transition(servicingRequiredConnectedLowerBand, servicingRequiredConnectedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(servicingRequiredConnectedLowerBand, servicingRequiredDisconnectedLowerBand, SystemEvent.USB_DISCONNECTED));
        arcs.add(new Transition(servicingRequiredConnectedLowerBand, connectedUnassignedLowerBand, SystemEvent.SERVICING_NOT_REQUIRED));
        arcs.add(new Transition(servicingRequiredConnectedLowerBand, servicingRequiredConnectedMiddleBand, getMiddleBandEvent(profile)));
    }

    /**
     * Servicing, disconnected, lower band. It completes the six servicing builders, which run only
     * when the profile supports servicing.
     */
    private void insertServicingRequiredDisconnectedLowerBandStateTransitions(Profile profile) {
        State servicingRequiredDisconnectedLowerBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_LOWER_BAND);
        State servicingRequiredDisconnectedTopBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_TOP_BAND);
        State servicingRequiredConnectedLowerBand = getState(States.SERVICING_REQUIRED_CONNECTED_BATTERY_LOWER_BAND);
        State disconnectedUnassignedLowerBand = getState(States.DISCONNECTED_UNASSIGNED_BATTERY_LOWER_BAND);
        State servicingRequiredDisconnectedMiddleBand = getState(States.SERVICING_REQUIRED_DISCONNECTED_BATTERY_MIDDLE_BAND);

        arcs.add(new Transition(servicingRequiredDisconnectedLowerBand, servicingRequiredDisconnectedTopBand, getTopBandEvent(profile)));
        arcs.add(new Transition(servicingRequiredDisconnectedLowerBand, servicingRequiredConnectedLowerBand, SystemEvent.USB_CONNECTED));
        arcs.add(new Transition(servicingRequiredDisconnectedLowerBand, disconnectedUnassignedLowerBand, SystemEvent.SERVICING_NOT_REQUIRED));
        arcs.add(new Transition(servicingRequiredDisconnectedLowerBand, servicingRequiredDisconnectedMiddleBand, getMiddleBandEvent(profile)));
    }

    /**
     * The three band-event getters share one schema test, so every band arc in a model uses the
     * same event family. Pre-threshold schemas use BATTERY_OK, BATTERY_LOW and BATTERY_CRITICAL
     * for top, middle and lower. Newer schemas use BATTERY_STATUS_BAND_TOP, BATTERY_STATUS_BAND_1
     * and BATTERY_STATUS_BAND_2.
     */
    private SystemEvent getTopBandEvent(Profile profile){
        return (profile.schemaVersion.isPreBatteryThresholdConfig()) ? SystemEvent.BATTERY_OK : SystemEvent.BATTERY_STATUS_BAND_TOP;
    }

    /**
     * Middle-band event. Example: with a pre-threshold schema, BATTERY_LOW moves
     * CONNECTED_ASSIGNED_BATTERY_TOP_BAND to the middle band. With a newer schema, only
     * BATTERY_STATUS_BAND_1 makes that move.
     */
    private SystemEvent getMiddleBandEvent(Profile profile){
        return (profile.schemaVersion.isPreBatteryThresholdConfig()) ? SystemEvent.BATTERY_LOW : SystemEvent.BATTERY_STATUS_BAND_1;
    }

    /**
     * Lower-band event, chosen by the same schema test as the other two getters.
     */
    private SystemEvent getLowerBandEvent(Profile profile){
        return (profile.schemaVersion.isPreBatteryThresholdConfig()) ? SystemEvent.BATTERY_CRITICAL : SystemEvent.BATTERY_STATUS_BAND_2;
    }

    /**
     * Builds the top-band LED pattern for VB400. Each call returns a new list; any other layout
     * throws. Because insertStates calls this method unconditionally, a non-VB400 profile cannot
     * finish construction.
     */
    private List<Action> getTopBandActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        if (profile.layout == DeviceUiLayout.VB400) {
            actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED3, profile));   // ensure the red LED is off
            // GREEN3 on solid, with RED3 cleared just before, gives a green-only indication for
            // the top band.
            actions.add(new AnimateLedAction(Vb400Led.GREEN3, AnimationLibrary.AnimationName.SOLID));
            return actions;
        }
        // Reached for every layout except VB400, including layouts that passed
        // isUiLayoutSupported.
        throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    /**
     * Builds the middle-band pattern for VB400: RED3 solid and GREEN3 dimmed. Both LEDs are set,
     * so the pattern does not depend on what an earlier state left lit.
     */
    private List<Action> getMiddleBandActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        if (profile.layout == DeviceUiLayout.VB400) {
            actions.add(new AnimateLedAction(Vb400Led.RED3, AnimationLibrary.AnimationName.SOLID));
            actions.add(new AnimateLedAction(Vb400Led.GREEN3, AnimationLibrary.AnimationName.SOLID_DIMMED));
            return actions;
        }
        throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    /**
     * Builds the lower-band pattern for VB400: RED3 solid and GREEN3 cleared, giving a red-only
     * indication.
     */
    private List<Action> getLowerBandActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        if (profile.layout == DeviceUiLayout.VB400) {
            actions.add(new AnimateLedAction(Vb400Led.RED3, AnimationLibrary.AnimationName.SOLID));
            actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN3, profile));   // ensure the green LED is off
            return actions;
        }
        throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }

    /**
     * Clears both RED3 and GREEN3. It is supplied as the second action list of each
     * disconnected-assigned state, so those two LEDs can be turned off together. Like the band
     * builders, it throws for any layout other than VB400.
     */
    private List<Action> getClearStatusLedGroupActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        if (profile.layout == DeviceUiLayout.VB400) {
            actions.add(ClearLedAnimationAction.getAction(Vb400Led.RED3, profile));
            actions.add(ClearLedAnimationAction.getAction(Vb400Led.GREEN3, profile));
            return actions;
        }
        throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
    }
}
