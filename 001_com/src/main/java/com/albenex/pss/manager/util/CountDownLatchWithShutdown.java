package com.albenex.pss.manager.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A countdown latch which can be shutdown with an exception.
 */
public class CountDownLatchWithShutdown extends CountDownLatch {
    /**
     * Extends InterruptedException so that callers which already handle interruption also handle
     * shutdown.
     */
    public static class ShutdownException extends InterruptedException {
        private static final long serialVersionUID = 1L;

        public ShutdownException() {
            super();
        }

        public ShutdownException(Throwable cause) {
            // A null cause gives a null message, which toString reports as "Unspecified Reason".
            super(cause == null ? null : cause.getMessage() == null ? cause.toString() : cause.getMessage());
        }

        public ShutdownException(String detailMessage) {
            super(detailMessage);
        }

        @Override
        public String toString() {
            return "Process terminated early : " + (getMessage() != null ? getMessage() : "Unspecified Reason")
                    + " : See logs for more information.";
        }
    }

    private boolean shutdown = false;
    private Throwable cause;

    public CountDownLatchWithShutdown(int count) {
        super(count);
    }

    public void shutdown() {
        shutdown(null);
    }

    public void shutdown(Throwable cause) {
        if (this.cause == null && cause != null) {
            /* Preserve the first cause that we have been shutdown with so that all
             * waiting threads can be shutdown with the same cause.
             */
            this.cause = cause;
        }

        // A latch already at zero is not marked as shut down, so its waiters return normally and
        // only the cause is recorded.
        if (getCount() == 0) {
            /* Latch already released
             */
            return;
        }

        shutdown = true;

        // Counting down to zero releases every waiter, and each one then throws ShutdownException.
        while (getCount() > 0) {
            /* Trigger all waiting threads to terminate
             */
            countDown();
        }
    }

    public boolean hasShutdown() {
        return shutdown;
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // Throws after shutdown even when the wait timed out.
        boolean await = super.await(timeout, unit);
        if (shutdown) {
            throw new ShutdownException(cause);
        } else {
            return await;
        }
    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        if (shutdown) {
            throw new ShutdownException(cause);
        }
    }

    /**
     * Counts down, recording the given cause if it is not null.
     * 
     * @param cause is the cause to set.
     */
    public void countDown(Throwable cause) {
        // Unlike shutdown, which keeps the first cause, this overwrites any earlier cause.
        if (cause != null) {
            this.cause = cause;
        }
        super.countDown();
    }

}
