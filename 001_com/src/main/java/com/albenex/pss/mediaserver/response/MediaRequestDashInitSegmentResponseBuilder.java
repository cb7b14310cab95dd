/*
 * Builds the DASH initialisation segment: a fragmented MP4 header produced from encoder metadata
 * alone, with no frames. Its duration is fixed before the shared header code writes it.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.io.IOException;

public class MediaRequestDashInitSegmentResponseBuilder extends MediaRequestDashSegmentBaseResponseBuilder
{
    private static final Log LOG = Log.makeLog();

    public MediaRequestDashInitSegmentResponseBuilder(DashSegmentType type)
    {
        super(type);
        // The fragmented layout carries only the header here, as frames are never requested.
        this.builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.FRAGMENTED, mdatAllocator);
    }

    @Override
    public boolean getRequireDurationUpFront()
    {
        return true;
    }

    @Override
    public boolean getNeedFrames()
    {
        // Frames are not needed, but encoder metadata is still requested without them, so the
        // header can describe the codecs.
        return false;
    }

    @Override
    public boolean getNeedEncoderMetaEvenIfNoFrames()
    {
        return true;
    }

    @Override
    protected void writeHttpHeader()
    {
        raw.setHeader(200, "video/mp4", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
    }

    @Override
    protected void writeContentHeader() throws IOException
    {
        // The duration is set before the base header write so it is included in the header.
        builder.setDuration(0, 1);
        LOG.info("%s: Writing init segment header a:%s v:%s", id, audioCodecValues != null, videoCodecValues != null);
        super.writeContentHeader();
    }
}
