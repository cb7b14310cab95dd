/*
 * Serves a fragmented MP4 response with H264 video and, when an audio codec is given, audio, built
 * on the base ISO fragment handling with an Mp4Builder in fragmented layout. The duration is
 * required before the header; setDuration stores it, and writeContentHeader passes it to the
 * builder before the base header pass runs. When there is no content, a dummy audio track holding
 * one silent AAC frame is written instead.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.SilentAudioFrameFactory;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.io.IOException;
import java.nio.ByteBuffer;

//fMP4 response with H264 video and optional audio
public class MediaRequestFragmentedMp4ResponseBuilder extends BaseIsoFragmentResponseBuilder {
	private static final Log LOG = Log.makeLog();
	private static final Codec VIDEO_CODEC = Codec.H264;

	private Codec audioCodec;

	private double duration;

	public MediaRequestFragmentedMp4ResponseBuilder(Codec audioCodec) {
		this.audioCodec = audioCodec;
		// builder and mdatAllocator are base class fields; the builder is created here around the
		// inherited allocator.
		builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.FRAGMENTED, mdatAllocator);
		zeroFirstTimestamp = true;
		includeNoDisplayFramesThreshold = 1.0;
		allowMidGopBreaks = true;
	}

	@Override
	public TimestampMode getFrameTimestampMode() {
		return TimestampMode.FROM_REQUEST_START;
	}

	@Override
	public Codec getAudioCodec() {
		//permitted to return null to allow only video
		return audioCodec;
	}

	@Override
	public Codec getVideoCodec() {
		return VIDEO_CODEC;
	}

	@Override
	public boolean getRequireDurationUpFront() {
		return true;
	}

	@Override
	public void setDuration(double start, double duration) {
		// Only the duration is kept; start is ignored and the base class is not called.
		this.duration = duration;
	}

	@Override
	protected void writeHttpHeader() {
		raw.setHeader(200, "video/mp4", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
	}

	@Override
	protected void writeContentHeader() throws IOException {
		// Set before the super call, so the duration is already on the builder when the base
		// header pass runs.
		builder.setDuration(duration, 1);
		LOG.info("%s: Writing fMP4 header a:%s v:%s, d:%s", id, audioCodecValues != null, videoCodecValues != null, duration);
		super.writeContentHeader();
	}

	//adds a silent audio track so the response still has downloadable content
	@Override
	protected void injectContentForEmptyResponseIfRequired() {
		LOG.info("%s: Create dummy audio track", id);
		AudioStreamMetadata aMeta = SilentAudioFrameFactory.createDummyAacAudioMeta();
		// Output params and encoder meta are set before the frame is written, so the silent frame
		// at time 0 goes out on a configured passthrough AAC track.
		setAudioOutputParams(AudioOutputCodecValues.forPassthrough(aMeta), null, true);
		setAudioEncoderMeta(ByteBuffer.wrap(aMeta.codecData));
		writeFrame(SilentAudioFrameFactory.getSilentFrame(aMeta), 0, null, FrameFlags.AUDIO);
	}

}
