/*
 * Tracks two deadlines for a session: an inactivity timeout refreshed by touched, and a fixed
 * 30-second connection timeout refreshed by connectionTouched. Each is watched by a one-shot
 * TimerTask on a daemon Timer shared by all sessions. When a task fires it calls
 * checkIfStillValid, then either calls the subclass's timeout or reschedules itself against the
 * latest timestamp. The annotations declared here are read by SessionUtil's proxy, which uses them
 * to decide whether a call needs a valid session and which timestamps it refreshes.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Timer;
import java.util.TimerTask;

public abstract class Session {
    private static final Log LOG = Log.makeLog();

    private static final long CONNECTION_TIMEOUT_DURATION = 30 * 1000L;
    private static Timer sessionTimeoutTimer;
    private static Timer connectionTimeoutTimer;

    /**
     * Inactivity limit in milliseconds; null means no inactivity check and no inactivity task.
     */
    private Long timeoutDuration;
    private long lastTouchedTime;
    private long lastConnectionTouchedTime;
    private TimerTask task;
    private TimerTask connectionTask;

    /**
     * Both timestamps are set before scheduling because each first delay is computed from them.
     */
    public Session(Long timeoutDuration) {
        this.timeoutDuration = timeoutDuration;
        lastConnectionTouchedTime = System.currentTimeMillis();
        lastTouchedTime = System.currentTimeMillis();
        task = null;
        if (timeoutDuration != null) {
            scheduleTimeoutCheck();
        }
        scheduleConnectionTimeoutCheck();
    }

    @NoValidSessionRequired
    public abstract void timeout();

    public void touched() {
        lastTouchedTime = System.currentTimeMillis();
    }

    public void connectionTouched() {
        lastConnectionTouchedTime = System.currentTimeMillis();
    }

    /**
     * For example, with timeoutDuration 600000 and a touch at t=0, the session stays valid until
     * t=600000 ms, as long as a connection touch happened in the last 30000 ms.
     */
    @NoValidSessionRequired
    @DoesNotPreventTimeout
    public boolean checkIfStillValid() {
        // A null timeoutDuration disables only the inactivity check; the connection check always applies.
        return System.currentTimeMillis() <= lastConnectionTouchedTime + CONNECTION_TIMEOUT_DURATION
                && (timeoutDuration == null || System.currentTimeMillis() <= lastTouchedTime + timeoutDuration);
    }

    /**
     * The delay is the time left to the inactivity deadline, with a minimum of one second; a touch
     * 5 minutes into a 10-minute timeout gives about 5 minutes. A run that finds the session valid
     * schedules a fresh task from the latest touch, so activity extends the deadline without
     * cancelling anything. Each task calls timeout() on its own, so both chains can call it unless
     * cancelTimeoutTasks stops the other.
     */
    private void scheduleTimeoutCheck() {
        if (sessionTimeoutTimer == null) {
            sessionTimeoutTimer = new Timer("session-timeout-timer", true /* daemon */);
        }
        long delay = Math.max(1000L, lastTouchedTime + timeoutDuration - System.currentTimeMillis());
        task = new TimerTask() {
            @Override
            public void run() {
                try {
                    boolean ok = checkIfStillValid();
                    if (!ok) {
                        LOG.info("Session time-out");
                        timeout();
                    } else {
                        scheduleTimeoutCheck();
                    }
                } catch (Throwable t) {
                    LOG.error(t, "Error running session timer event");
                }
            }
        };
        sessionTimeoutTimer.schedule(task, delay);
    }

    /**
     * Cancels the currently scheduled task of each chain. Because each run stores its successor in
     * task or connectionTask, this stops the reschedule chains.
     */
    public void cancelTimeoutTasks() {
        if (task != null) {
            task.cancel();
        }
        if (connectionTask != null) {
            connectionTask.cancel();
        }
    }

    /**
     * newValue is in minutes, so 15 gives 900000 ms. The new deadline counts from the last touch,
     * and a shorter value can end the session at the next check, at least one second later. This
     * also switches the inactivity check on when timeoutDuration was null.
     */
    public void sessionTimeoutChanged(int newValue) {
        if (task != null) {
            task.cancel();
        }
        timeoutDuration = 60 * 1000L * newValue;
        scheduleTimeoutCheck();
    }

    /**
     * Returns whole minutes until the pending inactivity task runs, truncated by integer division,
     * so 119 seconds gives 1. Returns -1 when no inactivity task was ever scheduled.
     */
    public long getLeftTimeUntilTimeout() {
        if (task == null) {
            return -1;
        }
        return (task.scheduledExecutionTime() - System.currentTimeMillis()) / (60 * 1000);
    }

    /**
     * Same pattern as scheduleTimeoutCheck but against the fixed 30-second connection window. This
     * chain runs whatever timeoutDuration is.
     */
    private void scheduleConnectionTimeoutCheck() {
        if (connectionTimeoutTimer == null) {
            connectionTimeoutTimer = new Timer("connection-timeout-timer", true /* daemon */);
        }
        long delay = Math.max(1000L, lastConnectionTouchedTime + CONNECTION_TIMEOUT_DURATION - System.currentTimeMillis());
        connectionTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    boolean ok = checkIfStillValid();
                    if (!ok) {
                        LOG.info("Connection time-out");
                        timeout();
                    } else {
                        scheduleConnectionTimeoutCheck();
                    }
                } catch (Throwable t) {
                    LOG.error(t, "Error running connection timer event");
                }
            }
        };
        connectionTimeoutTimer.schedule(connectionTask, delay);
    }

    /**
     * Methods marked with this still run through SessionUtil's proxy after checkIfStillValid turns
     * false.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.METHOD })
    public @interface NoValidSessionRequired {
    };

    /**
     * Calls to a marked method leave lastTouchedTime alone, and refresh the connection timestamp
     * only if the method also has PreventsConnectionTimeout.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.METHOD })
    public @interface DoesNotPreventTimeout {
    };

    /**
     * Matters only together with DoesNotPreventTimeout, because unmarked methods already refresh
     * both timestamps.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.METHOD })
    public @interface PreventsConnectionTimeout {
    };
}
