/*
 * Forwards already-encoded video frames to the listener unchanged. It only turns the sync flags
 * and filter info into FrameFlags, so nothing is ever held inside, and input end is reported at
 * once.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.mediaserver.response.DataWrittenListener;

import java.nio.ByteBuffer;

public class MediaRequestPassthroughVideoCodecPipeline implements IVideoCodecPipeline {
	private CodecPipelineListener listener;
	private ByteBuffer encoderMeta;

	public MediaRequestPassthroughVideoCodecPipeline(CodecPipelineListener listener, byte[] encoderMeta) {
		this.listener = listener;
		this.encoderMeta = encoderMeta == null ? null : ByteBuffer.wrap(encoderMeta);
	}

	@Override
	public void processVideoFrame(double frameTime, ByteBuffer frame, int videoSyncFlags, FilterFrameInfo filterInfo, DataWrittenListener onDataWritten) {
		// bit 0x40 of the sync flags marks a decode sync point
		FrameFlags frameFlags = FrameFlags.forVideoPassthrough((videoSyncFlags & 0x40) != 0, filterInfo.getEncodeFrame());
		listener.handleProcessedFrame(frame, frameFlags, frameTime, filterInfo.frameDisplaySeq, onDataWritten);
	}

	@Override
	public int getFramesInCodec() {
		return 0;
	}

	@Override
	public void inputFinished(boolean bigBang) {
		// No frames are held, so the end of decoding can be signalled straight away.
		listener.handleLastDecodeFrameComplete(false);
	}

	@Override
	public ByteBuffer getEncoderMeta() {
		return encoderMeta;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void outputCorrupted() {
	}
}
