/*
 * Bundles a single-thread scheduler for delayed retry tasks with a countdown latch that shutdown()
 * can release. success and failed each count the latch down once, so await() returns after the
 * given count of outcomes or on shutdown.
 */
package com.albenex.pss.manager.logic.iris;

import com.albenex.pss.manager.util.CountDownLatchWithShutdown;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Controller {

    private boolean shutdown;

    private final ScheduledExecutorService backoffExecutor;
    private final CountDownLatchWithShutdown latch;

    public Controller(int count) {
        latch = new CountDownLatchWithShutdown(count);
        // The thread is a daemon, so a pending retry does not keep the JVM running.
        backoffExecutor = Executors.newSingleThreadScheduledExecutor((Runnable r) -> {
            Thread t = new Thread(r, "iris-client-backoff");
            t.setDaemon(true);
            return t;
        });
    }

    public void shutdown() {
        if (!shutdown) {
            // The flag is set first so a second call does nothing; shutdownNow drops any scheduled
            // retries, and schedule() then throws RejectedExecutionException.
            shutdown = true;
            backoffExecutor.shutdownNow();
            latch.shutdown();
        }
    }

    public void schedule(Runnable command, long delay, TimeUnit unit) {
        backoffExecutor.schedule(command, delay, unit);
    }

    public void await() throws InterruptedException {
        latch.await();
    }

    public void failed(Throwable cause, boolean suppressSystemWarning) {
        latch.countDown();
    }

    public void success(Instant timeStamp) {
        latch.countDown();
    }

    public boolean hasShutdown() {
        return shutdown;
    }

}
