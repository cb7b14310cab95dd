/*
 * Gathers stream metadata from a DASH zip file so it can be reported through the media-file
 * metadata getters. convertFile opens the source file through an async file channel driven by a
 * single-thread executor. It wraps the channel in a DASH zip video source and reads its metadata
 * synchronously, subject to a timeout. The video metadata, audio metadata and duration are stored
 * in fields. So convertFile must run before the getters, which otherwise see null metadata and
 * zero duration.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.stream.MediaServerAsyncFileChannel;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.SynchronousRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.mediaserver.video.dash.DashZipFileVideoSource;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.ThreadUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class DashZipProcessor extends FileConverterProcessor implements MediaFileMetadataProcessor {
    /**
     * Set by convertFile; the codec and frame-size getters fall back to 0 while this is still
     * null.
     */
    private VideoStreamMetadata videoMeta;
    private AudioStreamMetadata audioMeta;
    private double duration;
    private final int frameReadTimeoutSeconds;

    public DashZipProcessor(File tmpDir, int frameReadTimeoutSeconds) throws FileNotFoundException {
        super(tmpDir, "dashzip", "dashzip");
        this.frameReadTimeoutSeconds = frameReadTimeoutSeconds;
    }

    @Override
    protected void convertFile(File srcFile, File destFile) throws Exception {
        // Fails before the executor is created, so a missing file leaves no thread to shut down.
        if (!srcFile.exists()) {
            throw new IOException(srcFile + " does not exist");
        }

        // Its only worker thread serves the async channel, and it is shut down in the finally
        // block below.
        ExecutorService executor = ThreadUtil.newSingleThreadExecutor("t", 0L);

        // Try-with-resources closes the video source first and the channel second, and both close
        // before the finally block shuts the executor down.
        try (MediaServerStream ms = new MediaServerAsyncFileChannel(srcFile.toPath(), executor);
                DashZipFileVideoSource src = new DashZipFileVideoSource(ms, new VideoSourceExternalMetadata(System.currentTimeMillis(), 0L))) {
            // Turns the asynchronous source into blocking calls; frameReadTimeoutSeconds bounds
            // how long a read may wait.
            SynchronousRandomAccessVideoSource ssrc = new SynchronousRandomAccessVideoSource(src, frameReadTimeoutSeconds);

            // Read the stream metadata of the dash zip
            SynchronousRandomAccessVideoSource.MetadataInfo meta = ssrc.readMetadata(67, null);
            videoMeta = meta.getVideoMetadata();
            audioMeta = meta.getAudioMetadata();
            duration = meta.getDuration();
        } finally {
            // Runs even if metadata reading throws, so the executor thread never outlives the
            // call.
            executor.shutdown();
        }
    }

    @Override
    public Date getStartTime() {
        return null;
    }

    @Override
    public GeoLocation getLocation() {
        return null;
    }

    @Override
    public Range<Long> getCtsRange() {
        return null;
    }

    @Override
    public long getDuration() {
        // Scales the stored duration by 90000 and truncates toward zero; for example, 2.5 becomes
        // 225000.
        return (long)(duration * 90000);
    }

    @Override
    public Boolean getEndOfRecording() {
        return null;
    }

    @Override
    public int getVideoCodec() {
        return videoMeta != null ? videoMeta.codec.dbValue() : 0;
    }

    @Override
    public int getAudioCodec() {
        return audioMeta != null ? audioMeta.codec.dbValue() : 0;
    }

    @Override
    public int getFrameWidth() {
        return videoMeta != null ? videoMeta.getSafeFrameSize().width : 0;
    }

    @Override
    public int getFrameHeight() {
        return videoMeta != null ? videoMeta.getSafeFrameSize().height : 0;
    }

    @Override
    public SimpleTransformMatrix getTransform() {
        return videoMeta.defaultTransform;
    }

    @Override
    public VideoDar getDar() {
        return videoMeta.dar;
    }

    @Override
    public int getTicksPerFrame() {
        // A fixed value that does not depend on the metadata read from the file.
        return 3000;
    }

    @Override
    public List<BookmarkInfo> getBookmarks() {
        return null;
    }

    @Override
    public QBoxPssHeader getPssHeader() {
        return null;
    }

    @Override
    public Map<String, Variant> getAdditionalInformation() {
        return null;
    }
}
