/*
 * Decorates a ScheduledExecutorService so each submitted task is wrapped. While a task runs, its
 * thread name gets an optional context suffix; any throwable it raises is logged with the executor
 * name and reason, and its duration is recorded into optional stats. Once the underlying executor
 * is shut down, execute drops tasks silently and both schedule methods return a shared CANCELLED
 * future. withContext returns a view over the same executor and stats that differs only in
 * context, and it does not schedule stats logging again.
 */
package com.albenex.pss.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SimpleTracingExecutorService implements TracingExecutorWithContext {

    private static final Log LOG = Log.makeLog();
    /**
     * Returned instead of a real future after shutdown: cancel reports true, get throws
     * CancellationException, and the minimum delay makes it look already due.
     */
    private static final ScheduledFuture<?> CANCELLED = new ScheduledFuture<Object>() {

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return true;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return Long.MIN_VALUE;
        }

        @Override
        public int compareTo(Delayed o) {
            return o == CANCELLED ? 0 : -1;
        }

        @Override
        public boolean isCancelled() {
            return true;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Object get() {
            throw new CancellationException();
        }

        @Override
        public Object get(long timeout, TimeUnit unit) {
            throw new CancellationException();
        }
    };

    private final ScheduledExecutorService executor;
    private final String executorName;
    private final String context;
    private final TracingExecutorStats stats;

    public static SimpleTracingExecutorService create(ScheduledExecutorService executor, String executorName,
            TracingExecutorStats stats) {
        return new SimpleTracingExecutorService(executor, executorName, null, stats, true);
    }

    public static SimpleTracingExecutorService create(ScheduledExecutorService executor, String executorName) {
        return new SimpleTracingExecutorService(executor, executorName, null, null, true);
    }

    public static SimpleTracingExecutorService create(String executorName, TracingExecutorStats stats) {
        // Builds its own single-thread executor named after executorName.
        return new SimpleTracingExecutorService(ThreadUtil.newSingleThreadScheduledExecutor(executorName, 0, true, false), executorName, null, stats, true);
    }

    private SimpleTracingExecutorService(ScheduledExecutorService executor, String executorName, String context, TracingExecutorStats stats, boolean scheduleStatsLogging) {
        this.executor = executor;
        this.executorName = executorName;
        this.context = context;
        this.stats = stats;
        // Only the public factories pass true, so stats logging is scheduled once per root
        // executor and never for withContext views.
        if (stats != null && scheduleStatsLogging) {
            stats.scheduleLogging(executor, executorName);
        }
    }

    public void shutdown() {
        // shutdownNow interrupts running tasks, then the wait for termination is bounded at 5
        // seconds.
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt during the wait is logged and the wait is abandoned.
            LOG.error("Interrupted while shutting down %s executor", executorName);
        }
    }

    @Override
    public void execute(String reason, Runnable r) {
        // Tasks submitted after shutdown are dropped without any error.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(wrap(reason, r));
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(String reason, Runnable r, long initialDelay, long delay,
            TimeUnit units) {
        if (executor.isShutdown()) {
            return CANCELLED;
        }
        return executor.scheduleWithFixedDelay(wrap(reason, r), initialDelay, delay, units);
    }

    @Override
    public ScheduledFuture<?> schedule(String reason, Runnable r, long delay, TimeUnit units) {
        if (executor.isShutdown()) {
            return CANCELLED;
        }
        return executor.schedule(wrap(reason, r), delay, units);
    }

    @Override
    public TracingExecutor withContext(String context) {
        return new SimpleTracingExecutorService(executor, executorName, context, stats, false);
    }

    @Override
    public Executor withReason(String reason) {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                executor.execute(wrap(reason, command));
            }
        };
    }

    private Runnable wrap(String reason, Runnable runnable) {
        return () -> {
            // try-with-resources closes cleanup before the catch runs, so the thread name is
            // restored and stats are recorded even when the task throws.
            try (AutoCloseable cleanup = startExecution(reason, context)) {
                runnable.run();
            } catch (Throwable t) {
                LOG.error(t, "%s %s thread error: " + t.getMessage(), executorName, reason);
            }
        };
    }

    private AutoCloseable startExecution(String reason, String context) {
        StopWatch stopWatch = StopWatch.createStarted();
        if (context != null) {
            Thread currentThread = Thread.currentThread();
            String oldThreadName = currentThread.getName();
            // For example, thread "pool-1" with context "job7" is named "pool-1-job7" while the
            // task runs and "pool-1" again afterwards.
            currentThread.setName(oldThreadName + "-" + context);
            return () -> {
                currentThread.setName(oldThreadName);
                if (stats != null) {
                    // Records the elapsed time from stopWatch.getNs under the task's reason.
                    stats.recordTask(reason, stopWatch.getNs());
                }
            };
        }
        return () -> {
            if (stats != null) {
                stats.recordTask(reason, stopWatch.getNs());
            }
        };
    }
}
