/*
 * Replays an output's recorded video files as one continuous RTSP stream. setListener opens only
 * the newest matching file, to learn the stream metadata. play builds a Playback that pages
 * through matching files in start-time order, plays each through an RtspVideoFileDataSource and
 * relays its frames to the caller's listener. Playback tracks frame timestamps with per-file
 * offsets so the values it reports at the end keep rising across files. It reports playback start
 * once and, at each file's EOF, hands the caller a callback that moves on to the next file.
 * Playback state shared between callbacks is guarded by its mutex, and listener calls are made
 * outside it.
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
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpMedia;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import io.netty.buffer.ByteBuf;

import java.util.Date;
import java.util.List;

public class RtspOutputReplayDataSource implements RtspDataSource {

    private static final Log LOG = Log.makeLog();

    /**
     * Number of file records fetched per query; Playback refills its queue with the next batch
     * only when the queue is empty.
     */
    private static final int VIDEO_BATCH_SIZE = 50;

    private final RtspGlobals rtsp;

    private final RtspOutput output;

    private final RtspIdentity identity;

    private final String identifier;

    /**
     * Assigned at the end of setListener; close reports through it.
     */
    private RtspDataSourceListener listener;

    public RtspOutputReplayDataSource(RtspGlobals rtsp, RtspOutput output, RtspIdentity identity,
            String identifier) {
        this.rtsp = rtsp;
        this.output = output;
        this.identity = identity;
        this.identifier = identifier;
    }

    @Override
    public void close() {
        listener.sourceClosed(null);
    }

    @Override
    public String getName() {
        return "output-" + identifier + "-replay";
    }

    @Override
    public void setListener(RtspDataSourceListener listener) {

        VideoFile latest;

        // Looks up only the single newest file matching the output filter with no time bounds, so
        // the reported metadata comes from the latest recording.
        try (PssHibernateThreadContext ctxt = rtsp.logic.getReadOnlyContext()) {
            VideoFileFilter filter = output.getVideoFileFilter(null, null, identity);
            List<VideoFile> videos = ctxt.db.videoFiles.find(
                    filter,
                    VideoFileSortOrder.STARTTIME_DESC,
                    new PagedSearchSpec(0, 1)).getResults();
            latest = videos.isEmpty() ? null : videos.get(0);
        }

        if (latest != null) {
            try {
                // This source is opened only to learn the video and audio metadata; once
                // streamMeta arrives it is closed and the metadata is forwarded with a null range.
                RtspDataSource source = new RtspVideoFileDataSource(rtsp, latest);
                source.setListener(new RtspDataSourceListener() {
                    @Override
                    public void streamMeta(RtspVideoStreamMetadata videoMeta,
                            RtspAudioStreamMetadata audioMeta, RtspRange range) {
                        listener.streamMeta(videoMeta, audioMeta, null);
                        source.close();
                    }

                    @Override
                    public void sourceClosed(String error) {
                        listener.sourceClosed(error);
                    }
                });
            } catch (FileStoreLockException e) {
                // A file that cannot be locked ends the source with an error message instead of
                // throwing to the caller.
                listener.sourceClosed(String.format("Cannot lock video file for output %s",
                        identifier));
            }
        } else {
            listener.sourceClosed(String.format("Failed to find any video for output %s",
                    identifier));
        }

        // The anonymous listener above uses the parameter, not this field, so it does not depend
        // on this assignment coming last.
        this.listener = listener;
    }

    @Override
    public RtspDataStream play(RtspRange range, RtspIdentity identity, boolean wantAudio, boolean wantVideo)
            throws InvalidRangeException {
        // The first file is started before the stream is returned; frames flow only after the
        // caller sets a listener and the file's metadata has arrived, as checked in
        // startSourceIfReady.
        Playback playback = new Playback(range, identity, wantAudio, wantVideo);
        playback.playNextVideoIfAvailable();
        return playback;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public void applyMediaAttributes(SdpMedia media) {
        switch (media.type) {
            case "video":
            case "audio":
                // Track names are built from the output identifier, e.g. identifier 3 gives
                // output_3_video and output_3_audio; other media types are left unchanged.
                media.onvifTrack = "output_" + identifier + "_" + media.type;
                break;
            default:
                break;
        }
    }

    /**
     * One replay session over a sequence of files: callbacks from the current file's source and
     * stream arrive here and are relayed to the caller's listener, while the fields below carry
     * state from one file to the next.
     */
    private class Playback implements RtspDataStream, RtspDataStreamListener {

        private static class StreamMetadata {
            RtspVideoStreamMetadata video;
            RtspAudioStreamMetadata audio;
        }

        private final RtspRange requestRange;
        private final boolean wantAudio;
        private final boolean wantVideo;
        private final RtspIdentity identity;
        private final VideoFileFilter filter;

        private final Object mutex = new Object();

        /**
         * Set once, at the first playbackStarted, and reported to the caller only then.
         */
        private RtspRange playbackRange;
        /**
         * Queue of upcoming files from the current batch; lastVideoEntityId marks where the next
         * batch query resumes.
         */
        private List<VideoFile> videos;
        private RtspDataStreamListener listener;
        private RtspDataSource source;
        private RtspDataStream stream;
        private long lastVideoEntityId;
        private Date videoStartTime;
        private StreamMetadata metadata;
        /**
         * Last frame timestamps plus the current base offsets; they seed the next file's base and
         * are reported as ints when playback ends.
         */
        private long lastVideoTimestamp;
        private long lastAudioTimestamp;
        private long baseVideoTimestamp;
        private long baseAudioTimestamp;
        private RtspVideoStreamMetadata firstVideoMeta;
        private RtspAudioStreamMetadata firstAudioMeta;
        /**
         * True from the start of a file's stream until its first playbackStarted, so
         * subSourceStarted is sent once per file.
         */
        private boolean mustCallSubSourceStarted;
        private boolean streamStarted;
        /**
         * closed stops new sources from being attached; playbackEnded records that the caller has
         * already been told playback ended.
         */
        private boolean closed;
        private boolean playbackEnded;

        private Date videoEndTime;

        public Playback(RtspRange requestRange, RtspIdentity identity, boolean wantAudio, boolean wantVideo) {
            this.identity = identity;
            this.requestRange = requestRange;
            this.wantAudio = wantAudio;
            this.wantVideo = wantVideo;

            // Only files from the requested start onward are matched; the start is rounded to
            // whole milliseconds and the end is checked per file in playNextVideoIfAvailable.
            this.filter = output.getVideoFileFilter(new Date(Math.round(requestRange.start)), null,
                    identity);
        }

        public void playNextVideoIfAvailable() {

            // Queries the next batch only when the queue is empty, resuming after the last file
            // taken, so files are not repeated across batches.
            if (this.videos == null || this.videos.isEmpty()) {
                try (PssHibernateThreadContext ctxt = rtsp.logic.getReadOnlyContext()) {
                    PagedSearchSpec spec = new PagedSearchSpec(0, VIDEO_BATCH_SIZE);
                    spec.setStartEntityId(this.lastVideoEntityId);
                    videos = ctxt.db.videoFiles
                            .find(this.filter, VideoFileSortOrder.STARTTIME_ASC, spec).getResults();
                }
            }

            try {
                if (!videos.isEmpty()) {

                    VideoFile video = videos.remove(0);
                    this.lastVideoEntityId = video.getId();

                    // A file that begins at or after the requested end means nothing more is in
                    // range, so playback ends with EOF.
                    if (requestRange.end != null && video.getStartTimeStamp().getTime() >= requestRange.end) {
                        endOfPlayback(RtspDataStreamEndReason.EOF, null);
                    } else if (requestRange.start <= video.getEndTimeStamp().getTime()) {
                        // Reached when the file ends at or after the requested start, so part of
                        // it is in range.
                        videoStartTime = video.getStartTimeStamp();
                        // videoEndTime is the file's end, clipped to the requested end when that
                        // falls inside the file; it is reported as the padded end timestamp on
                        // this file's EOF.
                        if (requestRange.end == null || requestRange.end > video.getEndTimeStamp().getTime()) {
                            videoEndTime = video.getEndTimeStamp();
                        } else {
                            videoEndTime = new Date(requestRange.end.longValue());
                        }

                        // Seconds to skip into the file, zero when the request starts before it; a
                        // file starting at 1,000,000 ms with a requested start of 1,012,500 ms
                        // gives 12.5.
                        double offset = Math.max(0, requestRange.start - video.getStartTimeStamp().getTime()) / 1000.0;

                        LOG.info("playing %s %s+%s", video.getUrn(), video.getStartTimeStamp(), offset);
                        setSource(new RtspVideoFileDataSource(rtsp, video),
                                RtspRange.NPT(offset, null));
                    } else {
                        // The file ended before the requested start, so it is skipped and the next
                        // one is tried on the executor rather than within this call.
                        rtsp.executor.execute(this::playNextVideoIfAvailable);
                    }
                } else {
                    // No more files match, which ends playback normally.
                    endOfPlayback(RtspDataStreamEndReason.EOF, null);
                }
            } catch (Throwable error) {
                // Any failure, such as a locked file or an invalid range, ends playback with ERROR
                // and the exception message.
                LOG.error(error, "failed to play video");
                endOfPlayback(RtspDataStreamEndReason.ERROR, error.getMessage());
            }
        }

        private void setSource(RtspDataSource source, RtspRange range)
                throws InvalidRangeException {
            // If playback was closed while this file was being chosen, the new source is closed at
            // once and nothing is started.
            synchronized (mutex) {
                if (closed) {
                    source.close();
                    return;
                }

                this.source = source;
                source.setListener(new RtspDataSourceListener() {
                    @Override
                    public void streamMeta(RtspVideoStreamMetadata videoMeta,
                            RtspAudioStreamMetadata audioMeta, RtspRange range) {
                        synchronized (mutex) {
                            // Metadata for an unwanted medium is dropped, so the caller sees only
                            // the tracks it asked for.
                            metadata = new StreamMetadata();
                            metadata.video = wantVideo ? videoMeta : null;
                            metadata.audio = wantAudio ? audioMeta : null;
                        }
                        startSourceIfReady();
                    }

                    @Override
                    public void sourceClosed(String error) {
                        // A close of the file's source ends the whole playback with ERROR;
                        // endOfPlayback ignores it if playback already ended.
                        endOfPlayback(RtspDataStreamEndReason.ERROR, error);
                    }
                });

                stream = source.play(range, identity, wantAudio, wantVideo);
            }

            // Called outside the lock; metadata may already have arrived during play, leaving only
            // this check to start the stream.
            startSourceIfReady();
        }

        @Override
        public void setListener(RtspDataStreamListener listener) {
            synchronized (mutex) {
                this.listener = listener;
            }

            // The caller's listener is one of the inputs startSourceIfReady waits for, so setting
            // it may be what starts the stream.
            startSourceIfReady();
        }

        /**
         * Starts relaying from the current file once metadata, the caller's listener and the
         * file's stream are all present, once per file; closeCurrentSource clears streamStarted
         * for the next file.
         */
        private void startSourceIfReady() {

            synchronized (mutex) {
                if (streamStarted
                        || metadata == null
                        || listener == null
                        || stream == null) {
                    return;
                }

                // The first file's metadata is kept; later files with different metadata are only
                // logged, not announced again here.
                if (firstVideoMeta == null) {
                    firstVideoMeta = metadata.video;
                }
                if (firstAudioMeta == null) {
                    firstAudioMeta = metadata.audio;
                }

                if (!ObjectUtil.areEqual(firstVideoMeta, metadata.video)) {
                    LOG.info("video metadata changed %s -> %s", firstVideoMeta, metadata.video);
                }
                if (!ObjectUtil.areEqual(firstAudioMeta, metadata.audio)) {
                    LOG.info("audio metadata changed %s -> %s", firstAudioMeta, metadata.audio);
                }

                // Bases continue one past the last tracked timestamps: if the last video value was
                // 90000, a frame at 0 in the next file is tracked as 90001.
                baseAudioTimestamp = lastAudioTimestamp + 1;
                baseVideoTimestamp = lastVideoTimestamp + 1;

                streamStarted = true;
                mustCallSubSourceStarted = true;
                // Subscribing last means frames only arrive after the base offsets and flags above
                // are set.
                stream.setListener(this);
            }
        }

        @Override
        public void close() {
            // With an open stream, closing it makes its playbackEnded callback report the end;
            // otherwise the caller is told here with CLOSED.
            boolean awaitStream = false;

            synchronized (mutex) {
                closed = true;
                if (stream != null) {
                    awaitStream = true;
                    stream.close();
                } else {
                    playbackEnded = true;
                }
            }

            if (!awaitStream && listener != null) {
                listener.playbackEnded(RtspDataStreamEndReason.CLOSED, null, (int) lastVideoTimestamp,
                        (int) lastAudioTimestamp);
            }
        }

        /**
         * Ends the whole playback once; later calls, and calls after close, are ignored, and the
         * caller is notified outside the lock.
         */
        private void endOfPlayback(RtspDataStreamEndReason reason, String error) {

            synchronized (mutex) {
                if (this.closed || this.playbackEnded) {
                    return;
                }

                LOG.info("playback ended %s %s", reason, error);
                closeCurrentSource();
                closed = true;
                playbackEnded = true;
            }

            if (listener != null) {
                listener.playbackEnded(reason, error, (int) lastVideoTimestamp, (int) lastAudioTimestamp);
            }
        }

        /**
         * Clears per-file state so the next file must pass startSourceIfReady again, then closes
         * the current source.
         */
        private void closeCurrentSource() {

            synchronized (mutex) {
                metadata = null;
                streamStarted = false;
                mustCallSubSourceStarted = false;

                if (stream != null) {
                    stream = null;
                }

                if (source != null) {
                    source.close();
                    source = null;
                }
            }
        }

        @Override
        public void requestSync() {
            synchronized (mutex) {
                if (stream != null) {
                    stream.requestSync();
                }
            }
        }

        @Override
        public boolean isFlowControlled() {
            return true;
        }

        @Override
        public void playbackStarted(RtspRange range) {

            Date playbackStartTime;

            // Converts the file's reported start to wall-clock time: no range means the file's
            // start, an NPT range is seconds into the file, a UTC range is already milliseconds; a
            // file starting at T with npt 12.5 gives T + 12500 ms.
            if (range == null) {
                playbackStartTime = this.videoStartTime;
            } else if (!range.isUtc()) {
                playbackStartTime = new Date(this.videoStartTime.getTime() + (long) (range.start * 1000));
            } else {
                playbackStartTime = new Date((long) range.start);
            }

            boolean firePlaybackStarted = false;

            synchronized (mutex) {
                // Only the first file's start produces playbackStarted to the caller; a UTC
                // request gets a clock range from that start, any other request gets npt=0.
                if (streamStarted && playbackRange == null) {
                    if (requestRange != null && requestRange.isUtc()) {
                        playbackRange = RtspRange.UTC(playbackStartTime, null);
                    } else {
                        playbackRange = RtspRange.NPT(0, null);
                    }
                    firePlaybackStarted = true;
                }
            }

            if (firePlaybackStarted) {
                listener.playbackStarted(playbackRange);
            }

            boolean fireSubSourceStarted = false;

            synchronized (mutex) {
                // Each file, the first included, is announced once through subSourceStarted with
                // the filtered metadata and its wall-clock start.
                if (mustCallSubSourceStarted) {
                    mustCallSubSourceStarted = false;
                    fireSubSourceStarted = true;
                }
            }

            if (fireSubSourceStarted) {
                listener.subSourceStarted(metadata.video, metadata.audio, playbackStartTime);
            }
        }

        @Override
        public void subSourceStarted(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta,
                Date start) {
            // this is called by the current subsource but this is an alias event for playback start
            // so it doesn't need to be fired
        }

        @Override
        public void playbackEnded(RtspDataStreamEndReason reason, String error, int videoTimestamp, int audioTimestamp) {

            boolean alreadyClosed = false;

            // A stream closed through close() ends with CLOSED, a non-EOF reason ends the whole
            // playback, and EOF finishes only this file.
            synchronized (mutex) {
                if (closed) {
                    if (playbackEnded) {
                        alreadyClosed = true;
                    } else {
                        reason = RtspDataStreamEndReason.CLOSED;
                    }
                } else if (reason != RtspDataStreamEndReason.EOF) {
                    closed = true;
                    playbackEnded = true;
                }

                // The current file is released in every case, so the next file starts from cleared
                // state.
                closeCurrentSource();
            }

            if (alreadyClosed) {
                return;
            }

            if (reason == RtspDataStreamEndReason.EOF) {
                // On EOF the caller gets the file's end time and a callback to continue with the
                // next file, so moving on is left to the caller.
                listener.subSourceStatusChanged(RtspSubSourceStatusChange.EOF,
                        videoEndTime.getTime(), this::playNextVideoIfAvailable);
            } else {
                listener.playbackEnded(reason, error, videoTimestamp, audioTimestamp);
            }
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            // Only the tracked timestamp is offset; the frame metadata is relayed unchanged.
            lastAudioTimestamp = baseAudioTimestamp + frameMeta.timestamp;
            listener.audioStreamFrame(frameMeta, frame);
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            lastVideoTimestamp = baseVideoTimestamp + frameMeta.timestamp;
            listener.videoStreamFrame(frameMeta, frame);
        }

        @Override
        public void subSourceStatusChanged(
                RtspSubSourceStatusChange change,
                long paddedEndTimestamp,
                Runnable currentSourceConsumed) {
            listener.subSourceStatusChanged(change, paddedEndTimestamp, currentSourceConsumed);
        }
    }

}
