/*
 * Defines a two-state alarm machine in which a START_PLAYING_ALARM user event moves from AT_REST
 * to PLAY_ALARM and STOP_PLAYING_ALARM returns to AT_REST. Entry into PLAY_ALARM starts a timer
 * and plays the AT_BASE_ALARM tone. States are inserted before transitions because the transition
 * methods fetch them with getState.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.definitions.OperationMode;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;

public class TimedAlarmModel extends OperationalModel {
  private enum States {
    AT_REST,
    PLAY_ALARM;
  }

  public TimedAlarmModel(Profile profile) {
    super("Timed alarm Model");
    createPlayMediaFullAlarmModel(profile);
  }

  private void createPlayMediaFullAlarmModel(Profile profile) {
    insertStates(profile);
    insertTransitions(profile);
  }

  private void insertStates(Profile profile) {
    addAtRestState(profile);
    addPlayAlarmState(profile);
  }

  private void insertTransitions(Profile profile) {
    addAtRestStateTransitions(profile);
    addPlayAlarmStateTransitions(profile);
  }

  private void addAtRestState(Profile profile) {
    // AT_REST is the only state here built with the extra true flag.
    states.add(new State(States.AT_REST, true));
  }

  private void addPlayAlarmState(Profile profile) {
    State s = new State(States.PLAY_ALARM);
    // The timer started here with 5000 is paired with the CANCEL_TIMER exit action added below.
    s.addEntryAction(new StartTimerAction(5000));
    s.addEntryAction(
        new PlayToneAction(ToneSequenceLibrary.ToneName.AT_BASE_ALARM, OperationMode.NORMAL, false));
    s.addExitAction(Action.SimpleActions.CANCEL_TIMER);
    states.add(s);
  }

  private void addAtRestStateTransitions(Profile profile) {
    State atRest = getState(States.AT_REST);
    State playAlarm = getState(States.PLAY_ALARM);

    // Start playing the full alarm
    arcs.add(new Transition(atRest, playAlarm, UserEvent.START_PLAYING_ALARM));
  }

  private void addPlayAlarmStateTransitions(Profile profile) {

    State playAlarm = getState(States.PLAY_ALARM);
    State atRest = getState(States.AT_REST);
    // Self-transition on timeout
    arcs.add(new Transition(playAlarm, playAlarm, SystemEvent.TIMEOUT));

    // Stop playing alarm
    arcs.add(new Transition(playAlarm, atRest, UserEvent.STOP_PLAYING_ALARM));
  }
}
