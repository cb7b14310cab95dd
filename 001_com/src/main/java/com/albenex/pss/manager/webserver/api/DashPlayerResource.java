/*
 * Turns a stored video into MPEG-DASH output on local disk and serves it. A manifest request looks
 * up the video, opens a random-access source, reads its metadata and then every video and audio
 * frame. Each stream gets its own RepresentationBuilder, which buffers frames in a FragmentIndex
 * and writes a fragmented-MP4 init.mp4 plus numbered segment files under /tmp/<id>/<stream>. The
 * two builders share one sequence-number counter. The suspended response is resumed with an MPD
 * only after both streams report finished. The init and segment endpoints just stream those files
 * back, so they return 404 until a manifest request for the same id has written them.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.mediaserver.VideoSourceBuilder;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.dash.DashManifest;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Util;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.ResizableMdatAllocator;
import com.albenex.pss.util.mp4.SimpleTrackIndex;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(type = ApiAuthType.NONE_WEB, anon = true)
@Path("/dash")
public class DashPlayerResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();

    /**
     * These stream names serve as both the subdirectory names on disk and the path segments in the
     * URL and segment templates. They must stay identical in all three places.
     */
    private static final String STREAM_NAME_VIDEO = "video";
    private static final String STREAM_NAME_AUDIO = "audio";
    /**
     * Output layout is FILE_DIRECTORY/<id>/<stream>/, for example /tmp/7/video/segment-3.m4s.
     * Every request for an id reads and writes the same directory.
     */
    private static final String FILE_DIRECTORY = "/tmp";
    private static final String INIT_FILE_NAME = "init.mp4";
    private static final String SEGMENT_FILE_NAME_PREFIX = "segment-";
    private static final String SEGMENT_FILE_NAME_SUFFIX = ".m4s";
    /**
     * RFC 6381 codec string for AAC-LC, placed in the manifest as the audio codec regardless of
     * the actual AAC profile.
     */
    private static final String AAC_LC_CODEC_STRING = "mp4a.40.2";

    private final DependencyResolver dependencyResolver;

    public DashPlayerResource(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * Returns without a response. The suspended AsyncResponse is resumed later from the
     * frame-reading callbacks, once every segment has been written. Lookup and open failures throw
     * synchronously as 404, 423 or 500.
     */
    @GET
    @Path("/{id}/stream.mpd")
    @Produces(MediaType.APPLICATION_XML)
    public void getDashManifest(
        @PathParam("id") int id,
        @Suspended AsyncResponse async
    ) {
        generateManifestAndSegments(id, async);
    }

    /**
     * Only the stream segment is a free string here, so the normalized path must stay under
     * /tmp/<id>. For example, id 7 with stream "../5" normalizes to /tmp/5/init.mp4, which does
     * not start with /tmp/7, and is answered with 404.
     */
    @GET
    @Path("/{id}/{stream}/init.mp4")
    public Response getInitSegment(
        @PathParam("id") int id,
        @PathParam("stream") String stream
    ) {
        File base = new File(FILE_DIRECTORY + '/' + id);
        File file = new File(base, stream + '/' + INIT_FILE_NAME);
        // Both sides are normalized so that "." and ".." parts are resolved before the prefix
        // comparison.
        if (!file.toPath().normalize().startsWith(base.toPath().normalize())) {
            throw new WebApplicationException(404);
        }
        return serveFile(file);
    }

    /**
     * The route is built from the same constants as getSegmentFilename and the manifest template,
     * so $Number$ in the MPD maps to this {segment} parameter.
     */
    @GET
    @Path("/{id}/" + STREAM_NAME_VIDEO + '/' + SEGMENT_FILE_NAME_PREFIX + '{' + "segment" + '}' + SEGMENT_FILE_NAME_SUFFIX)
    @Produces("video/iso.segment")
    public Response getVideoSegment(
        @PathParam("id") int id,
        @PathParam("segment") int segment
    ) {
        return serveFile(new File(FILE_DIRECTORY + '/' + id + '/' + STREAM_NAME_VIDEO + '/' + getSegmentFilename(segment)));
    }

    @GET
    @Path("/{id}/" + STREAM_NAME_AUDIO + '/' + SEGMENT_FILE_NAME_PREFIX + '{' + "segment" + '}' + SEGMENT_FILE_NAME_SUFFIX)
    @Produces("audio/iso.segment")
    public Response getAudioSegment(
        @PathParam("id") int id,
        @PathParam("segment") int segment
    ) {
        return serveFile(new File(FILE_DIRECTORY + '/' + id + '/' + STREAM_NAME_AUDIO + '/' + getSegmentFilename(segment)));
    }

    /**
     * Segment number 3 gives "segment-3.m4s". Numbers start at 1 because produceSegment
     * pre-increments its counter, which matches startNumber 1 in the manifest.
     */
    private static String getSegmentFilename(int segmentNumber) {
        return String.format(SEGMENT_FILE_NAME_PREFIX + "%s" + SEGMENT_FILE_NAME_SUFFIX, segmentNumber);
    }

    /**
     * The wildcard CORS header lets a browser player on another origin fetch the manifest and
     * segments.
     */
    private static Response createResponse(Object entity) {
        // TODO configurable CORs headers
        return Response.ok(entity).header("Access-Control-Allow-Origin", "*").build();
    }

    /**
     * Existence is checked up front so a missing file becomes 404. The file itself is opened
     * lazily, only when the framework writes the StreamingOutput.
     */
    private Response serveFile(File file) {
        if (!Files.exists(file.toPath())) {
            throw new WebApplicationException(404);
        }

        // TODO serve Range requests
        return createResponse((StreamingOutput) output -> {
            // Copies in 4096-byte chunks. try-with-resources closes the input even when the client
            // disconnects mid-copy.
            try (FileInputStream in = new FileInputStream(file)) {
                IoUtil.copyInputStreamToOutputStream(in, output, 4096);
            }
        });
    }

    private void generateManifestAndSegments(int id, AsyncResponse async) {
        Logic logic = getLogic();

        VideoFile video;
        // The read-only database context is closed right after the lookup, before any file locks
        // are taken.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            video = ctxt.db.videoFiles.get(id);
        }

        if (video == null) {
            throw new WebApplicationException(404);
        }

        try {
            // A locked file is held from here on. Every path below must close it: either
            // immediately on a build failure, or later through the cleanup passed to
            // VideoReceiver.
            LockedFileStoreFile file = logic.getLockedFileStoreFile(video);

            RandomAccessVideoSource source;
            try {
            // The accessor supports only single-file playback. A multi-file video raises an Error
            // and any subtitle-splice request raises UnsupportedOperationException, both from
            // inside build().
            source = new VideoSourceBuilder(video, new VideoSourceBuilder.VideoFileAccessor() {
                @Override
                public FileStoreFile getFileStoreFileForVideo(VideoFile videoFile) throws FileStoreLockException {
                    // Each call returns a fresh locked handle for whichever VideoFile the builder
                    // asks about.
                    return logic.getLockedFileStoreFile(videoFile);
                }

                @Override
                public FileStoreDir getFileStoreDirForVideo(VideoFile videoFile) {
                    throw new Error("Multifile playback unsupported by DashPlayerResource");
                }

                @Override
                public FileStoreFile getFileStoreFileForSubtitleSplice(VideoFile videoFile) {
                    throw new UnsupportedOperationException("Spliced subtitle not supported for RTSP playback");
                }

                @Override
                public FileStoreDir getFileStoreDirForSubtitleSplice(VideoFile videoFile) {
                    throw new UnsupportedOperationException("Spliced subtitle not supported for RTSP playback");
                }
            }, null).build();
            } catch (Exception e) {
                // The source never came into existence, so the file lock is released here. The
                // rethrow keeps the original checked type, so lock and metadata failures still
                // reach the outer catch clauses.
                IoUtil.close(file);
                throw e;
            }
            // metadata read flags
            source.readMetadata(
                67,
                new VideoReceiver(id, async, source, () ->
                    IoUtil.close(file, source)
                ),
                null
            );
        } catch (FileStoreLockException | FileStoreUnavailableException e) {
            // Lock and store-availability failures both map to 423 Locked.
            LOG.error(e, "failed to open video file " + id);
            throw new WebApplicationException(423);
        } catch (VideoSourceBuilder.PlaybackMetadataCreateException e) {
            // Metadata construction failures map to 500.
            LOG.error(e, "Failed to build playback metadata for video file %s", id);
            throw new WebApplicationException(500);
        }
    }

    /**
     * Builds one DASH representation, either video or audio. It is called in order: constructor,
     * then setVideoMetadata or setAudioMetadata, then receiveFrame for every frame, then
     * framesFinished once. All output goes to its own directory.
     */
    private class RepresentationBuilder {
        private File directory;
        /**
         * Total presentation duration in seconds, written into the init segment via
         * builder.setDuration.
         */
        private double duration;
        /**
         * Ticks per second for this track: 90000 for video, the sample rate for audio. It is zero
         * until a metadata setter runs.
         */
        private int clock;
        private ReadFrameFlowControl flowControl;
        private FragmentIndex index;
        private ResizableMdatAllocator allocator;
        private Mp4Builder builder;
        /**
         * Number of segments written so far, which is also the number of the last segment file.
         */
        private int segmentNumber;
        /**
         * Counts every frame received, including those still buffered in the current segment.
         */
        private int frameCount;
        /**
         * Sum of the flushed segment durations in clock ticks. Frames still buffered are not
         * included.
         */
        private long calculatedDuration;
        /**
         * Sum of flushed segment payload sizes in bytes.
         */
        private long calculatedSize;
        /**
         * Receives an HTTP status code. In VideoReceiver this resumes the whole request with that
         * error.
         */
        private Consumer<Integer> error;

        /**
         * The sequence-number allocator is shared with the other stream's builder, so fragment
         * sequence numbers are unique across both tracks.
         */
        RepresentationBuilder(File directory, double duration, AtomicInteger sequenceNumberAllocator, Consumer<Integer> error) {
            this.directory = directory;
            this.duration = duration;
            this.error = error;

            // Built with the value 20 and handed to readFrames. receiveFrame adds one read per
            // consumed frame.
            flowControl = new ReadFrameFlowControl(20);
            allocator = new ResizableMdatAllocator();
            builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.FRAGMENTED, allocator);
            builder.setSequenceNumberAllocator(sequenceNumberAllocator);

            // A failure here is only logged. The later writeToFile calls then fail and report 503
            // through the error callback.
            try {
                Files.createDirectories(directory.toPath());
            } catch (IOException e) {
                LOG.error(e, "failed to create directory " + directory);
            }
        }

        /**
         * Total ticks converted to milliseconds, divided by segment count and by clock. For 3
         * segments totalling 540000 ticks at 90000: 540000*1000/3/90000 = 2000 ms. framesFinished
         * always writes at least one segment, so segmentNumber is non-zero by the time finished()
         * calls this.
         */
        long getAverageSegmentDurationMs() {
            return calculatedDuration * 1000 / segmentNumber / clock;
        }

        /**
         * Mean segment size in bits, used as the representation bandwidth. For example, 3,000,000
         * bytes over 3 segments gives 8,000,000.
         */
        long getAverageSegmentSizeBits() {
            return (calculatedSize * 8) / segmentNumber;
        }

        ReadFrameFlowControl getFlowControl() {
            return flowControl;
        }

        /**
         * Only H.264 proceeds. Any other codec reports 415 and writes no init file.
         * framesPerSegment becomes the starting capacity of the FragmentIndex.
         */
        void setVideoMetadata(VideoStreamMetadata meta, int framesPerSegment, int clock) {
            if (meta.codec == Codec.H264) {
                this.clock = clock;
                index = new FragmentIndex(framesPerSegment, clock);
                try {
                    builder.setVideoTrackInfo(meta, index, null);
                    builder.setDuration(duration, 1);
                } catch (IOException e) {
                    LOG.error(e, "failed to create video track");
                }

                // Drains what the builder has queued after the track setup into init.mp4.
                writeToFile(INIT_FILE_NAME);
            } else {
                // Reports 415 Unsupported Media Type through the error callback, which resumes the
                // request.
                error.accept(415);
            }
        }

        /**
         * Same flow as setVideoMetadata, but accepts only AAC and uses the sample rate as the
         * track clock.
         */
        void setAudioMetadata(AudioStreamMetadata meta, int framesPerSegment, int clock) {
            if (meta.codec == Codec.AAC) {
                this.clock = clock;
                index = new FragmentIndex(framesPerSegment, clock);
                try {
                    builder.setAudioTrackInfo(meta, index);
                    builder.setDuration(duration, 1);
                } catch (IOException e) {
                    LOG.error(e, "failed to create audio track");
                }

                writeToFile(INIT_FILE_NAME);
            } else {
                error.accept(415);
            }
        }

        /**
         * The predicate sees the number of frames already buffered, before this frame is added. So
         * a cut happens before the triggering frame: for video, a keyframe with count > 0 flushes
         * the pending frames and then opens the next segment itself.
         */
        void receiveFrame(double frameDisplayTime, ByteBuffer frame, boolean iframe, Predicate<Integer> predicate) {
            frameCount++;

            // The triggering frame's display time becomes the end timestamp of the flushed
            // segment.
            if (predicate.test(index.frames.size())) {
                produceSegment(frameDisplayTime);
            }

            // Added only after a possible flush, so this frame lands in the new segment.
            index.addFrame(frameDisplayTime, frame, iframe);
            // Grants the source one more read now that this frame is stored.
            flowControl.allowReads(1);
        }

        /**
         * The last frame has no successor, so its end is extrapolated from the average frame
         * length so far. For example, with 180000 flushed ticks, 75 frames and clock 90000, it
         * adds 180000/75/90000 ≈ 0.0267 s. This flushes whatever is still buffered as the final
         * segment.
         */
        void framesFinished(double lastFrameDisplayTime) {
            produceSegment(lastFrameDisplayTime + ((double) calculatedDuration / frameCount / clock));
        }

        /**
         * The order matters. The mdat size must be set before the frame data is added. The
         * durations must be computed before the write. The totals must use index.size before
         * reset() clears it.
         */
        void produceSegment(double frameDisplayTime) {
            // Sizes the mdat to the exact byte total of the buffered frames.
            allocator.setMdatSize(index.size);
            index.frames.forEach(builder::addMdatData);
            // Stores the end timestamp in the slot after the last frame, which is why
            // FragmentIndex keeps one extra timestamp slot.
            index.calculateDurations(frameDisplayTime);
            // Pre-increment makes the first segment segment-1.m4s.
            writeToFile(getSegmentFilename(++segmentNumber));
            calculatedDuration += index.duration;
            calculatedSize += index.size;
            // Clears the frames and byte count but keeps the arrays, so capacity grown by a long
            // GOP carries over to later segments.
            index.reset();
        }

        /**
         * Writes every buffer the builder currently has queued, polling until it returns null.
         */
        void writeToFile(String filename) {
            // Opened with CREATE and WRITE only, writing from the start of the file.
            try (FileChannel channel = FileChannel.open(directory.toPath().resolve(filename), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                for (ByteBuffer buffer = builder.poll(); buffer != null; buffer = builder.poll()) {
                    channel.write(buffer);
                }
            } catch (IOException e) {
                LOG.error(e, "failed to write " + filename);
                // A write failure is logged and reported as 503 through the error callback.
                error.accept(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
            }
        }
    }

    /**
     * Receives both the metadata callback and the frames for both streams. It owns the locked file
     * and the source from the moment it is constructed, and releases them through cleanup when it
     * responds.
     */
    private class VideoReceiver implements VideoFrameReceiver, VideoSourceMetadataReceiver {
        private final AsyncResponse async;
        private final RandomAccessVideoSource source;
        private File directory;
        private AtomicInteger sequenceNumberAllocator;
        /**
         * These flags start false and are set when a stream ends or is absent. The manifest is
         * built once both are true.
         */
        private boolean audioEof;
        private boolean videoEof;
        private final Runnable cleanup;
        private RepresentationBuilder video;
        private RepresentationBuilder audio;
        private AudioStreamMetadata audioMeta;
        private VideoStreamMetadata videoMeta;
        private double duration;

        /**
         * The output directory depends only on the id, so every request for the same id writes
         * into the same files.
         */
        public VideoReceiver(int id, AsyncResponse async, RandomAccessVideoSource source, Runnable cleanup) {
            this.async = async;
            this.source = source;
            this.cleanup = cleanup;
            this.directory = new File(FILE_DIRECTORY + '/' + id);
            sequenceNumberAllocator = new AtomicInteger();
        }

        /**
         * Creates the builders and starts one readFrames per present stream, with this object as
         * the frame receiver for both. Frames are routed by their flags.
         */
        @Override
        public void receiveMeta(VideoSourceMetadata metadata, String error, int flags) {
            VideoStreamMetadata videoMetadata = metadata.video;
            AudioStreamMetadata audioMetadata = metadata.audio;
            double duration = metadata.duration;
            this.duration = duration;

            // Video is handled first: 30 frames per segment at a 90000 clock.
            if (videoMetadata != null) {
                this.videoMeta = videoMetadata;
                video = new RepresentationBuilder(
                    new File(directory, STREAM_NAME_VIDEO),
                    duration,
                    sequenceNumberAllocator,
                    status -> respond(new WebApplicationException(status))
                );
                // For a non-H.264 codec this call has already responded with 415.
                video.setVideoMetadata(videoMetadata, 30, 90000);
                // Stops here without reading audio, because the request has already been answered.
                if (videoMetadata.codec != Codec.H264) {
                    return;
                }
                // read flags for the video stream
                source.readFrames(
                    0, duration, 0, 365 * 24 * 60 * 60, 258,
                    0, this, video.getFlowControl(), null
                );
            } else {
                // A missing stream counts as finished, so finished() waits only for the streams
                // that exist.
                videoEof = true;
            }

            // Audio uses a 16-frame capacity with the sample rate as its clock.
            if (audioMetadata != null) {
                this.audioMeta = audioMetadata;
                audio = new RepresentationBuilder(
                    new File(directory, STREAM_NAME_AUDIO),
                    duration,
                    sequenceNumberAllocator,
                    status -> respond(new WebApplicationException(status))
                );
                audio.setAudioMetadata(audioMetadata, 16, audioMetadata.sampleRate);
                // read flags for the audio stream
                source.readFrames(
                    0, duration, 0, 365 * 24 * 60 * 60, 2049,
                    0, this, audio.getFlowControl(), null
                );
            } else {
                // Same as the missing-video case: absent audio needs no finished() call.
                audioEof = true;
            }
        }

        /**
         * DECODE_SYNC marks the frame as a sync point, that is, a keyframe.
         */
        @Override
        public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
            boolean iframe = (flags & DECODE_SYNC) != 0;
            // bit 0 marks an audio frame
            if ((flags & AUDIO) != 0) {
                // Audio segments are cut every 16 frames.
                audio.receiveFrame(frameDisplayTime, frame, iframe, count -> count == 16);
            } else {
                // Video segments run keyframe to keyframe. The count > 0 check keeps the opening
                // keyframe from flushing an empty segment.
                video.receiveFrame(frameDisplayTime, frame, iframe, count -> iframe && count > 0);
            }
        }

        /**
         * Called once per stream. The call that sets the second flag produces the single response.
         */
        @Override
        public void finished(double lastFrameTimeIncluded, String error, int flags) {
            if ((flags & AUDIO) != 0) {
                audioEof = true;
                audio.framesFinished(lastFrameTimeIncluded);
            } else {
                videoEof = true;
                video.framesFinished(lastFrameTimeIncluded);
            }

            // Segment averages are read only here, after both builders have flushed their last
            // segment.
            if (audioEof && videoEof) {
                // Only the video builder is created when videoMeta is set, so both are null
                // together.
                Dimension dimensions = videoMeta == null ? null : videoMeta.getSafeFrameSize();
                // The name "H264" becomes the representation id. Reported duration is the average
                // plus 1 ms, so 2000 becomes 2001. The frame rate is fixed at 30.
                final VideoDetails videoDetails = video == null ?
                    null :
                    new VideoDetails(
                        "H264", // TODO remove hard-coded data
                        H264Util.getCodecString(H264ExtraData.fromCodecExtraData(videoMeta.codecData)),
                        "video/mp4",
                        video.getAverageSegmentSizeBits(),
                        video.getAverageSegmentDurationMs() + 1,
                        dimensions.width,
                        dimensions.height,
                        30
                    );
                // The audio id is "AAC", and channel count and sample rate come directly from the
                // stream metadata.
                final AudioDetails audioDetails = audio == null ?
                    null :
                    new AudioDetails(
                        "AAC", // TODO remove hard-coded data
                        AAC_LC_CODEC_STRING, // TODO remove hard-coded data
                        "audio/mp4",
                        audio.getAverageSegmentSizeBits(),
                        audio.getAverageSegmentDurationMs() + 1,
                        audioMeta.sampleRate,
                        audioMeta.channels
                    );
                // The manifest entity is serialized as XML, per the @Produces annotation on
                // getDashManifest.
                respond(createResponse(createManifest(duration, videoDetails, audioDetails)));
            }
        }

        /**
         * Runs cleanup before resuming, so the file lock and source are closed on both the success
         * path and the error path.
         */
        private void respond(Object response) {
            cleanup.run();
            async.resume(response);
        }
    }

    /**
     * Per-segment track index. It grows its arrays past the initial capacity, and it holds the
     * frames of the current segment so produceSegment can write them into the mdat.
     */
    private class FragmentIndex extends SimpleTrackIndex {
        /**
         * Byte total of the buffered frames. It also serves as the next frame's offset within the
         * segment mdat.
         */
        private int size;
        /**
         * Segment duration in clock ticks, set by calculateDurations.
         */
        private long duration;

        /**
         * The frame buffers are kept by reference until produceSegment copies them into the
         * builder.
         */
        private ArrayList<ByteBuffer> frames = new ArrayList<>();

        public FragmentIndex(int capacity, int clock) {
            super(capacity, clock);
        }

        /**
         * Offsets are relative to the start of this segment's mdat. For example, frames of 100 and
         * 50 bytes get offsets 0 and 100.
         */
        public void addFrame(double frameDisplayTime, ByteBuffer frame, boolean iframe) {
            int index = frames.size();
            int frameSize = frame.remaining();
            // A segment runs to the next keyframe, so a long GOP grows the arrays past the capacity.
            if (index == sizes.length) {
                // Doubling capacity: the 31st frame with capacity 30 grows the arrays to 60.
                sizes = Arrays.copyOf(sizes, index * 2);
                offsets = Arrays.copyOf(offsets, index * 2);
                // Timestamps keep one slot more than the other arrays, for the end time written by
                // calculateDurations.
                timestamps = Arrays.copyOf(timestamps, index * 2 + 1);
                syncPoints = Arrays.copyOf(syncPoints, index * 2);
            }

            sizes[index] = frameSize;
            offsets[index] = size;
            // Seconds converted to clock ticks: 1.5 s at 90000 gives 135000.
            timestamps[index] = Math.round(frameDisplayTime * clock);
            syncPoints[index] = iframe;
            frames.add(frame);
            size += frameSize;
        }

        void calculateDurations(double nextFrameDisplayTime) {
            // The next segment's first frame time, or an extrapolated end, fills slot
            // frames.size().
            timestamps[frames.size()] = Math.round(nextFrameDisplayTime * clock);
            // End minus first timestamp. For example, timestamps 0 and 180000 give 180000 ticks,
            // which is 2 s at 90000.
            duration = timestamps[frames.size()] - timestamps[0];
        }

        /**
         * The timestamps and other arrays are not cleared; addFrame overwrites them from index 0
         * onward.
         */
        void reset() {
            size = 0;
            frames.clear();
        }

        /**
         * Reports the number of buffered frames rather than the array capacity.
         */
        @Override
        public int getSampleCount() {
            return frames.size();
        }
    }

    /**
     * id becomes the Representation id. codec and mimeType go into the MPD as given.
     */
    private static class AdaptationSetDetails {
        String id;
        String codec;
        String mimeType;
        long bandwidth;
        /**
         * Milliseconds, matching the SegmentTemplate timescale of 1000.
         */
        long averageSegmentDuration;

        AdaptationSetDetails(String id, String codec, String mimeType, long bandwidth, long averageSegmentDuration) {
            this.id = id;
            this.codec = codec;
            this.mimeType = mimeType;
            this.bandwidth = bandwidth;
            this.averageSegmentDuration = averageSegmentDuration;
        }
    }

    /**
     * fps is written as the representation frame rate. width and height come from the stream's
     * safe frame size.
     */
    private static class VideoDetails extends AdaptationSetDetails {
        int width;
        int height;
        int fps;

        VideoDetails(
            String id,
            String codec,
            String mimeType,
            long bandwidth,
            long averageSegmentDuration,
            int width,
            int height,
            int fps
        ) {
            super(id, codec, mimeType, bandwidth, averageSegmentDuration);
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    /**
     * sampleRate and channels become audioSamplingRate and the channel configuration value.
     */
    private static class AudioDetails extends AdaptationSetDetails {
        int sampleRate;
        int channels;

        AudioDetails(String id, String codec, String mimeType, long bandwidth, long averageSegmentDuration, int sampleRate, int channels) {
            super(id, codec, mimeType, bandwidth, averageSegmentDuration);
            this.sampleRate = sampleRate;
            this.channels = channels;
        }
    }

    /**
     * Builds a static, single-Period MPD with a video and an audio AdaptationSet, each added only
     * when its details are non-null. Video is added first.
     */
    private static DashManifest.MediaPresentationDescription createManifest(
        double durationSecs,
        VideoDetails videoDetails,
        AudioDetails audioDetails
    ) {
        DashManifest.MediaPresentationDescription manifest = new DashManifest.MediaPresentationDescription();
        // Durations are written as ISO-8601 strings. For example, 125.5 s rounds to 125500 ms and
        // prints as PT2M5.5S.
        manifest.mediaPresentationDuration = Duration.of(Math.round(durationSecs * 1000), ChronoUnit.MILLIS).toString();
        // A fixed one-second minimum buffer, printed as PT1S.
        manifest.minBufferTime = Duration.of(1000, ChronoUnit.MILLIS).toString();
        manifest.profiles = "urn:mpeg:dash:profile:isoff-live:2011";
        manifest.type = "static";
        manifest.xmlns = "urn:mpeg:dash:schema:mpd:2011";

        DashManifest.Period period;
        manifest.periods.add(period = new DashManifest.Period());

        // One Representation per set. Segment URLs are relative to the manifest location, so
        // video/segment-$Number$.m4s resolves to /dash/<id>/video/segment-N.m4s.
        if (videoDetails != null) {
            DashManifest.AdaptationSet adaptationSet;
            period.adaptationSets.add(adaptationSet = new DashManifest.AdaptationSet());
            adaptationSet.maxWidth = videoDetails.width;
            adaptationSet.maxHeight = videoDetails.height;
            adaptationSet.mimeType = videoDetails.mimeType;
            adaptationSet.segmentAlignment = true;
            adaptationSet.startWithSAP = "1";

            DashManifest.Representation representation = new DashManifest.Representation();
            representation.bandwidth = videoDetails.bandwidth;
            representation.width = videoDetails.width;
            representation.height = videoDetails.height;
            representation.codecs = videoDetails.codec;
            representation.frameRate = new DashManifest.Rate(videoDetails.fps);
            representation.id = videoDetails.id;
            representation.scanType = "progressive";
            adaptationSet.representations = CollectionUtil.list(representation);

            adaptationSet.segmentTemplate = new DashManifest.SegmentTemplate();
            // Each segment's nominal length in milliseconds, because the timescale is 1000.
            adaptationSet.segmentTemplate.duration = videoDetails.averageSegmentDuration;
            adaptationSet.segmentTemplate.initialization = STREAM_NAME_VIDEO + '/' + INIT_FILE_NAME;
            adaptationSet.segmentTemplate.media = STREAM_NAME_VIDEO + '/' + SEGMENT_FILE_NAME_PREFIX + "$Number$" + SEGMENT_FILE_NAME_SUFFIX;
            adaptationSet.segmentTemplate.startNumber = 1;
            adaptationSet.segmentTemplate.timescale = 1000;
        }

        // Audio carries no dimensions. Its Representation adds a sampling rate and a channel
        // configuration instead.
        if (audioDetails != null) {
            DashManifest.AdaptationSet adaptationSet;
            period.adaptationSets.add(adaptationSet = new DashManifest.AdaptationSet());
            adaptationSet.mimeType = audioDetails.mimeType;
            adaptationSet.segmentAlignment = true;
            adaptationSet.startWithSAP = "1";

            DashManifest.Representation representation = new DashManifest.Representation();
            representation.bandwidth = audioDetails.bandwidth;
            representation.codecs = audioDetails.codec;
            representation.id = audioDetails.id;
            representation.audioSamplingRate = audioDetails.sampleRate;
            representation.audioChannelConfiguration = new DashManifest.AudioChannelConfiguration();
            representation.audioChannelConfiguration.schemeIdUri = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
            representation.audioChannelConfiguration.value = audioDetails.channels;
            adaptationSet.representations = CollectionUtil.list(representation);

            adaptationSet.segmentTemplate = new DashManifest.SegmentTemplate();
            // This is the average audio segment length. For example, 16 AAC frames of 1024 samples
            // at 48000 Hz give about 341 ms, reported as 342.
            adaptationSet.segmentTemplate.duration = audioDetails.averageSegmentDuration;
            adaptationSet.segmentTemplate.initialization = STREAM_NAME_AUDIO + '/' + INIT_FILE_NAME;
            adaptationSet.segmentTemplate.media = STREAM_NAME_AUDIO + '/' + SEGMENT_FILE_NAME_PREFIX + "$Number$" + SEGMENT_FILE_NAME_SUFFIX;
            adaptationSet.segmentTemplate.startNumber = 1;
            adaptationSet.segmentTemplate.timescale = 1000;
        }


        // Callers pass whichever details exist. If both are null, the Period has no adaptation
        // sets.
        return manifest;
    }
}
