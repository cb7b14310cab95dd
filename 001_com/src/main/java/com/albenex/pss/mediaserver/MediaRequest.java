/*
 * Runs one media request from start to finish. It reads the source's metadata and builds one codec
 * pipeline per wanted track, either passthrough or transcoding. It then requests frames and holds
 * them in per-track ingress queues while their annotations are fetched asynchronously. Processed
 * frames come back through the CodecPipelineListener callbacks and are written to the response
 * builder with their recovered timestamps and burnin. Calls run in this order: start,
 * readMetadata, receiveMeta, readFrames, receiveFrame, sendToPipeline, and then finished queues an
 * end-of-input entry. Once both tracks report completion, the tail is written and cleanup disposes
 * the pipelines and the flow controller; the shared finished flag then makes every later callback
 * return early.
 */
package com.albenex.pss.mediaserver;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.annotation.MediaFrameAnnotations;
import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.annotation.NoopAnnotationProvider;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.burnin.MediaRequestBurninGenerator;
import com.albenex.pss.mediaserver.burnin.MediaRequestBurninProvider;
import com.albenex.pss.mediaserver.burnin.NoopBurninGenerator;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.AudioTranscodedFrameTimestampGenerator;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.CodecPipelineListener;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.IAudioCodecPipeline;
import com.albenex.pss.mediaserver.codec.IVideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.MediaRequestAudioCodecPipeline;
import com.albenex.pss.mediaserver.codec.MediaRequestPassthroughAudioCodecPipeline;
import com.albenex.pss.mediaserver.codec.MediaRequestPassthroughVideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.MediaRequestVideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;
import com.albenex.pss.mediaserver.response.PassthroughHelper;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a request for an image, video or audio clip to be generated from a MediaSource.
 */
public class MediaRequest implements VideoSourceMetadataReceiver, VideoFrameReceiver, CodecPipelineListener {
    private static final boolean CONTEXT_LOGGING = false;
    private static final boolean FRAME_LOGGING = false;

    /**
     * getFlags turns the seek mode into positioning flags for the source: SEEK and STEP_BACK use
     * EXACT_BEST, STEP_FWD uses EXACT_FWD_OR_BEST, FASTEST uses the nearest I-frame or sync point,
     * and the two DASH modes add fixed flag sets. STEP_BACK also makes finished test BOF instead
     * of EOF.
     */
    public enum SeekMode {
        SEEK,
        STEP_FWD,
        STEP_BACK,
        FASTEST,
        DASH_SEGMENT,
        DASH_SEGMENT_TRICK,
    }

    private static final Log LOG = Log.makeLog();

    /**
     * Shared by all requests; incrementAndGet is atomic, so concurrent callers of getNextId get
     * distinct ids, starting at 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger();

    private final int id;

    private final CodecManager codecManager;
    private final MediaRequestStatsTracker liveStatsTracker;
    private final RandomAccessVideoSource source;
    private final SeekMode seekMode;
    private final MediaRequestAnnotationProvider annotationProvider;
    private final MediaRequestFlowController flowControl;
    private final MediaRequestBurninProvider burninProvider;
    private final MediaRequestResponseBuilder response;
    private final ContextResultHolder resultHolder;

    /**
     * start may be replaced in receiveMeta, and duration is clamped there, so both can differ from
     * the constructor arguments once metadata has arrived.
     */
    private double start; /* actual start point as specified by request */
    private double duration; /* actual duration as specified by request */

    /**
     * Set only when the duration is needed up front and clamps to zero; neither pipeline is then
     * built.
     */
    private boolean empty; /* input start/duration leads to no output */

    private final boolean exactDuration;
    /**
     * Three-way switch: null lets the annotation provider and the response builder decide per
     * track, while true or false forces passthrough or transcoding for both audio and video.
     */
    private final Boolean requestAudioVideoPassthrough;
    private final ClientCodecParams clientParams;

    /**
     * if burnin is required (to overlay onto video or send to browser), then the source is opened with a burnin track.
     * this may be used for actual burnin, or for burnin metadata capture
     */
    private final boolean requireBurnin;

    /**
     * if we got a burnin track from the metadata, mark here that it should be used (instead of generating from burnin generator)
     */
    private boolean useBurninTrackForBurnin;

    /**
     * does client want burnin? if so, a copy is sent to the response builder
     */
    private final boolean sendBurninToResponse;

    /**
     * Null until metadata arrives, and null again after cleanup; a pipeline is built only when
     * frames or encoder metadata are wanted for that track.
     */
    private IAudioCodecPipeline audioPipeline;
    private IVideoCodecPipeline videoPipeline;

    /**
     * frames sent to the video codec, ordered by display sequence number,
     * so their timestamps and burnin can be recovered when they come out
     */
    private PriorityQueue<DecodingFrame> decodingFrames;

    /**
     * Burnin for the current position: it is replaced by each decoded burnin-track frame, or
     * synthesized per video frame, and passed to the redaction lookup of each output frame.
     */
    private BurninMetadata burninMetadata;
    private MediaRequestBurninGenerator burninGenerator;

    /**
     * Set by cleanup; synchronized callbacks test it first, so frames or events that arrive after
     * a cancel, an error or completion are dropped.
     */
    private boolean finished;
    /**
     * Make sure each track's encoder metadata reaches the response at most once; see
     * doSetAudioEncoderMetadata.
     */
    private boolean setAudioEncoderMeta;
    private boolean setVideoEncoderMeta;
    /**
     * The response tail is written only when both flags are true, and each track that is absent or
     * unwanted sets its flag at once.
     */
    private boolean gotAllVideo;
    private boolean gotAllAudio;
    /**
     * Only created for transcoded audio; in passthrough it stays null and processed audio frames
     * keep their source timestamp.
     */
    private AudioTranscodedFrameTimestampGenerator audioTimestampGenerator;
    /**
     * Filled from the source's video finished callback; it stays 0 if no such callback arrives,
     * for example when the request is empty.
     */
    private double lastVideoFrameTimeIncluded;
    private boolean lastVideoFrameEof;

