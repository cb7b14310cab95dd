/*
 * Serves recorded video for an RTSP output as a historical rather than live source. setListener
 * reports stream metadata by opening the newest recording for the output's device or operator,
 * forwarding its metadata and then closing it; failures are reported through sourceClosed. play
 * finds the recording that covers a UTC start time, opens it, and returns a WrappedPlayback. That
 * wrapper holds back the listener until the recording's metadata is known, then reports the
 * recording as the single sub-source and forwards playback events. Sources opened here are closed
 * once metadata has been forwarded, when play fails, or when playback ends for any reason other
 * than pausing.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.webserver.rtsp.datasource.InvalidRangeException;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSource;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSourceListener;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStreamEndReason;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStreamListener;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoFileDataSource;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspSubSourceStatusChange;
import com.albenex.pss.util.DateUtil;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RtspOutputHistoricalDataSource implements RtspDataSource {
    private RtspGlobals rtsp;
    private RtspOutput output;
    private String identifier;
    private RtspDataSourceListener listener;

    public RtspOutputHistoricalDataSource(RtspGlobals rtsp, RtspOutput output, String identifier) {
        this.rtsp = rtsp;
        this.output = output;
        this.identifier = identifier;
    }

    @Override
    public void close() {
        // Relies on setListener having run first, because it reads the stored listener.
        listener.sourceClosed(null);
    }

    @Override
    public String getName() {
        return "output-" + identifier + "-historical";
    }

    /**
     * With no start, returns the newest file. With a start, returns the first of up to ten files,
     * in ascending start order, whose end is after the start. Example: for a start of 10:00, a
     * file ending at 10:00 is skipped and a file running 10:00 to 11:00 is returned.
     */
    private VideoFile findVideo(Date start) {
        VideoFileSortOrder order = start == null? VideoFileSortOrder.STARTTIME_DESC : VideoFileSortOrder.STARTTIME_ASC;
        try (PssHibernateThreadContext ctxt = rtsp.logic.getReadOnlyContext()) {
            VideoFileFilter filter = new VideoFileFilter();
            // The filter is narrowed to whichever device or operator the output belongs to.
            if (output.isDeviceOutput())
                filter.devices = Collections.singletonList(output.getDevice());
            if (output.isOperatorOutput())
                filter.operators = Collections.singletonList(output.getOperator());
            if (start != null)
                filter.start = start;

            // Only the first page of ten results is examined.
            List<VideoFile> files = ctxt.db.videoFiles.find(filter, order, new PagedSearchSpec(0, 10)).getResults();

            for (VideoFile video : files) {
                if (filter.start == null)
                    return video;
                if (DateUtil.isOnOrBefore(video.getEndTimeStamp(), filter.start))
                    continue;
                return video;
            }

            return null;
        }
    }

    @Override
    public void setListener(RtspDataSourceListener listener) {
        // Metadata comes from the newest recording, which is opened only long enough to read it.
        VideoFile latest = findVideo(null);
        if (latest != null) {
            try {
                RtspDataSource source = new RtspVideoFileDataSource(rtsp, latest);
                source.setListener(new RtspDataSourceListener() {
                    @Override
                    public void streamMeta(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta,
                            RtspRange range) {
                        // The recording's own range is not passed on, so the listener receives no
                        // range for this source.
                        listener.streamMeta(videoMeta, audioMeta, null);
                        // The temporary source is closed as soon as its metadata has been
                        // forwarded.
                        source.close();
                    }

                    @Override
                    public void sourceClosed(String error) {
                        listener.sourceClosed(error);
                    }
                });
            }
            catch (FileStoreLockException e) {
                // Failure to lock the file is reported as the source closing with an error.
                listener.sourceClosed(String.format("Cannot lock video file for output %s", identifier));
            }
        }
        else {
            listener.sourceClosed(String.format("Failed to find any video for output %s", identifier));
        }
        // Stored after the temporary source is set up; the anonymous listener above uses the
        // parameter, not this field.
        this.listener = listener;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    /**
     * One-shot handoff between the recording's metadata callback and the registration of the
     * playback listener, which may happen in either order. Whichever side arrives second runs the
     * callback while holding the lock, and only one pending callback is kept.
     */
    private class StreamMetadata {
        boolean haveMeta;
        RtspVideoStreamMetadata video;
        RtspAudioStreamMetadata audio;
        RtspRange range;

        Runnable callback;

        synchronized void setMetadataAvailable() {
            haveMeta = true;
            if (callback != null)
                callback.run();
        }

        synchronized void onMetadataAvailable(Runnable r) {
            if (haveMeta)
                r.run();
            else
                callback = r;
        }
    }

    @Override
    public RtspDataStream play(RtspRange range, RtspIdentity identity, boolean wantAudio, boolean wantVideo) throws InvalidRangeException {
        // Only UTC ranges are accepted, because the start is used as an absolute time to choose a
        // recording.
        if (range == null || !range.isUtc())
            throw new InvalidRangeException();

        // The start is treated as milliseconds since the epoch, which is what the Date constructor
        // expects.
        VideoFile video = findVideo(new Date((long) range.start));
        if (video == null) {
            throw new InvalidRangeException();
        }

        RtspDataSource source;
        try {
            source = new RtspVideoFileDataSource(rtsp, video);
        }
        catch (FileStoreLockException e) {
            // A recording that cannot be locked is reported as an invalid range.
            throw new InvalidRangeException();
        }

        StreamMetadata metadata = new StreamMetadata();
        source.setListener(new RtspDataSourceListener() {
            @Override
            public void streamMeta(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta,
                    RtspRange range) {
                metadata.video = videoMeta;
                metadata.audio = audioMeta;
                metadata.range = range;
                metadata.setMetadataAvailable();
            }

            @Override
            public void sourceClosed(String error) {
                // Closing without metadata still releases the waiting callback, which then skips
                // subSourceStarted because the range is null.
                metadata.setMetadataAvailable();
            }
        });

        RtspDataStream stream;
        try {
            stream = source.play(range, identity, wantAudio, wantVideo);
            if (stream == null)
                throw new InvalidRangeException();
        }
        catch (Throwable t) {
            // On any failure, including a null stream, the opened source is closed before the
            // exception propagates.
            source.close();
            throw t;
        }

        return new WrappedPlayback(stream, source, metadata);
    }

    /**
     * Stream handed to the RTSP layer. It forwards calls to the recording's playback, passes that
     * playback's events on to the registered listener, and owns the recording's source.
     */
    private static class WrappedPlayback implements RtspDataStream, RtspDataStreamListener {
        private RtspDataSource source;
        private RtspDataStream playback;
        private RtspDataStreamListener listener;
        private StreamMetadata metadata;

        public WrappedPlayback(RtspDataStream playback, RtspDataSource source, StreamMetadata metdata) {
            this.playback = playback;
            this.source = source;
            this.metadata = metdata;
        }

        @Override
        public void setListener(RtspDataStreamListener listener) {
            this.listener = listener;
            // The wrapper attaches to the inner playback only after metadata is available, so
            // subSourceStarted comes before any frames or playback events. Example: a range start
            // of 1500.6 is reported as Date(1501).
            metadata.onMetadataAvailable(() -> {
                // The original source is the single subSource. The listener doesn't know anything about the fact
                // we're not actually playing out live
                if (metadata.range != null)
                    listener.subSourceStarted(metadata.video, metadata.audio, new Date(Math.round(metadata.range.start)));
                // From here on, the inner playback sends its events to this wrapper.
                playback.setListener(this);
            });
        }

        @Override
        public void close() {
            playback.close();
            source.close();
        }

        @Override
        public void requestSync() {
            playback.requestSync();
        }

        @Override
        public void playbackEnded(RtspDataStreamEndReason reason, String error, int videoTimestamp, int audioTimestamp) {
            listener.playbackEnded(reason, error, videoTimestamp, audioTimestamp);
            // A pause keeps the source open; any other end reason closes it.
            if (reason != RtspDataStreamEndReason.PAUSED)
                source.close();
        }

        @Override
        public void playbackStarted(RtspRange range) {
            listener.playbackStarted(range);
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            listener.audioStreamFrame(frameMeta, frame);
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            listener.videoStreamFrame(frameMeta, frame);
        }

        /**
         * Ignored, because setListener has already reported the recording as the only sub-source.
         */
        @Override
        public void subSourceStarted(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta,
                Date start) {
        }

        @Override
        public boolean isFlowControlled() {
            return playback.isFlowControlled();
        }

        @Override
        public void subSourceStatusChanged(RtspSubSourceStatusChange change, long paddedEndTimestamp, Runnable currentSourceConsumed) {
            listener.subSourceStatusChanged(change, paddedEndTimestamp, currentSourceConsumed);
        }
    }
}
