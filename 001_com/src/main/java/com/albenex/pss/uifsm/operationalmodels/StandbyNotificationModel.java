/*
 * Builds a fixed state graph for the standby notification feature on VB400 devices, where each of
 * eight states combines three flags: locked or unlocked, blocked or unblocked, idle or active. The
 * constructor validates the profile, then fills the inherited states list and afterwards the arcs
 * list, whose transitions fetch states back through getState, so the states must exist first.
 * SYSTEM_ACTIVE and SYSTEM_IDLE flip the idle/active flag, the notification enable and disable
 * user events flip blocked/unblocked, two start-up events unlock, and SYSTEM_SHUTTING_DOWN locks
 * again. Only the unlocked, unblocked, idle state carries actions, and they concern the standby
 * notification LED.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;

public class StandbyNotificationModel extends OperationalModel {

  /**
   * Each name reads as lock flag, block flag, activity flag, and every transition below changes
   * exactly one of the three; for example, LOCKED_BLOCKED_IDLE on SYSTEM_ACTIVE goes to
   * LOCKED_BLOCKED_ACTIVE.
   */
  private enum StateName {
    LOCKED_BLOCKED_IDLE,
    LOCKED_BLOCKED_ACTIVE,
    LOCKED_UNBLOCKED_IDLE,
    LOCKED_UNBLOCKED_ACTIVE,
    UNLOCKED_BLOCKED_IDLE,
    UNLOCKED_BLOCKED_ACTIVE,
    UNLOCKED_UNBLOCKED_IDLE,
    UNLOCKED_UNBLOCKED_ACTIVE
  }

  public StandbyNotificationModel(Profile profile) {

    super("Standby Notification");

    // The schema check runs before the layout check, so a profile that fails both reports the
    // missing SYSTEM_ACTIVE/SYSTEM_IDLE support, and either failure throws before any state is
    // added.
    if (profile.schemaVersion.isPreSystemActivityNotification()) {
      throw new RuntimeException(
          "The device does not support the SYSTEM_ACTIVE/SYSTEM_IDLE events");
    }

    if (profile.layout == DeviceUiLayout.VB400) {
      createVb400Model(profile);
    } else {
      throw new RuntimeException(
          "Only the VB400 Standby Notification operational model is implemented");
    }
  }

  private void createVb400Model(Profile profile) {
    // States go in first because every transition method looks its endpoints up with getState by
    // the same enum values.
    insertVb400States(profile);
    insertVb400Transitions(profile);
  }

  private void insertVb400States(Profile profile) {
    addVb400LockedBlockedIdleState(profile);
    addVb400LockedBlockedActiveState(profile);
    addVb400LockedUnblockedIdleState(profile);
    addVb400LockedUnblockedActiveState(profile);
    addVb400UnlockedBlockedIdleState(profile);
    addVb400UnlockedBlockedActiveState(profile);
    addVb400UnlockedUnblockedIdleState(profile);
    addVb400UnlockedUnblockedActiveState(profile);
  }

  private void insertVb400Transitions(Profile profile) {
    addVb400LockedBlockedIdleStateTransitions(profile);
    addVb400LockedBlockedActiveStateTransitions(profile);
    addVb400LockedUnblockedIdleStateTransitions(profile);
    addVb400LockedUnblockedActiveStateTransitions(profile);
    addVb400UnlockedBlockedIdleStateTransitions(profile);
    addVb400UnlockedBlockedActiveStateTransitions(profile);
    addVb400UnlockedUnblockedIdleStateTransitions(profile);
    addVb400UnlockedUnblockedActiveStateTransitions(profile);
  }

  private void addVb400LockedBlockedIdleState(Profile profile) {
    states.add(new State(StateName.LOCKED_BLOCKED_IDLE));
  }

  private void addVb400LockedBlockedActiveState(Profile profile) {
    // This is the only state in this model constructed with the extra true flag.
    states.add(new State(StateName.LOCKED_BLOCKED_ACTIVE, true));
  }

  private void addVb400LockedUnblockedIdleState(Profile profile) {
    states.add(new State(StateName.LOCKED_UNBLOCKED_IDLE));
  }

  private void addVb400LockedUnblockedActiveState(Profile profile) {
    states.add(new State(StateName.LOCKED_UNBLOCKED_ACTIVE));
  }

  private void addVb400UnlockedBlockedIdleState(Profile profile) {
    states.add(new State(StateName.UNLOCKED_BLOCKED_IDLE));
  }

  private void addVb400UnlockedBlockedActiveState(Profile profile) {
    states.add(new State(StateName.UNLOCKED_BLOCKED_ACTIVE));
  }

  private void addVb400UnlockedUnblockedIdleState(Profile profile) {
    // The profile's VB400 helper supplies both lists: the standby notification LED actions become
    // entry actions, and the clear actions become exit actions shared by this state's three
    // outgoing arcs (shutdown, activity, or notifications disabled).
    State s = new State(StateName.UNLOCKED_UNBLOCKED_IDLE);
    for (Action a : profile.vb400Utils.getStandbyNotificationLedActions()) {
      s.addEntryAction(a);
    }
    for (Action a : profile.vb400Utils.getClearStandbyNotificationLedActions()) {
      s.addExitAction(a);
    }
    states.add(s);
  }

  private void addVb400UnlockedUnblockedActiveState(Profile profile) {
    states.add(new State(StateName.UNLOCKED_UNBLOCKED_ACTIVE));
  }

  private void addVb400LockedBlockedIdleStateTransitions(Profile profile) {

    // Local names are the initials of the state constants: lbi is LOCKED_BLOCKED_IDLE, ulbi is
    // UNLOCKED_BLOCKED_IDLE, and so on.
    State lbi = getState(StateName.LOCKED_BLOCKED_IDLE);
    State lba = getState(StateName.LOCKED_BLOCKED_ACTIVE);
    State ulbi = getState(StateName.UNLOCKED_BLOCKED_IDLE);
    State lubi = getState(StateName.LOCKED_UNBLOCKED_IDLE);

    arcs.add(new Transition(lbi, lba, SystemEvent.SYSTEM_ACTIVE));
    // CONFIG_REINITIALIZED and SYSTEM_START_EVENTS_HANDLED both unlock and keep the other two
    // flags; only the four locked states have arcs for these events.
    arcs.add(new Transition(lbi, ulbi, SystemEvent.CONFIG_REINITIALIZED));
    arcs.add(new Transition(lbi, ulbi, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
    arcs.add(new Transition(lbi, lubi, UserEvent.STANDBY_NOTIFICATIONS_ENABLED));
  }

  private void addVb400LockedBlockedActiveStateTransitions(Profile profile) {

    State lba = getState(StateName.LOCKED_BLOCKED_ACTIVE);
    State lbi = getState(StateName.LOCKED_BLOCKED_IDLE);
    State ulba = getState(StateName.UNLOCKED_BLOCKED_ACTIVE);
    State luba = getState(StateName.LOCKED_UNBLOCKED_ACTIVE);

    arcs.add(new Transition(lba, lbi, SystemEvent.SYSTEM_IDLE));
    arcs.add(new Transition(lba, ulba, SystemEvent.CONFIG_REINITIALIZED));
    arcs.add(new Transition(lba, ulba, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
    // Enabling notifications while locked and active leads to LOCKED_UNBLOCKED_ACTIVE, so the LED
    // state is reached only after both an unlock and a SYSTEM_IDLE, in either order.
    arcs.add(new Transition(lba, luba, UserEvent.STANDBY_NOTIFICATIONS_ENABLED));
  }

  private void addVb400LockedUnblockedIdleStateTransitions(Profile profile) {

    State lubi = getState(StateName.LOCKED_UNBLOCKED_IDLE);
    State lbi = getState(StateName.LOCKED_BLOCKED_IDLE);
    State ulubi = getState(StateName.UNLOCKED_UNBLOCKED_IDLE);
    State luba = getState(StateName.LOCKED_UNBLOCKED_ACTIVE);

    arcs.add(new Transition(lubi, lbi, UserEvent.STANDBY_NOTIFICATIONS_DISABLED));
    arcs.add(new Transition(lubi, ulubi, SystemEvent.CONFIG_REINITIALIZED));
    arcs.add(new Transition(lubi, ulubi, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
    arcs.add(new Transition(lubi, luba, SystemEvent.SYSTEM_ACTIVE));
  }

  private void addVb400LockedUnblockedActiveStateTransitions(Profile profile) {

    State luba = getState(StateName.LOCKED_UNBLOCKED_ACTIVE);
    State lba = getState(StateName.LOCKED_BLOCKED_ACTIVE);
    State lubi = getState(StateName.LOCKED_UNBLOCKED_IDLE);
    State uluba = getState(StateName.UNLOCKED_UNBLOCKED_ACTIVE);

    arcs.add(new Transition(luba, lba, UserEvent.STANDBY_NOTIFICATIONS_DISABLED));
    arcs.add(new Transition(luba, lubi, SystemEvent.SYSTEM_IDLE));
    arcs.add(new Transition(luba, uluba, SystemEvent.CONFIG_REINITIALIZED));
    arcs.add(new Transition(luba, uluba, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
  }

  private void addVb400UnlockedBlockedIdleStateTransitions(Profile profile) {

    State ulbi = getState(StateName.UNLOCKED_BLOCKED_IDLE);
    State lbi = getState(StateName.LOCKED_BLOCKED_IDLE);
    State ulba = getState(StateName.UNLOCKED_BLOCKED_ACTIVE);
    State ulubi = getState(StateName.UNLOCKED_UNBLOCKED_IDLE);

    // SYSTEM_SHUTTING_DOWN is the only event that returns an unlocked state to its locked
    // counterpart, and the locked states have no arc for it.
    arcs.add(new Transition(ulbi, lbi, SystemEvent.SYSTEM_SHUTTING_DOWN));
    arcs.add(new Transition(ulbi, ulba, SystemEvent.SYSTEM_ACTIVE));
    arcs.add(new Transition(ulbi, ulubi, UserEvent.STANDBY_NOTIFICATIONS_ENABLED));
  }

  private void addVb400UnlockedBlockedActiveStateTransitions(Profile profile) {

    State ulba = getState(StateName.UNLOCKED_BLOCKED_ACTIVE);
    State lba = getState(StateName.LOCKED_BLOCKED_ACTIVE);
    State ulbi = getState(StateName.UNLOCKED_BLOCKED_IDLE);
    State uluba = getState(StateName.UNLOCKED_UNBLOCKED_ACTIVE);

    arcs.add(new Transition(ulba, lba, SystemEvent.SYSTEM_SHUTTING_DOWN));
    arcs.add(new Transition(ulba, ulbi, SystemEvent.SYSTEM_IDLE));
    arcs.add(new Transition(ulba, uluba, UserEvent.STANDBY_NOTIFICATIONS_ENABLED));
  }

  private void addVb400UnlockedUnblockedIdleStateTransitions(Profile profile) {
    // Worked path: from UNLOCKED_BLOCKED_IDLE, STANDBY_NOTIFICATIONS_ENABLED enters this state
    // with its LED entry actions. A later SYSTEM_ACTIVE, SYSTEM_SHUTTING_DOWN or
    // STANDBY_NOTIFICATIONS_DISABLED then takes one of the three arcs below, and each of them
    // leaves through this state's clear actions.
    State ulubi = getState(StateName.UNLOCKED_UNBLOCKED_IDLE);
    State lubi = getState(StateName.LOCKED_UNBLOCKED_IDLE);
    State uluba = getState(StateName.UNLOCKED_UNBLOCKED_ACTIVE);
    State ulbi = getState(StateName.UNLOCKED_BLOCKED_IDLE);

    arcs.add(new Transition(ulubi, lubi, SystemEvent.SYSTEM_SHUTTING_DOWN));
    arcs.add(new Transition(ulubi, uluba, SystemEvent.SYSTEM_ACTIVE));
    arcs.add(new Transition(ulubi, ulbi, UserEvent.STANDBY_NOTIFICATIONS_DISABLED));
  }

  private void addVb400UnlockedUnblockedActiveStateTransitions(Profile profile) {
    State uluba = getState(StateName.UNLOCKED_UNBLOCKED_ACTIVE);
    State luba = getState(StateName.LOCKED_UNBLOCKED_ACTIVE);
    State ulubi = getState(StateName.UNLOCKED_UNBLOCKED_IDLE);
    State ulba = getState(StateName.UNLOCKED_BLOCKED_ACTIVE);

    // Shutdown keeps notifications enabled by landing in LOCKED_UNBLOCKED_ACTIVE, so a later
    // unlock plus SYSTEM_IDLE can reach the LED state again.
    arcs.add(new Transition(uluba, luba, SystemEvent.SYSTEM_SHUTTING_DOWN));
    arcs.add(new Transition(uluba, ulubi, SystemEvent.SYSTEM_IDLE));
    arcs.add(new Transition(uluba, ulba, UserEvent.STANDBY_NOTIFICATIONS_DISABLED));
  }
}