    /**
     * Created along with the matching pipeline; entries wait here until every earlier entry of the
     * same track is ready.
     */
    private ArrayDeque<PipelineIngressEntry> videoPipelineIngressQueue;
    private ArrayDeque<PipelineIngressEntry> audioPipelineIngressQueue;

    public static int getNextId() {
        return nextId.incrementAndGet();
    }

    /**
     * Remembers a video frame that has entered the codec so that handleProcessedFrame can match
     * the codec's output by display sequence number.
     */
    private static class DecodingFrame {
        final double displayTimeStamp;
        final int displaySeqNo;
        final BurninMetadata burninMetadata;

        public DecodingFrame(double displayTimeStamp, int displaySeqNo, BurninMetadata burninMetadata) {
            this.displayTimeStamp = displayTimeStamp;
            this.displaySeqNo = displaySeqNo;
            this.burninMetadata = burninMetadata;
        }
    }

    public MediaRequest(
            int id,
            ScheduledExecutorService executor,
            CodecManager codecManager,
            MediaRequestStatsTracker liveStatsTracker,
            RandomAccessVideoSource source,
            MediaRequestBurninProvider burninProvider,
            MediaRequestAnnotationProvider annotationProvider,
            MediaRequestResponseBuilder responseBuilder,
            double start, double duration, SeekMode seekMode,
            boolean exactDuration,
            Boolean requestAudioVideoPassthrough,
            ClientCodecParams clientParams,
            Double throttleTime,
            Double throttleAdvanceRate,
            ContextResultHolder resultHolder) {
        // Only stores state; nothing touches the source until start is called.
        this.id = id;
        this.codecManager = codecManager;
        this.liveStatsTracker = liveStatsTracker;
        this.source = source;
        this.start = start;
        this.duration = duration;
        this.seekMode = seekMode;
        this.exactDuration = exactDuration;
        this.requestAudioVideoPassthrough = requestAudioVideoPassthrough;
        this.clientParams = clientParams;
        this.burninProvider = burninProvider;
        // The throttle is passed as an absolute media time, for example start 10 and throttleTime
        // 5 give 15, or null when there is no throttle.
        this.flowControl = new MediaRequestFlowController(executor, throttleTime == null ? null : start + throttleTime,
                throttleAdvanceRate);
        this.response = responseBuilder;
        this.resultHolder = resultHolder;
        // A null provider is replaced by a no-op one so later code can call it without null
        // checks.
        this.annotationProvider = annotationProvider != null ? annotationProvider : new NoopAnnotationProvider(true);
        this.sendBurninToResponse = this.response.getNeedFrameBurnin();
        // Burnin is needed when the annotations use burnin text or the client wants burnin, and
        // then the source is asked for its burnin track.
        this.requireBurnin = this.annotationProvider.requiresBurninText() || this.sendBurninToResponse;
    }

    public void start() {
        // Double.MAX_VALUE is how an open-ended duration is shown in the log.
        String durationStr = duration == Double.MAX_VALUE ? "to end" : String.format("%f", duration);
        LOG.info(
                "%d Requesting %s [%f %s +%s] as %s %s%s",
                id,
                source, start, seekMode, durationStr, response.toString(),
                annotationProvider.getCropAndTransform(SimpleTransformMatrix.IDENT),
                getRequestAudioVideoPassthroughStr());
        doStart();
    }

    private String getRequestAudioVideoPassthroughStr() {
        // Empty when passthrough is left to the request to decide, otherwise a short tag for
        // forced passthrough or transcoding.
        if (requestAudioVideoPassthrough == null)
            return "";
        else if (requestAudioVideoPassthrough)
            return " pass";
        else
            return " xcode";
    }

    /**
     * request metadata from the source.
     * when incoming metadata is ready, we will allocate output resources and request frames.
     */
    private void doStart() {
        // Content bits for the metadata read are combined here; the burnin track is asked for only
        // together with video.
        int contentType = 0;
        if (response.wantVideo()) {
            contentType |= RandomAccessVideoSource.VIDEO;

            if (requireBurnin)
                contentType |= RandomAccessVideoSource.SUB_BURNIN;
        }

        // Audio adds a fixed bit set; without audio, DURATION is requested only if the response
        // needs the duration before writing.
        if (response.wantAudio()) {
            contentType |= 0x41;
        } else {
            if (response.getRequireDurationUpFront()) {
                contentType |= RandomAccessVideoSource.DURATION;
            }
        }
        // This fires, when assertions are enabled, if the response wants neither video nor audio
        // nor an up-front duration.
        assert contentType != 0;

        // The source answers through receiveMeta on this object; metrics are passed only when a
        // result holder exists.
        source.readMetadata(contentType, this, resultHolder == null ? null : resultHolder.metrics());
    }

