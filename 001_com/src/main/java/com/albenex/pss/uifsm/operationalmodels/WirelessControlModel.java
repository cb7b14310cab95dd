/*
 * Models wireless as two states, OFF and ON, for any device layout except XX00, which the
 * constructor rejects before building anything. Network events drive the switch: scanning,
 * connecting or connected turn OFF into ON, and NETWORK_IDLE turns ON back into OFF. Gestures are
 * wired in through Utils.getGestureTransitions, which receives the profile, a source state, a
 * gesture intent and a factory that builds actions from a profile and a gesture source. The start
 * factory serves OFF and the stop factory serves ON.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.Utils;
import com.albenex.pss.uifsm.actions.StartWirelessAction;
import com.albenex.pss.uifsm.actions.StopWirelessAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.definitions.RequestSource;
import com.albenex.pss.uifsm.definitions.SystemEvent;

import java.util.ArrayList;
import java.util.List;

public class WirelessControlModel extends OperationalModel {

  private static enum States {
    OFF,
    ON;
  }

  public WirelessControlModel(Profile profile) {
    super("Wireless Control");
    if (!isUiLayoutSupported(profile.layout)) {
      throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
    }
    insertStates(profile);
    insertTransitions(profile);
  }

  /**
   * XX00 is the only layout that returns false; every other layout passes.
   */
  private boolean isUiLayoutSupported(DeviceUiLayout layout) {
    if (layout == DeviceUiLayout.XX00) {
      return false;
    }

    return true;
  }

  private void insertStates(Profile profile) {
    // OFF is the only state built with the extra true flag. Both states are added before the
    // transition methods fetch them with getState.
    states.add(new State(States.OFF, true));
    states.add(new State(States.ON));
  }

  private void insertTransitions(Profile profile) {
    insertOffStateTransitions(profile);
    insertOnStateTransitions(profile);
  }

  private void insertOffStateTransitions(Profile profile) {
    State off = getState(States.OFF);
    State on = getState(States.ON);
    arcs.addAll(
        Utils.getGestureTransitions(
            profile,
            off,
            GestureIntent.START_WIRELESS,
            WirelessControlModel::getUserStartWirelessGestureActions));
    // TOGGLE_WIRELESS is registered in both states with opposite factories, so the same intent
    // yields a start action from OFF and a stop action from ON.
    arcs.addAll(
        Utils.getGestureTransitions(
            profile,
            off,
            GestureIntent.TOGGLE_WIRELESS,
            WirelessControlModel::getUserStartWirelessGestureActions));

    // Any of three network events moves OFF to ON, whether the network is scanning, connecting or
    // already connected.
    arcs.add(new Transition(off, on, SystemEvent.NETWORK_SCANNING));
    arcs.add(new Transition(off, on, SystemEvent.NETWORK_CONNECTING));
    arcs.add(new Transition(off, on, SystemEvent.NETWORK_CONNECTED));
  }

  private void insertOnStateTransitions(Profile profile) {
    State on = getState(States.ON);
    State off = getState(States.OFF);

    arcs.addAll(
        Utils.getGestureTransitions(
            profile,
            on,
            GestureIntent.STOP_WIRELESS,
            WirelessControlModel::getUserStopWirelessGestureActions));
    arcs.addAll(
        Utils.getGestureTransitions(
            profile,
            on,
            GestureIntent.TOGGLE_WIRELESS,
            WirelessControlModel::getUserStopWirelessGestureActions));

    arcs.add(new Transition(on, off, SystemEvent.NETWORK_IDLE));
  }

  /**
   * Ignores both arguments and returns a new one-element list on each call, tagging the start
   * request with RequestSource.USER. Its signature matches the factory parameter of
   * Utils.getGestureTransitions.
   */
  private static List<Action> getUserStartWirelessGestureActions(
      Profile profile, GestureSource gestureSource) {
    List<Action> actions = new ArrayList<>();
    actions.add(new StartWirelessAction(RequestSource.USER));
    return actions;
  }

  /**
   * Works like the start factory: it returns a new list holding one StopWirelessAction tagged as a
   * user request.
   */
  private static List<Action> getUserStopWirelessGestureActions(
      Profile profile, GestureSource gestureSource) {
    List<Action> actions = new ArrayList<>();
    actions.add(new StopWirelessAction(RequestSource.USER));
    return actions;
  }
}
