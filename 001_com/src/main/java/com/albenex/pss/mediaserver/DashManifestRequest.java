/*
 * Builds a DASH MPD manifest for one media request and writes it to the HTTP response as XML. When
 * annotations forbid video passthrough, or the source reports no passthrough periods, a single
 * synthetic period is built from stream metadata. Otherwise the source's passthrough periods are
 * merged, their segment URLs are pointed at the passthrough segment service, and periods lacking
 * audio or video get synthetic adaptation sets. Synthetic video timing comes from an asynchronous
 * frame scan whose callback fills one segment timeline shared by the normal and trick-mode
 * adaptation sets. Results and errors are reported through sendResponse, which sets the status and
 * completes the context result.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCodecValues.H264VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.BlackSegmentVideoSource;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.mediaserver.video.dash.DashVideoFileSource;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod.PassthroughPeriodType;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.dash.DashManifest.AdaptationSet;
import com.albenex.pss.util.dash.DashManifest.AudioChannelConfiguration;
import com.albenex.pss.util.dash.DashManifest.EssentialProperty;
import com.albenex.pss.util.dash.DashManifest.MediaPresentationDescription;
import com.albenex.pss.util.dash.DashManifest.Period;
import com.albenex.pss.util.dash.DashManifest.Range;
import com.albenex.pss.util.dash.DashManifest.Rate;
import com.albenex.pss.util.dash.DashManifest.Representation;
import com.albenex.pss.util.dash.DashManifest.SegmentTemplate;
import com.albenex.pss.util.dash.DashManifest.SegmentTimeline;
import com.albenex.pss.util.dash.DashManifest.SegmentTimelineEntry;
import com.google.common.util.concurrent.AtomicDouble;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * One instance serves one request: execute is called once, and the mutable fields are filled
 * during it before the adaptation-set builders read them.
 */
public class DashManifestRequest {
    private static final String MIME_TYPE = "application/dash+xml";

    private static final Log LOG = Log.makeLog();
    /**
     * Reuses the JAXB context that DashVideoFileSource uses to read passthrough manifests, so the
     * same manifest model classes are marshalled back out.
     */
    private static final JAXBContext SERIALIZER = DashVideoFileSource.DESERIALIZER;

    /**
     * Tried in this order; createVideoAdaptationSet drops any level whose frame area is not larger
     * than the last level it kept.
     */
    private static final PlayQuality[] VIDEO_QUALITIES = new PlayQuality[]{PlayQuality.LOWER,
        PlayQuality.LOW, PlayQuality.STANDARD, PlayQuality.HIGHEST};
    /**
     * Audio transcoding offers one quality; its ordinal minus one becomes the representation id.
     */
    private static final PlayQuality[] AUDIO_QUALITIES = new PlayQuality[]{PlayQuality.HIGHEST};
    /**
     * Audio uses a number-based template, so each $Number$ step stands for this many seconds.
     */
    private static final int AUDIO_SEGMENT_DURATION_SECS = 2;
    /**
     * Written into video segment URLs and replaced once the frame scan knows whether the first
     * segment needs an explicit length.
     */
    private static final String FIRST_SEG_LEN_PLACEHOLDER = "%FIRSTSEGLEN%";

    /**
     * Ticks per second for synthetic video timelines, so timeline values are milliseconds.
     */
    static final int VIDEO_TIMEBASE = 1000;

    private final ContextResultHolder contextResult;
    private final HttpServletResponse response;
    private final RandomAccessVideoSource source;
    private final MediaRequestAnnotationProvider annotations;
    /**
     * Set from the annotations once stream metadata is read and before any video adaptation set is
     * built, because createVideoAdaptationSet dereferences it.
     */
    private VideoCropAndTransform cropAndTransform;
    /**
     * Cached in execute so the adaptation-set builders see one answer for the whole manifest.
     */
    private boolean annotationsAllowVideoPassthrough;
    private boolean annotationsAllowAudioPassthrough;
    private final ClientCodecParams.Builder clientParamsBuilder;
    private final MediaRequestQueryParams qp;
    /**
     * True for HEAD requests: no metadata is read and only headers are sent.
     */
    private final boolean headOnly;

    public DashManifestRequest(ContextResultHolder contextResult, HttpServletResponse response,
        RandomAccessVideoSource source, MediaRequestAnnotationProvider annotations,
        MediaRequestQueryParams qp, ClientCodecParams.Builder clientParamsBuilder, boolean headOnly) {
        this.contextResult = contextResult;
        this.response = response;
        this.source = source;
        this.annotations = annotations;
        this.clientParamsBuilder = clientParamsBuilder;
        this.qp = qp;
        this.headOnly = headOnly;
    }

