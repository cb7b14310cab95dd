/*
 * Builds a state machine that drives the network indicator LED from network system events, shaped
 * by the device profile. The constructor adds every state first and only then the transitions,
 * because each transition method looks its endpoints up by name with getState. Three profile
 * checks decide which optional states exist: disable support adds DISABLED, newer networking
 * schemas add AWAITING_CONNECTION, and servicing support adds SERVICING_REQUIRED. The transition
 * methods repeat the same checks, so they only look up states that were added. All LED work
 * happens in state entry and exit actions chosen per layout; the transitions built here carry no
 * actions.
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
import com.albenex.pss.uifsm.actions.SetLedBrightnessAction;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.Vb300Led;
import com.albenex.pss.uifsm.definitions.Vb400Led;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatusModel extends OperationalModel {
    /**
     * Keys passed to State and getState. A constant listed here has no state in the machine unless
     * its add method runs, which for three of them depends on the profile.
     */
    private enum StateName {
        DISABLED,
        DISCONNECTED,
        SCANNING,
        CONNECTING,
        AWAITING_CONNECTION,
        CONNECTED,
        SERVICING_REQUIRED
    }

    /**
     * The order of these two calls matters: addTransitions resolves every endpoint through
     * getState, so the states must already be in the list.
     */
    public NetworkStatusModel(Profile profile) {
        super("Network Status");
        addStates(profile);
        addTransitions(profile);
    }

    private void addStates(Profile profile) {
        // DISABLED exists only when the profile needs network status to be switchable, and every
        // arc into or out of it is gated by this same check.
        if (profile.networkStatusDisableRequired()) {
            addDisabledState(profile);
        }
        addDisconnectedState(profile);
        addScanningState(profile);
        addConnectingState(profile);
        // Schemas flagged as pre-augmented networking events get no AWAITING_CONNECTION state, so
        // in those machines NETWORK_AWAITING_CONNECTIONS has no arc at all.
        if (!profile.schemaVersion.isPreAugmentedNetworkingEvents()) {
            addAwaitingConnectionState(profile);
        }
        addConnectedState(profile);
        if (profile.servicingSupported()) {
            addServicingRequiredState(profile);
        }
    }

    /**
     * DISABLED and DISCONNECTED get the same kind of entry and exit lists, so both show the idle
     * LED picture: animation cleared and, on VB400, RED1 at full normal brightness.
     */
    private void addDisabledState(Profile profile) {
        states.add(new State(StateName.DISABLED, getStateClearedEntryActions(profile), getStateClearExitActions(profile)));
    }

    private void addDisconnectedState(Profile profile) {
        // The only state in this model built with the boolean flag set.
        states.add(new State(StateName.DISCONNECTED, true, getStateClearedEntryActions(profile), getStateClearExitActions(profile)));
    }

    private void addScanningState(Profile profile) {
        State s = new State(StateName.SCANNING);
        // Layouts other than VB300 and VB400 match no case and leave the state with no entry
        // action. A null layout throws NullPointerException, as any switch on a null enum does.
        switch (profile.layout) {
            case VB300:
                // The animation alone tells the stages apart: BLINK for scanning, FAST_BLINK for
                // connecting and awaiting connection, SOLID for connected. VB300 animates its
                // NETWORK LED, VB400 its BLUE1 LED.
                s.addEntryAction(new AnimateLedAction(Vb300Led.NETWORK, AnimationLibrary.AnimationName.BLINK));
                break;
            case VB400:
                s.addEntryAction(new AnimateLedAction(Vb400Led.BLUE1, AnimationLibrary.AnimationName.BLINK));
                break;
        }
        states.add(s);
    }

    private void addConnectingState(Profile profile) {
        State s = new State(StateName.CONNECTING);
        switch (profile.layout) {
            case VB300:
                s.addEntryAction(new AnimateLedAction(Vb300Led.NETWORK, AnimationLibrary.AnimationName.FAST_BLINK));
                break;
            case VB400:
                s.addEntryAction(new AnimateLedAction(Vb400Led.BLUE1, AnimationLibrary.AnimationName.FAST_BLINK));
                break;
        }
        states.add(s);
    }

    private void addAwaitingConnectionState(Profile profile) {
        // Shows the same FAST_BLINK as CONNECTING, so on the LED the two look alike; they differ
        // only in which events lead out of them.
        State s = new State(StateName.AWAITING_CONNECTION);
        switch (profile.layout) {
            case VB300:
                s.addEntryAction(new AnimateLedAction(Vb300Led.NETWORK, AnimationLibrary.AnimationName.FAST_BLINK));
                break;
            case VB400:
                s.addEntryAction(new AnimateLedAction(Vb400Led.BLUE1, AnimationLibrary.AnimationName.FAST_BLINK));
                break;
        }
        states.add(s);
    }

    private void addConnectedState(Profile profile) {
        State s = new State(StateName.CONNECTED);
        switch (profile.layout) {
            case VB300:
                s.addEntryAction(new AnimateLedAction(Vb300Led.NETWORK, AnimationLibrary.AnimationName.SOLID));
                break;
            case VB400:
                s.addEntryAction(new AnimateLedAction(Vb400Led.BLUE1, AnimationLibrary.AnimationName.SOLID));
                break;
        }
        states.add(s);
    }

    /**
     * Built with no entry or exit actions, so entering it starts no LED animation of its own.
     */
    private void addServicingRequiredState(Profile profile) {
        states.add(new State(StateName.SERVICING_REQUIRED));
    }

    /**
     * Uses the same gates, in the same order, as addStates. Each method adds only the arcs that
     * leave one state.
     */
    private void addTransitions(Profile profile) {
        if (profile.networkStatusDisableRequired()) {
            addDisabledStateTransitions(profile);
        }
        addDisconnectedStateTransitions(profile);
        addScanningStateTransitions(profile);
        addConnectingStateTransitions(profile);
        if(!profile.schemaVersion.isPreAugmentedNetworkingEvents()) {
            addAwaitingConnectionStateTransitions(profile);
        }
        addConnectedStateTransitions(profile);

        if (profile.servicingSupported()) {
            addServicingRequiredStateTransitions(profile);
        }
    }

    /**
     * DISABLED has a single outgoing arc: NETWORK_STATUS_ENABLED returns to DISCONNECTED, never
     * straight to a connected stage.
     */
    private void addDisabledStateTransitions(Profile profile) {
        State disabled = getState(StateName.DISABLED);
        State disconnected = getState(StateName.DISCONNECTED);
        arcs.add(new Transition(disabled, disconnected, SystemEvent.NETWORK_STATUS_ENABLED));
    }

    /**
     * From DISCONNECTED any reported network stage can be entered directly. For example,
     * NETWORK_CONNECTED jumps straight to CONNECTED without passing through SCANNING or
     * CONNECTING. NETWORK_IDLE and SYSTEM_POWERED_OFF, which lead the other states back here, get
     * no arc from this state.
     */
    private void addDisconnectedStateTransitions(Profile profile) {
        State disconnected = getState(StateName.DISCONNECTED);
        State scanning = getState(StateName.SCANNING);
        State connecting = getState(StateName.CONNECTING);
        State connected = getState(StateName.CONNECTED);

        if (profile.networkStatusDisableRequired()) {
            State disabled = getState(StateName.DISABLED);
            arcs.add(new Transition(disconnected, disabled, SystemEvent.NETWORK_STATUS_DISABLED));
        }
        arcs.add(new Transition(disconnected, scanning, SystemEvent.NETWORK_SCANNING));
        arcs.add(new Transition(disconnected, connecting, SystemEvent.NETWORK_CONNECTING));
        arcs.add(new Transition(disconnected, connected, SystemEvent.NETWORK_CONNECTED));
        if(!profile.schemaVersion.isPreAugmentedNetworkingEvents()) {
            State awaitingConnections = getState(StateName.AWAITING_CONNECTION);
            arcs.add(new Transition(disconnected, awaitingConnections, SystemEvent.NETWORK_AWAITING_CONNECTIONS));
        }
        if (profile.servicingSupported()) {
            State servicingRequired = getState(StateName.SERVICING_REQUIRED);
            arcs.add(new Transition(disconnected, servicingRequired, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * SCANNING has no arc to AWAITING_CONNECTION, so it can reach that state only by way of
     * DISCONNECTED or CONNECTED.
     */
    private void addScanningStateTransitions(Profile profile) {
        State scanning = getState(StateName.SCANNING);
        State disconnected = getState(StateName.DISCONNECTED);
        State connecting = getState(StateName.CONNECTING);
        State connected = getState(StateName.CONNECTED);

        if (profile.networkStatusDisableRequired()) {
            State disabled = getState(StateName.DISABLED);
            arcs.add(new Transition(scanning, disabled, SystemEvent.NETWORK_STATUS_DISABLED));
        }
        arcs.add(new Transition(scanning, connecting, SystemEvent.NETWORK_CONNECTING));
        arcs.add(new Transition(scanning, connected, SystemEvent.NETWORK_CONNECTED));
        // NETWORK_IDLE and, on schemas not flagged as pre-power-off status, SYSTEM_POWERED_OFF
        // both lead back to DISCONNECTED. The two events share one target.
        arcs.add(new Transition(scanning, disconnected, SystemEvent.NETWORK_IDLE));

        if(!profile.schemaVersion.isPreSystemPowerOffStatus()) {
            arcs.add(new Transition(scanning, disconnected, SystemEvent.SYSTEM_POWERED_OFF));
        }

        if (profile.servicingSupported()) {
            State servicingRequired = getState(StateName.SERVICING_REQUIRED);
            arcs.add(new Transition(scanning, servicingRequired, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Mirrors the scanning arcs with SCANNING and CONNECTING swapped, so the machine can move back
     * and forth between the two stages.
     */
    private void addConnectingStateTransitions(Profile profile) {
        State connecting = getState(StateName.CONNECTING);
        State disconnected = getState(StateName.DISCONNECTED);
        State scanning = getState(StateName.SCANNING);
        State connected = getState(StateName.CONNECTED);

        if (profile.networkStatusDisableRequired()) {
            State disabled = getState(StateName.DISABLED);
            arcs.add(new Transition(connecting, disabled, SystemEvent.NETWORK_STATUS_DISABLED));
        }
        arcs.add(new Transition(connecting, scanning, SystemEvent.NETWORK_SCANNING));
        arcs.add(new Transition(connecting, connected, SystemEvent.NETWORK_CONNECTED));
        arcs.add(new Transition(connecting, disconnected, SystemEvent.NETWORK_IDLE));

        if (!profile.schemaVersion.isPreSystemPowerOffStatus()) {
            arcs.add(new Transition(connecting, disconnected, SystemEvent.SYSTEM_POWERED_OFF));
        }

        if (profile.servicingSupported()) {
            State servicingRequired = getState(StateName.SERVICING_REQUIRED);
            arcs.add(new Transition(connecting, servicingRequired, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * Runs only when AWAITING_CONNECTION exists. That state has no arcs to SCANNING or CONNECTING:
     * it can only drop to DISCONNECTED, move on to CONNECTED, or leave for DISABLED or
     * SERVICING_REQUIRED.
     */
    private void addAwaitingConnectionStateTransitions(Profile profile) {
        State awaitingConnection = getState(StateName.AWAITING_CONNECTION);
        State disconnected = getState(StateName.DISCONNECTED);
        State connected = getState(StateName.CONNECTED);

        if (profile.networkStatusDisableRequired()) {
            State disabled = getState(StateName.DISABLED);
            arcs.add(new Transition(awaitingConnection, disabled, SystemEvent.NETWORK_STATUS_DISABLED));
        }

        arcs.add(new Transition(awaitingConnection, disconnected, SystemEvent.NETWORK_IDLE));
        arcs.add(new Transition(awaitingConnection, connected, SystemEvent.NETWORK_CONNECTED));
        arcs.add(new Transition(awaitingConnection, disconnected, SystemEvent.SYSTEM_POWERED_OFF));

        if (profile.servicingSupported()) {
            State servicingRequired = getState(StateName.SERVICING_REQUIRED);
            arcs.add(new Transition(awaitingConnection, servicingRequired, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * CONNECTED can fall back to any earlier stage. Each of those stages takes the event that
     * names it, and NETWORK_IDLE goes to DISCONNECTED.
     */
    private void addConnectedStateTransitions(Profile profile) {
        State connected = getState(StateName.CONNECTED);
        State disconnected = getState(StateName.DISCONNECTED);
        State scanning = getState(StateName.SCANNING);
        State connecting = getState(StateName.CONNECTING);

        if (profile.networkStatusDisableRequired()) {
            State disabled = getState(StateName.DISABLED);
            arcs.add(new Transition(connected, disabled, SystemEvent.NETWORK_STATUS_DISABLED));
        }

        // AWAITING_CONNECTION is reachable only from DISCONNECTED and CONNECTED, and only when it
        // exists.
        if(!profile.schemaVersion.isPreAugmentedNetworkingEvents()) {
            State awaitingConnection = getState(StateName.AWAITING_CONNECTION);
            arcs.add(new Transition(connected, awaitingConnection, SystemEvent.NETWORK_AWAITING_CONNECTIONS));
        }

        arcs.add(new Transition(connected, scanning, SystemEvent.NETWORK_SCANNING));
        arcs.add(new Transition(connected, connecting, SystemEvent.NETWORK_CONNECTING));
        arcs.add(new Transition(connected, disconnected, SystemEvent.NETWORK_IDLE));

        if (!profile.schemaVersion.isPreSystemPowerOffStatus()) {
            arcs.add(new Transition(connected, disconnected, SystemEvent.SYSTEM_POWERED_OFF));
        }

        if (profile.servicingSupported()) {
            State servicingRequired = getState(StateName.SERVICING_REQUIRED);
            arcs.add(new Transition(connected, servicingRequired, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * SERVICING_REQUIRED leaves only on SERVICING_NOT_REQUIRED and always goes to DISCONNECTED,
     * whichever state it was entered from. DISCONNECTED, SCANNING, CONNECTING, AWAITING_CONNECTION
     * and CONNECTED each have an arc into it. It has no NETWORK_STATUS_DISABLED arc.
     */
    private void addServicingRequiredStateTransitions(Profile profile) {
        State servicingRequired = getState(StateName.SERVICING_REQUIRED);
        State disconnected = getState(StateName.DISCONNECTED);
        arcs.add(new Transition(servicingRequired, disconnected, SystemEvent.SERVICING_NOT_REQUIRED));
    }

    /**
     * Builds a new list on each call, so DISABLED and DISCONNECTED never share a list object.
     * VB300 only clears the NETWORK LED animation through ClearLedAnimationAction.getAction. VB400
     * restores RED1 to the profile's normal brightness and clears BLUE1. Any other layout gets an
     * empty list.
     */
    private List<Action> getStateClearedEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        switch (profile.layout) {
            case VB300:
                actions.add(ClearLedAnimationAction.getAction(Vb300Led.NETWORK, profile));
                break;
            case VB400:
                actions.add(new SetLedBrightnessAction(Vb400Led.RED1, profile.normalMode.leds.brightness));
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.BLUE1, profile));
                break;
        }
        return actions;
    }

    /**
     * Only VB400 has an exit action; every other layout gets a new empty list.
     */
    private List<Action> getStateClearExitActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        switch (profile.layout) {
            // Integer division rounds down: a normal brightness of 255 gives 127, and 1 gives 0.
            case VB400:
                // Dim the RED1 LED to half brightness on leaving the DISABLED or DISCONNECTED states.
                actions.add(new SetLedBrightnessAction(Vb400Led.RED1, profile.normalMode.leds.brightness.intValue() / 2));
                break;
        }
        return actions;
    }
}
