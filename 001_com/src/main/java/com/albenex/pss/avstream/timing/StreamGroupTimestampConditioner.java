/*
 * Shares one start epoch among the RTC-aligned timestamp conditioners of a stream group. Each
 * conditioner registers itself, and the first to call start fixes the wall-clock epoch and sets
 * every member's epochNanoTime. Later calls to start return at once. The Instant constructor marks
 * the group started with a given epoch and leaves nanoSource null.
 */
package com.albenex.pss.avstream.timing;

import java.time.Instant;
import java.util.Arrays;

public class StreamGroupTimestampConditioner {

    private static final long MS_TO_NANO = 1_000_000;

    boolean started;
    StreamNanoSource nanoSource;
    Instant streamEpoch;
    RtcAlignedTimestampConditioner[] streams = new RtcAlignedTimestampConditioner[] {};

    public StreamGroupTimestampConditioner() {
        this.nanoSource = RtcAlignedNanoSource.getNewSource();
    }

    public StreamGroupTimestampConditioner(Instant epoch) {
        this.started = true;
        this.streamEpoch = epoch;
    }

    synchronized void add(RtcAlignedTimestampConditioner s) {
        var newStreams = Arrays.copyOf(streams, streams.length + 1);
        newStreams[newStreams.length - 1] = s;
        streams = newStreams;
    }

    synchronized void
            start(long nowNanos, long timestampMs, RtcAlignedTimestampConditioner startingStream)
                    throws StreamSynchronizationLost {
        if (started) {
            return;
        }
        final var now = nanoSource.nanosToCurrentTimeMillis(nowNanos);
        streamEpoch = Instant.ofEpochMilli(now - (timestampMs + startingStream.initialLatencyMs));

        final var streamEpochNanos = nowNanos - (timestampMs * MS_TO_NANO);
        for (var s : streams) {
            // For a starter at 100 ms with 50 ms initial latency and a member latency of 200 ms,
            // this gives now minus 100 ms plus 150 ms.
            s.epochNanoTime = streamEpochNanos
                    + ((s.latencyMs - startingStream.initialLatencyMs) * MS_TO_NANO);
        }
        started = true;
    }

    public Instant getEpoch() {
        return streamEpoch;
    }
}
