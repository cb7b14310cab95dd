/*
 * Contract for a video stage that receives timed frames with sync flags and filter info, reports
 * buffered frames and encoder metadata, and can be told of input end, corrupted output and
 * disposal.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.mediaserver.response.DataWrittenListener;

import java.nio.ByteBuffer;

public interface IVideoCodecPipeline {

	void processVideoFrame(double frameTime, ByteBuffer frame, int videoSyncFlags,  FilterFrameInfo filterInfo, DataWrittenListener onDataWritten);

	int getFramesInCodec();

	void inputFinished(boolean bigBang);
	
	ByteBuffer getEncoderMeta();

	void dispose();

	void outputCorrupted();
}
