/*
 * Contract for an audio stage that takes timed frames, can report how many frames it still holds,
 * exposes encoder metadata, and is told when input ends before it is disposed.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.mediaserver.response.DataWrittenListener;

import java.nio.ByteBuffer;

public interface IAudioCodecPipeline {

	void processAudioFrame(double frameTime, ByteBuffer frame, FilterFrameInfo filterInfo, DataWrittenListener onDataWritten);

	void inputFinished(boolean genuinelyFinished);
	
	int getFramesInCodec();

	ByteBuffer getEncoderMeta();

	void dispose();
}