    /**
     * request frames from the source after metadata has been read (and encoder and annotation set up)
     */
    private void doReadAudioFramesStart(RandomAccessVideoSource audioSource, AudioTranscodeTimingAdjustment audioTiming) {
        // This fixed flag set is used for both the preview read and the real audio read; the
        // preview adds its own bits to it.
        int flags = 0x181;

        // Deferred so that a preview pass can run first. The real read uses the range adjusted by
        // audioTiming, not the raw request range. audioTiming is null only when no pipeline was
        // built, and in that case getNeedFrames is false, so this branch does not read it.
        Runnable startReadingRealFrames = () -> {
            if (response.getNeedFrames()) {
                audioSource.readFrames(
                        audioTiming.audioReadStart,
                        audioTiming.audioReadDuration,
                        0,
                        365.0 * 24 * 3600, /* a year */
                        flags,
                        0,
                        this,
                        flowControl.getFlowControl(true /* isAudio */),
                        resultHolder == null ? null : resultHolder.metrics());
                // Flow control starts only after the read has been issued.
                flowControl.start();
            } else {
                // Flag 1 marks the audio track in finished, which then either queues an
                // end-of-input entry for an existing pipeline or marks the track as absent.
                finished(0, null, 1 /* audio */);
            }
        };

        // The preview read uses the raw request range, goes to the previewer and has no flow
        // control; the real read starts only from the wrapper's finished callback.
        MediaRequestResponseBuilder.VideoFramePreviewer audioFramePreviewer = response.getAudioFramePreviewer();
        if (audioFramePreviewer != null) {
            audioSource.readFrames(
                    start,
                    duration,
                    0,
                    365.0 * 24 * 3600, /* a year */
                    flags | RandomAccessVideoSource.PREVIEW_FRAMES | audioFramePreviewer.getPreviewFlags(),
                    0,
                    new MediaRequestVideoFrameReceiver(audioFramePreviewer, startReadingRealFrames),
                    null, resultHolder == null ? null : resultHolder.metrics());
        } else {
            startReadingRealFrames.run();
        }
    }

    private void doReadVideoFramesStart(VideoStreamMetadata vsm, int maxFrameRate) {
        // The flags come from getFlags plus the stream flag of the metadata returned by the codec
        // value computation; maxFrameRate stays 0 for passthrough or when no pipeline was built.
        int flags = getFlags(vsm.streamFlag);

        Runnable startReadingRealFrames = () -> {
            if (response.getNeedFrames()) {
                source.readFrames(
                        start,
                        duration,
                        0,
                        365.0 * 24 * 3600, /* a year */
                        flags,
                        maxFrameRate,
                        this,
                        flowControl.getFlowControl(false /* isAudio */),
                        resultHolder == null ? null : resultHolder.metrics());
                flowControl.start();
            } else {
                // Flag 2 marks the video track in finished.
                finished(0, null, 2 /* video */);
            }
        };

        MediaRequestResponseBuilder.VideoFramePreviewer videoFramePreviewer = response.getVideoFramePreviewer();
        if (videoFramePreviewer != null) {
            // Preview frames for video are read with the same range and frame-rate cap, but the
            // burnin track is masked out.
            source.readFrames(
                    start,
                    duration,
                    0,
                    365.0 * 24 * 3600, /* a year */
                    /* no burnin track for preview frames */
                    (flags | RandomAccessVideoSource.PREVIEW_FRAMES | videoFramePreviewer.getPreviewFlags()) & ~RandomAccessVideoSource.SUB_BURNIN,
                    maxFrameRate,
                    new MediaRequestVideoFrameReceiver(videoFramePreviewer, startReadingRealFrames),
                    null, resultHolder == null ? null : resultHolder.metrics());
        } else {
            startReadingRealFrames.run();
        }
    }

    /**
     * Forwards preview frames to the previewer and, once the preview read ends, starts the real
     * read, so the two reads do not overlap.
     */
    private record MediaRequestVideoFrameReceiver(
            MediaRequestResponseBuilder.VideoFramePreviewer framePreviewer,
            Runnable startReadingRealFrames) implements VideoFrameReceiver {

        @Override
        public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
            framePreviewer.receiveFrame(frameDisplayTime, frameDisplaySeq, frame, flags);
        }

