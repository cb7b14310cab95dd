/*
 * Tracks the USB link in three states and plays a tone only on the direct DISCONNECTED to
 * CONNECTED and CONNECTED to DISCONNECTED moves. A CONFIG_REINITIALIZED event while disconnected
 * moves the machine to RECONFIGURATION, which the next USB_CONNECTED or USB_DISCONNECTED leaves
 * without any action. All three states are added before any transition because the transition
 * methods look states up with getState.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.definitions.SystemEvent;

public class UsbStatusModel extends OperationalModel {
  private enum StateName {
    DISCONNECTED,
    CONNECTED,
    RECONFIGURATION
  }

  public UsbStatusModel(Profile profile) {

    super("USB Status");

    insertStates(profile);
    insertTransitions(profile);
  }

  private void insertStates(Profile profile) {
    addDisconnectedState(profile);
    addConnectedState(profile);
    addReconfigurationState(profile);
  }

  private void insertTransitions(Profile profile) {
    addDisconnectedStateTransitions(profile);
    // The transition methods run in a different order from the states. All three states already
    // exist by then, and each method adds arcs from a different source state.
    addReconfigurationStateTransitions(profile);
    addConnectedStateTransitions(profile);
  }

  private void addDisconnectedState(Profile profile) {
    states.add(new State(StateName.DISCONNECTED, true));
  }

  private void addConnectedState(Profile profile) {
    states.add(new State(StateName.CONNECTED));
  }

  private void addReconfigurationState(Profile profile) {
    states.add(new State(StateName.RECONFIGURATION));
  }

  private void addDisconnectedStateTransitions(Profile profile) {

    State disconnected = getState(StateName.DISCONNECTED);
    State connected = getState(StateName.CONNECTED);
    State reconfiguration = getState(StateName.RECONFIGURATION);

    Transition t = new Transition(disconnected, connected, SystemEvent.USB_CONNECTED);
    t.addAction(new PlayToneAction(ToneSequenceLibrary.ToneName.CONNECTED));
    arcs.add(t);

    // This arc has no tone, so the path DISCONNECTED, then RECONFIGURATION, then USB_CONNECTED
    // reaches CONNECTED without the CONNECTED tone.
    arcs.add(new Transition(disconnected, reconfiguration, SystemEvent.CONFIG_REINITIALIZED));
  }

  private void addReconfigurationStateTransitions(Profile profile) {
    State reconfiguration = getState(StateName.RECONFIGURATION);
    State disconnected = getState(StateName.DISCONNECTED);
    State connected = getState(StateName.CONNECTED);

    // Both arcs out of RECONFIGURATION carry no actions, unlike the direct arcs between
    // DISCONNECTED and CONNECTED.
    arcs.add(new Transition(reconfiguration, disconnected, SystemEvent.USB_DISCONNECTED));
    arcs.add(new Transition(reconfiguration, connected, SystemEvent.USB_CONNECTED));
  }

  private void addConnectedStateTransitions(Profile profile) {

    State connected = getState(StateName.CONNECTED);
    State disconnected = getState(StateName.DISCONNECTED);

    // CONNECTED has no CONFIG_REINITIALIZED arc, so RECONFIGURATION is reachable only from
    // DISCONNECTED.
    Transition t = new Transition(connected, disconnected, SystemEvent.USB_DISCONNECTED);
    t.addAction(new PlayToneAction(ToneSequenceLibrary.ToneName.DISCONNECTED));
    arcs.add(t);
  }
}
