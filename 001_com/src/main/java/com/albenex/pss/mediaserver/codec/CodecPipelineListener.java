/*
 * Callbacks a CodecPipeline uses to report its output: errors with an HTTP code, each processed
 * frame and its write hooks, the end of decoding, and encoder readiness. Each callback is flagged
 * audio or video.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.mediaserver.response.DataWrittenListener;

import java.nio.ByteBuffer;

public interface CodecPipelineListener {

	void setError(int httpErrorCode, String errorMessage);

	void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener dataWritten);

	void handleProcessedFrame(ByteBuffer frame, FrameFlags frameFlags, double timestamp, int frameDisplaySeq, DataWrittenListener onDataWritten);

	void handleLastDecodeFrameComplete(boolean isAudio);

	void encoderReady(boolean isAudio);

}
