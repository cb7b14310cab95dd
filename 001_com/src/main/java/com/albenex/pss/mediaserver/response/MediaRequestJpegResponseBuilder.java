/*
 * Answers with a single JPEG image: the video codec is JPEG, only one frame is taken, and that
 * frame's bytes become the body unchanged. Source video may pass through when PassthroughHelper
 * judges it suitable. With no frame, the request ends as a 404 error instead of an empty image.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRequestJpegResponseBuilder extends MediaRequestBaseResponseBuilder{
	@Override
	protected void writeHttpHeader() {
		raw.setHeader(200, "image/jpeg", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
	}

	@Override
	public Codec getVideoCodec() {
		return Codec.JPEG;
	}

	@Override
	public boolean isSingleFrameOnly() {
		return true;
	}

	@Override
	public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcv) {
		return PassthroughHelper.isJpegSuitableForPassthrough(videoMetadata, vcv);
	}

	@Override
	protected boolean writeNoContentHttpHeader(boolean eof) {
		setError(404, "No image available");
		return true;
	}

	@Override
	protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, BurninMetadata burninMetadata) throws IOException {
		raw.writeBuffer(frameData);
	}
}
