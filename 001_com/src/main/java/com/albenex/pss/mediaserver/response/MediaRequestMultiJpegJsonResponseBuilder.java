/*
 * Sends frames as JPEG images in the multi-frame JSON format, each embedded as a base64 data URL
 * string. Burn-in text is formatted against the given timecode track elements when a list is
 * supplied; otherwise the metadata's own value is written.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.burnin.BurninFormatter;
import com.albenex.pss.mediaserver.burnin.BurninFormatterFactory;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.List;

public class MediaRequestMultiJpegJsonResponseBuilder extends MediaRequestMultiFrameJsonResponseBuilder {

    private final List<TimecodeTrackElementType> timecodeTrackElements;
    private final BurninFormatter burninFormatter;

    public MediaRequestMultiJpegJsonResponseBuilder(boolean needFrameBurnin, List<TimecodeTrackElementType> timecodeTrackElements)
    {
        super(needFrameBurnin);
        this.timecodeTrackElements = timecodeTrackElements;
        // The formatter is created even when no timecode elements are given, though it is used
        // only when they are.
        this.burninFormatter = BurninFormatterFactory.create();
    }

    @Override
    public Codec getVideoCodec() {
        return Codec.JPEG;
    }

    @Override
    public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcv) {
        return PassthroughHelper.isJpegSuitableForPassthrough(videoMetadata, vcv);
    }

    @Override
    protected void writeFrameData(PrintWriter responseWriter, ByteBuffer frameData) throws IOException {
        // The data URL prefix makes the frame string a complete image/jpeg data URL once the
        // base64 bytes and closing quote follow.
        responseWriter.print(",\"frame\":\"data:image/jpeg;base64,");
        responseWriter.flush(); // ensure the output buffer is written before we write out base64 bytes directly to the
        // http response output stream
        raw.writeBuffer(BASE64_ENCODER.encode(frameData));
        responseWriter.print("\"");
    }

    @Override
    protected void writeBurninMetadata(BurninMetadata burninMetadata) throws IOException {
        writeBurnin(timecodeTrackElements != null
                    ? burninFormatter.format(burninMetadata, timecodeTrackElements)
                    : burninMetadata.value());
    }
}
