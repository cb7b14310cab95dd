/*
 * Data sent to the live-view player to describe a stream: its player codec, geometry, crop, audio
 * and state fields. The boxed fields stay null unless an adaptor sets them.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.logic.device.stream.AvStreamConsumerAvailability;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;

class LiveViewPlayerFrameInfoAdto {
    enum LiveViewPlayerCodec
    {
	H264,
	JPEG,
	AAC,
	PCM_F32LE,
	MSE;

	/**
	 * H264 maps to MSE when the client supports Media Source Extensions and to H264 otherwise;
	 * AAC, JPEG and PCM_F32LE map one to one; any other codec gives null. Capabilities are read
	 * only for H264.
	 */
	public static LiveViewPlayerCodec fromCodec(Codec codec, LiveViewPlayerCapabilities capabilities)
	{
	    if (codec == Codec.H264) return capabilities.hasMediaSourceExtensions ? MSE : H264;
	    if (codec == Codec.AAC) return AAC;
	    if (codec == Codec.JPEG) return JPEG;
	    if (codec == Codec.PCM_F32LE) return PCM_F32LE;
	    return null;
	}
    }

    LiveViewPlayerCodec codec;
    Integer aspectWidth;
    Integer aspectHeight;
    LiveViewCropInfoAdto crop;
    Boolean hFlip;
    Integer sampleRate;
    Integer channels;
    Boolean keepAlive;
    SimpleTransformMatrix transform;
    AudioStreamChannelMode channelMode;
    String mimeCodec;
    AvStreamConsumerAvailability twoWayAudioState;

    /**
     * Crop edges copied from the SPS; all zero when no crop is given.
     */
    static class LiveViewCropInfoAdto {
        public int left;
        public int right;
        public int top;
        public int bottom;
    }
}