    /**
     * The response is sent from asynchronous callbacks, so this method may return before the
     * manifest is written.
     */
    public void execute() {
        if(headOnly) {
            sendResponse(null, 0, null);
            return;
        }
        annotationsAllowVideoPassthrough = annotations.canVideoPassthrough(true);
        annotationsAllowAudioPassthrough = annotations.canAudioPassthrough();
        if (!annotationsAllowVideoPassthrough) {
            createSyntheticDashManifest();
        } else {
            // Source periods arrive asynchronously; an error fails the request while an empty list
            // falls back to a synthetic manifest.
            source.readPassthroughManifestPeriods((periods, error) -> {
                if (error != null) {
                    sendResponse(null, 0, error);
                }
                else if (periods == null || periods.isEmpty()) {
                    createSyntheticDashManifest();
                } else {
                    // Offsets and the total duration below are summed over the merged list, not
                    // the raw one.
                    final List<PassthroughPeriod> combinedPeriods = combinePeriods(periods);
                    source.readMetadata(3, (metadata, err, flags) -> {
                        if (err != null) {
                            sendResponse(null, 0, err);
                            return;
                        }
                        // Without a video stream the identity transform is taken as the default.
                        SimpleTransformMatrix defaultTransform = metadata.video != null ? metadata.video.getDefaultTransform() : SimpleTransformMatrix.IDENT;
                        cropAndTransform = annotations.getCropAndTransform(defaultTransform);
                        // SimpleTransformMatrix values are enum constants, so this compares
                        // values; a transform is enforced only when the annotations override the
                        // stream default, and null leaves passthrough segments untransformed.
                        SimpleTransformMatrix enforcedTransform = defaultTransform != cropAndTransform.transform ? cropAndTransform.transform : null;
                        // Starts at one for the dispatch loop itself, released by the final
                        // taskFinished call, so the response cannot go out while periods are still
                        // being dispatched even when a build completes synchronously. Each
                        // asynchronous build adds one before it starts.
                        AtomicInteger tasksLeft = new AtomicInteger(1);
                        // Keeps only the first build error; later ones are dropped by
                        // compareAndSet.
                        AtomicReference<String> finalError = new AtomicReference<>();
                        // Sum of the merged period durations, used as the presentation duration.
                        AtomicDouble duration = new AtomicDouble();
                        // Whichever caller brings the count to zero sends the manifest, with each
                        // period replaced by its build result.
                        Runnable taskFinished = () -> {
                            if (tasksLeft.decrementAndGet() == 0) {
                                sendResponse(combinedPeriods.stream().map(p -> p.period).collect(Collectors.toList()), duration.get(), finalError.get());
                            }
                        };
                        // Start time of the current period in the source timeline, passed to each
                        // build as its base time.
                        double offset = 0;
                        int periodIndex = 0;
                        for (PassthroughPeriod period : combinedPeriods) {
                            // All but the last period get a strict duration, which adds clipEnd to
                            // audio URLs and trims the frame scan; the last period is scanned
                            // without that limit.
                            boolean isLastPeriod = periodIndex++ == combinedPeriods.size() - 1;
                            duration.addAndGet(period.duration);
                            switch(period.type) {
                                // Fully passthrough periods need only URL rewriting, so they take
                                // no task.
                                case PASSTHROUGH:
                                    if(period.period != null) {
                                        rewritePeriodURL(period.period, enforcedTransform);
                                    }
                                    break;
                                case PASSTHROUGH_VIDEO_ONLY: {
                                    tasksLeft.incrementAndGet();
                                    // The source audio is discarded; buildDashPeriod appends a
                                    // synthetic audio set to the remaining video sets and numbers
                                    // its id after them.
                                    removeNonVideoAdaptationSets(period.period);
                                    if(period.period != null) {
                                        rewritePeriodURL(period.period, enforcedTransform);
                                    }
                                    //Update metadata for this period
                                    buildDashPeriod(null, metadata.audio, offset, period.duration, !isLastPeriod, period.period, (newPeriod, startError) -> {
                                        if (startError != null) {
                                            finalError.compareAndSet(null, startError);
                                        }
                                        // The build returns the period it was given when that was
                                        // non-null, or a new one otherwise.
                                        period.period = newPeriod;
                                        taskFinished.run();
                                    });
                                }
                                break;
                                case MISSING:
                                {
                                    tasksLeft.incrementAndGet();
                                    //Update metadata for this period
                                    buildDashPeriod(metadata.video, metadata.audio, offset, period.duration, !isLastPeriod, null, (newPeriod, startError) -> {
                                        if (startError != null) {
                                            finalError.compareAndSet(null, startError);
                                        }
                                        period.period = newPeriod;
                                        taskFinished.run();
                                    });
                                }
                                break;
                                case BLANK: {
                                    // The blank period supplies black video; audio is then
                                    // synthesised into it from the source at the same offset.
                                    period.period = createBlankPeriod(period.duration);
                                    tasksLeft.incrementAndGet();
                                    //Update metadata for this period
                                    buildDashPeriod(null, metadata.audio, offset, period.duration, !isLastPeriod, period.period, (newPeriod, startError) -> {
                                        if (startError != null) {
                                            finalError.compareAndSet(null, startError);
                                        }
                                        period.period = newPeriod;
                                        taskFinished.run();
                                    });
                                }
                                break;
                                default:
                                {
                                    LOG.error("Unhandled period type : " + period.type);
                                    // Fails the request and leaves the loop without releasing the
                                    // initial count, so the combined manifest is never sent as
                                    // well.
                                    sendResponse(null, 0, "Unhandled period type");
                                    return;
                                }
                            }
                            offset += period.duration;
                        }
                        // Releases the loop's own count; if every build has already finished, this
                        // call sends the response.
                        synchronized (tasksLeft) {
                            taskFinished.run();
                        }
                    }, contextResult.metrics());
                }
            }, contextResult.metrics());
        }
    }

