/*
 * Passes encoded audio frames straight to the listener without decoding. When timestamp
 * conditioning is enabled and a silent frame exists for the stream, an odometer decides each
 * output timestamp. The frame may then be preceded by silent fill frames, repeated, or withheld.
 * The last frame seen is kept so the odometer can pad the end when input finishes.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.nio.ByteBuffer;

public class MediaRequestPassthroughAudioCodecPipeline implements IAudioCodecPipeline {
	private ByteBuffer encoderMeta;
	private CodecPipelineListener listener;

	private double offset;
	
	private AudioDecodeOdometer odometer;
	private ByteBuffer silentFrame;
	private ByteBuffer lastFrame;
	private FilterFrameInfo lastFilterInfo;
	private AudioDecodeOdometer.PassthroughFrameTimingInfo frameInfo = new AudioDecodeOdometer.PassthroughFrameTimingInfo();

	public MediaRequestPassthroughAudioCodecPipeline(
			CodecPipelineListener listener,
			AudioStreamMetadata audioMetadata,
			double start,
			double duration,
			MediaRequestResponseBuilder.TimestampMode timestampMode,
			boolean conditionTimestamps) {
		this.listener = listener;
		
		encoderMeta = (audioMetadata.codecData == null) ? null : ByteBuffer.wrap(audioMetadata.codecData);
		
		// Conditioning is only possible when a silent frame can be made for the codec; otherwise
		// odometer stays null and frames pass straight through.
		if (conditionTimestamps) {
			silentFrame = SilentAudioFrameFactory.getSilentFrame(audioMetadata);
			if (silentFrame != null) {
				odometer = AudioDecodeOdometer.createOdometer(audioMetadata);
				odometer.setPassthroughTiming(start, duration, timestampMode, silentFrame);
				frameInfo = new AudioDecodeOdometer.PassthroughFrameTimingInfo();
			}
		}

		// Without an odometer, request-relative timestamps come from a fixed shift: with start 10
		// s, a frame at 12.5 s is sent at 2.5 s.
		if (timestampMode == MediaRequestResponseBuilder.TimestampMode.FROM_REQUEST_START && odometer == null)
			offset = -start;
	}

	@Override
	public void processAudioFrame(double frameTime, ByteBuffer frame, FilterFrameInfo filterInfo, DataWrittenListener onDataWritten) {
		if (odometer != null) {
			// A duplicate has its own position and limit, so the copy kept for the end padding is
			// not moved by later reads of frame.
			lastFrame = frame.duplicate();
			lastFilterInfo = filterInfo;
			odometer.beforePassthoughFrame(frame, frameTime, frameInfo);
			pushConditionedFrame(frame, filterInfo, onDataWritten);
		} else {
			listener.handleProcessedFrame(frame, FrameFlags.AUDIO, frameTime + offset, filterInfo.frameDisplaySeq, onDataWritten);
		}
	}

	@Override
	public int getFramesInCodec() {
		return 0;
	}

	@Override
	public void inputFinished(boolean bigBang) {
		if (odometer != null) {
			odometer.afterLastPassthroughFrame(lastFrame, frameInfo);
			pushConditionedFrame(lastFrame, lastFilterInfo, null);
		}
		// Nothing is buffered here, so completion is reported at once, after any end padding.
		listener.handleLastDecodeFrameComplete(true);
	}

	@Override
	public ByteBuffer getEncoderMeta() {
		return encoderMeta;
	}

	@Override
	public void dispose() {
	}
	
	private void pushConditionedFrame(ByteBuffer frame, FilterFrameInfo filterInfo, DataWrittenListener onDataWritten) {
		// Silent fill frames come first, without a write callback, and take the display sequence
		// of the last real frame, or 0.
		if (frameInfo.silentFrameTimestamps != null) {
			for (double timestamp : frameInfo.silentFrameTimestamps)
				listener.handleProcessedFrame(silentFrame.duplicate(), FrameFlags.AUDIO, timestamp, lastFilterInfo != null ? lastFilterInfo.frameDisplaySeq : 0, null);
		}
		if (frameInfo.duplicateFrameTimestamp != null)
			listener.handleProcessedFrame(frame.duplicate(), FrameFlags.AUDIO, frameInfo.duplicateFrameTimestamp, filterInfo.frameDisplaySeq, null);
		if (frameInfo.passthroughTimestamp != null)
			listener.handleProcessedFrame(frame, FrameFlags.AUDIO, frameInfo.passthroughTimestamp, filterInfo.frameDisplaySeq, onDataWritten);
		else if (onDataWritten != null)
			listener.beforeWriteProcessedFrame(true, onDataWritten);
	}
}
