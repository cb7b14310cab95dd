/*
 * Builds a three-state machine that gates bookmark requests. BOOKMARK_REQUESTED is handled only in
 * UNLOCKED, where a self-loop posts BOOKMARK_CREATED, and LOCKED and CONFIRMED have no arc for it.
 * Operator assignment unlocks, and system-start handling or config reinitialization confirms.
 * Shutdown returns CONFIRMED to UNLOCKED.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.PostEventAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.UserEvent;

import java.util.ArrayList;
import java.util.List;

public class BookmarkingEarlyUiModel extends OperationalModel {
    private enum StateName { LOCKED, UNLOCKED, CONFIRMED }

    /**
     * The schema is checked before the layout, so a pre-bookmarking schema fails first whatever
     * its layout. Both checks throw before any state exists.
     */
    public BookmarkingEarlyUiModel(final Profile profile) {
            super("Bookmarking Early Ui");
            if (profile.schemaVersion.isPreBookmarkingSupport()) {
                    throw new RuntimeException("Early Ui for Bookmarking feature is not supported");
            }
            if (!isUiLayoutSupported(profile.layout)) {
                    throw new RuntimeException("Unsupported UI layout: " +
                                                       profile.layout.name());
            }
        insertStates(profile);
        insertTransitions(profile);
    }

    /**
     * Public, and rejects only XX00, so VB300, which the battery model rejects, is accepted here.
     */
    public boolean isUiLayoutSupported(final DeviceUiLayout layout) {
        if (layout == DeviceUiLayout.XX00) {
            return false;
        }
        return true;
    }

    private void insertStates(final Profile profile) {
        // LOCKED is the only state given the true flag.
        states.add(new State(StateName.LOCKED, true));
        states.add(new State(StateName.UNLOCKED));
        states.add(new State(StateName.CONFIRMED));
    }

    private void insertTransitions(final Profile profile) {
        insertLockedStateTransitions(profile);
        insertUnlockedStateTransitions(profile);
        insertConfirmedStateTransitions(profile);
    }

    private void insertLockedStateTransitions(final Profile profile) {
            final State locked = getState(StateName.LOCKED);
        final State unlocked = getState(StateName.UNLOCKED);
        final State confirmed = getState(StateName.CONFIRMED);
            arcs.add(new Transition(locked, unlocked, SystemEvent.OPERATOR_ASSIGNED));
            // CONFIG_REINITIALIZED skips UNLOCKED and goes straight to CONFIRMED.
            arcs.add(new Transition(locked, confirmed, SystemEvent.CONFIG_REINITIALIZED));
    }

    private void insertUnlockedStateTransitions(final Profile profile) {
            final State unlocked = getState(StateName.UNLOCKED);
        final State confirmed = getState(StateName.CONFIRMED);

        // Either event confirms, after which bookmark requests have no arc until shutdown.
        arcs.add(new Transition(unlocked, confirmed, SystemEvent.SYSTEM_START_EVENTS_HANDLED));
        arcs.add(new Transition(unlocked, confirmed, SystemEvent.CONFIG_REINITIALIZED));

            // The self-loop keeps the machine in UNLOCKED, so each repeated request posts one
            // BOOKMARK_CREATED.
            arcs.add(new Transition(unlocked, unlocked, UserEvent.BOOKMARK_REQUESTED, getUnlockedStateTransitionActions(profile)));
    }

    private void insertConfirmedStateTransitions(final Profile profile) {
            final State confirmed = getState(StateName.CONFIRMED);
            final State unlocked = getState(StateName.UNLOCKED);
            // SYSTEM_SHUTTING_DOWN is the only way out of CONFIRMED, and it reopens UNLOCKED
            // rather than LOCKED.
            arcs.add(new Transition(confirmed, unlocked, SystemEvent.SYSTEM_SHUTTING_DOWN));
    }

    /**
     * Builds a fresh single-action list per call. The action posts BOOKMARK_CREATED as a separate
     * event.
     */
    private static List<Action> getUnlockedStateTransitionActions(final Profile profile) {
        final List<Action> actions = new ArrayList<>();
        actions.add(new PostEventAction(SystemEvent.BOOKMARK_CREATED));
        return actions;
    }
}
