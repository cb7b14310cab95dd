/*
 * Serves frame, metadata and video-index reads from a media stream once the file's indexes are
 * available, and lets each instance run only one index load at a time. Each read method wraps its
 * work as a Request and passes it to startRequestWithIndex. That method either starts the request
 * at once with cached indexes or a remembered error, or parks it until the subclass finishes
 * loading and calls loadedIndex. ReadFrameRequest turns a time range and seek mode into display
 * and decode frame windows over a VideoFileIndex. It then either reports index data alone or
 * issues batched stream reads under flow control, interleaving burn-in subtitle frames and marking
 * frames dropped by an fps limit.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoFormatMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264FrameDumper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.Function;

/**
 * Subclasses supply the index load and cache; this class keeps the load state under its own
 * monitor, and requestsAwaitingIndex is non-null exactly while a load is in progress.
 */
abstract public class BaseIndexedFileVideoSource implements RandomAccessVideoSource {
    @SuppressWarnings("unused")
    private static final Log LOG = Log.makeLog();

    /**
     * How long a failed index load is remembered: within 10000 ms new requests get the stored
     * error at once, and after that the next request clears it and starts a fresh load.
     */
    private static final int ERROR_CLEAR_TIME_MS = 10000;
    /**
     * Handed to requests in place of real indexes when a load failed or a stored error is
     * replayed, so start always receives a non-null object alongside the error text.
     */
    private static final VideoFileIndexes EMPTY_INDEXES = new VideoFileIndexes(null, null, null);

    /**
     * Static and so shared by every instance; when set, ReadMetadataRequest maps the stream's hash
     * key to device info and merges it into the external metadata, but only when that metadata is
     * non-null.
     */
    private static Function<String, String> deviceExternalInfoProvider;

    public static void setDeviceExternalInfoProvider(Function<String, String> deviceExternalInfoProvider) {
        BaseIndexedFileVideoSource.deviceExternalInfoProvider = deviceExternalInfoProvider;
    }

    /**
     * Protected so subclasses can read from the same stream they load indexes from; close() closes
     * it.
     */
    protected MediaServerStream stream;

    private VideoSourceExternalMetadata externalMetadata;

    /**
     * Non-null after a failed load until indexLoadErrorClearTime passes; read and cleared only
     * under the instance lock.
     */
    private String indexLoadError;
    private Date indexLoadErrorClearTime;
    /**
     * Requests parked while a load runs; started in arrival order by loadedIndex.
     */
    private ArrayList<Request> requestsAwaitingIndex;

