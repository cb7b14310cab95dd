/*
 * Picks the codec handler for a stream by asking each registered RtspCodec in turn and taking the
 * first non-null answer. Outgoing lookups from local stream metadata throw UnknownCodecException
 * when no codec claims the stream. Incoming lookups from SDP formats return null instead, and the
 * caller decides whether to skip or reject the format.
 */
package com.albenex.pss.manager.webserver.rtsp.codec;

import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.RtpFormatInfo;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.sdp.DynamicFormatAllocator;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpFormatInfo;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.util.ArrayList;
import java.util.List;

public class RtspCodecStore {

	/**
	 * Registration order is lookup order, so when two codecs could both claim a format, the one
	 * registered earlier wins.
	 */
	public static final List<RtspCodec> CODECS=new ArrayList<>();

	static {
		CODECS.add(RtspG711Codec.INSTANCE);
		CODECS.add(RtspMpeg4Part2Codec.INSTANCE);
		CODECS.add(RtspMpegAudioCodec.INSTANCE);
		CODECS.add(RtspH264Codec.INSTANCE);
		CODECS.add(RtspAacCodec.INSTANCE);
		CODECS.add(RtspJpegCodec.INSTANCE);
	}

	public static RtpFormatInfo getFormatInfo(VideoStreamMetadata videoMeta,DynamicFormatAllocator dfa) throws UnknownCodecException {
		for (RtspCodec codec : CODECS) {
			RtpFormatInfo info=codec.getFormatInfo(videoMeta,dfa);
			if (info!=null) {
				return info;
			}
		}
		// Reached only when all six registered codecs returned null.
		throw new UnknownCodecException(videoMeta.codec);
	}


	public static RtpFormatInfo getFormatInfo(AudioStreamMetadata audioMeta,DynamicFormatAllocator dfa) throws UnknownCodecException {
		for (RtspCodec codec : CODECS) {
			RtpFormatInfo info=codec.getFormatInfo(audioMeta,dfa);
			if (info!=null) {
				return info;
			}
		}
		// The audio lookup fails the same way as the video one, reporting the unclaimed codec.
		throw new UnknownCodecException(audioMeta.codec);
	}

	public static RtspVideoStreamMetadata getVideoStreamMetadata(SdpFormatInfo fi,VideoDar dar) {
		for (RtspCodec codec : CODECS) {
			RtspVideoStreamMetadata info=codec.getVideoStreamMetadata(fi,dar);
			if (info!=null) {
				return info;
			}
		}
		// Null means no registered codec recognised the SDP format.
		return null;
	}


	public static RtspAudioStreamMetadata getAudioStreamMetadata(SdpFormatInfo fi) {
		for (RtspCodec codec : CODECS) {
			RtspAudioStreamMetadata info=codec.getAudioStreamMetadata(fi);
			if (info!=null) {
				return info;
			}
		}
		// Null here likewise means the audio format is unknown to every codec.
		return null;
	}
}
