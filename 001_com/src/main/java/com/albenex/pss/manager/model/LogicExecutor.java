/*
 * Runs submitted tasks one at a time, in submission order, on a single worker thread named
 * "logic-executor". Once shut down, it logs each new task and drops it instead of throwing.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class LogicExecutor extends Thread implements Executor {

    private static final Log LOG = Log.makeLog();
    private final ExecutorService executor;

    public LogicExecutor() {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "logic-executor");
            }
        });
    }

    public Future<?> submit(Runnable runnable) {
        Future<?> task;
        if(executor.isShutdown()) {
            LOG.error("Cannot submit task - logic-executor is shut down");
            // Callers of submit receive null once shut down and must check for it.
            task = null;
        } else {
            task = executor.submit(runnable);
        }
        return task;
    }

    public void shutdown() {
        // shutdownNow interrupts the task that is running and discards the queued ones.
        executor.shutdownNow();
    }

    @Override
    public void execute(Runnable command) {
        if(executor.isShutdown()) {
            LOG.error("Cannot submit task - logic-executor is shut down");
        } else {
            // Uses submit, so an exception thrown by the command is captured in the discarded
            // Future and not thrown on the worker thread.
            executor.submit(command);
        }
    }
}
