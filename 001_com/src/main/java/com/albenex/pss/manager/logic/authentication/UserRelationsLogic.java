/*
 * Keeps an in-memory user relations cache in step with the database, running the full load and
 * every later update on one single-threaded executor so they never overlap and run in the order
 * queued. Construction registers a listener that, for a configuration change with updated users,
 * queues an incremental update and runs the change's completion callback once that update ends;
 * any other change has its callback run at once. `initialise` queues the full load, and
 * `waitForStartupComplete` and `flushUpdates` block until earlier queued work has run.
 * `hasPrincipal` reads the cache straight from the caller's thread.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

public class UserRelationsLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * One worker thread gives a strict order: a change queued after `initialise` is applied only
     * after the full load has finished.
     */
    private ExecutorService executor = ThreadUtil.newSingleThreadExecutor("user-relations-cache", 0);
    private UserListener listener;
    private UserRelationsCache relationsCache = new UserRelationsCache();

    public UserRelationsLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        // The listener is kept in a field so that `shutdown` can remove this same instance.
        logic.addServerListener(listener = new UserListener());
    }

    public void initialise () {
        // The load runs asynchronously, so the cache may still be empty when this returns; callers
        // that need it loaded call `waitForStartupComplete`.
        executor.execute(() -> initialiseCache());
    }

    public void waitForStartupComplete () {
        try {
            // An empty task acts as a barrier: the executor runs tasks in order on one thread, so
            // `get` returns only after every task queued before it has finished. Failures are
            // logged here rather than thrown.
            executor.submit(() -> {}).get();
        } catch (Throwable t) {
            LOG.error(t, "Initialisation of user relations logic failed");
            // Restores the interrupt flag that catching `InterruptedException` cleared, so the
            // calling thread still sees the interrupt.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void shutdown () {
        // `shutdownNow` interrupts the running task and drops queued ones, so their `afterUpdate`
        // callbacks do not run.
        executor.shutdownNow();
        logic.removeServerListener(listener);
    }

    UserRelationsCache getRelationsCache() {
        return relationsCache;
    }

    public boolean hasPrincipal(long userId, long principal) {
        return relationsCache.hasPrincipal(userId, principal);
    }

    private void initialiseCache() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.pssUsersAndGroups.populateUserRelationsCache(relationsCache);
            ctxt.commit();
        }
    }

    private void handleUpdatedUsersOrGroups (Map<Long, ConfigChangeInfo.UserChangeInfo> usersOrGroups, Runnable afterUpdate) {
        executor.execute(() -> {
            try (PssHibernateThreadContext ctxt = getContext()) {
                // Passes every changed id, plus the ids whose groups changed. For example, {5:
                // groupsChanged, 9: not} gives ids {5, 9} and list [5].
                ctxt.db.pssUsersAndGroups.updateUserRelationsCache(usersOrGroups.keySet(),
                        usersOrGroups.values().stream().filter(uci -> uci.groupsChanged).map(uci -> uci.ug.getId()).collect(Collectors.toList()),
                        relationsCache);
                ctxt.commit();
            } catch (Throwable t) {
                LOG.error(t, "Error updating users and groups");
            } finally {
                // `afterUpdate` runs whether or not the update succeeded, so the caller waiting on
                // the change always continues. It may be null, as on the test path.
                if (afterUpdate != null) {
                    afterUpdate.run();
                }
            }
        });
    }

    private class UserListener implements PssServerListener.PreprocessConfigChangeListener {
        @Override
        public void preprocessConfigurationChanged(ConfigChangeInfo changes, Runnable onFinished) {

            if (changes.usersUpdated && changes.updatedUserOrGroupMap != null) {
                handleUpdatedUsersOrGroups(changes.updatedUserOrGroupMap, onFinished);
            } else {
                // No user data to apply, so the callback runs at once on the caller's thread
                // instead of going through the executor.
                onFinished.run();
            }
        }
    }

    public void flushUpdates () {
        // The first listener flush comes before the executor barrier and the second after it.
        // Whatever the first flush queues is therefore waited for, and anything that arises while
        // the queued work runs is flushed before returning.
        listeners.flush();
        waitForStartupComplete();
        listeners.flush();
    }

    /**
     * Marks every change flag true for each given user or group. Entries are keyed by id, so a
     * repeated id keeps the last one. `flushUpdates` then blocks until the update has been
     * applied.
     */
    public void unitTest_hackedUsers(PssUserOrGroup... hacked) {
        HashMap<Long, ConfigChangeInfo.UserChangeInfo> m = new HashMap<>();
        for (PssUserOrGroup puog : hacked) {
            ConfigChangeInfo.UserChangeInfo uci = new ConfigChangeInfo.UserChangeInfo();
            uci.ug = puog;
            uci.groupsChanged = true;
            uci.wifiNetworksChanged = true;
            uci.rolesChanged = true;
            m.put(puog.getId(), uci);
        }
        handleUpdatedUsersOrGroups(m, null);
        flushUpdates();
    }
}
