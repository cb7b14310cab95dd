/*
 * Builds one numbered DASH media segment as an ISO segment stream for a single audio or video
 * track. Its constructor sets how many fragments a segment may hold and where the fragment
 * sequence counter starts. The first segment zeroes its first timestamp and starts audio normally,
 * while later segments ask for seamless audio joins. An empty segment at end of stream becomes a
 * 404.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaRequestDashMediaSegmentResponseBuilder extends MediaRequestDashSegmentBaseResponseBuilder
{

    private static final Log LOG = Log.makeLog();
    private static int MAX_MOOVS_PER_SEGMENT = 10;

    public MediaRequestDashMediaSegmentResponseBuilder(DashSegmentType type, int segmentNumber)
    {
        super(type);

        this.builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.SEGMENT, mdatAllocator);

        // Video segments may hold up to ten fragments; audio segments always hold one.
        int moovsPerSegment = (type == DashSegmentType.VIDEO) ? MAX_MOOVS_PER_SEGMENT : 1;
        this.maxMoofCount = moovsPerSegment;

        // Only the first segment zeroes its first timestamp and sets the no-display threshold;
        // later segments keep the source timing.
        if (segmentNumber == 1)
        {
            this.zeroFirstTimestamp = true;
            this.includeNoDisplayFramesThreshold = 1.0;
        }
        this.allowMidGopBreaks = true;
        // The counter starts at segmentNumber × moovsPerSegment − 1; e.g. video segment 3 starts
        // at 3 × 10 − 1 = 29, while audio segment 1 starts at 0.
        this.builder.setSequenceNumberAllocator(new AtomicInteger(((segmentNumber * moovsPerSegment) - 1)));
    }

    @Override
    public boolean getExtendVideoToSyncPoint()
    {
        return true;
    }

    @Override
    public boolean getRequireDurationUpFront()
    {
        return true;
    }

    @Override
    public AudioResponseAlignMode getAudioStartAlignment()
    {
        // Only the first segment, which has a zeroed start, aligns its audio normally; later ones
        // join seamlessly with the segment before.
        return this.zeroFirstTimestamp ? AudioResponseAlignMode.NORMAL : AudioResponseAlignMode.SEAMLESS;
    }

    @Override
    public AudioResponseAlignMode getAudioEndAlignment()
    {
        return AudioResponseAlignMode.SEAMLESS;
    }

    @Override
    protected boolean writeNoContentHttpHeader(boolean eof)
    {
        // With no frames and end of stream reached, setError sends a 404, and returning true makes
        // writeTail stop there.
        if (eof)
        {
            LOG.info("%s: Empty", id);
            setError(404, "No more segments");
            return true;
        }

        return super.writeNoContentHttpHeader(eof);
    }

    @Override
    protected void writeHttpHeader()
    {
        switch (type)
        {
            case AUDIO:
                raw.setHeader(200, "audio/iso.segment", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
                break;
            case VIDEO:
                raw.setHeader(200, "video/iso.segment", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
                break;
            default:
                // An unknown type throws an Error, which writeHeaderIfRequired catches and reports
                // as a header failure.
                throw new Error("Unknown segment type " + type);
        }
    }

    @Override
    protected void writeContentHeader() throws IOException
    {
        LOG.info("%s: Writing media segment header a:%s v:%s", id, audioCodecValues != null, videoCodecValues != null);
        super.writeContentHeader();
    }
}
