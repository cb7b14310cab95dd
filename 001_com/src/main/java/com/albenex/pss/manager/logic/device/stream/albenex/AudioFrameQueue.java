/*
 * Gathers audio frames and hands them downstream in batches of at least sampleCountThreshold
 * samples, or whatever is left on flush. Collation happens under the queue's monitor, and the
 * output callback runs after the monitor is released.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

class AudioFrameQueue {
	private final AudioFrameCollator collator;
	private final int sampleCountThreshold;
	private final BiConsumer<RtspFrameMeta, ByteBuffer> outputFramesCallback;
	
	AudioFrameQueue(int bitsPerSample, int sampleCountThreshold, BiConsumer<RtspFrameMeta, ByteBuffer> outputFramesCallback) {
		// For example, 16 bits per sample gives 2 bytes.
		int bytesPerSample = bitsPerSample / 8;
		this.collator = new AudioFrameCollator(bytesPerSample);
		this.sampleCountThreshold = sampleCountThreshold;
		this.outputFramesCallback = outputFramesCallback;
	}
	
	private Runnable outputAudioSamples() {
		RtspFrameMeta meta = collator.toMeta();
		ByteBuffer buffer = collator.toByteBuffer();
		collator.clear();
		// Meta and buffer are built before clear, so the returned action carries this batch.
		return () -> outputFramesCallback.accept(meta, buffer);
	}
	
	private void maybeOutputSamples(BooleanSupplier predicate) {
		Runnable requiredAction;
		synchronized (this) {
			// The predicate runs and the batch is taken under the lock, while the callback is run
			// outside it.
			requiredAction = predicate.getAsBoolean() ? outputAudioSamples() : () -> {};
		}
		requiredAction.run();
	}
	
	void enqueueSamples(RtspFrameMeta meta, ByteBuffer buffer) {
		maybeOutputSamples(() -> {
			collator.enqueueFrame(meta, buffer);
			// With a threshold of 160 and 100-byte frames at 2 bytes per sample, each frame adds
			// 50 samples; the fourth reaches 200, and all four frames go out together.
			return collator.getNumberOfQueuedSamples() >= sampleCountThreshold;
		});
	}
	
	void flush() {
		// Outputs whatever is queued, however few samples; nothing happens when empty.
		maybeOutputSamples(() -> !collator.isEmpty());
	}
}
