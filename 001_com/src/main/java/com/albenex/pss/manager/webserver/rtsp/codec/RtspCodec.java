/*
 * Base class for per-codec RTSP handlers. Every hook returns null by default, which callers read
 * as "not mine", so a subclass overrides only the directions and media kinds it supports.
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

public abstract class RtspCodec {
	/**
	 * Outgoing direction: describes a local stream as an RTP format.
	 */
	public RtpFormatInfo getFormatInfo(VideoStreamMetadata videoMeta,DynamicFormatAllocator dfa) {
		return null;
	}

	public RtpFormatInfo getFormatInfo(AudioStreamMetadata audioMeta,DynamicFormatAllocator dfa) {
		return null;
	}

	/**
	 * Incoming direction: builds stream metadata from a parsed SDP format.
	 */
	public RtspVideoStreamMetadata getVideoStreamMetadata(SdpFormatInfo fi,VideoDar dar) {
		return null;
	}

	public RtspAudioStreamMetadata getAudioStreamMetadata(SdpFormatInfo fi) {
		return null;
	}
}
