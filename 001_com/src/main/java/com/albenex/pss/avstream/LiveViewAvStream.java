/*
 * Contract for live-view streams: flip decision, frame-rate limits, thumbnail mode and access to
 * the source stream. It also provides shared constraint presets, one for audio-only AAC and one
 * for video matched to a client codec string.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.h264.H264Util;

public interface LiveViewAvStream extends AvStream {
    public boolean shouldHflip(RtspVideoStreamMetadata videoMeta);
    public int getMaxThumbnailFps();
    public int getMaxFps();
    public boolean getIframeOnlyThumbnails();
    public AvStream getSrc();
    
    public static final String BROADWAY_H264_CODEC_STRING = "avc1.420016";
    
    public static final AvStreamConstraints AUDIO_STREAM_CONSTRAINTS = new AvStreamConstraints() {{ 
        audioCodec = Codec.AAC;
        wantVideo = false;
    }};

    /**
     * Video-only, live-viewable constraints; the H.264 profile and level are set only when the
     * codec string is recognised as H.264.
     */
    public static AvStreamConstraints constraintsForVideo(String clientCodecString) {
        AvStreamConstraints c = new AvStreamConstraints();
        c.videoLiveViewable = true;
        c.wantAudio = false;
        if (H264Util.isH264CodecString(clientCodecString)) {
            c.h264Profile = H264Util.codecStringToProfile(clientCodecString);
            c.h264Level = H264Util.codecStringToLevel(clientCodecString);
        }
        return c;
    }
}
