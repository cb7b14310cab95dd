package com.albenex.pss.avstream.timing;

/*
 * Calculates current time based on PC clock alignment
 */
public interface StreamNanoSource {

    /**
     * Throws StreamSynchronizationLost once the clock is judged unreliable; callers should reset
     * streams.
     */
    public abstract long nanoTime() throws StreamSynchronizationLost;

    public abstract long nanosToCurrentTimeMillis(long nanos) throws StreamSynchronizationLost;

    public abstract long currentTimeMillis() throws StreamSynchronizationLost;

}
