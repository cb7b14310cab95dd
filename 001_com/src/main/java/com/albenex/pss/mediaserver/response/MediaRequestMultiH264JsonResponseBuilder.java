/*
 * Sends H.264 frames in the multi-frame JSON format, converting each frame from 4-byte
 * length-prefixed NAL units into base64 Annex B data with 3-byte start codes. Codec parameter NAL
 * units parsed from the encoder's extra data are prepended once, to the first frame written after
 * that data is set. Passthrough of source video is allowed only for H.264 that passes the helper's
 * checks and has no reordered frames. Its size must also be at most 1280x720 pixels, measured on
 * either the source or the output size.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.h264.H264ExtraData;

import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MediaRequestMultiH264JsonResponseBuilder extends MediaRequestMultiFrameJsonResponseBuilder {
    private static final byte[] START_CODE = new byte[] {0,0,1};

    /**
     * Selects what getPixels measures: the source frame size when true, otherwise the final
     * encoded size.
     */
    private final boolean useSourceDimension;
    private byte[] encoderExtraData;

    /**
     * Set on the first frame once extra data exists, so the parameter sets go out once per
     * response.
     */
    private boolean writtenSpsPps;

    public MediaRequestMultiH264JsonResponseBuilder(boolean needFrameBurnin, boolean useSourceDimension) {
        super(needFrameBurnin);
        this.useSourceDimension = useSourceDimension;
    }

    @Override
    public Codec getVideoCodec() {
        return Codec.H264;
    }

    @Override
    public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcv) {
        // The limit is 921,600 pixels. For example, a 1920x1080 frame is 2,073,600 pixels and is
        // refused.
        return PassthroughHelper.isH264WithAcceptableBitRateAndCertification(videoMetadata, vcv) &&
                !videoMeta.reorderedFrames &&
                getPixels(videoMetadata, vcv) <= 1280*720;
    }

    @Override
    public void setVideoEncoderMeta(ByteBuffer encoderMeta) {
        if (encoderMeta != null) {
            this.encoderExtraData = new byte[encoderMeta.remaining()];
            // duplicate() lets the bytes be copied without moving the caller's buffer position; a
            // null argument keeps any earlier extra data.
            encoderMeta.duplicate().get(encoderExtraData);
        }
    }

    @Override
    protected void writeFrameData(PrintWriter responseWriter, ByteBuffer frameData) throws IOException {
        ArrayList<ByteBuffer> nals = new ArrayList<>();
        if (!writtenSpsPps && encoderExtraData != null) {
            // Set before parsing, so extra data that fails to parse is not retried on later
            // frames.
            writtenSpsPps = true;
            H264ExtraData ed = H264ExtraData.fromCodecExtraData(encoderExtraData);
            if (ed != null)
                nals.addAll(ed.getNals());
        }
        boolean iframe = false;
        // Each unit needs a 4-byte big-endian length plus at least one payload byte. A length of
        // zero, or one running past the buffer, stops parsing and drops the rest.
        while (frameData.remaining() >= 5) {
            int nalLength = frameData.getInt();
            if (nalLength > frameData.remaining() || nalLength < 1)
                break;
            ByteBuffer nal = frameData.slice();
            // The low five bits of the first byte give the NAL unit type. Type 6 (SEI) units are
            // skipped, and type 5 (IDR slice) marks the frame as a key frame.
            int nalType = nal.get(0) & 0x1F;
            if (nalType != 6) {
                nal.limit(nalLength);
                nals.add(nal);
                if (nalType == 5) {
                    iframe = true;
                }
            }
            // Advances past the unit whether it was kept or skipped.
            frameData.position(frameData.position() + nalLength);
        }

        // For example, one IDR unit of 2 bytes [65 88] becomes 00 00 01 65 88, a total of 5 bytes.
        int totalLength = 0;
        for (ByteBuffer nal : nals)
            totalLength += START_CODE.length + nal.remaining();
        ByteBuffer data = ByteBuffer.allocate(totalLength);
        for (ByteBuffer nal : nals) {
            data.put(START_CODE);
            data.put(nal);
        }
        data.flip();

        // Non-key frames carry "p":true, and key frames carry no flag.
        if (!iframe) {
            responseWriter.print(",\"p\":true");
        }
        responseWriter.print(",\"frame\":\"");
        // Pending JSON text is flushed before the base64 bytes reach the raw response by another
        // path, keeping the output in order.
        responseWriter.flush();
        raw.writeBuffer(BASE64_ENCODER.encode(data));
        responseWriter.print('"');
    }

    private int getPixels(VideoStreamMetadata videoMetadata, VideoCodecValues vcv) {
        if (this.useSourceDimension) {
            Dimension dimension = videoMetadata.getSafeFrameSize();
            return (int)(dimension.getWidth() * dimension.getHeight());
        } else {
            return vcv.finalHeight * vcv.finalWidth;
        }
    }
}