    private void createSyntheticDashManifest() {
        LOG.info("Creating %s synthetic dash manifest", source);
        //Determine key stream metadata for use in constructing the dash manifest.
        source.readMetadata(67, (meta, err, flags) -> {
            if (err != null) {
                sendResponse(null, 0, err);
            } else {
                cropAndTransform = annotations.getCropAndTransform(meta.video != null ? meta.video.getDefaultTransform() : SimpleTransformMatrix.IDENT);
                // A single non-strict period at base time zero, so URLs carry no clip range and
                // the frame scan has no strict end.
                buildDashPeriod(meta.video, meta.audio, 0, meta.duration, false, null, (period, error) -> sendResponse(CollectionUtil.singletonListOrEmpty(period), meta.duration, error));
            }
        }, contextResult.metrics());
    }

    /**
     * An error takes precedence over any periods, and an empty or null period list without an
     * error is reported as no data.
     */
    private void sendResponse(List<Period> periods, double duration, String error) {
        response.setCharacterEncoding("UTF-8");
        // HEAD requests get headers only, with no body.
        if(headOnly) {
            response.setContentType(MIME_TYPE);
            response.setStatus(HttpServletResponse.SC_OK);
            contextResult.complete();
        }
        else if(error == null && (periods == null || periods.isEmpty())) {
            // Reached when the source yields no usable period.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOG.error("No data for dash manifest");
            contextResult.completeWithInternalError("No data for dash manifest");
        }
        else if(error != null) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LOG.error("Error building dash manifest: %s", error);
            contextResult.completeWithInternalError(error);
        } else {
            MediaPresentationDescription manifest = new MediaPresentationDescription();
            // ISO-8601 text from Duration.toString: 12.5 s becomes 12,500,000 µs and prints as
            // PT12.5S.
            manifest.mediaPresentationDuration = Duration.of(Math.round(duration * 1_000_000), ChronoUnit.MICROS).toString();
            // Prints as PT1S.
            manifest.minBufferTime = Duration.of(1000, ChronoUnit.MILLIS).toString();
            manifest.profiles = "urn:mpeg:dash:profile:isoff-live:2011";
            // A static presentation: the whole timeline is listed up front.
            manifest.type = "static";
            manifest.xmlns = "urn:mpeg:dash:schema:mpd:2011";
            manifest.periods = periods;

            try {
                // Headers are set before marshalling starts writing the body.
                response.setContentType(MIME_TYPE);
                response.setStatus(HttpServletResponse.SC_OK);
                Marshaller marshaller = SERIALIZER.createMarshaller();
                marshaller.marshal(manifest, response.getOutputStream());
            } catch(IOException e) {
                LOG.error(e, "Failed to process DASH Manifest");
                // A write failure is recorded as a client I/O error, a marshalling failure as an
                // internal error.
                contextResult.setClientIOError(e.getMessage());
            } catch(JAXBException e) {
                LOG.error(e, "Failed to encode DASH Manifest");
                contextResult.setInternalError(e.getMessage());
            } finally {
                // Completes the context result whatever the outcome of the write.
                contextResult.complete();
            }
        }
    }

    /**
     * Fills a period with synthetic adaptation sets and reports it through retPeriod, at once when
     * there is no video, otherwise after an asynchronous frame scan builds the video segment
     * timeline. vsm or asm may be null to skip that media; initialPeriod, when given, is extended
     * rather than replaced.
     */
    private void buildDashPeriod(VideoStreamMetadata vsm, AudioStreamMetadata asm, double periodBaseTime, double periodDuration, boolean strictDuration, Period initialPeriod, BiConsumer<Period, String> retPeriod) {
        Period period = initialPeriod != null ? initialPeriod : new Period();
        String clipStartString = "";
        // Base time zero adds no clipStart; e.g. base 30 and duration 12.5 with strict set give
        // &clipStart=30.0&clipEnd=42.5.
        if(periodBaseTime > 0) {
            clipStartString = "&clipStart=" + periodBaseTime;
        }
        // Video URLs take only the start; the clip end goes only into audio URLs.
        String clipStartAndEndString = clipStartString;
        if(strictDuration) {
            clipStartAndEndString += "&clipEnd=" + (periodBaseTime + periodDuration);
        }
        final String clipStartAndEndStringFinal = clipStartAndEndString;
        period.duration = Duration.of(Math.round(periodDuration * 1_000_000), ChronoUnit.MICROS).toString();
        ArrayList<SegmentTemplate> vsegTemplates = new ArrayList<>();
        // Ids continue after any sets already in the period, e.g. two kept video sets make the
        // next id 3.
        int adaptationSetId = period.adaptationSets.size() + 1;
        if(vsm != null) {
            int videoAdaptationSetId = adaptationSetId++;
            // The second call makes the trick-mode set, pointing at the first set's id; both
            // templates are collected in vsegTemplates for the scan to fill.
            period.adaptationSets.add(createVideoAdaptationSet(videoAdaptationSetId, vsm, vsegTemplates, null, clipStartString));
            period.adaptationSets.add(createVideoAdaptationSet(adaptationSetId++, vsm, vsegTemplates, videoAdaptationSetId, clipStartString));
        }
        if(asm != null) {
            period.adaptationSets.add(createAudioAdaptationSet(asm, clipStartAndEndStringFinal, adaptationSetId++));
        }
        // No video templates means nothing to scan, so the period is returned synchronously.
        if(vsegTemplates.isEmpty()) {
            retPeriod.accept(period, null);
        }
        else {
            // One list object backs both video templates, so normal and trick-mode sets share
            // identical segment timing.
            final ArrayList<SegmentTimelineEntry> timeline = new ArrayList<>(200);
            vsegTemplates.forEach(vt -> {
                vt.segmentTimeline = new SegmentTimeline();
                vt.segmentTimeline.entries = timeline;
            });
            //Be tolerant of a video length that slightly exceeds the time counted elsewhere, 10ms
            source.readFrames(periodBaseTime, periodDuration + (strictDuration ? -0.01 : 100), 0, 24*3600*365, 2
                | (periodBaseTime > 0 ? 16384 : 256) | 0x100000 | 0x200000, 0, new VideoFrameReceiver() {
                        // End of the segment in progress, in ticks; the first segment starts at 0.
                        long startT;
                        // Entry added last, whose repeat count grows while durations match.
                        SegmentTimelineEntry lastSegment;
                        // Stays true until the first displayable sync frame, which marks time 0.
                        boolean firstFrame = true;
                        // When set, the placeholder in video URLs is replaced by the first
                        // segment's length.
                        boolean requireFirstSegLen;

                        @Override
                        public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                            // Times become relative to the period start, clamped at 0, e.g. a
                            // frame at 29.96 in a period based at 30 counts as 0.
                            frameDisplayTime = Math.max(0, frameDisplayTime - periodBaseTime);
                            if(firstFrame) {
                                //If mid stream then require first segment length from server
                                if((flags & VideoFrameReceiver.DISPLAY_SYNC) == 0 || (flags & VideoFrameReceiver.NO_DISPLAY) != 0) {
                                    requireFirstSegLen = true;
                                }
                                else {
                                    firstFrame = false; //Use first segment duration in dash manifest directly, timing begins at offset 0
                                    // A first sync frame later than 1.78 s also forces the
                                    // explicit first-segment length.
                                    if(frameDisplayTime > 1.78) {
                                        //start beyond gop len,
                                        requireFirstSegLen = true;
                                    }
                                }
                            }
                            else {
                                // Each later frame closes a segment ending at its time in whole
                                // milliseconds, e.g. frames at 0, 2.0, 4.0 and 6.5 s give
                                // durations 2000, 2000 and 2500, stored as d=2000 r=1 then d=2500.
                                long t = (long) Math.floor(frameDisplayTime * VIDEO_TIMEBASE);
                                //Duration will be equal to new frame time since first frame displayed at 0.
                                addSegment(t);
                                startT = t;
                            }
                        }

                        @Override
                        public void finished(double lastFrameTimeIncluded, String error, int flags) {
                            //read off end of stream
                            if(timeline.isEmpty() && periodDuration < 1.8) {
                                // That is, no segment boundary was seen and the period is shorter
                                // than 1.8 s.
                                requireFirstSegLen = true;
                            }
                            // The final segment runs to the period's end and is at least one tick
                            // long, e.g. startT 6500 and duration 7.25 s give d=750.
                            long t = Math.max(startT + 1, (long)Math.floor(periodDuration * VIDEO_TIMEBASE));
                            addSegment(t);

                            String firstSegLenString;
                            // The value is the first timeline entry's duration less 10 ticks,
                            // divided by 100 ticks, with a leading minus sign, e.g. an entry of
                            // 2000 gives (2000 - 10) / 100.
                            if(requireFirstSegLen) {
                                //First segment length in tenths of a second
                                firstSegLenString = "-" + ((timeline.get(0).d) - 10) / 100;
                            }
                            else {
                                firstSegLenString = "";
                            }
                            // Both templates get the same substitution, e.g. &vsegment=$Time$-n
                            // followed by the length or nothing.
                            vsegTemplates.forEach(vt -> {
                                vt.media = vt.media.replace(FIRST_SEG_LEN_PLACEHOLDER, firstSegLenString);
                                vt.segmentTimeline.entries = timeline;
                            });
                            // The scan's error, if any, is passed on with the period.
                            retPeriod.accept(period, error);
                        }

                        // The caller moves startT forward only after this call, so d is the length
                        // of the segment just closed.
                        private void addSegment(long endT) {
                            long d = endT - startT;
                            // r counts repeats after the first occurrence, so null means one
                            // segment and the first match sets 1.
                            if(lastSegment != null && lastSegment.d == d) {
                                lastSegment.r = lastSegment.r == null ? 1 : lastSegment.r + 1;
                            }
                            else {
                                //Same duration as the previous entry extends its repeat count,
                                //otherwise a new entry is added to the timeline
                                lastSegment = new SegmentTimelineEntry();
                                //Include t every now and again for efficiency
                                if(timeline.size() % 10 == 0) {
                                    // Entries 0, 10, 20 and so on carry an explicit start time;
                                    // the rest follow on from the previous entry's end.
                                    lastSegment.t = startT;
                                }
                                lastSegment.d = d;
                                timeline.add(lastSegment);
                            }
                        }
                    }, ReadFrameFlowControl.unthrottled(), contextResult.metrics());
        }
    }

    // TODO: this could also be externalised into a cacheable resource
    private Period createBlankPeriod(double periodDuration) {
        // Builds a period of black video only, served from fixed blank segment URLs, in 2000-tick
        // segments with a shorter final one.
        Period period = new Period();
        // At least 1 ms, so the listed period duration is never zero; the media URL carries this
        // value.
        long durationMs = Math.max(1, (long) (periodDuration * 1000));
        period.duration = Duration.ofMillis(durationMs).toString();

        AdaptationSet as = new AdaptationSet();
        as.mimeType = "video/mp4";
        as.segmentAlignment = true;
        as.startWithSAP = "1";
        as.id = "1";

        as.representations = new ArrayList<>();

        //Assumes VIDEO_TIMEBASE == 1000
        as.segmentTemplate = new SegmentTemplate();
        as.segmentTemplate.initialization = "blankdashiv";
        as.segmentTemplate.media = "blankdashv?&bsegment=" + durationMs + "-$Time$";
        as.segmentTemplate.startNumber = 1;
        as.segmentTemplate.timescale = 1000;

        final ArrayList<SegmentTimelineEntry> timeline = new ArrayList<>(2);
        as.segmentTemplate.segmentTimeline = new SegmentTimeline();
        as.segmentTemplate.segmentTimeline.entries = timeline;
        // Fixed 2 s segments at the 1000-tick timescale.
        int gopLengthTicks = 2000;
        long durationTicks = (long) (periodDuration * 1000d);
        // E.g. 5.5 s gives 5500 ticks: two whole segments as one entry t=0 d=2000 r=1, then t=4000
        // d=1500. Under 1 ms no entry is added while the period still lists 1 ms.
        int wholeSegments = (int) (durationTicks / gopLengthTicks);
        int lastSegmentTicks = (int) (durationTicks % gopLengthTicks);
        if(wholeSegments > 0) {
            SegmentTimelineEntry segment = new SegmentTimelineEntry();
            segment.t = 0l;
            segment.d = gopLengthTicks;
            if(wholeSegments > 1) {
                //r is the number of repeats after the first segment, so put wholeSegments - 1 in
                segment.r = wholeSegments - 1;
            }
            timeline.add(segment);
        }
        if(lastSegmentTicks > 0) {
            SegmentTimelineEntry segment = new SegmentTimelineEntry();
            //Explicitly declare start offset to avoid 1/1000 rounding error
            segment.t = (long) wholeSegments * gopLengthTicks;
            segment.d = lastSegmentTicks;
            timeline.add(segment);
        }

        Representation representation = new Representation();
        // Describes the stream BlackSegmentVideoSource produces, with a fixed 112x64 frame.
        representation.bandwidth = (long) BlackSegmentVideoSource.BPS;
        representation.width = 112;
        representation.height = 64;
        representation.codecs = "avc1.42002A";
        representation.frameRate = new Rate(BlackSegmentVideoSource.FPS);
        representation.id = "b";
        representation.scanType = "progressive";
        as.representations.add(representation);

        as.maxWidth = representation.width;
        as.maxHeight = representation.height;

        period.adaptationSets.add(as);
        return period;
    }

    /**
     * Audio passthrough is offered only for AAC that the metadata marks passable and the
     * annotations allow; otherwise one transcoded representation per audio quality.
     */
    private AdaptationSet createAudioAdaptationSet(AudioStreamMetadata asm, String clipStartAndEndString, int adaptationSetId) {
        AdaptationSet audioAdaptationSet = new AdaptationSet();
        audioAdaptationSet.id = adaptationSetId++ + "";
        audioAdaptationSet.contentType = "audio";
        audioAdaptationSet.mimeType = "audio/mp4";
        audioAdaptationSet.segmentAlignment = true;
        audioAdaptationSet.startWithSAP = "1";
        audioAdaptationSet.representations = new ArrayList<>();

        boolean allowAudioPassthrough = annotationsAllowAudioPassthrough && asm.codec == Codec.AAC && asm.canPassthrough();
        if (allowAudioPassthrough) {
            AudioOutputCodecValues acv = AudioOutputCodecValues.forPassthrough(asm);
            Representation representation = createAudioRepresentation("r", acv, clipStartAndEndString);
            audioAdaptationSet.representations.add(representation);
        } else {
            for (PlayQuality quality : AUDIO_QUALITIES) {
                // The loop's quality only names the representation: codec values come from
                // whatever the shared client params builder holds, which the video transcode loop
                // last set when it ran before this.
                AudioOutputCodecValues acv = AudioOutputCodecValues.compute(Codec.AAC, asm, clientParamsBuilder.build());
                Representation representation = createAudioRepresentation(quality.ordinal() - 1 + "", acv, clipStartAndEndString);
                audioAdaptationSet.representations.add(representation);
            }
        }
        return audioAdaptationSet;
    }

    /**
     * Uses a number-based template of fixed 2 s segments, so segment n covers (n - 1) × 2 s up to
     * n × 2 s of the period.
     */
    private Representation createAudioRepresentation(String id, AudioOutputCodecValues acv, String clipStartAndEndString) {
        Representation representation = new Representation();
        representation = new Representation();
        representation.bandwidth = (long) acv.bitRate;
        // Advertised as AAC-LC for both passthrough and transcoded audio.
        representation.codecs = "mp4a.40.2";
        representation.id = id;
        representation.audioSamplingRate = acv.sampleRate;

        //TODO: Hone in segment length selection
        StringBuilder initUrl = new StringBuilder("dashia?rep=$RepresentationID$");
        qp.getDashSegmentParams(initUrl, false);
        // The id is written literally and the clip range follows, e.g. id r, samplesPerFrame 1024
        // and rate 48000 give dasha?rep=r&asegment=2-$Number$-1024-48000 before qp adds its
        // parameters.
        StringBuilder segmentUrl = new StringBuilder("dasha?rep=" + id + clipStartAndEndString + "&asegment=" + AUDIO_SEGMENT_DURATION_SECS + "-$Number$-" + acv.samplesPerFrame + "-" + acv.sampleRate);
        qp.getDashSegmentParams(segmentUrl, false);

        SegmentTemplate segmentTemplate = new SegmentTemplate();
        segmentTemplate.duration = AUDIO_SEGMENT_DURATION_SECS * 1000L;
        segmentTemplate.initialization = initUrl.toString();
        segmentTemplate.media = segmentUrl.toString();
        segmentTemplate.startNumber = 1;
        segmentTemplate.timescale = 1000;
        representation.segmentTemplate = segmentTemplate;
        representation.audioChannelConfiguration = new AudioChannelConfiguration();
        representation.audioChannelConfiguration.schemeIdUri = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
        representation.audioChannelConfiguration.value = acv.outputChannels;
        return representation;
    }

    /**
     * Builds one video adaptation set, trick-mode when trickModeFor is set, and registers its
     * template in vsegTemplates so the frame scan later fills the timeline and the first-segment
     * placeholder.
     */
    private AdaptationSet createVideoAdaptationSet(int id, VideoStreamMetadata vsm, ArrayList<SegmentTemplate> vsegTemplates, Integer trickModeFor, String clipStartString) {
        AdaptationSet as = new AdaptationSet();
        final boolean trickPlay = trickModeFor != null;
        as.mimeType = "video/mp4";
        as.contentType = "video";
        as.segmentAlignment = true;
        as.startWithSAP = "1";
        as.id = "" + id;
        as.trickModeFor = trickModeFor;

        as.representations = new ArrayList<>();

        StringBuilder initUrl = new StringBuilder("dashiv?rep=$RepresentationID$");
        qp.getDashSegmentParams(initUrl, false);
        // Time-based template: $Time$ is the segment's start tick from the timeline, followed by
        // -t or -n for trick or normal mode and then the placeholder.
        StringBuilder segmentUrl = new StringBuilder("dashv?rep=$RepresentationID$" + clipStartString + "&vsegment=$Time$");
        segmentUrl.append(trickPlay ? "-t" : "-n").append(FIRST_SEG_LEN_PLACEHOLDER);
        qp.getDashSegmentParams(segmentUrl, false);

        as.segmentTemplate = new SegmentTemplate();
        vsegTemplates.add(as.segmentTemplate);
        as.segmentTemplate.initialization = initUrl.toString();
        as.segmentTemplate.media = segmentUrl.toString();
        as.segmentTemplate.startNumber = 1;
        as.segmentTemplate.timescale = VIDEO_TIMEBASE;
        String repIdPrefix = "";
        // Trick-mode sets carry the DASH-IF trick mode property and prefix their ids with t_ so
        // they differ from the normal set's.
        if(trickPlay) {
            as.essentialProperty = new EssentialProperty();
            as.essentialProperty.schemeIdUri = "http://dashif.org/guidelines/trickmode";
            as.essentialProperty.value = "1";
            repIdPrefix = "t_";
        }

        // An unknown source bitrate is taken as 1 Mbit/s.
        double passthroughBps = vsm.bps == null ? 1_000_000 : vsm.bps.doubleValue();
        //Reduce bps as if the skipping mode was used
        if(trickPlay) {
            // Quartered for trick play, e.g. 4,000,000 becomes 1,000,000.
            passthroughBps *= 0.25;
        }

        // Passthrough needs annotation consent, an H.264 source and the query allowing it; it then
        // offers a single representation at the source's transformed size.
        boolean allowVideoPassthrough = annotationsAllowVideoPassthrough && vsm.codec == Codec.H264 && qp.allowVideoPassthrough;
        if (allowVideoPassthrough) {
            VideoCodecValues pvcv = VideoCodecValues.forPassthrough(vsm, cropAndTransform.transform);
            Representation representation = new Representation();
            representation.bandwidth = (long) passthroughBps;
            if(trickPlay) {
                representation.maxPlayoutRate = 24;
            }
            representation.width = pvcv.finalWidth;
            representation.height = pvcv.finalHeight;
            representation.codecs = "avc1.42002A";
            // Trick play advertises 1 fps; otherwise an fps under 1 falls back to 25 and others
            // are truncated, e.g. 29.97 becomes 29.
            representation.frameRate = new Rate(trickPlay ? 1 : (vsm.fps < 1 ? 25 : (int) vsm.fps));
            representation.id = repIdPrefix + "r";
            representation.scanType = "progressive";
            as.representations.add(representation);

            as.maxWidth = pvcv.finalWidth;
            as.maxHeight = pvcv.finalHeight;
        } else if (qp.allowVideoTranscode || !allowVideoPassthrough) {
            H264VideoCodecValues lastVcv = null;
            for (PlayQuality quality : VIDEO_QUALITIES) {
                // The shared builder is changed here and keeps the last quality afterwards.
                clientParamsBuilder.setQuality(quality);
                H264VideoCodecValues vcv = (H264VideoCodecValues) VideoCodecValues.compute(vsm, true, cropAndTransform, clientParamsBuilder.build(), 0, Codec.H264);
                int estimatedBitRate = vcv.bitRateBits;
                if(trickPlay) {
                    estimatedBitRate /= 4;
                }
                // A level is kept only if its pixel area beats the last kept level, so qualities
                // that compute to the same frame size appear once, e.g. two levels both yielding
                // 640x360 keep only the first.
                boolean includeQualityLevel = (!allowVideoPassthrough || estimatedBitRate * 1.5 < passthroughBps)
                && (lastVcv == null || vcv.finalHeight * vcv.finalWidth > lastVcv.finalHeight * lastVcv.finalWidth);
                if (includeQualityLevel) {
                    LOG.info("Video Dash Manifest %s + %s -> %sx%s", vsm.getSafeFrameSize(), quality, vcv.finalWidth, vcv.finalHeight);
                    // maxWidth and maxHeight track the largest kept values independently.
                    if (as.maxWidth == null || as.maxWidth < vcv.finalWidth) {
                        as.maxWidth = vcv.finalWidth;
                    }
                    if (as.maxHeight == null || as.maxHeight < vcv.finalHeight) {
                        as.maxHeight = vcv.finalHeight;
                    }
                    Representation representation = new Representation();
                    representation.bandwidth = (long) estimatedBitRate;
                    if(trickPlay) {
                        representation.maxPlayoutRate = 24;
                    }
                    representation.width = vcv.finalWidth;
                    representation.height = vcv.finalHeight;
                    representation.codecs = "avc1.42002A";
                    representation.frameRate = new Rate(trickPlay ?  1 : (vsm.fps < 1 ? 25 : (int) vsm.fps));
                    // Ids are the quality's ordinal minus one, with t_ in front for trick play.
                    representation.id = repIdPrefix + (quality.ordinal() - 1);
                    representation.scanType = "progressive";
                    as.representations.add(representation);
                    lastVcv = vcv;
                }
            }
        }
        return as;
    }

    /**
     * Points each representation's base URL at the passthrough segment service, using dashpsa for
     * audio sets and dashpss otherwise, with the original URL encoded as segfile, e.g. seg1.mp4 in
     * an audio set becomes dashpsa?segfile=seg1.mp4.
     */
    private void rewritePeriodURL(Period period, SimpleTransformMatrix applyTransform) {
        if(period != null && period.adaptationSets != null) {
            for(AdaptationSet as : period.adaptationSets) {
                if(as.representations != null) {
                    for(Representation r : as.representations) {
                        if(r.baseURL != null) {
                            r.baseURL = String.format("dashps%s?segfile=%s", StringUtil.areEqual(as.contentType, "audio") ? "a" : "s", StringUtil.urlEncode(r.baseURL));
                        }
                        // Only video representations with a known init range get the transform,
                        // passing the range together with the transform's ordinal.
                        if(applyTransform != null && StringUtil.areEqual(as.contentType, "video") && r.segmentBase != null && r.segmentBase.initialization != null && r.segmentBase.initialization.range != null) {
                            Range range = r.segmentBase.initialization.range;
                            //Pass the init segment range and the enforced transform to the segment service
                            r.baseURL += String.format("&psstrans=%s-%s-%s", range.start, range.end, applyTransform.ordinal());
                        }
                    }
                }
            }
        }
    }

    /**
     * Folds consecutive MISSING or consecutive BLANK periods, and any period that follows a
     * MISSING period shorter than 1.8 s, into the earlier one by adding durations. The merged
     * period keeps its type, so e.g. MISSING 1.0 s then PASSTHROUGH 10 s become one MISSING of 11
     * s. Durations of the source's period objects are changed in place.
     */
    private List<PassthroughPeriod> combinePeriods(List<PassthroughPeriod> periods) {
        List<PassthroughPeriod> combinedPeriods = new ArrayList<>(periods.size());
        PassthroughPeriod lastPeriod = null;
        for(PassthroughPeriod period : periods) {
            // && binds tighter than ||, so a new entry starts when there is no previous one, or
            // when the types differ or are not combinable and the previous one is not a short
            // MISSING; the check uses the grown duration, so a short MISSING stops absorbing once
            // it reaches 1.8 s.
            if(lastPeriod == null || (lastPeriod.type != period.type || !isCombinablePeriodType(period.type)) &&
                !(lastPeriod.type == PassthroughPeriodType.MISSING && lastPeriod.duration < 1.8)) {
                lastPeriod = period;
                combinedPeriods.add(period);
            }
            else {
                lastPeriod.duration += period.duration;
            }
        }
        if(!combinedPeriods.isEmpty()) {
            // Only a final MISSING or BLANK period of at most 10 ms is dropped.
            lastPeriod = combinedPeriods.get(combinedPeriods.size() - 1);
            if(isCombinablePeriodType(lastPeriod.type) && lastPeriod.duration <= 0.01) { //Remove very short final periods
                combinedPeriods.remove(combinedPeriods.size() - 1);
            }
        }
        return combinedPeriods;
    }

    private boolean isCombinablePeriodType(PassthroughPeriodType type) {
        // Only the gap types merge; passthrough periods keep their own boundaries.
        return type == PassthroughPeriodType.MISSING || type == PassthroughPeriodType.BLANK;
    }

    private void removeNonVideoAdaptationSets(Period period) {
        // Keeps only sets whose contentType is video, so the period's audio comes from the
        // synthetic set added afterwards.
        if(period != null) {
            period.adaptationSets.removeIf(as -> !StringUtil.areEqual(as.contentType, "video"));
        }
    }
}
