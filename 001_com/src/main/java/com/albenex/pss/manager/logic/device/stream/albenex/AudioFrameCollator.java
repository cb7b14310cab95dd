/*
 * Holds audio frames and their metadata in enqueue order until a batch is taken: toMeta and
 * toByteBuffer build one combined frame from them, and clear empties both lists.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.Unpooled;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class AudioFrameCollator {
	private final List<RtspFrameMeta> metas = new ArrayList<>();
	private final List<ByteBuffer> buffers = new ArrayList<>();
	private final int bytesPerSample;
	
	AudioFrameCollator(int bytesPerSample) {
		this.bytesPerSample = bytesPerSample;
	}
	
	void enqueueFrame(RtspFrameMeta meta, ByteBuffer buffer) {
		metas.add(meta);
		buffers.add(buffer);
	}
	
	int getNumberOfQueuedSamples() {
		// Integer division of the total remaining bytes, so bytesPerSample must be at least 1;
		// three 160-byte buffers at 2 bytes per sample give 240.
		return buffers.stream().mapToInt(Buffer::remaining).sum() / bytesPerSample;
	}
	
	ByteBuffer toByteBuffer() {
		// Joins the queued buffers, in enqueue order, into one ByteBuffer through Netty.
		return Unpooled.wrappedBuffer(buffers.toArray(new ByteBuffer[0])).nioBuffer();
	}
	
	RtspFrameMeta toMeta() {
		// A copy, so the clear that follows does not empty the list the release callback walks;
		// the timestamp is that of the first frame, or 0 when empty.
		List<RtspFrameMeta> metaSnapshot = new ArrayList<>(metas);
		long timestamp = metaSnapshot.isEmpty() ? 0 : metaSnapshot.get(0).timestamp;
		return new RtspFrameMeta(true, timestamp, () -> metaSnapshot.forEach(RtspFrameMeta::release));
	}
	
	boolean isEmpty() {
		return buffers.isEmpty();
	}
	
	void clear() {
		metas.clear();
		buffers.clear();
	}
}
