package com.albenex.pss.avstream;

import java.time.Instant;
import java.time.temporal.TemporalAmount;

/**
 * Start time and expected minimum latency of a stream.
 */
public class AvStreamLatencyInfo {
	/** absolute time when this stream started. */
	public final Instant streamEpoch;

	/** minimum latency we think we might experience. */
	public final TemporalAmount minLatency;

	public AvStreamLatencyInfo(Instant streamEpoch, TemporalAmount minLatency) {
		this.streamEpoch = streamEpoch;
		this.minLatency = minLatency;
	}
}
