/*
 * Turns a source stream into an audio-only stream: video is dropped, and all audio is transcoded
 * to the codec, sample rate, channel count and gain given in the constraints. These settings are
 * fixed at construction. The same values are returned to the base class whenever it asks for
 * client parameters or the target codec, whatever the video flag.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

class AudioConstraintTranscodingStream extends BaseTranscodingAvStream {
	private Codec codec;
	private ClientCodecParams codecParams;
	private AudioStreamMetadata sampleAudioMetadata;

	public AudioConstraintTranscodingStream(ManagedAvStream src, ScheduledExecutorService executor, CodecManager codecManager, String name,
		AvStreamConstraints constraints, Object mutex) {
		super(src, executor, codecManager, name, mutex);
		setParameters(false, true, false, null);

		// With no requested audio codec, the output defaults to ULAW.
		if (constraints.audioCodec != null) {
			this.codec = constraints.audioCodec; 
		} else {
			this.codec = Codec.ULAW;
		}
		codecParams = new ClientCodecParams.Builder().setQuality(PlayQuality.STANDARD).setForceSquarePixels(true)
			.setAgentString("live").setShortGop(true).setMaxGain(constraints.maxGain).setSampleRate(constraints.audioSampleRate)
			.setAudioChannels(constraints.audioChannels).build();
		
		// Describes the expected output before any audio is seen. An unset sample rate or channel
		// count becomes 0: constraints with only audioChannels=1 give a rate of 0 and 1 channel.
		// The third argument is always 0.
		sampleAudioMetadata = new AudioStreamMetadata(
			this.codec, Optional.ofNullable(constraints.audioSampleRate).orElse(0), 0, Optional.ofNullable(constraints.audioChannels).orElse(0),
			null, constraints.maxGain);	
	}
	@Override
	protected StreamBehaviour getVideoBehaviour(RtspVideoStreamMetadata videoMeta) {
		return StreamBehaviour.IGNORE;
	}

	@Override
	protected StreamBehaviour getAudioBehaviour(RtspAudioStreamMetadata audioMeta) {
		return StreamBehaviour.TRANSCODE;
	}

	/**
	 * One parameter set serves both the video and audio cases, since video is ignored here anyway.
	 */
	@Override
	protected ClientCodecParams getClientCodecParams(boolean video) {
		return codecParams;
	}

	@Override
	protected Codec getTargetCodec(boolean video) {
		return codec;
	}

	public AudioStreamMetadata getSampleAudioMetadata() {
		return sampleAudioMetadata;
	}		
}
