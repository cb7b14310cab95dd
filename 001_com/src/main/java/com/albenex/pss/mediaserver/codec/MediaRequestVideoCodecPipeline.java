/*
 * Video codec pipeline for media requests, which chooses its decode path from the stream's
 * metadata after the base pipeline has set itself up.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.io.IOException;

public class MediaRequestVideoCodecPipeline extends VideoCodecPipeline {

	private final VideoStreamMetadata videoMetadata;

	public MediaRequestVideoCodecPipeline(CodecPipelineListener listener, CodecManager codecManager,
			VideoStreamMetadata videoMetadata,
			VideoCodecValues vcodecValues,
			boolean singleFramePipeline,
			boolean longLived,
			boolean requiresFreshCodecs) {
		super(listener, codecManager, vcodecValues, singleFramePipeline, longLived, requiresFreshCodecs);
		this.videoMetadata = videoMetadata;
	}

	@Override
	protected void setupPipeline() throws IOException {
		super.setupPipeline();
		// The decode path is chosen only if the base setup left a codec allocation in place.
		if (codecAllocation != null)
			selectDecodePath(createDecodePath(videoMetadata));
	}
}
