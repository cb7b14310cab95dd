package com.albenex.pss.util.http;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.thread.Scheduler;

/**
 * A Jetty scheduler that runs its tasks on a given executor (so that an HTTP client shares the
 * caller's threads); the executor's life is the caller's.
 */
public class ConfigurableScheduler extends AbstractLifeCycle implements Scheduler {

    /**
     * Never shut down here: the life cycle's start and stop leave the executor running.
     */
    private final ScheduledExecutorService executor;

    public ConfigurableScheduler(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public Task schedule(Runnable task, long delay, TimeUnit units) {
        ScheduledFuture<?> result = executor.schedule(task, delay, units);
        // false: a task already running is not interrupted. The returned boolean is false once the
        // task has run or was cancelled.
        return () -> result.cancel(false);
    }
}
