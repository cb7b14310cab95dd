/*
 * Adapts a DASH source whose manifest is an already-open stream and whose segments come from a
 * separate provider. The base class's manifest requests are answered at once with that stream and
 * no error. Passthrough segment lookups and the base class hook both use the same provider. The
 * hash key and string form come from the manifest stream, and closing releases both the stream and
 * the provider.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.util.IoUtil;

import java.util.function.BiConsumer;

public class DashVideoFileSource extends BaseDashVideoFileSource {

    private MediaServerStream manifestStream;
    private DashSegmentStreamProvider segmentStreamProvider;

    public DashVideoFileSource(MediaServerStream stream, //
            DashSegmentStreamProvider segmentStreamProvider, //
            VideoSourceExternalMetadata externalMetadata, //
            AudioStreamSelector audioStreamSelector) {
        super( //
                externalMetadata, //
                externalMetadata != null && externalMetadata.fileSize > 0 //
                        ? Long.valueOf(externalMetadata.fileSize)
                        : null, //
                audioStreamSelector);
        manifestStream = stream;
        this.segmentStreamProvider = segmentStreamProvider;
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return segmentStreamProvider.getSegmentStream(filename, isVideo);
    }

    @Override
    public void close() {
        IoUtil.close(manifestStream, segmentStreamProvider);
    }

    @Override
    public String toString() {
        return manifestStream.toString();
    }

    @Override
    protected DashSegmentStreamProvider getSegmentStreamProvider() {
        return segmentStreamProvider;
    }

    @Override
    protected String getHashKey() {
        return manifestStream.getHashKey();
    }

    @Override
    protected void getManifestStream( //
            BiConsumer<MediaServerStream, String> manifestStreamConsumer, //
            Metrics metrics) {
        // The consumer runs synchronously, before getManifestStream returns.
        manifestStreamConsumer.accept(manifestStream, null);
    }


}
