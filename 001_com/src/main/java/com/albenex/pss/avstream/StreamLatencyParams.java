/*
 * Immutable set of initial and running latencies for video and audio.
 */
package com.albenex.pss.avstream;

import java.time.Duration;

public class StreamLatencyParams {
    /**
     * All four durations zero.
     */
    public static final StreamLatencyParams DEFAULT = new StreamLatencyParams(Duration.ZERO, Duration.ZERO, Duration.ZERO, Duration.ZERO);
    
    public final Duration videoInitialLatency;
    public final Duration videoRunningLatency;
    public final Duration audioInitialLatency;
    public final Duration audioRunningLatency;
    
    public StreamLatencyParams(Duration videoInitialLatency, Duration videoRunningLatency, Duration audioInitialLatency, Duration audioRunningLatency) {
        this.videoInitialLatency = videoInitialLatency;
        this.videoRunningLatency = videoRunningLatency;
        this.audioInitialLatency = audioInitialLatency;
        this.audioRunningLatency = audioRunningLatency;
    }
}
