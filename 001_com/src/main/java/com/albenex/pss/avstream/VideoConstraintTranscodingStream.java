/*
 * Builds a video-only transcoding stream whose output matches a set of constraints. The target
 * codec comes from the constraints or defaults to H.264, and live-viewable constraints cap each
 * output dimension at 640. The predicted output is exposed as sample video and stream metadata,
 * which the transcoder store compares against later constraints to decide reuse. The overridden
 * hooks tell the base class to transcode video, ignore audio and use one fixed set of client codec
 * parameters.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;
import java.util.concurrent.ScheduledExecutorService;

class VideoConstraintTranscodingStream extends BaseTranscodingAvStream {
    private Codec codec;
    private ClientCodecParams codecParams;
    private VideoStreamMetadata sampleVideoMetadata;

    public VideoConstraintTranscodingStream(ManagedAvStream src,
                                            ScheduledExecutorService executor,
                                            CodecManager codecManager,
                                            String name,
                                            VideoStreamMetadata srcVideoMetadata,
                                            AvStreamMetadata srcStreamMetadata,
                                            AvStreamConstraints constraints,
                                            Object mutex) {
        super(src, executor, codecManager, name, mutex);
        setParameters(false, false, true, null);

        if (constraints.videoCodec != null) {
            codec = constraints.videoCodec;
        } else {
            codec = Codec.H264;
        }
        // A zero cap leaves the expected size at the source frame size.
        int maxDimension = 0;
        if (constraints.videoLiveViewable) {
            maxDimension = 640;
        }
        Dimension srcSize = srcVideoMetadata.getSafeFrameSize();
        // Each side is capped on its own, so a 1920x1080 source predicts 640x640, while a 320x240
        // source stays 320x240.
        Dimension expectedSize = maxDimension == 0 ? srcVideoMetadata.getSafeFrameSize()
                : new Dimension(Math.min(maxDimension, srcSize.width), Math.min(maxDimension, srcSize.height));
        codecParams = new ClientCodecParams.Builder()
                .setQuality(PlayQuality.STANDARD)
                .setMaxDimension(maxDimension)
                .setForceSquarePixels(true)
                .setAgentString("live")
                .setShortGop(true)
                .build();
        // This is the predicted output metadata: only the codec and expected size are set, and the
        // other fields are null or zero.
        sampleVideoMetadata = new VideoStreamMetadata(codec, expectedSize, null, 0d, null);
        // Keeps the source's bluescreen flag but resets the transform to identity.
        streamMeta = new AvStreamMetadata(srcStreamMetadata.bluescreen, SimpleTransformMatrix.IDENT);
    }

    public AvStreamMetadata getSampleStreamMetadata() {
        return streamMeta;
    }

    @Override
    protected StreamBehaviour getVideoBehaviour(RtspVideoStreamMetadata videoMeta) {
        return StreamBehaviour.TRANSCODE;
    }

    @Override
    protected StreamBehaviour getAudioBehaviour(RtspAudioStreamMetadata audioMeta) {
        return StreamBehaviour.IGNORE;
    }

    @Override
    protected ClientCodecParams getClientCodecParams(boolean video) {
        return codecParams;
    }

    @Override
    protected Codec getTargetCodec(boolean video) {
        return codec;
    }

    public VideoStreamMetadata getSampleVideoMetadata() {
        return sampleVideoMetadata;
    }
}
