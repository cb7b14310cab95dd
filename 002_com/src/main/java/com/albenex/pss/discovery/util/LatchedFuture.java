/*
 * Lets one thread wait for a value that another supplies once through set. A single-count latch
 * marks completion, and set and cancel are synchronized, so whichever of them runs first counts
 * the latch down and the other then has no effect. get waits on the latch, then returns the value
 * or throws CancellationException.
 */
package com.albenex.pss.discovery.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that a callback completes with set(); only the first value counts.
 */
public class LatchedFuture<T> implements Future<T> {

    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T value;
    private volatile boolean cancelled;

    /**
     * The value is stored before the countdown, so a waiter that wakes always sees it; a null
     * value still completes the future.
     */
    public synchronized void set(T value) {
        if (latch.getCount() > 0) {
            this.value = value;
            latch.countDown();
        }
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (latch.getCount() == 0) {
            return false;
        }
        cancelled = true;
        latch.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return latch.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        latch.await();
        return result();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!latch.await(timeout, unit)) {
            // The timeout applies only to the wait; a cancel within the time ends it with
            // CancellationException instead.
            throw new TimeoutException();
        }
        return result();
    }

    private T result() {
        if (cancelled) {
            throw new CancellationException();
        }
        return value;
    }
}
