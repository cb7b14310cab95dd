/*
 * A daemon thread that loops until shutdown is requested, refreshing the site connection history
 * on every pass. At most once every twenty minutes it also cancels old upload jobs and updates the
 * congestion warning. Between purges it waits on a lock for up to one minute. requestEarlyCleanup
 * and shutdown both notify that lock, so the wait ends early and the loop re-checks its state.
 * Errors from a purge go to the listener set and do not end the loop.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class VdsMonitorThread extends Thread {
    private static final Log LOG = Log.makeLog();
    private static final long WAKEUP_INTERVAL = 60L * 1000;

    private static final long PURGE_INTERVAL = 20L * 60 * 1000;

    private Object lock = new Object();
    private AtomicBoolean shutdown = new AtomicBoolean(false);

    private long timeOfNextPurge = 0;

    private VdsLogic logic;
    private PssServerListenerSet listenerSet;

    public VdsMonitorThread(VdsLogic logic, PssServerListenerSet listenerSet) {
        super("vds-monitor");
        setDaemon(true);
        this.logic = logic;
        this.listenerSet = listenerSet;
        // A deadline of zero is already in the past, so the first pass of run purges at once.
        requestEarlyCleanup();
    }

    public void requestEarlyCleanup() {
        timeOfNextPurge = 0;
        synchronized (lock) {
            lock.notify();
        }
    }

    public void shutdown() {
        shutdown.set(true);
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        while (!shutdown.get()) {
            logic.getSiteManager().updateConnectionHistory();
            // After a purge the loop skips the wait and goes straight back to
            // updateConnectionHistory, and only then sleeps.
            if (System.currentTimeMillis() >= timeOfNextPurge) {
                try {
                    LOG.info("Starting cleanup of vds upload jobs.");
                    logic.getSiteExportManager().cancelOldJobsAndUpdateCongestionWarning();
                    LOG.info("Finished cleanup of vds upload jobs.");
                } catch (Throwable e) {
                    listenerSet.fireError(e);
                }
                timeOfNextPurge = System.currentTimeMillis() + PURGE_INTERVAL;
            } else {
                try {
                    synchronized (lock) {
                        // The wait ends after sixty seconds, on a notify, or spuriously; each case
                        // just re-runs the loop's shutdown and deadline checks.
                        lock.wait(WAKEUP_INTERVAL);
                    }
                } catch (InterruptedException ie) {
                    LOG.error(ie, "VdsCleanupThread interrupted.");
                }
            }
        }
    }
}
