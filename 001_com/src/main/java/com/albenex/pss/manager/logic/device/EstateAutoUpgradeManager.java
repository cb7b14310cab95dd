/*
 * Throttles upgrades of generic targets. queueTargetUpgrade adds a job to a waiting queue, and
 * tryStartNextAutoUpgrade starts queued jobs while fewer than maxUpgrades are active and the
 * subclass's canUpgradeNow agrees. Each started job is tracked by id and given a timer, and either
 * upgradeComplete or that timer's expiry frees its slot and tries the next job. The queue, active
 * map and counter are shared state guarded by mutex, while the subclass's upgrade and timeout
 * hooks run outside it.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to manage the queing and maximum processing limit for auto upgrades
 * <p>
 * Uses a type argument to determine what type of object to perform the upgrade on.
 */

public abstract class EstateAutoUpgradeManager<E> {
    private static final Log LOG = Log.makeLog();

    /**
     * One queued or active upgrade; timeout stays null until the job has been started.
     */
    private class AutoUpgradeJob {
        String id;
        E target;
        ScheduledFuture<?> timeout;
        AutoUpgradeJob(String id, E target) {
            this.id = id;
            this.target = target;
        }
    }

    protected TracingExecutor executor;
    /**
     * Jobs waiting to start: push adds at the head and removeLast takes from the tail, so jobs
     * start in arrival order.
     */
    private final LinkedList<AutoUpgradeJob> upgradeJobs = new LinkedList<>();
    /**
     * Started jobs keyed by id; currentUpgrades changes together with this map, so it equals its
     * size.
     */
    private final HashMap<String, AutoUpgradeJob> activeUpgradeJobs = new HashMap<>();
    private final int maxUpgrades;
    private int currentUpgrades;
    protected final Object mutex = new Object();
    protected EstateAutoUpgradeManager(TracingExecutor executor, int maxUpgrades) {
        this.executor = executor;
        this.maxUpgrades = maxUpgrades;
    }

    /**
     * Cancels the timeout timers of active jobs without interrupting any that are already running;
     * the jobs stay in the map and the queue is untouched.
     */
    public void shutdown() {
        synchronized (mutex) {
            for (AutoUpgradeJob job : activeUpgradeJobs.values()) {
                job.timeout.cancel(false);
            }
        }
    }

    public void queueTargetUpgrade(String id, E target) {
        synchronized (mutex) {
            LOG.info("Queuing auto upgrade job %s", id);
            AutoUpgradeJob autoUpgradeJob = new AutoUpgradeJob(id, target);
            upgradeJobs.push(autoUpgradeJob);
        }
        tryStartNextAutoUpgrade();
    }
    public void tryStartNextAutoUpgrade() {
        // Loops so that one call starts as many jobs as the limit and time window allow, with each
        // pass claiming at most one job under the mutex. Example: with maxUpgrades 2 and A, B, C
        // queued in that order, the passes start A and then B, and the third pass finds 2/2 and
        // returns, leaving C queued.
        while (true) {
            AutoUpgradeJob target = null;
            synchronized (mutex) {
                if (currentUpgrades < maxUpgrades) {
                    if (canUpgradeNow()) {
                        while (!upgradeJobs.isEmpty()) {
                            target = upgradeJobs.removeLast();
                            // A job whose id is already active is discarded rather than requeued,
                            // and the scan moves on to the next queued job.
                            if (!activeUpgradeJobs.containsKey(target.id)) {
                                currentUpgrades++;
                                activeUpgradeJobs.put(target.id, target);
                                break; // This is only to add the target to the list. It will be used outside of the mutex
                            } else {
                                if (OsUtil.RUNNING_IN_JUNIT) {
                                    LOG.info("Not adding %s to active jobs because it is already upgrading", target.id);
                                }
                                target = null;
                            }

                        }
                    } else {
                        if (!upgradeJobs.isEmpty()) {
                            LOG.info("Not initiating a new auto upgrade - not within time window");
                        }
                    }
                } else {
                    if (!upgradeJobs.isEmpty()) {
                        LOG.info("Not initiating a new auto upgrade because the system has the maximum number of active upgrades (%s/%s)", currentUpgrades,
                            maxUpgrades);
                    }
                }

            }
            if (target == null) {
                // Nothing needed started.
                return;
            }
            String targetId = target.id;
            E targetInstance = target.target;

            // The timer frees the slot after getMaximumUpgradeDurationSeconds even if no
            // completion arrives, then tells the subclass through upgradeTimedOut.
            target.timeout = executor.schedule("remove-active-upgrade",
                                () -> {
                                    LOG.info("Auto upgrade job %s has been running for %s seconds. Removing from active jobs.", targetId, getMaximumUpgradeDurationSeconds());
                                    upgradeComplete(targetId);
                                    upgradeTimedOut(targetInstance);
                                },
                                getMaximumUpgradeDurationSeconds(), TimeUnit.SECONDS);

            // Runs outside the mutex, so other threads can queue or complete jobs while the
            // subclass works.
            doAutoUpgrade(target.target);
        }


    }

    /**
     * An id that is not active, such as a second completion or one after the timeout fired, only
     * logs and still triggers a start attempt.
     */
    public void upgradeComplete(String id) {
        synchronized (mutex) {
            LOG.info("Upgrade complete for %s", id);
            if (activeUpgradeJobs.containsKey(id)) {
                LOG.info("%s was an active job", id);
                currentUpgrades--;
                AutoUpgradeJob job = activeUpgradeJobs.remove(id);
                // Stops the pending timeout so the slot is not freed a second time; when called
                // from the timer itself, cancel(false) does not interrupt it.
                job.timeout.cancel(false);
            }
        }

        tryStartNextAutoUpgrade();
    }



    protected abstract void doAutoUpgrade(E target);
    protected abstract void upgradeTimedOut(E target);
    protected abstract boolean canUpgradeNow();
    protected abstract int getMaximumUpgradeDurationSeconds();

    /**
     * Cancels the timers, then empties the active set and count; queued jobs are left in place.
     */
    public void unitTest_resetAutoUpgrades() {
        shutdown();
        currentUpgrades = 0;
        activeUpgradeJobs.clear();
    }

}
