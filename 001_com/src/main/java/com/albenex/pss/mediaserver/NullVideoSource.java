/*
 * A video source with a duration and no content. Reading frames reports completion at once with no
 * frames, and metadata carries only the duration. The passthrough manifest is a single BLANK
 * period that spans the duration. toString labels it as padding.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;
import com.albenex.pss.util.CollectionUtil;

public class NullVideoSource implements RandomAccessVideoSource {

    private double duration;

    public NullVideoSource(double duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "[pad " + duration + "]";
    }

    @Override
    public void close() {
    }

    @Override
    public void readFrames(double startTime,
            double duration,
            double clipStart,
            double clipEnd,
            int flags,
            int maxFps,
            VideoFrameReceiver vfr,
            ReadFrameFlowControl flowControl,
            Metrics metrics) {
        // Uses the requested duration parameter, which shadows the field, rather than the source's
        // own duration. Only the CONTENT_OPTIONS bits of the flags are kept, and BOF_EOF is added.
        vfr.finished(duration, null, (flags & CONTENT_OPTIONS) | VideoFrameReceiver.BOF_EOF);
    }

    @Override
    public void readMetadata(int reqId, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        // Only the CONTENT_OPTIONS bits of reqId are passed on as the flags.
        vmr.receiveMeta(VideoSourceMetadata.build().duration(duration).toMeta(), null, reqId & CONTENT_OPTIONS);
    }

    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        receiver.gotManifestPeriods(CollectionUtil.<PassthroughPeriod>list(new PassthroughPeriod(duration, null, PassthroughPeriod.PassthroughPeriodType.BLANK)), null);
    }

}
