package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.timing.DiscardOutOfSequenceFrame;
import com.albenex.pss.avstream.timing.StreamSynchronizationLost;
import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;

/**
 * An RTP depacketizer that buffers packets until a complete frame is available.
 */
public abstract class RtpReassemblingDepacketizer extends RtpDepacketizer {

	private final ArrayList<ByteBuf> buffers = new ArrayList<>();

	public RtpReassemblingDepacketizer(int payloadId, StreamTimestampConditioner tscond) {
		super(payloadId, tscond);
	}

	@Override
	public void release() {
		for(ByteBuf buf : buffers) {
			buf.release();
		}
		buffers.clear();
	}

	/**
	 * discardExisting drops any partly gathered frame before this payload is added. flush hands
	 * every buffered payload on as one frame, even when only one is held.
	 */
	protected void reassemble(long timestamp, ByteBuf rtpPayload, boolean discardExisting, boolean flush) throws StreamSynchronizationLost {
		// Clear existing buffers if necessary.
		if(discardExisting) {
			for(ByteBuf buf : buffers) {
				buf.release();
			}
			buffers.clear();
		}

		// Keep a reference to the incoming data and store it.
		rtpPayload.retain();
		buffers.add(rtpPayload);

		if(flush) {
			// Combine, notify, and clear the buffers.
			ByteBuf assembled = Unpooled.wrappedBuffer(buffers.toArray(new ByteBuf[buffers.size()]));
			// Ownership passes to the assembled buffer, so the list must be emptied now or the
			// same buffers would be released twice.
			buffers.clear();

			try {
				long conditionedTimestamp = conditionTimestamp(timestamp);
				// The frame meta gets assembled::release, so whoever consumes the frame is the one
				// that frees it.
				decodedFrame(new RtspFrameMeta(isIframe(assembled), conditionedTimestamp, assembled::release), assembled);
			} catch(DiscardOutOfSequenceFrame ex) {
				// Frame is out of sequence.
				assembled.release();
			}
		}
	}

	protected boolean isIframe(ByteBuf assembledBuffer) {
		// Default: frame is a keyframe.
		return true;
	}
}
