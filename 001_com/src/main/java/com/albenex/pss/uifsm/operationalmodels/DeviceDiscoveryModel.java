/*
 * Builds a wireless device discovery state machine whose states run LED, tone and timer actions on
 * entry. The constructor first checks the layout, then registers the states and then the arcs
 * between them, since each arc builder fetches its states with getState. Connecting, pairing and
 * connected each come in two variants, so that the machine can return to either idle or connecting
 * afterwards. The servicing state and every arc into or out of it exist only when the profile
 * supports servicing. The idle, connecting and pairing entry builders throw for any layout other
 * than VB400, so construction succeeds only with that layout.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.AnimationLibrary;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.AnimateLedAction;
import com.albenex.pss.uifsm.actions.ClearLedAnimationAction;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.TimeBase;
import com.albenex.pss.uifsm.definitions.Vb400Led;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiscoveryModel extends OperationalModel {

    /**
     * The FROM_IDLE and FROM_CONNECTING variants share the same entry actions and differ only in
     * their outgoing arcs, which send each one back to IDLE or to CONNECTING respectively.
     */
    enum States {
        IDLE,
        CONNECTING,
        PAIRING_FROM_IDLE,
        PAIRING_FROM_CONNECTING,
        CONNECTED_FROM_IDLE,
        CONNECTED_FROM_CONNECTING,
        SERVICING_REQUIRED
    }

    /**
     * States must be inserted before transitions, because every transition builder looks its
     * endpoints up with getState.
     */
    public DeviceDiscoveryModel(Profile profile) {
        super("Device Discovery");

        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
        }

        insertStates(profile);
        insertTransitions(profile);
    }

    /**
     * Returns true for every layout except VB300 and XX00. Passing this check does not guarantee
     * construction: the idle, connecting and pairing entry builders still throw for any layout
     * other than VB400.
     */
    private boolean isUiLayoutSupported(DeviceUiLayout uiLayout) {
        if (uiLayout != DeviceUiLayout.VB300 && uiLayout != DeviceUiLayout.XX00) {
            return true;
        }
        return false;
    }

    /**
     * IDLE is the only state built with the true flag. Each variant pair gets its own action list
     * from a separate call, and SERVICING_REQUIRED is built with no entry actions.
     */
    private void insertStates(Profile profile) {
        states.add(new State(States.IDLE, true, getIdleStateEntryActions(profile), null));
        states.add(new State(States.CONNECTING, getConnectingStateEntryActions(profile), null));
        states.add(new State(States.CONNECTED_FROM_IDLE, getConnectedStateEntryActions(profile), null));
        states.add(new State(States.CONNECTED_FROM_CONNECTING, getConnectedStateEntryActions(profile), null));
        states.add(new State(States.PAIRING_FROM_IDLE, getPairingStateEntryActions(profile), null));
        states.add(new State(States.PAIRING_FROM_CONNECTING, getPairingStateEntryActions(profile), null));
        if (profile.servicingSupported()) {
            states.add(new State(States.SERVICING_REQUIRED));
        }
    }

    /**
     * Each servicing arc is guarded by the same servicingSupported check that decides whether
     * SERVICING_REQUIRED was inserted, so getState is never asked for a state that is absent.
     */
    private void insertTransitions(Profile profile) {
        insertIdleStateTransitions(profile);
        insertConnectingStateTransitions(profile);
        insertConnectedFromIdleStateTransitions(profile);
        insertConnectedFromConnectingStateTransitions(profile);
        insertPairingFromIdleStateTransitions(profile);
        insertPairingFromConnectingStateTransitions(profile);
        if (profile.servicingSupported()) {
            insertServicingRequiredStateTransitions(profile);
        }
    }

    /**
     * IDLE has no TIMEOUT arc, which matches its entry actions: it starts no timer.
     */
    private void insertIdleStateTransitions(Profile profile) {
        State idleState = getState(States.IDLE);
        State connectingState = getState(States.CONNECTING);
        State pairingFromIdleState = getState(States.PAIRING_FROM_IDLE);
        State connectedFromIdleState = getState(States.CONNECTED_FROM_IDLE);

        arcs.add(new Transition(idleState, connectingState, SystemEvent.WIRELESS_DEVICE_DISCOVERY_SCANNING));
        arcs.add(new Transition(idleState, pairingFromIdleState, SystemEvent.WIRELESS_DEVICE_PAIRING_STARTED));
        arcs.add(new Transition(idleState, connectedFromIdleState, SystemEvent.WIRELESS_DEVICE_CONNECTED));

        if (profile.servicingSupported()) {
            State servicingRequiredState = getState(States.SERVICING_REQUIRED);
            arcs.add(new Transition(idleState, servicingRequiredState, SystemEvent.SERVICING_REQUIRED));
        }
    }

    private void insertConnectingStateTransitions(Profile profile) {
        State connectingState = getState(States.CONNECTING);
        State idleState = getState(States.IDLE);
        State pairingFromConnectingState = getState(States.PAIRING_FROM_CONNECTING);
        State connectedFromConnectingState = getState(States.CONNECTED_FROM_CONNECTING);

        // The TIMEOUT self-loop keeps the machine in CONNECTING, whose entry actions start a 750
        // ms timer.
        arcs.add(new Transition(connectingState, connectingState, SystemEvent.TIMEOUT));
        // Discovery going idle, discovery being cancelled and system shutdown all drop CONNECTING
        // back to IDLE.
        arcs.add(new Transition(connectingState, idleState, SystemEvent.WIRELESS_DEVICE_DISCOVERY_IDLE));
        arcs.add(new Transition(connectingState, idleState, SystemEvent.WIRELESS_DEVICE_DISCOVERY_CANCELLED));
        arcs.add(new Transition(connectingState, idleState, SystemEvent.SYSTEM_SHUTTING_DOWN));
        arcs.add(new Transition(connectingState, pairingFromConnectingState, SystemEvent.WIRELESS_DEVICE_PAIRING_STARTED));
        arcs.add(new Transition(connectingState, connectedFromConnectingState, SystemEvent.WIRELESS_DEVICE_CONNECTED));

        if (profile.servicingSupported()) {
            State servicingRequiredState = getState(States.SERVICING_REQUIRED);
            arcs.add(new Transition(connectingState, servicingRequiredState, SystemEvent.SERVICING_REQUIRED));
        }
    }

    private void insertConnectedFromIdleStateTransitions(Profile profile) {
        State connectedFromIdleState = getState(States.CONNECTED_FROM_IDLE);
        State idleState = getState(States.IDLE);

        // CONNECTED_FROM_IDLE leaves only by TIMEOUT back to IDLE, or by the servicing arc below.
        // Its entry actions start a 400 ms timer.
        arcs.add(new Transition(connectedFromIdleState, idleState, SystemEvent.TIMEOUT));

        if (profile.servicingSupported()) {
            State servicingRequiredState = getState(States.SERVICING_REQUIRED);
            arcs.add(new Transition(connectedFromIdleState, servicingRequiredState, SystemEvent.SERVICING_REQUIRED));
        }
    }

    private void insertConnectedFromConnectingStateTransitions(Profile profile) {
        State connectedFromConnectingState = getState(States.CONNECTED_FROM_CONNECTING);
        State connectingState = getState(States.CONNECTING);
        State idleState = getState(States.IDLE);

        // Unlike the idle variant, a TIMEOUT here resumes CONNECTING; only DISCOVERY_IDLE sends it
        // back to IDLE.
        arcs.add(new Transition(connectedFromConnectingState, connectingState, SystemEvent.TIMEOUT));
        arcs.add(new Transition(connectedFromConnectingState, idleState, SystemEvent.WIRELESS_DEVICE_DISCOVERY_IDLE));

        if (profile.servicingSupported()) {
            State servicingRequiredState = getState(States.SERVICING_REQUIRED);
            arcs.add(new Transition(connectedFromConnectingState, servicingRequiredState, SystemEvent.SERVICING_REQUIRED));
        }
    }

    private void insertPairingFromIdleStateTransitions(Profile profile) {
        State pairingFromIdleState = getState(States.PAIRING_FROM_IDLE);
        State idleState = getState(States.IDLE);
        State pairingFromConnectingState = getState(States.PAIRING_FROM_CONNECTING);

        arcs.add(new Transition(pairingFromIdleState, pairingFromIdleState, SystemEvent.TIMEOUT));
        // Scanning starting mid-pairing switches to the connecting variant. For example, IDLE goes
        // to PAIRING_FROM_IDLE on PAIRING_STARTED, then to PAIRING_FROM_CONNECTING on SCANNING,
        // and finally to CONNECTING on PAIRING_FINISHED.
        arcs.add(new Transition(pairingFromIdleState, pairingFromConnectingState, SystemEvent.WIRELESS_DEVICE_DISCOVERY_SCANNING));
        // Finishing, failing, cancellation and shutdown all end pairing back in IDLE.
        arcs.add(new Transition(pairingFromIdleState, idleState, SystemEvent.WIRELESS_DEVICE_PAIRING_FINISHED));
        arcs.add(new Transition(pairingFromIdleState, idleState, SystemEvent.WIRELESS_DEVICE_PAIRING_FAILED));
        arcs.add(new Transition(pairingFromIdleState, idleState, SystemEvent.WIRELESS_DEVICE_DISCOVERY_CANCELLED));
        arcs.add(new Transition(pairingFromIdleState, idleState, SystemEvent.SYSTEM_SHUTTING_DOWN));

        if (profile.servicingSupported()) {
            State servicingRequiredState = getState(States.SERVICING_REQUIRED);
            arcs.add(new Transition(pairingFromIdleState, servicingRequiredState, SystemEvent.SERVICING_REQUIRED));
        }
    }

    private void insertPairingFromConnectingStateTransitions(Profile profile) {
        State pairingFromConnectingState = getState(States.PAIRING_FROM_CONNECTING);
        State pairingFromIdleState = getState(States.PAIRING_FROM_IDLE);
        State connectingState = getState(States.CONNECTING);
        State idleState = getState(States.IDLE);

        arcs.add(new Transition(pairingFromConnectingState, pairingFromConnectingState, SystemEvent.TIMEOUT));
        // The mirror of the SCANNING arc in the idle variant: if discovery goes idle during
        // pairing, the machine moves to PAIRING_FROM_IDLE.
        arcs.add(new Transition(pairingFromConnectingState, pairingFromIdleState, SystemEvent.WIRELESS_DEVICE_DISCOVERY_IDLE));
        // Pairing that finishes or fails resumes CONNECTING, while cancellation and shutdown skip
        // straight to IDLE.
        arcs.add(new Transition(pairingFromConnectingState, connectingState, SystemEvent.WIRELESS_DEVICE_PAIRING_FINISHED));
        arcs.add(new Transition(pairingFromConnectingState, connectingState, SystemEvent.WIRELESS_DEVICE_PAIRING_FAILED));
        arcs.add(new Transition(pairingFromConnectingState, idleState, SystemEvent.WIRELESS_DEVICE_DISCOVERY_CANCELLED));
        arcs.add(new Transition(pairingFromConnectingState, idleState, SystemEvent.SYSTEM_SHUTTING_DOWN));

        if (profile.servicingSupported()) {
            State servicingRequiredState = getState(States.SERVICING_REQUIRED);
            arcs.add(new Transition(pairingFromConnectingState, servicingRequiredState, SystemEvent.SERVICING_REQUIRED));
        }
    }

    /**
     * SERVICING_REQUIRED has a single exit, SERVICING_NOT_REQUIRED, which returns to IDLE.
     */
    private void insertServicingRequiredStateTransitions(Profile profile) {
        State servicingRequiredState = getState(States.SERVICING_REQUIRED);
        State idleState = getState(States.IDLE);

        arcs.add(new Transition(servicingRequiredState, idleState, SystemEvent.SERVICING_NOT_REQUIRED));
    }

    /**
     * Clears the BLUE3 animation that the connecting and pairing entry actions start. The SILENCE
     * tone is queued only when audio output is available.
     */
    private static List<Action> getIdleStateEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        switch (profile.layout) {
            case VB400:
                actions.add(ClearLedAnimationAction.getAction(Vb400Led.BLUE3, profile));
                if (profile.audioOutputAvailable()) {
                    actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.SILENCE));
                }
                break;
            default:
                throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
        }

        return actions;
    }

    private static List<Action> getConnectingStateEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        // The timer is added before the layout switch, so it is the first entry action; it runs
        // for 750 ms.
        actions.add(new StartTimerAction(750, TimeBase.MILLISECONDS));

        switch (profile.layout) {
            case VB400:
                actions.add(new AnimateLedAction(Vb400Led.BLUE3, AnimationLibrary.AnimationName.FAST_THROB));
                if (profile.audioOutputAvailable()) {
                    actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.WIRELESS_DEVICES_CONNECTING));
                }
                break;
            default:
                throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
        }

        return actions;
    }

    private static List<Action> getPairingStateEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();

        // Pairing uses a 200 ms timer and a fast blink, where connecting uses 750 ms and a throb.
        actions.add(new StartTimerAction(200, TimeBase.MILLISECONDS));

        switch (profile.layout) {
            case VB400:
                actions.add(new AnimateLedAction(Vb400Led.BLUE3, AnimationLibrary.AnimationName.FAST_BLINK));
                if (profile.audioOutputAvailable()) {
                    actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.WIRELESS_DEVICES_PAIRING));
                }
                break;
            default:
                throw new RuntimeException("No Implementation for layout: " + profile.layout.name());
        }

        return actions;
    }

    /**
     * Has no layout switch, so unlike the other entry builders it never throws. It adds no LED
     * action: only a 400 ms timer, plus the connected tone when audio is available.
     */
    private static List<Action> getConnectedStateEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<>();
        actions.add(new StartTimerAction(400, TimeBase.MILLISECONDS));
        if (profile.audioOutputAvailable()) {
            actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.WIRELESS_DEVICE_CONNECTED));
        }
        return actions;
    }
}
