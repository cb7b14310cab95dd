/*
 * Adapts a zip archive holding a DASH presentation into a video source. A MediaZipStream over the
 * archive supplies the segment files and locates the manifest, which must be the single entry
 * ending in .mpd. Once the asynchronous filename search completes, the consumer gets either that
 * entry's stream or an error string. The archive stream supplies the hash key and string form.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MediaZipStream;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.util.IoUtil;

import java.util.List;
import java.util.function.BiConsumer;

public class DashZipFileVideoSource extends BaseDashVideoFileSource {

    private MediaServerStream zipFile;
    private MediaZipStream zipStream;

    public DashZipFileVideoSource(MediaServerStream zipFileStream, //
            VideoSourceExternalMetadata externalMetadata) {
        super(externalMetadata, null, null);
        zipFile = zipFileStream;
        zipStream = new MediaZipStream(zipFileStream);
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return zipStream.getSegmentStream(filename, isVideo);
    }

    @Override
    public void close() {
        IoUtil.close(zipStream);
    }

    @Override
    public String toString() {
        return zipFile.toString();
    }

    @Override
    protected DashSegmentStreamProvider getSegmentStreamProvider() {
        return zipStream;
    }

    @Override
    protected String getHashKey() {
        return zipFile.getHashKey();
    }

    @Override
    protected void getManifestStream( //
            BiConsumer<MediaServerStream, String> manifestStreamConsumer, //
            Metrics metrics) {
        // Exactly one .mpd entry is accepted. A search error is passed on first; otherwise zero or
        // several matches are reported as errors rather than picking one, so two matches yield the
        // multiple-files message.
        zipStream.findFilenames(".mpd", (List<String> filenames, String error) -> {
            if (error != null) {
                manifestStreamConsumer.accept(null, error);
            } else if (filenames.isEmpty()) {
                manifestStreamConsumer.accept(null, "No .mpd file found in zip");
            } else if (filenames.size() > 1) {
                manifestStreamConsumer.accept(null, "Multiple .mpd files found in zip");
            } else {
                manifestStreamConsumer.accept(zipStream.getStream(filenames.get(0)), null);
            }
        }, metrics);
    }
}
