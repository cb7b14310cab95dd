/*
 * Asks the JVM every five seconds for deadlocked threads, on its own background thread. On the
 * first detection it logs each deadlocked thread's info and stack, calls the listener and then
 * stops polling for good. init submits the loop to a single-thread executor; shutdown sets the
 * flag and interrupts the thread.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeadlockMonitor implements Runnable {

    public interface DeadlockDetectionListener {
        void onDeadlockDetected();
    }

    private static final Log LOG = Log.makeLog();

    private static final long CHECK_INTERVAL_MS = 5000;

    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    private final DeadlockDetectionListener deadlockListener;
    private final ExecutorService executorService;
    private boolean shutdown;

    public DeadlockMonitor(DeadlockDetectionListener deadlockListener) {
        this.deadlockListener = deadlockListener;
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("deadlock-monitor", false);
        // A single thread is enough, because run only returns after shutdown or a detection.
        executorService = Executors.newSingleThreadExecutor(new ThreadUtil.NamedThreadFactory(threadNamer, true, 0L));
    }

    @Override
    public void run() {
        while (!shutdown) {
            long[] deadlockedThreads = threadMXBean.findDeadlockedThreads();
            // findDeadlockedThreads returns null when no thread is deadlocked.
            if (deadlockedThreads == null || deadlockedThreads.length <= 0) {
                try {
                    Thread.sleep(CHECK_INTERVAL_MS);
                } catch (InterruptedException ex) {
                    // Don't care -- the check loop will finish
                }
            } else {
                LOG.error("Deadlock detected : " + Arrays.toString(deadlockedThreads));
                // Integer.MAX_VALUE asks for the full stack depth of each thread.
                ThreadInfo[] infos = threadMXBean.getThreadInfo(deadlockedThreads, Integer.MAX_VALUE);
                for (ThreadInfo info : infos) {
                    StackTraceElement[] stack = info.getStackTrace();
                    LOG.error("%s : %s\n%s", info.getThreadName(), info.toString(), Arrays.toString(stack));
                }
                // The listener runs on the monitor thread after logging. The break that follows
                // means it is called at most once for each submitted loop.
                deadlockListener.onDeadlockDetected();
                break;
            }
        }
    }

    public void init() {
        LOG.info("Deadlock monitor starting...");
        executorService.submit(this);
    }

    /**
     * shutdownNow interrupts the sleep, so the loop exits promptly instead of after up to five
     * seconds.
     */
    public void shutdown() {
        LOG.info("Deadlock monitor shutting down...");
        shutdown = true;
        executorService.shutdownNow();
    }

}
