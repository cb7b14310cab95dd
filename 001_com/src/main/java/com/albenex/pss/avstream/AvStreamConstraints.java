package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Util;

import java.awt.Dimension;

/** Represents constraints on requested stream format. */
public class AvStreamConstraints {
	public enum Transcode {
		NEVER,
		IFREQUIRED,
		ALWAYS;
	}

	/** whether frames are wanted, or only the stream metadata. */
	public boolean wantFrames = true;

	/** streams can be audio or video or both. */
	public boolean wantAudio = true;
	public boolean wantVideo = true;

	/** whether to transcode the video or just let it pass through. */
	public Transcode vtranscode = Transcode.IFREQUIRED;

	/** whether to transcode the audio or just let it pass through. */
	public Transcode atranscode = Transcode.IFREQUIRED;

	/** if we're to transcode, we maybe want to prepare it for viewing in our webgui */
	public boolean videoLiveViewable;

	/** if we're to transcode, maybe we want a specific codec? null means no preference. */
	public Codec videoCodec;

	/** if we're to transcode, maybe we want a specific codec? null means no preference. */
	public Codec audioCodec;

	/** it is acceptable to produce a 'bluescreen' (i.e. a grey screen saying we can't show anything) for video */
	public boolean bluescreen = true;

	/** if possible, 'correct' the rotation of a stream so that the receiver doesn't have to. */
	public boolean correctRotation = false;

	/** if transcoding audio, this is the number of channels to produce. */
	public Integer audioChannels;

	/** if transcoding audio, this is the sample rate to do it to. */
	public Integer audioSampleRate;

	/** if transcoding video, do we want a specific H.264 profile? */
	public Integer h264Profile;

	/** if transcoding video, do we want a specific H.264 level? */
	public Integer h264Level;

	/** if transcoding audio with a codec that can be gained, what do we want? null means no gaining. */
	public Double maxGain;

	@Override
	public AvStreamConstraints clone() {
		AvStreamConstraints c = new AvStreamConstraints();
		c.wantFrames = wantFrames;
		c.wantAudio = wantAudio;
		c.wantVideo = wantVideo;
		c.vtranscode = vtranscode;
		c.atranscode = atranscode;
		c.videoLiveViewable = videoLiveViewable;
		c.videoCodec = videoCodec;
		c.audioCodec = audioCodec;
		c.bluescreen = bluescreen;
		c.audioChannels = audioChannels;
		c.correctRotation = correctRotation;
		c.audioSampleRate = audioSampleRate;
		c.h264Profile = h264Profile;
		c.h264Level = h264Level;
		c.maxGain = maxGain;

		return c;
	}

	/**
	 * IFREQUIRED transcodes only when the video fails isVideoAcceptable.
	 */
	public boolean shouldTranscodeVideo(VideoStreamMetadata videoMeta, AvStreamMetadata streamMeta) {
		switch (vtranscode) {
			case ALWAYS:
				return true;
			case NEVER:
				return false;
			default:
				return !isVideoAcceptable(videoMeta, streamMeta);
		}
	}
	/** check if the video format complies with the given stream constraints. */
	public boolean isVideoAcceptable(VideoStreamMetadata videoMeta, AvStreamMetadata streamMeta) {
		// With correctRotation, any non-identity transform makes the stream unacceptable.
		if (correctRotation && streamMeta.transform!=SimpleTransformMatrix.IDENT) {
			// incorrect rotation
			return false;
		}

		if (videoLiveViewable) {
			// Codec database values are compared here; 2 is handled as H.264 by the code below.
			switch (videoMeta.codec.dbValue()) {
				case Codec.H264_ID: {
					// h264 is only acceptable for live viewing within the requested profile and level,
					// or when the frame size is small enough
					boolean acceptableLevel = false;
					// Profile passes by default, but the level passes only if it is explicitly
					// within the limit or the frame is small enough.
					boolean acceptableProfile = true;

					// validate h264 profile and level
					H264ExtraData ed = H264ExtraData.fromCodecExtraData(videoMeta.codecData);
					if (ed!=null && ed.hasSpsAndPps()) {
						if (this.h264Profile != null) {
							// A requested profile or level is an upper bound: the stream's value
							// must not exceed it.
							acceptableProfile = this.h264Profile>=ed.getProfile();
						}
						if (this.h264Level != null) {
							acceptableLevel = this.h264Level>=ed.getLevel();
						}
					}
					Dimension d = videoMeta.getSafeFrameSize();
					// Frames up to 640x640 are accepted whatever the level, e.g. 640x480 passes
					// but 1280x720 needs an acceptable level.
					acceptableLevel |= d.width<=MAX_LIVEVIEW_DIMENSION && d.height<=MAX_LIVEVIEW_DIMENSION;

					return  acceptableProfile && acceptableLevel;
				}
				case Codec.JPEG_ID:
					// fine
					break;
				default:
					// anything else is not
					return false;
			}
		}

		// Applied after the live-view check, so a codec mismatch rejects even a live-viewable
		// format.
		if (videoCodec != null && videoMeta.codec != videoCodec) {
			// got different codec to what we want
			return false;
		}
		return true;
	}

