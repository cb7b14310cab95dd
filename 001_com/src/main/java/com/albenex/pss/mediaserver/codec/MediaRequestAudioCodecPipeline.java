/*
 * Adds request-specific setup to the audio codec pipeline. Once the base setup has run, it picks a
 * decode path that fits the stream metadata and sets up audio sync using the given timing
 * adjustment.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.io.IOException;

public class MediaRequestAudioCodecPipeline extends AudioCodecPipeline {

	private final AudioStreamMetadata audioMetadata;
	private final AudioTranscodeTimingAdjustment audioTiming;

	public MediaRequestAudioCodecPipeline(
			CodecPipelineListener listener,
			CodecManager codecManager,
			AudioOutputCodecValues acodecValues,
			AudioStreamMetadata audioMetadata, AudioTranscodeTimingAdjustment audioTiming,
			boolean requiresFreshCodecs) {
		super(listener, codecManager, acodecValues, requiresFreshCodecs);
		this.audioMetadata = audioMetadata;
		this.audioTiming = audioTiming;
	}

	@Override
	protected void setupPipeline() throws IOException {
		super.setupPipeline();
		// Both steps need codecAllocation. When the base setup leaves it null, the pipeline keeps
		// the base configuration only. The decode path is selected before audio sync is
		// configured.
		if (codecAllocation != null) {
			selectDecodePath(createDecodePath(audioMetadata));
			setupAudioSync(audioMetadata, audioTiming);
		}
	}
}
