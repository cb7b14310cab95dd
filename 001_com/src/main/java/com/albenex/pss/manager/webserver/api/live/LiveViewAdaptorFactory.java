/*
 * Picks the LiveViewAdaptor implementation from the stream's codec and the player's capabilities.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

class LiveViewAdaptorFactory
{

    private LiveViewAdaptorFactory()
    {

    }

    static LiveViewAdaptor getAdaptor(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, //
        AvStreamMetadata streamMeta, LiveViewPlayerCapabilities capabilities, LiveViewFlowControl.Timestamps baseTimestamps)
    {
        // The video codec takes precedence, and audioMeta is read only when videoMeta is null; if
        // both are null this throws NullPointerException.
        final Codec targetCodec = videoMeta == null ? audioMeta.codec : videoMeta.codec;
        final LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec codec = LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.fromCodec(targetCodec, capabilities);
        // With assertions disabled, a null codec reaches the switch, which throws
        // NullPointerException.
        assert codec != null : "Unrecognised codec" + targetCodec;

        LiveViewAdaptor adaptor;
        switch (codec)
        {
            case MSE:
                // Only the MSE adaptor needs stream metadata and base timestamps; the others are
                // built from one video or audio metadata object.
                adaptor = new LiveViewMseAdaptor(videoMeta, streamMeta, baseTimestamps);
                break;
            case H264:
                adaptor = new LiveViewH264Adaptor(videoMeta);
                break;
            case AAC:
                adaptor = new LiveViewAacAdaptor(audioMeta);
                break;
            case JPEG:
                adaptor = new LiveViewJpegAdaptor(videoMeta);
                break;
            case PCM_F32LE:
                adaptor = new LiveViewPcmAdaptor(audioMeta);
                break;
            default:
                // Reached for any codec value that has no case here.
                throw new IncompatibleClassChangeError();
        }

        return adaptor;
    }
}
