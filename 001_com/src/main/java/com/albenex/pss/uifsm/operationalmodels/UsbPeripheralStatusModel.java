/*
 * Tracks whether a USB peripheral is attached, using two states, DISCONNECTED and CONNECTED. Each
 * change plays a tone and, when the profile reports haptic feedback, also a vibration. The
 * feedback sits on the transitions rather than on the states, so the tone depends on the event
 * behind the move: a supported connect, an unsupported connect, or a disconnect.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.AnimationLibrary;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.AnimateVibratorAction;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.definitions.SystemEvent;

public class UsbPeripheralStatusModel extends OperationalModel {
  private enum StateName {
    DISCONNECTED,
    CONNECTED
  }

  public UsbPeripheralStatusModel(Profile profile) {
    super("USB Peripheral Status");

    addStates(profile);
    addTransitions(profile);
  }

  private void addStates(Profile profile) {
    addDisconnectedState(profile);
    addConnectedState(profile);
  }

  private void addTransitions(Profile profile) {
    addDisconnectedStateTransitions(profile);
    addConnectedStateTransitions(profile);
  }

  private void addDisconnectedState(Profile profile) {
    // DISCONNECTED is the only state built with the extra true flag.
    states.add(new State(StateName.DISCONNECTED, true));
  }

  private void addConnectedState(Profile profile) {
    states.add(new State(StateName.CONNECTED));
  }

  private void addDisconnectedStateTransitions(Profile profile) {

    State disconnected = getState(StateName.DISCONNECTED);
    State connected = getState(StateName.CONNECTED);

    Transition t;

    t = new Transition(disconnected, connected, SystemEvent.USB_PERIPHERAL_CONNECTED);
    t.addAction(new PlayToneAction(ToneSequenceLibrary.ToneName.CONNECTED));
    // The vibration is added only when the profile reports haptic feedback; otherwise the
    // transition carries just the tone.
    if (profile.hapticFeedbackAvailable()) {
      t.addAction(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ, 2));
    }
    arcs.add(t);

    // An unsupported peripheral still lands in CONNECTED, where only the tone differs from the
    // supported case, so both cases share the single disconnect arc.
    t = new Transition(disconnected, connected, SystemEvent.USB_PERIPHERAL_CONNECTED_UNSUPPORTED);
    t.addAction(new PlayToneAction(ToneSequenceLibrary.ToneName.UNSUPPORTED_USB_PERIPHERAL));
    if (profile.hapticFeedbackAvailable()) {
      t.addAction(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ, 2));
    }
    arcs.add(t);
  }

  private void addConnectedStateTransitions(Profile profile) {

    State connected = getState(StateName.CONNECTED);
    State disconnected = getState(StateName.DISCONNECTED);

    Transition t = new Transition(connected, disconnected, SystemEvent.USB_PERIPHERAL_DISCONNECTED);
    t.addAction(new PlayToneAction(ToneSequenceLibrary.ToneName.DISCONNECTED));
    if (profile.hapticFeedbackAvailable()) {
      // Disconnect uses the HAPTIC_BUZZ constructor without the second argument of 2 given on both
      // connect arcs.
      t.addAction(new AnimateVibratorAction(AnimationLibrary.AnimationName.HAPTIC_BUZZ));
    }
    arcs.add(t);
  }
}
