/*
 * Recognizes the static RTP JPEG payload type in SDP and describes it as 25 fps JPEG video on a 90
 * kHz clock, with a factory for a JpegDepacketizer.
 */
package com.albenex.pss.manager.webserver.rtsp.codec;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpFormatInfo;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

public class RtspJpegCodec extends RtspCodec {

	public static final RtspJpegCodec INSTANCE = new RtspJpegCodec();

	/**
	 * 26 is the static RTP payload type for JPEG, so formats are matched by id rather than by
	 * name.
	 */
	static final int JPEG_ID = 26;

	private RtspJpegCodec() {
	}

	@Override
	public RtspVideoStreamMetadata getVideoStreamMetadata(SdpFormatInfo fi, VideoDar dar) {
		if (fi.formatId == JPEG_ID) {
			VideoStreamMetadata vsm = new VideoStreamMetadata(Codec.JPEG, null, dar, 25.0, null);
			return new RtspVideoStreamMetadata(vsm, 90000, tscond -> new JpegDepacketizer(vsm, tscond)); 
		}
		
		return null;
	}
}