	/**
	 * IFREQUIRED transcodes only when the audio fails isAudioAcceptable.
	 */
	public boolean shouldTranscodeAudio(AudioStreamMetadata audioMeta) {
		switch (atranscode) {
			case ALWAYS:
				return true;
			case NEVER:
				return false;
			default:
				return !isAudioAcceptable(audioMeta);
		}
	}

	/**
	 * Each non-null constraint must match exactly; null constraints accept any value.
	 */
	public boolean isAudioAcceptable(AudioStreamMetadata audioMeta) {
		if (audioCodec != null && audioMeta.codec != audioCodec) {
			// got a different codec to what we want
			return false;
		}
		if (this.audioChannels!=null && audioMeta.channels!=this.audioChannels) {
			// different channel count
			return false;
		}
		if (this.audioSampleRate!=null && audioMeta.sampleRate!=this.audioSampleRate) {
			return false;
		}
		// A null gain constraint accepts any gain, but a set one must match exactly, including the
		// stream having none.
		if (this.maxGain!=null && !ObjectUtil.areEqual(audioMeta.maxGain, this.maxGain)) {
			return false;
		}
		return true;
	}

	/**
	 * Short label used in transcoded stream names; live viewing takes precedence over a requested
	 * codec.
	 */
	public String getTranscodeStreamDescription(boolean video) {
		if (video) {
			if (videoLiveViewable) {
				return "4live";
			}
			if (videoCodec != null) {
				return videoCodec.toString();
			}
			return "?unknown video transcode?";
		} else {
			if (audioCodec != null) {
				return audioCodec.toString();
			} else {
				return "?unknown audio transcode?";
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[");
		// audio or video flags
		if (wantAudio) {
			sb.append("a");
		}
		if (wantVideo) {
			sb.append("v");
		}
		// are frames requested?
		if (!wantFrames) {
			sb.append(" meta");
		}
		// show video and audio separately
		if (atranscode!=vtranscode && wantAudio && wantVideo) {
			switch (vtranscode) {
				case ALWAYS:
					sb.append(" vxcode");
					break;
				case NEVER:
					sb.append(" vraw");
					break;
				case IFREQUIRED:
					break;
			}
			switch (atranscode) {
				case ALWAYS:
					sb.append(" axcode");
					break;
				case NEVER:
					sb.append(" araw");
					break;
				case IFREQUIRED:
					break;
			}
		} else {
			// show same for both
			switch (wantVideo ? vtranscode : atranscode) {
				case ALWAYS:
					sb.append(" xcode");
					break;
				case NEVER:
					sb.append(" raw");
					break;
				case IFREQUIRED:
					break;
			}

		}
		if (videoLiveViewable) {
			sb.append(" for live");
		} else if (videoCodec!=null) {
			sb.append(" " + videoCodec);
		}
		if (audioCodec!=null) {
			sb.append(" " + audioCodec);
		}
		if (audioChannels!=null) {
			if (audioChannels==1) {
				sb.append(" mono");
			} else if (audioChannels==2) {
				sb.append(" stereo");
			} else {
				sb.append(" channels: " + audioChannels);
			}
		}
		if (!bluescreen) {
			sb.append(" no-bs");
		}
		if (correctRotation) {
			sb.append(" righted");
		}
		if (h264Profile != null) {
			sb.append(" h264-profile(" + H264Util.profileToString(h264Profile, 0) + ")");
		}
		if (h264Level != null) {
			sb.append(" h264-level(" + H264Util.levelToString(h264Level, 0) + ")");
		}
		if (maxGain != null){
			sb.append(" max-gain(").append(maxGain).append(")");
		}
		sb.append("]");

		return sb.toString();
	}

	public static final int MAX_LIVEVIEW_DIMENSION = 640;
}