    public BaseIndexedFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata) {
        assert stream != null;
        this.stream = stream;
        this.externalMetadata = externalMetadata;
    }

    @Override
    public String toString() {
        return stream.toString();
    }

    @Override
    public void readFrames(double startTime, double duration, double truncateStart, double truncateEnd, int flags,
            int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        // Only the listed content options are accepted; any other value throws an Error rather
        // than queueing a request. The assertions require exactly one first-frame option: x & (x -
        // 1) clears the lowest set bit, so it is zero only when at most one bit is set, and the
        // first assertion rules out zero bits.
        switch (flags & CONTENT_OPTIONS) {
            case AUDIO:
            case VIDEO:
            case SUB_BURNIN:
            case 6:
            case SUB_GPS:
            case SUB_JSON:
                assert (flags & FIRST_FRAME_OPTIONS) != 0;
                // check only one option set
                assert ((flags & FIRST_FRAME_OPTIONS)
                        & ((flags & FIRST_FRAME_OPTIONS) - 1)) == 0;
                break;
            default:
                throw new Error("Unsupported content option " + (flags & 0x3f));
        }
        // A null flow control is replaced by an unthrottled one, because ReadFrameRequest reads
        // its capacity in the constructor and calls it for every batch.
        ReadFrameRequest request = new ReadFrameRequest(stream, startTime, duration,
            truncateStart, truncateEnd, flags, maxFps, vfr,
            flowControl != null ? flowControl : ReadFrameFlowControl.unthrottled(), metrics);
        startRequestWithIndex(request, metrics);
    }

    /**
     * Default has no format info; it is only requested when the metadata flags include MEDIA_INFO,
     * and subclasses may override it.
     */
    protected VideoFormatMediaInfo createFormatMediaInfo() {
        return null;
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        // Metadata also waits for the indexes, since duration, time zone and per-track metadata
        // come from them.
        startRequestWithIndex(new ReadMetadataRequest(vmr, flags), metrics);
    }

    /**
     * Receives the video index, or null, together with the load error text if the load failed or a
     * stored error is still active.
     */
    public interface IndexReceiver {
        void accept(VideoFileVideoIndex videoIndex, String errorMessage);
    }

    @Override
    public void close() {
        stream.close();
    }

    /**
     * Delivers the video index through the receiver once it is loaded or cached; it goes through
     * the same queue as frame reads, so it never triggers a second concurrent load.
     */
    public void readVideoIndex(IndexReceiver indexReceiver, Metrics metrics) {
        startRequestWithIndex(new Request() {
            public void start(VideoFileIndexes indexes, String indexLoadError) {
                indexReceiver.accept(indexes.vindex, indexLoadError);
            }

            public int neededContentMask() {
                return 2;
            }
        }, metrics);
    }

    /**
     * Decides under the lock what to do, then acts outside it, so the load start and receiver
     * callbacks never run while the lock is held. Example: if three requests arrive before the
     * first load finishes, the first creates the waiting list and starts the load, the other two
     * are only appended, and loadedIndex later starts all three.
     */
    void startRequestWithIndex(Request request, Metrics metrics) {
        boolean initiateLoad = false;
        boolean processNow = false;
        VideoFileIndexes indexes = null;
        String error = null;
        synchronized (this) {
            // a remembered load error expires after a while so the load is retried
            if (indexLoadError != null && new Date().after(indexLoadErrorClearTime)) {
                indexLoadError = null;
                indexLoadErrorClearTime = null;
            }
            if (requestsAwaitingIndex != null) {
                // a load is already in progress, wait for it
                requestsAwaitingIndex.add(request);
            } else if (indexLoadError != null) {
                // A remembered error short-circuits the load: the request starts immediately with
                // empty indexes and the error text.
                error = indexLoadError;
                processNow = true;
                indexes = EMPTY_INDEXES;
            } else {
                // Only consulted when no load is pending and no error is stored; a null result
                // means nothing is cached yet, so this request becomes the first in a new waiting
                // list.
                indexes = readCachedIndexes();
                if (indexes != null) {
                    processNow = true;
                } else {
                    requestsAwaitingIndex = new ArrayList<>();
                    requestsAwaitingIndex.add(request);
                    initiateLoad = true;
                }
            }
        }
        if (initiateLoad) {
            // loadedIndex finishes whatever metrics object it is later given, so this child covers
            // the time spent loading.
            startLoadingIndex(metrics == null ? null : metrics.createChildMetrics("load-index"));
        } else if (processNow) {
            request.start(indexes, error);
        }
    }

    // must eventually call loadedIndex
    protected abstract void startLoadingIndex(Metrics metrics);

    /**
     * Called under the instance lock; returns null when no indexes are cached, which makes
     * startRequestWithIndex start a load.
     */
    protected abstract VideoFileIndexes readCachedIndexes();

    /**
     * Called under the instance lock by loadedIndex after each successful load, before the waiting
     * list is cleared.
     */
    protected abstract void writeCachedIndex(VideoFileIndexes indexes);

    /**
     * Completes a load: records success or failure, caches good indexes, and starts every request
     * that queued while the load ran. Null indexes with a null error count as failure with a
     * default message. The load's metrics finish at once, and a child metrics object covers
     * starting the queued requests; the finally block finishes it even if a request throws.
     */
    protected void loadedIndex(VideoFileIndexes indexes, String error, Metrics metrics) {
        Metrics loadedMetrics = null;
        try {
            if (metrics != null) {
                loadedMetrics = metrics.createChildMetrics("loaded-index");
                metrics.finish();
            }
            ArrayList<Request> readyRequests;
            synchronized (this) {
                if (indexes == null && error == null) {
                    error = "Failed to load indexes";
                }
                // Assigned even on success, so a success clears any older error; on failure the
                // error gets a fresh expiry 10 s from now.
                indexLoadError = error;
                if (error != null) {
                    indexLoadErrorClearTime = new Date(System.currentTimeMillis() + ERROR_CLEAR_TIME_MS);
                }
                // Caching inside the same locked block that clears requestsAwaitingIndex means any
                // request arriving afterwards finds the cached indexes instead of starting another
                // load.
                if (indexes != null) {
                    writeCachedIndex(indexes);
                } else {
                    indexes = EMPTY_INDEXES;
                }
                // The list is copied and the field nulled so the queued requests can be started
                // outside the lock; a request that calls back into startRequestWithIndex then sees
                // no load in progress.
                readyRequests = requestsAwaitingIndex != null ? new ArrayList<>(requestsAwaitingIndex)
                        : new ArrayList<>();
                requestsAwaitingIndex = null;
            }
            // Each queued request gets the same indexes and error, with EMPTY_INDEXES when the
            // load failed.
            for (Request request : readyRequests) {
                request.start(indexes, error);
            }
        } finally {
            if (loadedMetrics != null) {
                loadedMetrics.finish();
            }
        }
    }

    /**
     * Builds a VideoSourceMetadata from the indexes and delivers it once; any exception, including
     * one from the receiver, is logged and not passed on, so if building fails the receiver is
     * never told.
     */
    private class ReadMetadataRequest implements Request {
        private VideoSourceMetadataReceiver receiver;
        private int flags;

        public ReadMetadataRequest(VideoSourceMetadataReceiver receiver, int flags) {
            this.receiver = receiver;
            this.flags = flags;
        }

        public void start(VideoFileIndexes indices, String indexLoadError) {
            try {
                // Works on a local copy so the merged device info never replaces the shared
                // externalMetadata field.
                VideoSourceExternalMetadata metadata = externalMetadata;
                if (deviceExternalInfoProvider != null && metadata != null) {
                    metadata = metadata.withExternalDeviceInfo(deviceExternalInfoProvider.apply(
                        BaseIndexedFileVideoSource.this.stream.getHashKey()));
                }
                VideoFormatMediaInfo formatInfo = null;
                // Format info is built only when MEDIA_INFO is in the flags; otherwise null goes
                // to the builder.
                if ((flags & MEDIA_INFO) != 0) {
                    formatInfo = createFormatMediaInfo();
                }
                VideoSourceMetadata.Builder metab = VideoSourceMetadata.build()
                    .externalMetadata(metadata)
                    .formatInfo(formatInfo)
                    .duration(indices.getDuration())
                    .timeZone(indices.timeZone)
                    .timecodeTrack(indices.timecodeTrack);

                // Video and audio metadata are added only when the track index exists and its
                // content bit is in the flags; the subtitle entry depends on getSubtitleIndex
                // choosing an index for these flags.
                if (indices.vindex != null && (flags & VIDEO) != 0)
                    metab.video(indices.vindex.getVideoMeta());

                if (indices.aindex != null && (flags & AUDIO) != 0)
                    metab.audio(indices.aindex.getAudioMeta());

                VideoFileSubtitleIndex subindex = indices.getSubtitleIndex(flags);
                if (subindex != null)
                    metab.subtitle(subindex.getSubtitleMeta());

                // The load error is passed through alongside whatever metadata could be built, and
                // the receiver is told which content options were asked for.
                receiver.receiveMeta(metab.toMeta(), indexLoadError, (flags & CONTENT_OPTIONS));
            } catch (Throwable t) {
                LOG.error(t, "Error calling IndexedFileVideoSource.ReadMetadataRequest.receiveMeta");
            }
        }

        public int neededContentMask() {
            return (flags & CONTENT_OPTIONS);
        }

    }

    /**
     * A unit of work that needs the indexes; start is called once, either directly or after the
     * load, and the indexes given to it are never null.
     */
    interface Request {
        void start(VideoFileIndexes indices, String indexLoadError);

        int neededContentMask();
    }

    /**
     * Plans and runs one frame read: start() turns the time range and seek mode into display and
     * decode frame windows. Then startReading() and the multiRead callbacks advance
     * decodeFrameIndex in batches until lastDecodeFrameIndex, deliver each frame and call
     * receiver.finished once at the end.
     */
    public static class ReadFrameRequest implements Request {
        /**
         * Tolerance of one microsecond for comparing timestamps, so rounding in stored times does
         * not move a frame across a boundary.
         */
        private static final double TINY_TIME_SECS = 0.000001;

        /**
         * Not final: start(stream, index, error) may replace it before reading begins.
         */
        MediaServerStream stream;
        final double startTime;
        final double duration;
        final double truncateStart;
        final double truncateEnd;
        /**
         * contentType is VIDEO whenever the VIDEO bit is set, otherwise the whole content mask;
         * contentMask keeps every content bit requested.
         */
        final int contentType;
        final int contentMask;
        final int burninMask;
        final int firstFrameFlags;
        final boolean adjustDuration;
        final boolean extendToSync;
        final boolean extendToSegment;
        final boolean oneFrame;
        final boolean previewTimes;
        final boolean previewPositions;
        final boolean segmentStartPointsOnly;
        final boolean sizeUpperBound;
        final boolean fast;
        final double minInterFrameTime;
        final VideoFrameReceiver receiver;
        final ReadFrameFlowControl flowControl;

        /**
         * Set only once start() accepts a non-null index; all frame window fields below are
         * computed from it.
         */
        VideoFileIndex index;
        VideoFileIndex burninIndex;
        long baseReportedPosition; // in preview-positions mode, reported positions will be offset by this amount
        byte[] positionFileName; // in preview-positions mode, filename for reported positions
        /**
         * End of the requested range in seconds, clamped to truncateEnd and reported to
         * receiver.finished.
         */
        double endTime;
        int truncateStartDisplayFrameIndex; // first display to play
        int firstDisplayFrameIndex; // first display to read but maybe not display
        int lastDisplayFrameIndex; // exclusive.
        int lastDecodeFrameIndex; // exclusive.
        /**
         * Next frame to read, in decode order; advanced under mutex by startReading.
         */
        int decodeFrameIndex;
        /**
         * Next subtitle frame to burn in; stays -1 until the first video frame in the display
         * range looks up its subtitle.
         */
        int burninFrameIndex = -1;

        /**
         * Guards the read-progress state below, plus decodeFrameIndex and burninFrameIndex, while
         * batches are built and multiRead callbacks arrive.
         */
        final Object mutex = new Object();
        /**
         * Reads allowed in flight at once: at most 20 or the flow-control capacity if lower,
         * raised for some content types and doubled when burn-in subtitles are read.
         */
        int maxInFlightReads;
        int minReads; // minimum number of reads allowed
        int inFlightReadCount;

        /**
         * Set once reading ends, by success or error; later multiRead callbacks are then ignored
         * and startReading does nothing.
         */
        boolean complete;
        /**
         * True while waiting for flow control's callback; only startReading(true) from that
         * callback clears it.
         */
        boolean awaitFlowControl;

        Metrics metrics;
        /**
         * Set only when trace logging is on and the video codec is H264; logs a dump of every
         * frame read.
         */
        Function<ByteBuffer, String> frameDumper;

        public ReadFrameRequest(MediaServerStream stream, double startTime, double duration,
                double truncateStart, double truncateEnd, int flags, int maxFps,
                VideoFrameReceiver receiver, ReadFrameFlowControl flowControl, Metrics metrics) {
            this.stream = stream;
            this.startTime = startTime;
            this.duration = duration;
            this.truncateStart = truncateStart;
            this.truncateEnd = truncateEnd;
            this.receiver = receiver;
            this.flowControl = flowControl;
            // Example: capacity 8 gives maxInFlightReads 8 and later minReads max(1, 8 / 5) = 1;
            // capacity 50 gives 20 and minReads 4.
            this.maxInFlightReads = Math.min(20, flowControl.getCapacity());
            this.contentType = (flags & VIDEO) != 0
                    ? VIDEO : (flags & CONTENT_OPTIONS);
            this.contentMask = (flags & CONTENT_OPTIONS);
            this.burninMask = (flags & SUBTITLE_OPTIONS);
            this.firstFrameFlags = (flags & FIRST_FRAME_OPTIONS);
            this.adjustDuration = (flags & ADJUST_DURATION) != 0;
            this.extendToSync = (flags & EXTEND_TO_SYNC) != 0;
            this.extendToSegment = (flags & EXTEND_TO_SEGMENT) != 0;
            this.oneFrame = (flags & ONE_FRAME) != 0;
            this.fast = (flags & FAST) != 0;
            this.previewTimes = (flags & PREVIEW_FRAMES) != 0;
            this.previewPositions = (flags & PREVIEW_POSITION_INFO) != 0;
            this.segmentStartPointsOnly = (flags & SEGMENT_START_FRAMES_ONLY) != 0;
            this.sizeUpperBound = (flags & PREVIEW_SIZE_UPPER_BOUND) != 0;
            // A limit is kept only for positive maxFps; the 0.99 factor makes the minimum gap
            // slightly shorter than 1 / maxFps, e.g. maxFps 10 gives 0.099 s, so frames spaced
            // exactly 0.1 s apart still pass.
            this.minInterFrameTime = maxFps <= 0 ? 0.0 : 0.99 / maxFps;
            this.metrics = metrics;
        }

        public int neededContentMask() {
            return contentMask;
        }

        /**
         * Picks the index for the content type and adjusts read limits, then hands over to the
         * other start overload without changing the stream.
         */
        public void start(VideoFileIndexes indices, String indexLoadError) {
            VideoFileIndex index;
            switch (contentType) {
                case AUDIO:
                    index = indices.aindex;
                    // audio allows many more reads in flight
                    maxInFlightReads = Math.min(100, flowControl.getCapacity());
                    break;
                case VIDEO:
                    index = indices.vindex;
                    if (LOG.doTrace() && indices.vindex != null
                            && indices.vindex.getVideoMeta().codec == Codec.H264) {
                        // The dumper is built from the codec data of the video metadata and used
                        // later to log each frame read.
                        frameDumper = H264FrameDumper.fromExtraData(indices.vindex.getVideoMeta().codecData);
                    }
                    // subtitle frames to burn in are read along with the video frames
                    if (burninMask != 0) {
                        burninIndex = indices.getSubtitleIndex(burninMask);
                        // Each video frame may be paired with a subtitle read, so the in-flight
                        // limit doubles, e.g. from 20 to 40, and minReads then becomes 8.
                        maxInFlightReads *= 2;
                    }
                    break;
                case SUB_BURNIN:
                case SUB_GPS:
                case SUB_JSON:
                    // Subtitle content reads the subtitle index selected by the subtitle bits of
                    // the flags.
                    index = indices.getSubtitleIndex(burninMask);
                    break;
                default:
                    index = null;
            }

            start(null, index, indexLoadError);
        }

        /**
         * Used in preview-positions mode: positions reported later are offset by basePosition, and
         * the file name is stored as UTF-8 bytes to be copied into every reported buffer.
         */
        public void setBasePositionInfo(long basePosition, String positionFileName) {
            this.baseReportedPosition = basePosition;
            this.positionFileName = positionFileName == null ? null : positionFileName.getBytes(
                    StandardCharsets.UTF_8);
        }

        /**
         * Public entry that can also be called directly with a stream and index. Each path either
         * calls receiver.finished at once, reports index data without reading, or starts reading.
         */
        public void start(MediaServerStream stream, VideoFileIndex index, String indexLoadError) {
            if (stream != null) this.stream = stream;
            // Repeated here because this overload can be called directly without the other start.
            if (contentType == 1) {
                // audio allows many more reads in flight
                maxInFlightReads = Math.min(100, flowControl.getCapacity());
            }
            // minReads is a fifth of the in-flight limit and at least 1, so reads go out in
            // batches rather than one at a time; a limit of 100 gives batches of at least 20.
            this.minReads = Math.max(1, maxInFlightReads / 5);

            // A missing index or any load error ends the request without frames, reporting end
            // time 0.
            if (index == null || indexLoadError != null) {
                receiver.finished(0, indexLoadError == null
                        ? "No index on file" : indexLoadError, contentType);
                return;
            }

            this.index = index;

            // The search never starts before the truncate start.
            double searchStartTime = Math.max(truncateStart, startTime);

            // isValidDisplayIndex rejects frames before truncateStartDisplayFrameIndex, so this
            // must be set before any validity check below.
            this.truncateStartDisplayFrameIndex = index.findDisplayIndex(truncateStart);
            if (truncateStartDisplayFrameIndex == -1) {
                truncateStartDisplayFrameIndex = 0;
            } else {
                double truncateStartFrameTime = index.getDisplayTimestamp(truncateStartDisplayFrameIndex);
                // Example: frames at 0.0, 0.5 and 1.0 with truncateStart 0.7; if the lookup gives
                // the frame at 0.5, that frame starts before the truncate point, so the frame at
                // 1.0 becomes the first playable one and the search starts no earlier than 1.0.
                if (truncateStartFrameTime + TINY_TIME_SECS < truncateStart) {
                    // truncate start is after its frame's time, so
                    // use next frame.
                    truncateStartDisplayFrameIndex++;
                    // Past the last frame the earlier time is kept, and the index then equals
                    // getSize, so no index passes isValidDisplayIndex.
                    if (truncateStartDisplayFrameIndex < index.getSize()) {
                        truncateStartFrameTime = index.getDisplayTimestamp(truncateStartDisplayFrameIndex);
                    }
                }
                searchStartTime = Math.max(searchStartTime, truncateStartFrameTime);
            }

            int exactFrameIndex;
            // Searching at start plus the tolerance finds a frame whose time equals the start up
            // to rounding rather than the one before it.
            if (searchStartTime + TINY_TIME_SECS <= truncateEnd) {
                exactFrameIndex = index.findDisplayIndex(searchStartTime + TINY_TIME_SECS);
            } else {
                // truncate end time is before the requested start.
                exactFrameIndex =  index.findDisplayIndex(truncateEnd);
            }

            switch (firstFrameFlags) {
                case EXACT_BEST:
                    // Uses the exact frame if playable, the first frame when nothing was found,
                    // and otherwise the next index, which may itself be out of range and then ends
                    // the request below.
                    if (isValidDisplayIndex(exactFrameIndex)) {
                        firstDisplayFrameIndex = exactFrameIndex;
                    } else if (exactFrameIndex < 0) {
                        firstDisplayFrameIndex = 0;
                    } else {
                        firstDisplayFrameIndex = exactFrameIndex + 1;
                    }
                    break;

                case EXACT_FWD_ONLY:
                    // Never starts before the requested time: a found frame more than the
                    // tolerance earlier than startTime is replaced by the next one, even if that
                    // one is not playable. A request at or before truncate start keeps the found
                    // frame, which the truncate step already moved to the first playable one.
                    if (exactFrameIndex < 0) {
                        firstDisplayFrameIndex = 0;
                    } else if (startTime <= truncateStart + TINY_TIME_SECS) {
                        firstDisplayFrameIndex = exactFrameIndex;
                    } else if (isValidDisplayIndex(exactFrameIndex)
                            && index.getDisplayTimestamp(exactFrameIndex) < startTime - TINY_TIME_SECS) {
                        firstDisplayFrameIndex = exactFrameIndex + 1;
                    } else {
                        firstDisplayFrameIndex = exactFrameIndex;
                    }
                    break;

                // Like EXACT_FWD_ONLY, but it only steps forward when the next frame is playable;
                // otherwise it keeps the earlier frame.
                case EXACT_FWD_OR_BEST:
                    if (exactFrameIndex < 0) {
                        // no frame at or before the search start, so start at the first frame.
                        firstDisplayFrameIndex = 0;
                    } else if (startTime <= truncateStart + TINY_TIME_SECS) {
                        // requested start time was truncate start or prior.
                        firstDisplayFrameIndex = exactFrameIndex;
                    } else if (isValidDisplayIndex(exactFrameIndex + 1)
                            && index.getDisplayTimestamp(exactFrameIndex) < startTime - TINY_TIME_SECS) {
                        firstDisplayFrameIndex = exactFrameIndex + 1;
                    } else {
                        firstDisplayFrameIndex = exactFrameIndex;
                    }
                    break;

                case EXACT_BACK_ONLY:
                    // A start more than the tolerance before truncate start has no frame at or
                    // before it, so firstDisplayFrameIndex becomes -1 and the request finishes
                    // with BOF below.
                    if (startTime + TINY_TIME_SECS < truncateStart) {
                        firstDisplayFrameIndex = -1;
                    } else {
                        firstDisplayFrameIndex = exactFrameIndex;
                    }
                    break;

                case NEAREST_SYNC:
                {
                    // Candidates are the sync point at or before the found frame and the first one
                    // after it; selectClosestFrame picks whichever is nearer to startTime.
                    int prevFrameIndex = computePrevSyncIndex(exactFrameIndex);
                    int nextFrameIndex = computeNextSyncIndex(exactFrameIndex);
                    firstDisplayFrameIndex = selectClosestFrame(prevFrameIndex, exactFrameIndex, nextFrameIndex);
                    break;
                }

                case NEAREST_IFRAME:
                {
                    int prevFrameIndex = computePrevIFrameIndex(exactFrameIndex);
                    int nextFrameIndex = computeNextIFrameIndex(exactFrameIndex);
                    firstDisplayFrameIndex = selectClosestFrame(prevFrameIndex, exactFrameIndex, nextFrameIndex);
                    break;
                }

                // Same scheme as the other nearest modes, using segment start frames as
                // candidates.
                case NEAREST_SEGMENT: {
                    int prevFrameIndex = computePrevSegmentFrameIndex(exactFrameIndex);
                    if (!isValidDisplayIndex(prevFrameIndex) && startTime <= truncateStart+0.01)
                        // no segment start before, and the request is at or before truncate start,
                        // so fall back to the exact frame.
                        prevFrameIndex = exactFrameIndex;
                    int nextFrameIndex = computeNextSegmentFrameIndex(exactFrameIndex);
                    firstDisplayFrameIndex = selectClosestFrame(prevFrameIndex, exactFrameIndex, nextFrameIndex);
                    break;
                }

                default:
                    throw new Error("unknown seek mode");
            }

            // One-frame mode ends the range where the next frame starts, e.g. a first frame at
            // 2.00 s with the next at 2.04 s gives endTime 2.04; for the last frame it falls back
            // to the video duration, never earlier than just past the frame.
            if (oneFrame) {
                if (adjustDuration
                        && isValidDisplayIndex(firstDisplayFrameIndex)) {
                    if (isValidDisplayIndex(firstDisplayFrameIndex + 1))
                        this.endTime = index.getDisplayTimestamp(firstDisplayFrameIndex + 1);
                    else if (index.getVideoDuration() != null) {
                        this.endTime = Math.max(
                            index.getVideoDuration(),
                            index.getDisplayTimestamp(firstDisplayFrameIndex) + TINY_TIME_SECS);
                    } else {
                        // unknown actual length but must be after this frame so add a tiny amount.
                        this.endTime = (index.getDisplayTimestamp(firstDisplayFrameIndex)
                                + TINY_TIME_SECS);
                    }
                } else {
                    // do not adjust duration or no frames,
                    // so just take requested start time plus a tiny amount.
                    endTime = startTime + TINY_TIME_SECS;
                }
                // Exclusive, so exactly one display frame is in range.
                lastDisplayFrameIndex = firstDisplayFrameIndex + 1;
            } else {
                // With adjustDuration the duration counts from the chosen frame's time instead of
                // the requested start.
                if (adjustDuration
                        && isValidDisplayIndex(firstDisplayFrameIndex)) {
                    this.endTime = (index.getDisplayTimestamp(firstDisplayFrameIndex)
                        + duration);
                } else {
                    endTime = (startTime + duration);
                }
                this.endTime = Math.min(this.endTime, truncateEnd);
                // Example: frames every 0.04 s, first at 1.00 and duration 0.1 give endTime 1.10;
                // if the lookup returns the frame at 1.08, it starts before 1.10 and the exclusive
                // limit moves past it, so 1.00, 1.04 and 1.08 are displayed. A frame starting
                // exactly at endTime stays out.
                lastDisplayFrameIndex = index.findDisplayIndex(this.endTime);
                // include the frame found if it starts before the end time
                if (lastDisplayFrameIndex >= 0 && lastDisplayFrameIndex < index.getSize()
                        && index.getDisplayTimestamp(lastDisplayFrameIndex) < this.endTime) {
                    lastDisplayFrameIndex++;
                }

                // Moves the exclusive end forward until it lands on a sync point or segment start,
                // so the range stops just before one. endTime becomes that frame's time; if no
                // playable frame is left, it becomes the video duration clamped to truncateEnd and
                // no earlier than just past the last included frame.
                if ((extendToSync || extendToSegment) && lastDisplayFrameIndex > 0) {
                    if (extendToSync) {
                        while (isValidDisplayIndex(lastDisplayFrameIndex)
                                && !index.isDisplaySyncPoint(lastDisplayFrameIndex)) {
                            lastDisplayFrameIndex++;
                        }
                    } else {
                        // extend to segment
                        while (isValidDisplayIndex(lastDisplayFrameIndex)
                                && !index.isDisplaySegmentStartFrame(lastDisplayFrameIndex)) {
                            lastDisplayFrameIndex++;
                        }
                    }
                    if (isValidDisplayIndex(lastDisplayFrameIndex)) {
                        this.endTime = index.getDisplayTimestamp(lastDisplayFrameIndex);
                    } else if (index.getVideoDuration() != null) {
                        endTime = Math.min(Math.max(index.getVideoDuration(),
                            (index.getDisplayTimestamp(lastDisplayFrameIndex - 1) + TINY_TIME_SECS)),
                            truncateEnd);
                    } else {
                        endTime = Math.min((index.getDisplayTimestamp(lastDisplayFrameIndex - 1)
                                + TINY_TIME_SECS), truncateEnd);
                    }
                }
            }

            // Decode position of the first displayed frame; display and decode orders can differ.
            decodeFrameIndex = index.getDecodeIndex(firstDisplayFrameIndex);

            // last decode frame needed to display the frames up to lastDisplayFrameIndex
            lastDecodeFrameIndex = findDecodeLimitForDisplayLimit();

            // video decoding has to start from a sync point
            if (contentType == 2
                    && isValidDisplayIndex(firstDisplayFrameIndex)) {
                // The decode limit was computed from this unadjusted decodeFrameIndex; only now is
                // the start moved back to the nearest earlier decode sync point, or to 0.
                while (decodeFrameIndex > 0
                        && !index.isDecodeSyncPoint(decodeFrameIndex)) {
                    decodeFrameIndex--;
                }
            }

            if (contentType == 2 && LOG.doTrace()) {
                LOG.info("Index analysis: Decode: %s->%s, Display %s->%s, time %s->%s, fdts %s,",
                        decodeFrameIndex, lastDecodeFrameIndex, firstDisplayFrameIndex, lastDisplayFrameIndex,
                        startTime, endTime,
                        isValidDisplayIndex(firstDisplayFrameIndex)
                                ? index.getDisplayTimestamp(firstDisplayFrameIndex)
                                : -6.66);
            }

            // Nothing playable: the boundary flags tell the receiver which end was hit, depending
            // on the seek mode; NEAREST_SEGMENT gets neither.
            if (!isValidDisplayIndex(firstDisplayFrameIndex)
                    || index.getDisplayTimestamp(firstDisplayFrameIndex) >= endTime) {
                // no frame to play, just notify finished.
                int flags = contentType;
                switch (firstFrameFlags) {
                    case EXACT_BEST:
                    case EXACT_FWD_OR_BEST:
                    case NEAREST_SYNC:
                    case NEAREST_IFRAME:
                        flags |= VideoFrameReceiver.BOF_EOF;
                        break;
                    case EXACT_BACK_ONLY:
                        flags |= VideoFrameReceiver.BOF;
                        break;
                    case EXACT_FWD_ONLY:
                        flags |= VideoFrameReceiver.EOF;
                        break;
                    default:
                        break;
                }
                receiver.finished(endTime, null, flags);
            } else if (previewTimes || previewPositions) {
                computeIndexesWithoutReading();
            } else {
                startReading(false);
            }
        }

        /**
         * Falls back to whichever candidate is playable, then to the exact frame, then to -1. With
         * both candidates playable the nearer to startTime wins and a tie goes to the next one,
         * e.g. start 10.9 with candidates at 10.0 and 12.0 picks 10.0.
         */
        private int selectClosestFrame(int prevFrameIndex, int exactFrameIndex, int nextFrameIndex) {
            if (!isValidDisplayIndex(prevFrameIndex)) {
                if (isValidDisplayIndex(nextFrameIndex)) {
                    return nextFrameIndex;
                } else if (isValidDisplayIndex(exactFrameIndex)) {
                    return exactFrameIndex;
                } else {
                    return -1;
                }
            } else if (!isValidDisplayIndex(nextFrameIndex)) {
                return prevFrameIndex;
            } else {
                double prevDelta = Math.abs(startTime - index.getDisplayTimestamp(prevFrameIndex));
                double nextDelta = Math.abs(index.getDisplayTimestamp(nextFrameIndex) - startTime);
                return prevDelta < nextDelta ? prevFrameIndex : nextFrameIndex;
            }
        }

        /**
         * Returns the exclusive decode limit covering every display frame before
         * lastDisplayFrameIndex. It starts from the decode position of the last displayed frame,
         * steps back to a sync point but not below decodeFrameIndex, and goes one past it. It then
         * scans forward to the next sync point, extending the limit over any decode frame whose
         * display index lies inside the display range.
         */
        private int findDecodeLimitForDisplayLimit() {
            if (lastDisplayFrameIndex <= 0) {
                return 0;
            } else {
                // A limit past the end reads to the end of the index.
                if (lastDisplayFrameIndex > index.getSize()) {
                    return index.getSize();
                } else {
                    int decodeLimit = index.getDecodeIndex(lastDisplayFrameIndex - 1);

                    // step back to a sync point, but not before the first decode frame
                    while (decodeLimit > decodeFrameIndex && !index.isDecodeSyncPoint(decodeLimit))
                        decodeLimit--;
                    decodeLimit++; // at least one frame beyond last given.

                    for (int df = decodeLimit; df < index.getSize(); df++) {
                        if (index.isDecodeSyncPoint(df)) break;
                        int display = index.getDisplayIndex(df);
                        if (display > this.firstDisplayFrameIndex
                                && display < this.lastDisplayFrameIndex)
                            decodeLimit = df + 1; // include frames up to the next sync that are displayed in range
                    }
                    return decodeLimit;
                }
            }
        }

        /**
         * Searches backward from the exact frame itself, so the exact frame counts if it is a sync
         * point; returns -1 when there is none.
         */
        int computePrevSyncIndex(int exactFrameIndex) {
            int prevFrameIndex = sanitisePrevSearchStart(exactFrameIndex);
            while (prevFrameIndex >= 0 && !index.isDisplaySyncPoint(prevFrameIndex)) {
                prevFrameIndex--;
            }
            return prevFrameIndex;
        }

        int computePrevIFrameIndex(int exactFrameIndex) {
            int prevFrameIndex = sanitisePrevSearchStart(exactFrameIndex);
            while (prevFrameIndex >= 0 && !index.isDisplayIFrame(prevFrameIndex)) {
                prevFrameIndex--;
            }
            return prevFrameIndex;
        }

        int computePrevSegmentFrameIndex(int exactFrameIndex) {
            int prevFrameIndex = sanitisePrevSearchStart(exactFrameIndex);
            while (prevFrameIndex >= 0 && !index.isDisplaySegmentStartFrame(prevFrameIndex)) {
                prevFrameIndex--;
            }
            return prevFrameIndex;
        }

        /**
         * Clamps the backward search start into 0..size-1, or -1 when nothing was found, so the
         * loops never read outside the index.
         */
        private int sanitisePrevSearchStart(int exactFrameIndex) {
            int size = index.getSize();
            if (exactFrameIndex < 0)
                return -1;
            else if (exactFrameIndex >= size) {
                return size - 1;
            } else {
                return exactFrameIndex;
            }
        }

        /**
         * Returns size when no later sync point exists, which isValidDisplayIndex rejects.
         */
        int computeNextSyncIndex(int exactFrameIndex) {
            int size = index.getSize();
            int nextFrameIndex = sanitiseNextSearchStart(exactFrameIndex);
            while (nextFrameIndex < size && !index.isDisplaySyncPoint(nextFrameIndex)) {
                nextFrameIndex++;
            }
            return nextFrameIndex;
        }

        int computeNextIFrameIndex(int exactFrameIndex) {
            int size = index.getSize();
            int nextFrameIndex = sanitiseNextSearchStart(exactFrameIndex);
            while (nextFrameIndex < size && !index.isDisplayIFrame(nextFrameIndex)) {
                nextFrameIndex++;
            }
            return nextFrameIndex;
        }

        int computeNextSegmentFrameIndex(int exactFrameIndex) {
            int size = index.getSize();
            int nextFrameIndex = sanitiseNextSearchStart(exactFrameIndex);
            while (nextFrameIndex < size && !index.isDisplaySegmentStartFrame(nextFrameIndex)) {
                nextFrameIndex++;
            }
            return nextFrameIndex;
        }

        /**
         * The forward search starts strictly after the exact frame when that frame has a playable
         * successor, so the next candidate lies past the backward one; otherwise it starts at the
         * exact frame or the clamped end.
         */
        private int sanitiseNextSearchStart(int exactFrameIndex) {
            int size = index.getSize();
            if (exactFrameIndex < 0) {
                return 0;
            } else if (exactFrameIndex >= size) {
                return size - 1;
            } else if (exactFrameIndex >= 0 && isValidDisplayIndex(exactFrameIndex + 1)) {
                // start after the exact frame when the following frame is valid
                return exactFrameIndex + 1;
            } else {
                return exactFrameIndex;
            }
        }

        // a display index is valid if it is within the index and
        // inside the truncation range.
        boolean isValidDisplayIndex(int frameIndex) {
            return frameIndex >= truncateStartDisplayFrameIndex
                && frameIndex < index.getSize()
                && index.getDisplayTimestamp(frameIndex) < truncateEnd;
        }

        // feed frames from index without reading the frame data.
        // just reports times, display indices, sizes and optionally positions.
        void computeIndexesWithoutReading() {

            // 8 bytes position and 4 bytes size, then optionally the length-prefixed file name;
            // only the 4 byte size in preview-times mode.
            ByteBuffer frameSize = ByteBuffer.allocate(previewTimes
                    ? 4 : (12 + (positionFileName == null ? 0 : (2 + positionFileName.length))));

            // Example: a 10-byte file name gives a 24-byte buffer, with the position at 0, the
            // size at 8, the name length at 12 and the name from 14. The name is written once,
            // since later writes only touch the first 12 bytes.
            if (previewPositions && positionFileName != null) {
                frameSize.position(12);
                frameSize.putShort((short) positionFileName.length);
                frameSize.put(positionFileName);
                frameSize.position(0);
            }

            // Per-frame mode walks the whole decode window in decode order and reports each frame,
            // including frames outside the display range or over the fps limit, which are marked
            // NO_DISPLAY.
            if (!sizeUpperBound) {
                while (this.decodeFrameIndex < this.lastDecodeFrameIndex) {
                    int displayFrameIndex = index.getDisplayIndex(decodeFrameIndex);
                    int resultFlags = contentType;
                    double displayTimestamp = index.getDisplayTimestamp(displayFrameIndex);

                    if (displayFrameIndex < firstDisplayFrameIndex
                            || displayFrameIndex >= lastDisplayFrameIndex
                            || !frameWithinFpsLimit(displayFrameIndex))
                        resultFlags |= VideoFrameReceiver.NO_DISPLAY;

                    // Segment-start mode reports only segment start frames and marks each as a
                    // sync frame.
                    if (segmentStartPointsOnly) {
                        if (!index.isDisplaySegmentStartFrame(displayFrameIndex)) {
                            decodeFrameIndex++;
                            continue;
                        }
                        resultFlags |= VideoFrameReceiver.DISPLAY_SYNC;
                    } else {
                        if (index.isDisplaySyncPoint(displayFrameIndex))
                            resultFlags |= VideoFrameReceiver.DISPLAY_SYNC;
                    }

                    // The same buffer is rewritten for every frame, so its contents are only valid
                    // during receiveFrame; position is reset to 0 so the receiver sees the whole
                    // buffer.
                    try {
                        frameSize.position(0);
                        if (previewPositions)
                            frameSize.putLong(baseReportedPosition + index.getFrameDataPosition(decodeFrameIndex));
                        frameSize.putInt(index.getFrameDataSize(decodeFrameIndex));
                        frameSize.position(0);

                        // note the numbering is actually "1, 2, 3..." not "0,1,2,"
                        receiver.receiveFrame(
                            displayTimestamp, displayFrameIndex + 1, frameSize,
                            resultFlags);
                    } catch (Throwable t) {
                        LOG.error(t, "Error calling IndexedFileVideoSource.receiver.receiveFrame (index only)");
                    }
                    decodeFrameIndex++;
                }
            } else {

                // report only the total size of the frames
                int displayFrameIndex = index.getDisplayIndex(decodeFrameIndex);
                // Size-only mode sums the data sizes of the whole decode window and reports the
                // total as a few frames stamped with the time of the first decode frame's display
                // index. Example: 5,000,000,000 bytes go out as 2147483647, 2147483647 and
                // 705032706, numbered upward from that display index plus 1. A zero total reports
                // no frame.
                long totalSize = 0;
                while (this.decodeFrameIndex < this.lastDecodeFrameIndex) {
                    if (segmentStartPointsOnly) {
                        if (!index.isDisplaySegmentStartFrame(
                                index.getDisplayIndex(decodeFrameIndex))) {
                            decodeFrameIndex++;
                            continue;
                        }
                    }
                    totalSize += index.getFrameDataSize(decodeFrameIndex);
                    decodeFrameIndex++;
                }
                int resultFlags = contentType;
                double displayTimestamp = index.getDisplayTimestamp(displayFrameIndex);
                try {
                     while (totalSize > 0) {
                        // split the total into int-sized pieces
                        int frameSize1 = (int) Math.min(totalSize, Integer.MAX_VALUE);
                        totalSize -= frameSize1;
                        frameSize.position(0);
                        frameSize.putInt(frameSize1);
                        frameSize.position(0);
                        receiver.receiveFrame(displayTimestamp, ++displayFrameIndex, frameSize, resultFlags);
                    }
                } catch (Throwable t) {
                    LOG.error(t, "Error calling IndexedFileVideoSource.receiver.receiveFrame (size only)");
                }
            }

            // EOF when the display range reaches past the last playable frame, BOF when there is
            // no playable frame just before the first.
            try {
                int flags = contentType;
                if (!isValidDisplayIndex(lastDisplayFrameIndex))
                    flags |= VideoFrameReceiver.EOF;

                if (!isValidDisplayIndex(firstDisplayFrameIndex - 1))
                    flags |= VideoFrameReceiver.BOF;

                receiver.finished(endTime, null, flags);
            } catch (Throwable t) {
                LOG.error(t, "Error calling IndexedFileVideoSource.receiver.finished (index only)");
            }
        }

        /**
         * Issues one batch of reads; it is re-entered from each completed read and from the
         * flow-control callback, which passes unblock true. Batches are built and counts changed
         * under mutex, and receiver.finished for normal completion is called after the lock is
         * released.
         */
        void startReading(boolean unblock) {
            boolean callFinished = false;
            synchronized (mutex) {
                if (unblock) {
                    this.awaitFlowControl = false;
                }

                int maxReads = this.maxInFlightReads - this.inFlightReadCount;
                // Returns when done, when waiting for flow control, or when fewer than minReads
                // slots are free. For example, 20 allowed with 17 in flight leaves 3 free, below a
                // minReads of 4, so the next batch waits for more reads to finish.
                if (complete || awaitFlowControl || maxReads < 0 || maxReads < minReads)
                    return;

                // Flow control may grant fewer reads than asked; its callback runs on the stream's
                // executor and re-enters with unblock true.
                maxReads = flowControl.requestReadCount(maxReads, minReads, () ->
                            this.stream.getExecutor().execute(() ->
                                    this.startReading(true)));
                if (maxReads == 0) {
                    // nothing to read now, flow control will call back when reads are allowed.
                    this.awaitFlowControl = true;
                    return;
                }

                // The arrays are local to this batch and captured by the callback below, so
                // readIndex in a callback always refers to this batch's slots.
                long[] offsets = new long[maxReads];
                int[] lengths = new int[maxReads];
                boolean[] isBurnin = burninIndex == null ? null : new boolean[maxReads];
                int[] decodeIndexes = new int[maxReads];
                int readCount;

                for (readCount = 0; readCount < maxReads; ) {
                    if (this.decodeFrameIndex < this.lastDecodeFrameIndex) {
                        // display index is not necessarily the same as decode index.
                        int videoDisplayFrameIndex = index.getDisplayIndex(decodeFrameIndex);

                        // In segment-start mode other frames are skipped without reading.
                        if (segmentStartPointsOnly && !index.isDisplaySegmentStartFrame(videoDisplayFrameIndex)) {
                            decodeFrameIndex++;
                            continue;
                        }

                        if (videoDisplayFrameIndex < firstDisplayFrameIndex
                                || videoDisplayFrameIndex >= lastDisplayFrameIndex) {
                            // outside the display range and not needed for decoding

                            if (index.isDiscardableFrame(decodeFrameIndex)) {
                                decodeFrameIndex++; // throw it away
                                continue;
                            }
                        }

                        if (burninIndex != null) {
                            // a subtitle frame is read before the video frame it applies to,
                            // only once the subtitle has started.

                            double videoDisplayTimestamp = index.getDisplayTimestamp(videoDisplayFrameIndex);

                            // Example: video frames at 1.00 and 1.04 with subtitles at 0.90 and
                            // 1.02; if the lookup for 1.00 gives the subtitle at 0.90, that
                            // subtitle is queued before the 1.00 frame, and the one at 1.02 before
                            // the 1.04 frame. decodeFrameIndex is not advanced when a subtitle is
                            // queued, so the same video frame is checked again and several
                            // subtitles can precede it.
                            if (videoDisplayFrameIndex >= firstDisplayFrameIndex
                                    && videoDisplayFrameIndex < lastDisplayFrameIndex) {
                                if (burninFrameIndex == -1) {
                                    burninFrameIndex = burninIndex.findDisplayIndex(videoDisplayTimestamp);
                                }

                                if (burninFrameIndex >= 0 && burninFrameIndex < burninIndex.getSize()) {
                                    if (burninIndex.getDisplayTimestamp(burninFrameIndex) <= videoDisplayTimestamp) {
                                        isBurnin[readCount] = true;
                                        decodeIndexes[readCount] = burninFrameIndex;
                                        offsets[readCount] = burninIndex.getFrameDataPosition(burninFrameIndex);
                                        lengths[readCount] = burninIndex.getFrameDataSize(burninFrameIndex);
                                        burninFrameIndex++;
                                        readCount++;
                                        continue;
                                    }
                                }
                            }
                        }

                        // Frames outside the display range that are not discardable are read too
                        // and delivered with NO_DISPLAY.
                        decodeIndexes[readCount] = decodeFrameIndex;

                        offsets[readCount] = index.getFrameDataPosition(decodeFrameIndex);
                        lengths[readCount] = index.getFrameDataSize(decodeFrameIndex);
                        decodeFrameIndex++;
                        readCount++;
                        continue;
                    } else {
                        // nothing more left to read.
                        break;
                    }
                }
                if (readCount < maxReads) {
                    // allow others to use the remaining share that we cannot.
                    flowControl.allowReads(maxReads - readCount);
                }
                if (readCount == 0) {
                    // nothing left to read; finished once no reads are in flight.
                    if (inFlightReadCount == 0) {
                        complete = true;
                        callFinished = true;
                    }
                } else {
                    // The count rises before multiRead is called, so a callback that runs right
                    // away can decrement it consistently.
                    this.inFlightReadCount += readCount;
                    stream.multiRead(offsets, lengths, readCount, 0, new MultiReadReceiver() {
                        @Override
                        public void dataRead(int readIndex, ByteBuffer frameData, boolean isShort, String error) {
                            assert frameData != null || error != null;

                            synchronized (mutex) {
                                if (complete)
                                    return;
                                // A short read without an error is turned into an error naming the
                                // offset and both sizes.
                                if (isShort && error == null) {
                                    error = "Incomplete frame read @off="
                                        + offsets[readIndex]
                                        + " got=" + frameData.remaining()
                                        + ", expected=" + lengths[readIndex];
                                }

                                // An error ends the whole request; the in-flight count is then
                                // left as is, because complete blocks further reads and callbacks.
                                if (error != null)
                                    complete = true;
                                else
                                    inFlightReadCount--;
                            }

                            // finished is called outside mutex, and only the first error reaches
                            // it, since later callbacks return on complete.
                            if (error != null) {
                                try {
                                    receiver.finished(endTime, error, contentType);
                                } catch (Throwable t) {
                                    LOG.error(t, "Error calling IndexedFileVideoSource.receiver.finished");
                                }
                                return;
                            }

                            if (frameDumper != null) {
                                LOG.info("Frame %s: %s",
                                        readIndex,
                                        frameDumper.apply(frameData.slice()));
                            }

                            int resultFlags;
                            int displayFrameIndex;
                            double displayTimestamp;

                            int decodedFrameIndex = decodeIndexes[readIndex];

                            // Subtitle frames are reported with the subtitle bits as flags and
                            // numbered by their subtitle index; video frames get NO_DISPLAY when
                            // outside the display range or dropped by the fps limit, plus the sync
                            // flags.
                            if (isBurnin != null && isBurnin[readIndex]) {
                                resultFlags = burninMask;
                                displayFrameIndex = decodedFrameIndex;
                                displayTimestamp = burninIndex.getDisplayTimestamp(displayFrameIndex);
                            } else {
                                resultFlags = contentType;
                                displayFrameIndex = index.getDisplayIndex(decodedFrameIndex);
                                displayTimestamp = index.getDisplayTimestamp(displayFrameIndex);

                                if (displayFrameIndex < firstDisplayFrameIndex
                                        || displayFrameIndex >= lastDisplayFrameIndex
                                        || !frameWithinFpsLimit(displayFrameIndex))
                                    resultFlags |= VideoFrameReceiver.NO_DISPLAY;

                                if (index.isDisplaySyncPoint(displayFrameIndex))
                                    resultFlags |= VideoFrameReceiver.DISPLAY_SYNC;

                                if (index.isDecodeSyncPoint(decodedFrameIndex))
                                    resultFlags |= VideoFrameReceiver.DECODE_SYNC;
                            }
                            try
                            {
                                receiver.receiveFrame(displayTimestamp, displayFrameIndex + 1, // no zero numbers...
                                    frameData,
                                    resultFlags);
                            } catch (Throwable t) {
                                LOG.error(t, "Error calling IndexedFileVideoSource.receiver.receiveFrame");
                            }
                            // Each completed read tops up the pipeline; once nothing is left and
                            // no read is in flight, this call marks the request complete and
                            // reports finished.
                            startReading(false);
                        }
                    }, fast, metrics);
                }
            }

            // Same boundary flags as in index-only mode.
            if (callFinished) {
                try {
                    int flags = contentType;
                    if (!isValidDisplayIndex(lastDisplayFrameIndex))
                        flags |= VideoFrameReceiver.EOF;

                    if (!isValidDisplayIndex(firstDisplayFrameIndex - 1))
                        flags |= VideoFrameReceiver.BOF;
                    receiver.finished(endTime, null, flags);
                } catch (Throwable t) {
                    LOG.error(t, "Error calling IndexedFileVideoSource.receiver.finished");
                }
            }
        }

        // bits indicate whether the frame at a display index within the window
        // is allowed by the fps limit; frames before the window are allowed.
        private static final int FPS_FRAME_MASK_BUFFER_SIZE = 63;

        /**
         * Bit i says whether display frame fpsFrameBitMaskBaseDisplayIndex + i passes the limit;
         * 63 bits keep the top bit of the long clear, so the signed right shifts never fill with
         * ones.
         */
        private long fpsFrameBitMask;
        /**
         * Starts far below zero so the first query for a non-negative index always moves the
         * window.
         */
        private int fpsFrameBitMaskBaseDisplayIndex = -1000;
        /**
         * Earliest time at which the next frame may be allowed; starts at 0 and only grows as
         * frames are allowed.
         */
        private double nextAllowedFrameTime = 0;

        /**
         * Each frame's decision is made once, when the window first covers it, in increasing
         * display order. Example with maxFps 10 (gap 0.099) and frames every 0.04 s from 0: 0.00
         * is allowed and the next allowed time becomes 0.099, so 0.04 and 0.08 are dropped; 0.12
         * is allowed (next 0.209), then 0.24 (next 0.329).
         */
        private boolean frameWithinFpsLimit(int queryDisplayFrameIndex) {
            if (minInterFrameTime == 0.0 || lastDisplayFrameIndex - firstDisplayFrameIndex <= 2) {
                // no fps limit, or too few frames for it to apply
                return true;
            } else if (queryDisplayFrameIndex < fpsFrameBitMaskBaseDisplayIndex) {
                return true;
            } else if (queryDisplayFrameIndex >= fpsFrameBitMaskBaseDisplayIndex + FPS_FRAME_MASK_BUFFER_SIZE) {
                // move the window so the queried frame is inside it
                int newFpsFrameBitMaskBaseDisplayIndex = Math.max(
                    this.firstDisplayFrameIndex,
                    queryDisplayFrameIndex + 8 - FPS_FRAME_MASK_BUFFER_SIZE);

                // The new base puts the queried frame 55 slots in, leaving 7 slots ahead, but
                // never before the first displayed frame; e.g. first 0 and query 100 give base 45.
                int firstFreeMaskIndex;
                int shift = newFpsFrameBitMaskBaseDisplayIndex - fpsFrameBitMaskBaseDisplayIndex;
                // A move of less than 63 keeps the overlap by shifting old bits down and only
                // computes the freed top slots; a larger move computes the whole window.
                if (shift < FPS_FRAME_MASK_BUFFER_SIZE) {
                    this.fpsFrameBitMask = (this.fpsFrameBitMask >> shift);
                    firstFreeMaskIndex = FPS_FRAME_MASK_BUFFER_SIZE - shift;
                } else
                    firstFreeMaskIndex = 0;
                this.fpsFrameBitMaskBaseDisplayIndex = newFpsFrameBitMaskBaseDisplayIndex;

                // fill in the entries newly covered by the window
                int firstFreeFrameIndex = newFpsFrameBitMaskBaseDisplayIndex + firstFreeMaskIndex;
                // Filling stops at lastDisplayFrameIndex, so no timestamp past the display range
                // is read.
                int last = newFpsFrameBitMaskBaseDisplayIndex
                    + Math.min(FPS_FRAME_MASK_BUFFER_SIZE, this.lastDisplayFrameIndex - newFpsFrameBitMaskBaseDisplayIndex);
                for (int i = firstFreeFrameIndex; i < last; i++) {
                    double frameTime = this.index.getDisplayTimestamp(i);
                    if (frameTime >= nextAllowedFrameTime) {
                        fpsFrameBitMask |= (1L << (i - newFpsFrameBitMaskBaseDisplayIndex));
                        // The next allowed time follows the frame's own time, less a 0.01 s
                        // tolerance, but is never less than one gap after the previous allowed
                        // time, so timestamp jitter cannot push the rate above the limit.
                        nextAllowedFrameTime = Math.max(
                            frameTime + minInterFrameTime - 0.01, // small tolerance for timestamp rounding
                            nextAllowedFrameTime + minInterFrameTime);
                    }
                }
            }
            return ((fpsFrameBitMask >> (queryDisplayFrameIndex - fpsFrameBitMaskBaseDisplayIndex)) & 0x01L) != 0;
        }
    }
}