        @Override
        public void finished(double lastFrameTimeIncluded, String error, int flags) {
            framePreviewer.finished(lastFrameTimeIncluded, error, flags);
            startReadingRealFrames.run();
        }
    }

    /**
     * Builds the read flags. For example, FASTEST with exactDuration and a duration of 0.005 gets
     * NEAREST_IFRAME, and then ONE_FRAME unless the mode set EXTEND_TO_SEGMENT. The condition
     * groups as (exactDuration and duration under 0.01) or single-frame-only.
     */
    private int getFlags(int videoStreamFlag) {
        boolean requireDurationUpFront = response.getRequireDurationUpFront();

        int flags = RandomAccessVideoSource.VIDEO | videoStreamFlag;
        // Without an up-front duration, the source is allowed to adjust the duration itself.
        if (!requireDurationUpFront) {
            flags |= RandomAccessVideoSource.ADJUST_DURATION;
        }
        if (requireBurnin) {
            flags |= RandomAccessVideoSource.SUB_BURNIN; /* send burnin track */
        }

        switch (seekMode) {
            case SEEK:
            case STEP_BACK:
                flags |= RandomAccessVideoSource.EXACT_BEST;
                break;
            case STEP_FWD:
                flags |= RandomAccessVideoSource.EXACT_FWD_OR_BEST;
                break;
            case FASTEST:
                if (exactDuration && duration < 0.01 || response.isSingleFrameOnly())
                    flags |= RandomAccessVideoSource.NEAREST_IFRAME;
                else
                    flags |= RandomAccessVideoSource.NEAREST_SYNC;
                break;
            case DASH_SEGMENT:
                flags |= 0x54000;
                break;
            case DASH_SEGMENT_TRICK:
                flags |= 0x254000;
                break;
        }

        // Segment-extending modes skip both the one-frame and the sync-extension bits. Otherwise
        // ONE_FRAME takes precedence over EXTEND_TO_SYNC.
        if ((flags & RandomAccessVideoSource.EXTEND_TO_SEGMENT) == 0) {
            if (exactDuration && duration < 0.01 || response.isSingleFrameOnly()) {
                flags |= RandomAccessVideoSource.ONE_FRAME;
            } else if (response.getExtendVideoToSyncPoint()) {
                flags |= RandomAccessVideoSource.EXTEND_TO_SYNC;
            }
        }

        return flags;
    }

    /**
     * request cancelled - so we need to dispose of resources if we have any.
     */
    public synchronized void cancelled(String reason) {
        // Idempotent: cleanup runs once, and the message is logged only when the response
        // builder's requestCancelled returns true.
        if (!finished) {
            finished = true;

            if (response.requestCancelled())
                LOG.info("%d Request cancelled %s", id, reason);

            cleanup();
        }
    }

    @Override
    public void receiveMeta(VideoSourceMetadata metadata, String error, int flags) {
        // Not synchronized; it only checks the flag, and setError, which does synchronize, guards
        // the end of the request.
        if (finished)
            return;

        // A start of exactly -42.42 is replaced by the default thumbnail offset computed from the
        // media duration.
        if (start == -42.42)
            start = MediaResource.getDefaultThumbnailOffset(metadata.duration);

        // A bounded duration is required when the response asks for it, when the source has audio,
        // or when silent audio will be synthesized.
        boolean requireDurationUpFront =
                response.getRequireDurationUpFront() ||
                        metadata.audio != null ||
                        response.wantAudio() && response.createSilentAudioIfNoAudio();

        if (requireDurationUpFront) {
            // Clamped to what remains after start: duration 30, media 100, start 90 gives min(30,
            // 10) = 10. With start 120, the value -20 is clamped to 0 and the request becomes
            // empty.
            duration = Math.max(0, Math.min(duration, metadata.duration - start));
            empty = duration == 0;

            // No finished callback will mark end of file for an empty request, so it is set here
            // for writeTail.
            if (empty) {
                /* we won't receive a finish when the request duration is empty */
                lastVideoFrameEof = true;
            }

            /* setup the duration now in the response builder - but it's valid only if we don't get an error return below */
            response.setDuration(start, duration);
        } else {
            // Caps an open-ended duration, for example Double.MAX_VALUE becomes 1E50.
            duration = Math.min(duration, 1E50);
        }

        if (LOG.doTrace()) {
            String video = metadata.video != null ? "y" : "n";
            String audio = metadata.audio != null ? "y" : "n";
            String subtitle = metadata.subtitle != null ? "y" : "n";

            LOG.trace("%d Got meta %s %s %s %s - setting up codecs%s",
                    id,
                    (flags & 2) != 0 ? "video " + video : "",
                    (flags & 1) != 0 ? "audio " + audio : "",
                    (flags & 4) != 0 ? "burnin " + subtitle : "",
                    error,
                    response.isSingleFrameOnly() ? " SFR" : "");
        }

        // The result holder is told only about metadata reads that include video.
        if (resultHolder != null && (flags & RandomAccessVideoSource.VIDEO) != 0) {
            resultHolder.receiveMetadata();
        }

        // An error ends the request through setError, which also disposes anything built so far.
        if (error != null) {
            setError(HttpURLConnection.HTTP_INTERNAL_ERROR, error);
            return;
        }

        // A generator always exists when burnin is needed and the request isn't empty, with a
        // no-op fallback, so receiveFrame can call it directly.
        if (requireBurnin && !empty) {
            if (burninProvider != null) {
                burninGenerator = burninProvider.createGenerator(metadata);
            }

            if (burninGenerator == null) {
                burninGenerator = new NoopBurninGenerator();
            }
        }

        // Each track is either set up or completed at once, which lets gotAllVideo and gotAllAudio
        // both become true in the end.
        if (response.wantVideo()) {
            receiveVideoMeta(metadata.video, metadata.subtitle);
        } else {
            /* nothing, just like empty input */
            handleLastDecodeFrameComplete(false);
        }

        if (response.wantAudio()) {
            receiveAudioMeta(metadata.audio);
        } else {
            /* nothing, just like empty input */
            handleLastDecodeFrameComplete(true);
        }
    }

    private void receiveVideoMeta(VideoStreamMetadata videoMetadata, SubtitleStreamMetadata burninMetadata) {
        // Holds because receiveMeta sets up each track once and cleanup is the only place that
        // clears the pipeline.
        assert videoPipeline == null;

        // An empty request or a source without video completes the video track at once, and the
        // response is told there is none.
        if (empty || videoMetadata == null) {
            handleNoVideoTrack();
            return;
        }

        int maxFrameRate = 0;
        response.setVideoMeta(videoMetadata);

        /* set up a pipeline if frames or encoder metadata are needed */
        if (response.getNeedFrames() || response.getNeedEncoderMetaEvenIfNoFrames()) {
            // Cost duration is at least 0.05 s and adds 0.5 s when extending to a sync point. The
            // pipeline flag is true only above 20 s, for example 19.8 + 0.5 = 20.3 gives true.
            double costDuration = Math.max(0.05, duration);
            if (response.getExtendVideoToSyncPoint()) {
                costDuration += 0.5;
            }

            VideoCropAndTransform cropAndTransform = annotationProvider.getCropAndTransform(videoMetadata.getDefaultTransform());

            VideoCodecValues vcodecValues = VideoCodecValues.compute(
                    videoMetadata,
                    true,
                    cropAndTransform,
                    clientParams,
                    response.getFps(),
                    response.getVideoCodec());
            // From here on, the metadata returned by the codec value computation is used,
            // including its stream flag for the read.
            videoMetadata = vcodecValues.srcMetadata;

            // A burnin track from the source overrides synthesis in receiveFrame.
            useBurninTrackForBurnin = burninMetadata != null;

            /* create appropriate pipeline and notify response builder */
            boolean passthrough = false;
            // An explicit request wins. Otherwise passthrough is offered to the response only when
            // annotations permit it or are to be ignored.
            if (requestAudioVideoPassthrough != null) {
                /* passthrough requested explicitly */
                passthrough = requestAudioVideoPassthrough;
            } else if (annotationProvider.canVideoPassthrough(response.supportsVideoPassthroughRotation()) || PassthroughHelper.ignoreAnnotations()) {
                passthrough = response.allowVideoPassthrough(videoMetadata, vcodecValues);
            }

            // Passthrough recomputes codec values from the source and keeps only the transform,
            // and maxFrameRate stays 0.
            if (passthrough) {
                vcodecValues = VideoCodecValues.forPassthrough(videoMetadata, cropAndTransform.transform);
                videoPipeline = new MediaRequestPassthroughVideoCodecPipeline(this, videoMetadata.codecData);
            } else {
                maxFrameRate = vcodecValues.maxFrameRate;
                videoPipeline = new MediaRequestVideoCodecPipeline(
                        this, codecManager, videoMetadata, vcodecValues,
                        response.isSingleFrameOnly(),
                        costDuration > 20.0,
                        !response.allowRecycledCodecResources());

                // The corruption listener is wired only for the transcoding pipeline.
                if (response.isOutputCorruptionPossible())
                    response.setOutputCorruptionListener(videoPipeline::outputCorrupted);
            }

            // Sequence tracking is needed only when output timestamps or burnin have to be
            // recovered. The heap keeps the lowest pending display sequence number at its head.
            videoPipelineIngressQueue = new ArrayDeque<>();
            if (response.getFrameTimestampMode() != MediaRequestResponseBuilder.TimestampMode.NONE || sendBurninToResponse)
                decodingFrames = new PriorityQueue<>(4, Comparator.comparingInt(dc -> dc.displaySeqNo));

            response.setVideoOutputParams(vcodecValues, passthrough);

            // The annotation provider gets the crop and transform together with the display size
            // of the final output.
            annotationProvider.setupVideo(cropAndTransform, vcodecValues.dar.getDisplaySize(vcodecValues.finalWidth, vcodecValues.finalHeight));
        }

        /* request video frames */
        doReadVideoFramesStart(videoMetadata, maxFrameRate);
    }

    private void receiveAudioMeta(AudioStreamMetadata audioMetadata) {
        assert audioPipeline == null;

        // Silent audio swaps in a different source, so the audio read may use a source other than
        // the video read.
        RandomAccessVideoSource audioSource = source;
        // A non-empty request with no audio track, when silent audio is wanted, gets synthetic
        // mono 8 kHz 8-bit mu-law metadata and a null source ending at start + duration.
        if (audioMetadata == null && !empty && response.createSilentAudioIfNoAudio()) {
            audioMetadata = new AudioStreamMetadata(Codec.ULAW, 8000, 8, 1, null, null);
            audioSource = new NullVideoSource(start + duration);
        }

        // Without audio, or for an empty request, the audio track completes at once.
        if (audioMetadata == null || empty) {
            handleNoAudioTrack();
            return;
        }

        response.setAudioMeta(audioMetadata);

        AudioTranscodeTimingAdjustment audioTiming = null;
        if (response.getNeedFrames() || response.getNeedEncoderMetaEvenIfNoFrames()) {
            AudioOutputCodecValues acodecValues = AudioOutputCodecValues.compute(
                    response.getAudioCodec(), audioMetadata, clientParams);

            // An unsupported output format ends the request with HTTP 500 before any audio frames
            // are read.
            if (acodecValues == null) {
                LOG.error("Invalid audio encode format: " + response.getAudioCodec());
                setError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Invalid audio encode format: " + response.getAudioCodec());
                return;
            }

            boolean passthrough = false;
            // Audio passthrough also requires the stream itself to allow it, not only the
            // annotations.
            if (requestAudioVideoPassthrough != null) {
                /* passthrough requested explicitly */
                passthrough = requestAudioVideoPassthrough;
            } else if (audioMetadata.canPassthrough() && annotationProvider.canAudioPassthrough()) {
                passthrough = response.allowAudioPassthrough(audioMetadata, acodecValues);
            }

            // In passthrough the pipeline handles the timestamps itself, so
            // audioTimestampGenerator stays null.
            if (passthrough) {
                acodecValues = AudioOutputCodecValues.forPassthrough(audioMetadata);
                audioTiming = AudioTranscodeTimingAdjustment.forPassthrough(start, duration);
                audioPipeline = new MediaRequestPassthroughAudioCodecPipeline(
                        this,
                        audioMetadata,
                        start,
                        duration,
                        response.getFrameTimestampMode(),
                        response.getNeedFrames() && response.getAudioPassthroughTimestampConditioningRequired());
            } else {
                // Transcoding aligns the read range to the requested start and end alignments, and
                // the generator then produces output timestamps from that timing.
                audioTiming = AudioTranscodeTimingAdjustment.compute(audioMetadata, acodecValues, start, duration,
                        response.getAudioStartAlignment(), response.getAudioEndAlignment());
                audioTimestampGenerator = new AudioTranscodedFrameTimestampGenerator(audioTiming, acodecValues,
                        start, response.getFrameTimestampMode());

                audioPipeline = new MediaRequestAudioCodecPipeline(
                        this, codecManager, acodecValues, audioMetadata, audioTiming,
                        !response.allowRecycledCodecResources());
            }

            audioPipelineIngressQueue = new ArrayDeque<>();

            // The response builder receives the final codec values and timing before any audio
            // frame is written.
            response.setAudioOutputParams(acodecValues, audioTiming, passthrough);

            annotationProvider.setupAudio(audioMetadata.channelMode);
        }

        /* request audio frames */
        doReadAudioFramesStart(audioSource, audioTiming);
    }

    /**
     * Synchronized with the other callbacks. Frames without the VIDEO flag go to the audio queue,
     * and burnin frames never enter either queue.
     */
    @Override
    public synchronized void receiveFrame(double frameDisplayTime, int frameDisplaySeqNo, ByteBuffer frame, int flags) {
        if (finished)
            return;

        var queue = (flags & VideoFrameReceiver.VIDEO) != 0 ? videoPipelineIngressQueue : audioPipelineIngressQueue;
        var frameEntry = new PipelineIngressFrame(queue, frameDisplayTime, frameDisplaySeqNo, frame, flags);

        // A burnin-track frame replaces the current burnin. If decoding fails it is logged and the
        // previous value is kept. The frame is committed to flow control at once, counted as
        // non-audio, because it never reaches a pipeline.
        if ((flags & VideoFrameReceiver.SUB_BURNIN) != 0) {
            try {
                burninMetadata = burninGenerator.decodeBurninMetadata(frame);
            } catch (IOException e) {
                LOG.error("Unable to decode subtitle track: " + e.getMessage());
            }
            flowControl.inputFramesCommitted(frameDisplayTime, false, 1);
            return;
        }

        // The result holder counts video frames only.
        if (resultHolder != null && frameEntry.videoFrame)
            resultHolder.receiveFrame();

        // Frames that won't be displayed skip burnin, sequence tracking and redaction; they are
        // ready from construction.
        if (frameEntry.generateOutputFrame) {
            if (frameEntry.videoFrame) {
                // Burnin is cleared when it isn't needed and synthesized from the frame time when
                // the source gave no burnin track.
                if (!requireBurnin) {
                    /* no burnin required */
                    burninMetadata = null;
                } else if (!useBurninTrackForBurnin) {
                    /* no burnin in source */
                    burninMetadata = new BurninMetadata(burninGenerator.synthesize(frameDisplayTime));
                }

                // Burnin is stored only if it will be sent to the response; otherwise the entry
                // just carries the timestamp.
                if (decodingFrames != null) {
                    decodingFrames.add(new DecodingFrame(frameDisplayTime, frameDisplaySeqNo,
                            sendBurninToResponse ? burninMetadata : null));
                }
            }

            // The fetch fills the frame's annotations and calls setReady when done, with an error
            // string or null; it may complete before or after enqueue.
            annotationProvider.getRedactionStringAsync(frameEntry.annotations, frameDisplayTime, burninMetadata,
                    frameEntry.videoFrame, frameEntry::setReady);
        }

        // Queued even when the annotations are still pending, so the frame keeps its place behind
        // earlier frames of the same track.
        frameEntry.enqueue();
    }

    /**
     * frame-related object (frame or end-of-input) that has not yet been
     * processed by the request (e.g. because its redactions are still being fetched).
     *
     * we maintain order of these between the source object and the codec
     * meaning that frames don't bypass each other even if e.g one is redacted
     * one is not. this also makes sure that the input-finished signal is properly
     * ordered with respect to the frames.
     */
    abstract class PipelineIngressEntry {
        /**
         * The queue of the track this entry belongs to; its monitor guards the ordering of every
         * entry of that track.
         */
        final ArrayDeque<PipelineIngressEntry> queue;

        /**
         * True once annotations are available, or from the start for non-display frames and
         * end-of-input entries.
         */
        boolean ready;

        protected PipelineIngressEntry(ArrayDeque<PipelineIngressEntry> queue) {
            this.queue = queue;
        }

        void enqueue() {
            // An entry goes straight to the pipeline only when nothing is ahead of it and it is
            // ready. For example, with A still pending, a ready B waits behind A.
            synchronized (queue) {
                /* earlier entries may not be ready yet */
                if (queue.isEmpty() && ready) {
                    sendToPipeline();
                } else {
                    queue.addLast(this);
                }
            }
        }

        void setReady(String error) {
            // A failed fetch ends the whole request with HTTP 500; this entry and those behind it
            // are not sent.
            if (error != null) {
                setError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error fetching redactions: " + error);
            } else {
                // Locks are taken in the order request, then queue, the same order receiveFrame
                // uses when it calls enqueue.
                synchronized (MediaRequest.this) {
                    if (finished)
                        return;

                    synchronized (queue) {
                        ready = true;

                        /* everything now ready at front of queue can go in */
                        while (!queue.isEmpty() && queue.getFirst().ready) {
                            queue.pollFirst().sendToPipeline();
                        }
                    }
                }
            }
        }

        abstract void sendToPipeline();
    }

    class PipelineIngressFrame extends PipelineIngressEntry {
        boolean generateOutputFrame;
        boolean videoFrame;
        int videoSyncFlags;
        double frameDisplayTime;
        int frameDisplaySeqNo;
        ByteBuffer frame;
        MediaFrameAnnotations annotations;

        public PipelineIngressFrame(ArrayDeque<PipelineIngressEntry> queue,
                                    double frameDisplayTime, int frameDisplaySeqNo, ByteBuffer frame, int flags) {
            super(queue);
            // NO_DISPLAY frames are decoded but produce no output, so they need no annotations and
            // are ready at once.
            this.generateOutputFrame = (flags & VideoFrameReceiver.NO_DISPLAY) == 0;
            this.videoFrame = (flags & VideoFrameReceiver.VIDEO) != 0;
            // Only video frames keep their sync bits, masked to SYNC_BOTH.
            this.videoSyncFlags = videoFrame ? (flags & VideoFrameReceiver.SYNC_BOTH) : 0;
            this.frameDisplayTime = frameDisplayTime;
            this.frameDisplaySeqNo = frameDisplaySeqNo;
            this.frame = frame;

            if (generateOutputFrame) {
                annotations = new MediaFrameAnnotations();
            } else {
                ready = true;
            }
        }

        @Override
        void sendToPipeline() {
            // Flow control is credited only after the pipeline reports that the frame's data has
            // been written.
            DataWrittenListener onWritten = () -> flowControl.inputFramesCommitted(frameDisplayTime, !videoFrame, 1);
            // Every frame carries its display sequence number. Output frames also set flag bit 1
            // and the redaction, and video adds crop and equalizer arguments.
            FilterFrameInfo ffi = new FilterFrameInfo();
            ffi.frameDisplaySeq = frameDisplaySeqNo;

            if (generateOutputFrame) {
                ffi.flags |= 1;
                ffi.redact = annotations.redactCommandString;

                if (videoFrame) {
                    ffi.crop = annotations.cropArgs;
                    ffi.eq = annotations.eqArgs;
                }
            }

            if (videoFrame) {
                videoPipeline.processVideoFrame(frameDisplayTime, frame, videoSyncFlags, ffi, onWritten);
            } else {
                audioPipeline.processAudioFrame(frameDisplayTime, frame, ffi, onWritten);
            }
        }
    }

    /**
     * End-of-input marker, ready from the start, so it waits only for earlier frames and keeps end
     * of input behind them.
     */
    class PipelineIngressEof extends PipelineIngressEntry {
        int trackType;

        public PipelineIngressEof(ArrayDeque<PipelineIngressEntry> queue, int trackType) {
            super(queue);
            this.trackType = trackType;
            ready = true;
        }

        @Override
        void sendToPipeline() {
            // The video pipeline is told whether encoder metadata is needed without frames, while
            // the audio pipeline always receives true.
            if (trackType == VideoFrameReceiver.VIDEO) {
                videoPipeline.inputFinished(response.getNeedEncoderMetaEvenIfNoFrames());
            } else {
                audioPipeline.inputFinished(true);
            }
        }
    }

    /*
     * this is when the source will dispatch no further frames either normally or due to error.
     * if normally, user needs to finalise outstanding codecs in order to receive any buffered frames
     */
    @Override
    public synchronized void finished(double lastFrameTimeIncluded, String error, int flags) {
        // Called by the source when a read ends. The low two bits give the track: 2 for video and
        // 1 for audio, matching the values passed from the read-start methods.
        if (finished)
            return;

        int trackType = flags & 3;

        // A read error ends the request with HTTP 500, and no end-of-input entry is queued.
        if (error != null) {
            LOG.info("%d Error reading file: %s. %dvid+%daud frames in pipeline", id, error,
                    videoPipeline == null ? 0 : videoPipeline.getFramesInCodec(),
                    audioPipeline == null ? 0 : audioPipeline.getFramesInCodec());
            setError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Transcode error: " + error);
            return;
        }

        // The check is at trace level, but the message is logged at info.
        if (LOG.doTrace()) {
            String frameType = (flags & 2) != 0 ? "video" : "audio";

            LOG.info("%d Got all %s frames from file - %dvid+%daud frames in pipeline", id, frameType,
                    videoPipeline == null ? 0 : videoPipeline.getFramesInCodec(),
                    audioPipeline == null ? 0 : audioPipeline.getFramesInCodec());
        }

        if (trackType == VideoFrameReceiver.VIDEO) {
            lastVideoFrameTimeIncluded = lastFrameTimeIncluded;
            // STEP_BACK reads backwards, so reaching the beginning of the file counts as its end.
            lastVideoFrameEof = (flags & (seekMode == SeekMode.STEP_BACK ? VideoFrameReceiver.BOF : VideoFrameReceiver.EOF)) != 0;
        }

        // End of input is queued behind frames still waiting for redactions. Without a pipeline
        // the track completes at once.
        if (trackType == VideoFrameReceiver.VIDEO) {
            if (videoPipeline != null) {
                new PipelineIngressEof(videoPipelineIngressQueue, trackType).enqueue();
            } else {
                handleNoVideoTrack();
            }
        } else {
            if (audioPipeline != null) {
                new PipelineIngressEof(audioPipelineIngressQueue, trackType).enqueue();
            } else {
                handleNoAudioTrack();
            }
        }
    }

    /**
     * Clears every audio field in the response before completing the track, so it writes no audio.
     */
    private void handleNoAudioTrack() {
        response.setAudioMeta(null);
        response.setAudioOutputParams(null, null, false);
        response.setAudioEncoderMeta(null);
        handleLastDecodeFrameComplete(true);
    }

    /**
     * Same for video, which still lets the request finish with audio only.
     */
    private void handleNoVideoTrack() {
        response.setVideoMeta(null);
        response.setVideoOutputParams(null, false);
        response.setVideoEncoderMeta(null);
        handleLastDecodeFrameComplete(false);
    }

    @Override
    public void encoderReady(boolean isAudio) {
    }

    /*
     * we need to set the encoder meta even when no frames are requested.
     */
    @Override
    public synchronized void handleLastDecodeFrameComplete(boolean isAudio) {
        // A listener callback, also called directly for absent tracks; once finished is set it
        // does nothing.
        if (finished)
            return;

        // Encoder metadata is sent here for tracks that may produce no frames at all.
        if (response.getNeedEncoderMetaEvenIfNoFrames()) {
            if (isAudio) {
                doSetAudioEncoderMetadata();
            } else {
                doSetVideoEncoderMetadata();
            }
        }

        double lastFrameTime;
        // Example with start 10, duration 5 and last video frame at 14.96: FROM_REQUEST_START
        // gives audio 5 and video 4.96, while other modes give 15 and 14.96.
        if (response.getFrameTimestampMode() == MediaRequestResponseBuilder.TimestampMode.FROM_REQUEST_START) {
            lastFrameTime = isAudio ? duration : lastVideoFrameTimeIncluded - start;
        } else {
            lastFrameTime = isAudio ? start + duration : lastVideoFrameTimeIncluded;
        }

        response.inputFinished(isAudio, lastFrameTime);

        if (isAudio) {
            gotAllAudio = true;
        } else {
            gotAllVideo = true;
        }

        /* all tracks complete: write the response tail and release resources */
        if (gotAllAudio && gotAllVideo) {

            // Entries left in the heap had no matching codec output; they are only logged.
            if (decodingFrames != null && !decodingFrames.isEmpty())
                LOG.info("%d %s frames missing after decode complete", id, decodingFrames.size());

            boolean backwardSearch = seekMode == SeekMode.STEP_BACK;
            // The end flag is reported as beginning-of-file for STEP_BACK and as end-of-file for
            // every other mode.
            response.writeTail(lastVideoFrameTimeIncluded, backwardSearch && lastVideoFrameEof, !backwardSearch && lastVideoFrameEof);

            // Both tracks are now complete, so the tail is written and resources are released.
            cleanup();
        }
    }

    @Override
    public synchronized void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener beforeDataWritten) {
        // The listener is handed to the response for the given track unless the request has ended.
        if (finished)
            return;

        response.addDataWrittenListener(beforeDataWritten, isAudio);
    }

    @Override
    public synchronized void handleProcessedFrame(ByteBuffer processedFrame, FrameFlags flags, double srcTimestamp, int frameDisplaySeqNo,
                                                  DataWrittenListener onDataWritten) {
        // Synchronized; output arriving after the end of the request is dropped.
        if (finished)
            return;

        // A null frame writes nothing, so its listener is called at once.
        if (processedFrame == null) {
            if (onDataWritten != null)
                onDataWritten.dataWritten();
            return;
        }

        BurninMetadata burninMetadata = null;
        double timestamp = -1;
        // Video output is matched to the heap by display sequence number. With pending 5, 6 and 7
        // and output 7, entries 5 and 6 are dropped as skipped and 7's timestamp and burnin are
        // used. Output 4 finds 5 at the head, so the frame is dropped and its listener is not
        // called.
        if (!flags.isAudio() && decodingFrames != null) {
            // Non-display output keeps the codec's own timestamp. Without the heap, video keeps
            // -1.
            if (flags.isNoDisplay()) {
                timestamp = srcTimestamp;
            } else {
                int skippedFrames = 0;
                while (true) {
                    var df = decodingFrames.peek();
                    if (df == null || df.displaySeqNo > frameDisplaySeqNo) {
                        LOG.info("%d Got unexpected frame (expected=%s, actual=%s) from codec size=%d - ignoring", id,
                                df == null ? "null" : df.displaySeqNo, frameDisplaySeqNo, processedFrame.remaining());
                        return;
                    } else if (df.displaySeqNo < frameDisplaySeqNo) {
                        ++skippedFrames;
                        decodingFrames.poll();
                    } else {
                        timestamp = df.displayTimeStamp;
                        burninMetadata = df.burninMetadata;
                        decodingFrames.poll();

                        if (skippedFrames > 0)
                            LOG.info("%d Skipped missing %d frame from codecs at timestamp %s", id, skippedFrames, timestamp);
                        break;
                    }
                }
            }
        }

        boolean writeFrame;
        // Transcoded audio takes its timestamp from the generator; a return of exactly -1e9
        // suppresses the write.
        if (flags.isAudio()) {
            if (audioTimestampGenerator != null) {
                timestamp = audioTimestampGenerator.getNextFrameTimestamp();
                writeFrame = timestamp != -1e9;
            } else {
                timestamp = srcTimestamp;
                writeFrame = true;
            }
            // The first processed audio frame triggers the one-time send of the audio encoder
            // metadata.
            doSetAudioEncoderMetadata();
        } else {
            writeFrame = true;
            // Rebases onto the request start: 12.5 with start 10 becomes 2.5.
            if (response.getFrameTimestampMode() == MediaRequestResponseBuilder.TimestampMode.FROM_REQUEST_START) {
                timestamp -= start;
            }
            liveStatsTracker.trackMediaFramesProcessed(1);
            doSetVideoEncoderMetadata();
        }

        if (writeFrame) {
            response.writeFrame(processedFrame, timestamp, burninMetadata, flags);
        }

        // The listener is registered even when the frame was not written.
        if (onDataWritten != null)
            response.addDataWrittenListener(onDataWritten, flags.isAudio());

        /* the response may be complete after this frame */
        if (response.isComplete())
            cleanup();
    }

    private void doSetAudioEncoderMetadata() {
        // The flag is set even when there is no pipeline, so later calls do nothing.
        if (!setAudioEncoderMeta) {
            setAudioEncoderMeta = true;
            if (audioPipeline != null)
                response.setAudioEncoderMeta(audioPipeline.getEncoderMeta());
        }
    }

    private void doSetVideoEncoderMetadata() {
        // Same rule for video: at most one send, and the flag is set even without a pipeline.
        if (!setVideoEncoderMeta) {
            setVideoEncoderMeta = true;
            if (videoPipeline != null)
                response.setVideoEncoderMeta(videoPipeline.getEncoderMeta());
        }
    }

    private void cleanup() {
        // Set first so that callbacks made while the pipelines are disposed return early. Each
        // caller is synchronized and checks finished beforehand, so this runs at most once.
        finished = true;

        // Whatever ended the request, the response builder's assertComplete runs before any
        // resource is released.
        response.assertComplete();

        if (audioPipeline != null) {
            audioPipeline.dispose();
            audioPipeline = null;
        }
        if (videoPipeline != null) {
            videoPipeline.dispose();
            videoPipeline = null;
        }

        // The flow controller is disposed last, after both pipelines.
        flowControl.dispose();
    }

    @Override
    public synchronized void setError(int httpErrorCode, String error) {
        // Only the first error reaches the response; later errors, or errors after completion, are
        // ignored.
        if (!finished) {
            response.setError(httpErrorCode, error);
            cleanup();
        }
    }
}
