/*
 * Handles HTTP requests for media resources. The path is split into lookup segments plus a final
 * form name. A per-form request limit is checked, the request goes async, and the resource
 * provider is asked to find the resource. Dispatch then goes by HTTP method and form. Most forms
 * become a MediaRequest with a form-specific response builder, while stats, metadata, player
 * metadata and transfer-failure analysis write JSON directly. Collaborators come from setup, and
 * one scheduled executor is created in init and shared by all requests. Each request's async
 * context is wrapped in a ContextResultHolder, which the handlers finish by calling one of its
 * complete methods.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.annotation.NoopAnnotationProvider;
import com.albenex.pss.mediaserver.burnin.MediaRequestBurninProvider;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.CodecServerGson;
import com.albenex.pss.mediaserver.response.DashSegmentType;
import com.albenex.pss.mediaserver.response.MediaRequestDashInitSegmentResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestDashMediaSegmentResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestDownloadMp4ResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestDownloadMp4SizeResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestFragmentedMp4ResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestFrameTimesResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestIsoFileResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestJpegResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestMp3ResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestMultiH264JsonResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestMultiJpegJsonResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestWavResponseBuilder;
import com.albenex.pss.mediaserver.response.OutputProgressGraph;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.BlackSegmentVideoSource;
import com.albenex.pss.mediaserver.video.ClippedRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.PaddedRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NetworkHelper;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Instance fields are assigned only in setup and init. Everything that belongs to a single request
 * travels in method parameters and in the ContextResultHolder.
 */
public class MediaServlet extends HttpServlet {

    private static final Log LOG = Log.makeLog();

    /**
     * When this is the first path segment, service answers with localSystemName and does no media
     * lookup, form parsing or rate limiting.
     */
    public static final String GRID_VERIFY_MEDIA_PATH = "verify-media";
    public static final String MEDIA = "media";
    public static final String SERVLET_PATH = "/" + MEDIA + "/*";
    /** Delay in ms before a media request is started; 0 starts it immediately **/
    public static int SLUG_REQUEST_MS = 0;

    /**
     * This stays null until setup runs, and service answers 503 while it is null.
     */
    private CodecManager codecManager;
    private MediaRequestResourceProvider resourceProvider;
    private MediaRequestStatsTracker liveStatsTracker;
    /**
     * This is the text sent back for a grid verification request.
     */
    private String localSystemName;
    /**
     * Created in init as a single-thread scheduler. It runs session keep-alive touches and delayed
     * request starts, and it is passed to every MediaRequest and to the resource provider.
     */
    private ScheduledExecutorService executor;
    /**
     * This is optional; when it is null, no per-form request limit is applied and no token is
     * passed to the result holder.
     */
    private RequestLimiter requestLimiter;
    private TimecodeTrackMetadataBuilder timecodeTrackMetadataBuilder;
    
    public MediaServlet() {
    }

    /**
     * Call this before init, because init hands the executor to the resource provider only if the
     * provider is already set. It must also run before requests arrive, or service answers 503.
     */
    public void setup(CodecManager codecManager, MediaRequestResourceProvider resourceProvider, MediaRequestStatsTracker liveStatsTracker,
                      String localSystemName, RequestLimiter requestLimiter, TimecodeTrackMetadataBuilder timecodeTrackMetadataBuilder) {
        this.codecManager = codecManager;
        this.resourceProvider = resourceProvider;
        this.liveStatsTracker = liveStatsTracker;
        this.localSystemName = localSystemName;
        this.requestLimiter = requestLimiter;
        this.timecodeTrackMetadataBuilder = timecodeTrackMetadataBuilder;
    }

    @Override
    public void init() throws ServletException {
        // This is the only executor the servlet creates; all scheduling in this class goes through
        // this one thread.
        executor = ThreadUtil.newSingleThreadScheduledExecutor("mediaExecutor", 0, true, false);
        if (resourceProvider != null) {
            resourceProvider.init(executor);
        }
    }

    @Override
    public void destroy() {
        // The provider is shut down before the executor. shutdownNow then drops queued tasks such
        // as pending keep-alive touches and delayed starts, and it interrupts any running task.
        if (resourceProvider != null) {
            resourceProvider.shutdown();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // This is null when the request has no path after the servlet mapping; that case gets a
        // 404 with the Origin-based CORS header.
        String path = request.getPathInfo();

        if (path == null) {
            LOG.info("No path in request");
            setResponseError(response, 404, request, null);
            return;
        }
        if (codecManager == null) {
            setResponseError(response, 503, request, null);
            return;
        }

        try {
            String components[] = path.split("/");
            // A path such as "/" splits into an empty array, so it has no segment to treat as a
            // form name and the method ends here with nothing more done.
            if (components.length <= 1) return;

            // special case for grid verification, which just sends back the system name
            if (StringUtil.areEqual(components[1], GRID_VERIFY_MEDIA_PATH)) {
                sendResponse(request, response, 200, localSystemName, true);
                return;
            }
            
            // The middle segments become lookup elements and the last becomes the form name. For
            // example, "/s1/r1/f" splits to ["", "s1", "r1", "f"], giving pathElements [s1, r1]
            // and form name "f"; "/f" gives an empty list.
            List<String> pathElements = Arrays.asList(components).subList(1, components.length - 1);
            handleMediaResourceFormRequest(pathElements, components[components.length - 1], request, response);

        } catch (Throwable t) {
            LOG.error(t, "Error handling path %s", path);
            setResponseError(response, 500, request, null);
        }
    }

    private void handleMediaResourceFormRequest(List<String> pathElements, String formName, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Unknown form names come back as null and are rejected with 404 and a text body before
        // any query parsing or rate limiting.
        MediaResourceForm form = MediaResourceForm.fromUrlName(formName);
        if (form == null) {
            LOG.info("Reject request for invalid resource form %s", formName);
            setResponseError(response, 404, request, null);
            response.getWriter().println("Invalid resource form");
            return;
        }
        String requestingHost = request.getRemoteAddr();

        MediaRequestQueryParams queryParams = resourceProvider.createQueryParams();
        // When parse returns false, it has already written its own error response, so nothing more
        // is sent here.
        if (!queryParams.parse(request, response, form)) {
            return; // response already sent
        }
        // The limit is checked per form before going async. A null token means the limit for that
        // form is reached, and the request gets 429 without starting async processing.
        RequestLimiter.RequestLimitToken rateLimitToken;
        if (requestLimiter != null) {
            rateLimitToken = requestLimiter.canProcessRequest(form);
            if (rateLimitToken == null) {
                LOG.info("Reject request for too many of resource form %s", formName);
                setResponseError(response, 429, request, null);
                response.getWriter().println("Too many requests");
                return;
            }
        } else {
            rateLimitToken = null;
        }

        // An async context already started on this request is reused. From here on, the response
        // is finished through the holder, not by service returning.
        final AsyncContext asyncContext = request.isAsyncStarted() ? request.getAsyncContext() : request.startAsync();
        // Audio playback and web MP4 streams get 2 hours and full MP4 downloads 16 hours. Frame
        // streams and the size query get 2 minutes, and all other forms 30 seconds. For requests
        // that reach a MediaRequest, the listener added in handleMediaResourceFormGet cancels it
        // on timeout.
        switch (form) {
            case PLAY_AUDIO:
            case PLAY_AUDIO_WAV:
            case WEB_MP4:
            case WEB_FMP4:
                asyncContext.setTimeout(7200000); // 2 hours
                break;
            case DOWNLOAD_MP4:
            case DOWNLOAD_MP4_MP3:
                asyncContext.setTimeout(57600000); // 16 hours
                break;
            case PLAY_VIDEO_JPEG:
            case PLAY_VIDEO_H264:
            case DOWNLOAD_MP4_SIZE:
                asyncContext.setTimeout(120000); // 2 minutes
                break;
            default:
                asyncContext.setTimeout(30000); // 30 seconds
                break;
        }

        // The provider answers through this callback, which can run after service has returned. A
        // null resource means the lookup failed, and error holds the reason used in the 404 log
        // and result.
        resourceProvider.findResource(pathElements, request, queryParams, form, (session, resource, annotation, burninProvider, error, requestResult) -> {
            // The holder combines the async context, the provider's request result, the form and
            // the rate-limit token. Every branch below ends by calling one of its completion
            // methods.
            final ContextResultHolder result = new ContextResultHolder(asyncContext, requestResult, form, rateLimitToken);
            try {
                final HttpServletRequest request2;
                try {
                    request2 = (HttpServletRequest) asyncContext.getRequest();  // this will throw if the client aborted before the processing started
                } catch (IllegalStateException e) {
                    LOG.info("Media request aborted by client %s before processing %s ", requestingHost, form);
                    // The async context is already finished, so nothing is written to the
                    // response; only the result is recorded.
                    result.completeWithAsyncContextAlreadyCompleteError();
                    return;
                }
                final HttpServletResponse response2 = (HttpServletResponse) asyncContext.getResponse();

                if (resource == null) {
                    LOG.info("Reject media request: %s", error);
                    setResponseError(response2, 404, request2, null);
                    response2.getWriter().println("Invalid path");
                    result.completeWithNotFoundError(error);
                } else {
                    handleMediaResourceFormRequest2(session, resource, form, annotation, burninProvider, queryParams, result, request2, response2);
                }
            } catch (IOException e) {
                result.completeWithClientIOError(e.getMessage());
            } catch (Throwable t) {
                LOG.error(t, "Error handling media request");
                result.completeWithRequestError(t.getMessage());
            }
        });
    }

    /**
     * CORS headers are set first, using the session's origin, so OPTIONS answers and the error
     * statuses below carry them. Later calls to setResponseAllowedOrigin see the header already
     * present and change nothing.
     */
    void handleMediaResourceFormRequest2(MediaSession session, MediaResource resource, MediaResourceForm form, MediaRequestAnnotationProvider annotations,
                                  MediaRequestBurninProvider burninProvider, MediaRequestQueryParams qp,
                                  ContextResultHolder contextResult, HttpServletRequest request, HttpServletResponse response) throws IOException {
        setResponseAllowedOrigin(response, request, false, session);

        // A resource without a source cannot produce media or metadata, so every form is rejected
        // with 404.
        if (resource.source == null) {
            LOG.info("Reject request for resource with no source %s/%s", session, resource);
            setResponseError(response, 404, request, session);
            contextResult.completeWithNotFoundError(String.format("resource with no source %s/%s", session, resource));
            return;
        }

        // Each resource keeps its own set of permitted forms; a form outside it gets 403 before
        // the HTTP method is checked.
        if (!resource.isFormPermitted(form)) {
            LOG.info("Reject form not permitted on resource %s", form);
            setResponseError(response, 403, request, session);
            contextResult.completeWithRequestError(String.format("form not permitted %s", form));
            return;
        }

        String httpMethod = request.getMethod();
        // This is the preflight answer: the CORS headers are already set, so only the status is
        // written before completing.
        if (httpMethod.equals("OPTIONS")) {
            response.setStatus(200);
            contextResult.complete();

        } else if (httpMethod.equals("POST")) {
            // POST is accepted only for the MP4 size query, which shares the GET pipeline, and for
            // failure analysis, whose JSON body is read from the request.
            switch (form) {
                case DOWNLOAD_MP4_SIZE:
                    handleMediaResourceFormGet(contextResult, request, response, session, resource, annotations, burninProvider, form, qp);
                    break;
                case FAIL_ANALYSIS:
                    // The analysis handler writes the response but does not complete the holder,
                    // so completion follows here.
                    handleMediaResourceFailAnalysis(request, response, session, resource, contextResult);
                    contextResult.complete();
                    break;
                default:
                    invalidMethod(request, response, session);
                    contextResult.setRequestError(String.format("invalid method %s", httpMethod));
                    contextResult.complete();
                    break;
            }

        } else if (httpMethod.equals("GET") || httpMethod.equals("HEAD")) {
            // GET and HEAD share this dispatch; handleMediaResourceFormGet later reads the method
            // again to build headers-only responses for HEAD.
            switch (form) {
                case PLAY_AUDIO:
                case PLAY_AUDIO_WAV:
                case WEB_MP4:
                case WEB_FMP4:
                case DOWNLOAD_MP4:
                case DOWNLOAD_MP4_MP3:
                case PLAY_VIDEO_JPEG:
                case PLAY_VIDEO_H264:
                case DOWNLOAD_MP4_SIZE:
                case THUMBNAIL:
                case FREEZE_FRAME:
                case DASH_MANIFEST:
                case DASH_SEGMENT_AUDIO:
                case DASH_SEGMENT_VIDEO:
                case DASH_SEGMENT_INIT_VIDEO:
                case DASH_SEGMENT_INIT_AUDIO:
                case DASH_BLANK_SEGMENT_INIT_VIDEO:
                case DASH_BLANK_SEGMENT_VIDEO:
                case VIDEO_FRAME_TIMES:
                case HLS_MAIN_PLAYLIST:
                case HLS_VIDEO_PLAYLIST:
                case HLS_AUDIO_PLAYLIST:
                    handleMediaResourceFormGet(contextResult, request, response, session, resource, annotations, burninProvider, form, qp);
                    break;
                case STATS:
                    // Stats are written synchronously, and the handler leaves completion to this
                    // caller.
                    handleMediaResourceGetStats(request, response, resource, contextResult);
                    contextResult.complete();
                    break;
                case DASH_VIDEO_PASSTHRU_SEGMENT:
                    // Passthrough segments skip the builder pipeline. The boolean selects video
                    // (true) or audio (false), and this method does not complete the holder for
                    // these forms.
                    DashPassthruRequest videoRequest = new DashPassthruRequest(contextResult, resource, qp, request, response, true);
                    videoRequest.execute();
                    break;
                case DASH_AUDIO_PASSTHRU_SEGMENT:
                    DashPassthruRequest audioRequest = new DashPassthruRequest(contextResult, resource, qp, request, response, false);
                    audioRequest.execute();
                    break;
                case METADATA:
                    // Both metadata handlers read stream metadata asynchronously and complete the
                    // holder from inside their callbacks, so no completion follows here.
                    handleMediaResourceMetadataGet(contextResult, request, response, session, resource);
                    break;
                case PLAYER_METADATA:
                    handleMediaResourcePlayerMetadataGet(contextResult, qp, request, response, session, resource, annotations);
                    break;
                default:
                    invalidMethod(request, response, session);
                    contextResult.completeWithRequestError(String.format("invalid method %s", httpMethod));
                    break;
            }

        } else {
            invalidMethod(request, response, session);
            contextResult.completeWithRequestError(String.format("invalid method %s", httpMethod));
        }
    }
    
    /**
     * This only logs and sets a 405 status with CORS headers; each caller records the error and
     * completes the holder itself.
     */
    private void invalidMethod(HttpServletRequest request, HttpServletResponse response, MediaSession session) {
        LOG.info("Reject request with invalid method %s", request.getMethod());
        setResponseError(response, 405, request, session);
    }

    /**
     * For each form this picks a response builder, a seek mode, a download file name, an ETag and
     * encoding options. It answers matching If-None-Match requests with 304 and clips and pads the
     * source. Manifest and playlist forms go to their own request objects; all others build, wire
     * and start a MediaRequest.
     */
    private void handleMediaResourceFormGet(ContextResultHolder contextResult, HttpServletRequest request, HttpServletResponse response, MediaSession session,
                                MediaResource resource, MediaRequestAnnotationProvider annotations, MediaRequestBurninProvider burninProvider,
                                MediaResourceForm form, MediaRequestQueryParams qp) throws IOException {
        String downloadFilename = null;
        String etag = null;
        Double throttleStartTime = null;
        Double throttleAdvanceRate = null;
        boolean shortGop = false;
        FramePackingMode framePacking = FramePackingMode.NONE;
        RandomAccessVideoSource source = resource.source;

        // This is computed once per request; it goes to the builder and also decides WEB_MP4 frame
        // packing (ZIP if gzip is accepted, NAKED otherwise).
        boolean gzipAllowed = headerContainsAcceptEncodingGzip(request);
        boolean playback = false;

        final MediaRequestResponseBuilder responseBuilder;
        switch (form) {
            case PLAY_AUDIO:
                // Forms that set SEEK here override whatever seek mode the query parameters
                // parsed; other forms keep the parsed mode.
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestMp3ResponseBuilder();
                playback = true;
                break;
            case PLAY_AUDIO_WAV:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                downloadFilename = StringUtil.defaultIfEmpty(resource.downloadFileName, "audio.wav");
                responseBuilder = new MediaRequestWavResponseBuilder(Codec.PCM_S16LE);
                break;
            case WEB_MP4:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestIsoFileResponseBuilder();
                playback = true;
                // The tag encodes the requested start, so a repeat request for the same start can
                // be answered with 304, while a different start gets a new tag.
                etag = "S" + qp.start;
                framePacking = gzipAllowed ? FramePackingMode.ZIP : FramePackingMode.NAKED;
                break;
            case WEB_FMP4:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestFragmentedMp4ResponseBuilder(Codec.AAC);
                shortGop = true;
                etag = "S" + qp.start;
                playback = true;
                break;
            case DOWNLOAD_MP4:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestDownloadMp4ResponseBuilder(Codec.AAC);
                downloadFilename = StringUtil.defaultIfEmpty(resource.downloadFileName, "video.mp4");
                break;
            case DOWNLOAD_MP4_MP3:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestDownloadMp4ResponseBuilder(Codec.MP3);
                downloadFilename = StringUtil.defaultIfEmpty(resource.downloadFileName, "video.mp4");
                break;
            case PLAY_VIDEO_JPEG:
                responseBuilder = new MediaRequestMultiJpegJsonResponseBuilder(qp.meta, qp.timecodeTrackElements);
                etag = "S" + qp.start;
                break;
            case PLAY_VIDEO_H264:
                responseBuilder = new MediaRequestMultiH264JsonResponseBuilder(qp.meta, codecManager.isUseSourceDimension());
                shortGop = true;
                etag = "S" + qp.start;
                break;
            case DOWNLOAD_MP4_SIZE:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestDownloadMp4SizeResponseBuilder(Codec.AAC);
                break;
            case THUMBNAIL:
                responseBuilder = new MediaRequestJpegResponseBuilder();
                // The start is replaced by the resource's thumbnail offset before the tag is
                // built, so the tag reflects the offset actually rendered.
                qp.start = resource.getThumbnailOffset(qp.start);
                etag = "S" + qp.start;
                break;
            case FREEZE_FRAME:
                responseBuilder = new MediaRequestJpegResponseBuilder();
                downloadFilename = StringUtil.defaultIfEmpty(resource.downloadFileName, "screenshot.jpg");
                // Forms with the constant tag "S" get 304 for any If-None-Match of "S", whatever
                // their other query parameters are.
                etag = "S";
                break;
            case DASH_MANIFEST:
            case HLS_MAIN_PLAYLIST:
            case HLS_VIDEO_PLAYLIST:
            case HLS_AUDIO_PLAYLIST:
                // These forms have no builder; they return through the manifest and playlist
                // branches below before the builder is touched.
                responseBuilder = null;
                etag = "S";
                break;
            case DASH_SEGMENT_AUDIO:
                responseBuilder = new MediaRequestDashMediaSegmentResponseBuilder(DashSegmentType.AUDIO, qp.dashSegmentNumber);
                etag = "S";
                break;
            case DASH_SEGMENT_VIDEO:
                responseBuilder = new MediaRequestDashMediaSegmentResponseBuilder(DashSegmentType.VIDEO, qp.dashSegmentNumber);
                etag = "S";
                break;
            case DASH_SEGMENT_INIT_VIDEO:
                responseBuilder = new MediaRequestDashInitSegmentResponseBuilder(DashSegmentType.VIDEO);
                etag = "S";
                break;
            case DASH_SEGMENT_INIT_AUDIO:
                responseBuilder = new MediaRequestDashInitSegmentResponseBuilder(DashSegmentType.AUDIO);
                etag = "S";
                break;
            case DASH_BLANK_SEGMENT_INIT_VIDEO:
                // The blank init segment uses a fixed 0.100 black source, while blank media
                // segments use the requested duration. Both use the provider's media executor.
                source = new BlackSegmentVideoSource(0.100, resourceProvider.getMediaExecutor());
                responseBuilder = new MediaRequestDashInitSegmentResponseBuilder(DashSegmentType.VIDEO);
                etag = "S";
                break;
            case DASH_BLANK_SEGMENT_VIDEO:
                source = new BlackSegmentVideoSource(qp.blankSegmentDuration, resourceProvider.getMediaExecutor());
                responseBuilder = new MediaRequestDashMediaSegmentResponseBuilder(DashSegmentType.VIDEO, qp.dashSegmentNumber);
                etag = "S";
                break;
            case VIDEO_FRAME_TIMES:
                responseBuilder = new MediaRequestFrameTimesResponseBuilder(qp.syncFrameTimesOnly);
                etag = "S";
                break;
            default:
                // Forms with no case here get 501 with a text body naming the form.
                LOG.info("Reject request with unknown form %s", form);
                setResponseError(response, 501, request, session);
                response.getWriter().println("Server doesn't know how to output form '"+form+"'");
                contextResult.completeWithRequestError(String.format("unknown form %s", form));
                return;
        }

        // Only PLAY_AUDIO, WEB_MP4 and WEB_FMP4 set playback, so only they can be throttled. For
        // example, playbackSpeed 2.0 gives an advance rate of 2.6 for PLAY_AUDIO and 2.2 for the
        // MP4 forms, with a start time of 5.0.
        if (playback && qp.throttled) {
            throttleStartTime = 5.0;
            throttleAdvanceRate = qp.playbackSpeed * (form == MediaResourceForm.PLAY_AUDIO ? 1.3 : 1.1);
        }

        // Without caching the tag is dropped, so no 304 is possible and the builder gets a null
        // ETag.
        if (!session.allowCaching()) {
            etag = null;
        }

        if (etag != null) {
            String expectedEtag = request.getHeader("If-None-Match");
            // An exact tag match or "*" gives 304 with the tag and a private two-minute cache, and
            // no media work starts.
            if (expectedEtag != null && (expectedEtag.equals(etag) || expectedEtag.equals("*"))) {
                response.setStatus(304);
                response.addHeader("ETag", etag);
                response.addHeader("Cache-Control", "private, max-age=120");    // 2 minutes
                contextResult.complete();
                return;
            }
        }

        // FULL_RES lifts the size cap to Integer.MAX_VALUE; other qualities use the requested
        // maxDimension.
        ClientCodecParams.Builder clientParamsBuilder = new ClientCodecParams.Builder()
                .setQuality(qp.quality)
                .setMaxDimension(qp.quality == PlayQuality.FULL_RES ? Integer.MAX_VALUE : qp.maxDimension)
                .setForceSquarePixels(true)
                .setAgentString(request.getHeader("User-Agent"))
                .setFramePacking(framePacking)
                .setShortGop(shortGop)
                .setSourceBitrateOptions(codecManager.getSourceBitrateOptions());

        // Every later consumer needs a provider, so a missing one is replaced by a no-op provider.
        if (annotations == null) {
            annotations = new NoopAnnotationProvider(true);
        }

        // Clipping and padding apply to every remaining form, including the black sources built
        // above.
        source = clipAndPadSource(source, qp);

        boolean headOnly = request.getMethod().equals("HEAD");
        // Manifest and playlist requests take over response writing and completion, and no
        // MediaRequest, listener or progress graph is created for them.
        if (form == MediaResourceForm.DASH_MANIFEST) {
            DashManifestRequest r = new DashManifestRequest(contextResult, response, source, annotations, qp, clientParamsBuilder, headOnly);
            r.execute();
            return;

        } else if (form.isHlsPlaylist()) {
            HlsPlaylistType playlistType = form.toHlsPlaylistType();
            HlsPlaylistRequest r = new HlsPlaylistRequest(contextResult, response, source, annotations, qp, headOnly, playlistType);
            r.execute();
            return;
        }

        OutputProgressGraph progress = null;
        // A progress graph is recorded only for multi-JPEG streams on resources that allow play.
        // It replaces any earlier graph on the resource and is what the stats and failure-analysis
        // handlers read later.
        if (resource.allowPlay && responseBuilder instanceof MediaRequestMultiJpegJsonResponseBuilder) {
            progress = new OutputProgressGraph();
            resource.setLastVideoProgressGraph(progress);
        }

        // The same id is given to the builder and to the MediaRequest.
        int id = MediaRequest.getNextId();
        responseBuilder.init(id, contextResult, downloadFilename, etag, headOnly, gzipAllowed, progress);
        // qdiv is added to the builder just before build, so the codec params include it.
        clientParamsBuilder.setQdiv(qp.qdiv);
        final MediaRequest mediaRequest = new MediaRequest(id, executor, codecManager, liveStatsTracker, source, burninProvider, annotations, responseBuilder,
                                                           qp.start, qp.duration, qp.seekMode, qp.exactDuration, qp.audioVideoPassthrough, clientParamsBuilder.build(),
                                                           throttleStartTime, throttleAdvanceRate, contextResult);
        // for throttled streams, keep the session alive by touching it every 15 seconds
        final ScheduledFuture<?> sessionKeepAlive = (throttleAdvanceRate == null) ? null : executor.scheduleAtFixedRate(session::touch, 15000, 15000, TimeUnit.MILLISECONDS);
        // Whether the async context ends by completion, error or timeout, this stops the
        // keep-alive touch and tells the MediaRequest, with a reason naming the event. onComplete
        // fires after normal completion as well.
        contextResult.getAsyncContext().addListener(new AsyncListener() {
            @Override public void onComplete(AsyncEvent e) { if (sessionKeepAlive != null) sessionKeepAlive.cancel(false); mediaRequest.cancelled("by jetty complete"); }
            @Override public void onError(AsyncEvent e) { if (sessionKeepAlive != null) sessionKeepAlive.cancel(false); mediaRequest.cancelled("by jetty error"); }
            @Override public void onTimeout(AsyncEvent e) { if (sessionKeepAlive != null) sessionKeepAlive.cancel(false); mediaRequest.cancelled("by jetty timeout"); }
            @Override public void onStartAsync(AsyncEvent event) {  }
        });

        // With the default of 0 the request starts on the calling thread. Otherwise the start is
        // queued on the single executor after the delay.
        if (SLUG_REQUEST_MS == 0) {
            mediaRequest.start();
        } else {
            executor.schedule(mediaRequest::start, SLUG_REQUEST_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Clipping comes first, and padding wraps the clipped source. For example, clipStart 10 and
     * clipEnd 70 give a 60-second clip starting at 10; then padStart 2 and padEnd 3 add 2 before
     * and 3 after that clip.
     */
    private static RandomAccessVideoSource clipAndPadSource(RandomAccessVideoSource source, MediaRequestQueryParams qp) {
        // 3.1536E07 seconds is one year, the default clip end
        if (qp.clipStart != 0 || qp.clipEnd != 3.1536E07) {
            source = ClippedRandomAccessVideoSource.clip(source, qp.clipStart, qp.clipEnd - qp.clipStart);
        }
        // With both pads at zero no wrapper is created, so an unpadded request gets the clipped or
        // original source itself.
        if (qp.padStart != 0 || qp.padEnd != 0) {
            source = new PaddedRandomAccessVideoSource(source, qp.padStart, qp.padEnd);
        }
        return source;
    }

    /**
     * This is the JSON body of the stats form. outputGraph is the resource's last recorded
     * progress graph, or null if none has been recorded.
     */
    public static class Stats {
        OutputProgressGraph outputGraph;
    }

    /**
     * Writes the stats synchronously with no-cache headers; a write failure is only recorded, and
     * the caller completes the holder.
     */
    private void handleMediaResourceGetStats(HttpServletRequest request, HttpServletResponse response, MediaResource resource, ContextResultHolder result) {
        Stats stats = new Stats();
        stats.outputGraph = resource.getLastVideoProgressGraph();

        response.addHeader("Cache-Control", "no-cache");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        response.setStatus(200);
        try {
            CodecServerGson.GSON.toJson(stats, Stats.class, response.getWriter());
        } catch (IOException e) {
            LOG.info("Error sending stats: %s", e.getMessage());
            result.setClientIOError(e.getMessage());
        }
    }

    /**
     * This is the JSON body of the metadata form: the audio channel count, whether the channel
     * mode varies, and timecode track details when present.
     */
    public static class ResourceMetadataAdto {
        int audioChannelCount;
        boolean dynamicChannelSwitching;
        TimecodeTrackMetadata timecodeTrack;
    }
    
    private void handleMediaResourceMetadataGet(ContextResultHolder contextResult, HttpServletRequest request, HttpServletResponse response, MediaSession session, MediaResource resource) {
        // Both the error branch and the success branch fall through to the single complete call at
        // the end of this callback.
        resource.source.readMetadata(5, (meta, error, flags) -> {
            if (error != null) {
                LOG.info("Error getting stream metadata: %s", error);
                contextResult.setInternalError(error);
                setResponseError(response, 500, request, session);
            } else {
                ResourceMetadataAdto result = new ResourceMetadataAdto();
                // With no audio stream, the count stays 0 and dynamicChannelSwitching stays false.
                if (meta.audio != null) {
                    result.audioChannelCount = meta.audio.channels;
                    // Any channel mode other than NORMAL marks the stream as switching channels; a
                    // null mode counts as not switching.
                    if (meta.audio.channelMode != null && meta.audio.channelMode != AudioStreamChannelMode.NORMAL) {
                        result.dynamicChannelSwitching = true;
                    }
                }
                if (meta.timecodeTrack != null) {
                    // This uses the builder injected by setup, and it runs only when the stream
                    // reports a timecode track.
                    result.timecodeTrack = timecodeTrackMetadataBuilder.build(meta.timecodeTrack);
                }
                response.addHeader("Cache-Control", "no-cache");
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json");
                response.setStatus(200);
                try {
                    response.getWriter().println(CodecServerGson.GSON.toJson(result));
                } catch (IOException e) {
                    contextResult.setClientIOError(e.getMessage());
                }
            }
            contextResult.complete();
        }, contextResult.metrics());
    }

    /**
     * This is the JSON body of the player-metadata form: the display size after crop and
     * transform, the video and B-frame flags, and blank gaps. These fields keep their defaults (0,
     * false, null) when there is no video stream.
     */
    public static class MediaResourcePlayerMetadataAdto {
        public int displayWidth;
        public int displayHeight;
        public boolean hasVideo;
        public boolean hasBframes;
        public List<Gap> gaps;

        /**
         * Start and end are offsets on the clipped and padded timeline, in the same unit as the
         * period durations they are summed from.
         */
        public static class Gap {
            public double start;
            public double end;

            protected Gap() {}

            public Gap(double start, double end) {
                this.start = start;
                this.end = end;
            }
        }
    }

    private void handleMediaResourcePlayerMetadataGet(ContextResultHolder contextResult, MediaRequestQueryParams qp, HttpServletRequest request, HttpServletResponse response, MediaSession session, MediaResource resource, MediaRequestAnnotationProvider annotations) {
        // The same clip and pad as the media forms is applied, so the reported size and gaps match
        // what a player request with these parameters would receive.
        RandomAccessVideoSource source = clipAndPadSource(resource.source, qp);
        // A metadata error completes here; on success, completion moves into the inner periods
        // callback, which completes on both of its own branches.
        source.readMetadata(2, (meta, error, flags) -> {
            if (error != null) {
                LOG.info("Error getting stream metadata: %s", error);
                setResponseError(response, 500, request, session);
                contextResult.setInternalError(error);
                contextResult.complete();
            } else {
                source.readPassthroughManifestPeriods((periods, error2) -> {
                    if (error2 != null) {
                        LOG.info("Error getting stream periods: %s", error2);
                        setResponseError(response, 500, request, session);
                        contextResult.setInternalError(error2);
                    } else {
                        MediaResourcePlayerMetadataAdto result = new MediaResourcePlayerMetadataAdto();
                        VideoStreamMetadata vMeta = meta.video;
                        if (vMeta != null) {
                            // The display size is computed in three steps: the safe frame size,
                            // then the display size from the aspect ratio, then the crop and
                            // transform of the annotation provider, or of a no-op provider if none
                            // was given.
                            MediaRequestAnnotationProvider annotationProvider = annotations != null ? annotations : new NoopAnnotationProvider(true);
                            SimpleTransformMatrix transform = annotationProvider.getCropAndTransform(vMeta.getDefaultTransform()).transform;
                            Dimension displaySize = transform.apply(vMeta.dar.getDisplaySize(vMeta.getSafeFrameSize()));

                            result.displayWidth = displaySize.width;
                            result.displayHeight = displaySize.height;
                            result.hasVideo = true;
                            result.hasBframes = vMeta.reorderedFrames;
                            // Gaps are filled only when video is present; without video the gaps
                            // field stays null.
                            result.gaps = getGapsFromPeriods(periods);
                        }
                        response.addHeader("Cache-Control", "no-cache");
                        response.setCharacterEncoding("UTF-8");
                        response.setContentType("application/json");
                        response.setStatus(200);
                        try {
                            response.getWriter().println(CodecServerGson.GSON.toJson(result));
                        } catch (IOException e) {
                            contextResult.setClientIOError(e.getMessage());
                        }
                    }
                    contextResult.complete();
                }, contextResult.metrics());
            }
        }, contextResult.metrics());
    }

    /**
     * Runs of consecutive BLANK periods merge into one gap whose bounds are summed durations. For
     * example, content 10, blank 2, blank 3, content 5, blank 4 gives gaps [10, 15] and [20, 24],
     * the last one closed after the loop. A null list gives an empty result.
     */
    private List<MediaResourcePlayerMetadataAdto.Gap> getGapsFromPeriods(List<PassthroughPeriod> periods) {
        ArrayList<MediaResourcePlayerMetadataAdto.Gap> result = new ArrayList<>();
        double offset = 0, gapStart = -1;
        if (periods != null) {
            for (PassthroughPeriod period : periods) {
                if (period.type == PassthroughPeriod.PassthroughPeriodType.BLANK) {
                    if (gapStart < 0) {
                        gapStart = offset;
                    }
                } else {
                    if (gapStart >= 0) {
                        result.add(new MediaResourcePlayerMetadataAdto.Gap(gapStart, offset));
                        gapStart = -1;
                    }
                }
                offset += period.duration;
            }
            if (gapStart >= 0) {
                result.add(new MediaResourcePlayerMetadataAdto.Gap(gapStart, offset));
            }
        }
        return result;
    }

    /**
     * These are the verdicts of the failure analysis; UNKNOWN is kept when the data is too thin or
     * neither test in getFailAnalysis matches.
     */
    public enum FailAnalysisResult {
        SLOW_SERVER,
        SLOW_TRANSFER,
        UNKNOWN
    }

    /**
     * Rates are in bytes per second. The server and transfer rates stay 0 when the analysis guard
     * or the time-window checks fail.
     */
    public static class FailAnalysisAdto {
        FailAnalysisResult result;
        long serverBytesPerSecond;
        long streamBytesPerSecond;
        long transferBytesPerSecond;
    }

    /**
     * This is the client's report of a failed transfer, read from the POST body. Entries are
     * expected to be in increasing time and byte order, and timeoutMs is when the client gave up.
     */
    public static class ClientTransferInfoAdto {
        public List<long[]> data;       // [ [msSinceStart, bytesReceivedSoFar], ... ]
        public long timeoutMs;

        public long getTotalTransferred() {
            // Returns the byte count of the last entry, or 0 when there are no entries.
            return (data == null || data.isEmpty()) ? 0 : data.get(data.size() - 1)[1];
        }

        public long getFirstByteReceivedOffsetMs() {
            // When no entry shows a byte received, timeoutMs is returned, which makes the receive
            // window used later zero.
            if (data == null) return timeoutMs;
            for (long[] entry : data) {
                if (entry[1] > 0) return entry[0];
            }
            return timeoutMs;
        }

        /**
         * Finds when the client had received the given byte count, interpolating linearly between
         * the two entries around it. For example, entries [1000, 200000] and [2000, 400000] with a
         * target of 300000 give frac 0.5 and 1500 ms. A null list or a target past the last entry
         * returns timeoutMs.
         */
        public long getTimeOffsetForNumBytes(long transferSlowerThanServerDataOffset) {
            if (data == null) return timeoutMs;

            long[] last = null;
            for (long[] entry : data) {
                if (transferSlowerThanServerDataOffset == entry[1]) {
                    // exact match
                    return entry[0];
                } else if (transferSlowerThanServerDataOffset < entry[1]) {
                    if (last == null || last[1] >= entry[1]) {
                        // shouldn't happen, as data should be monotonic
                        return entry[0];
                    }
                    // interpolate exact time value
                    double frac = (transferSlowerThanServerDataOffset - last[1]) / (double) (entry[1] - last[1]);
                    return (long) (last[0] * (1 - frac) + entry[0] * frac);
                } else {
                    last = entry;
                }
            }

            // we ran past the last value; shouldn't happen
            return timeoutMs;
        }
    }
    
    /** Analyses a client transfer failure **/
    private void handleMediaResourceFailAnalysis(HttpServletRequest request, HttpServletResponse response, MediaSession session, MediaResource resource,
                                                 ContextResultHolder contextResult) {
        try {
            // Gson returns null for an empty body, so that case and a missing or non-positive
            // timeoutMs are all turned into exceptions handled by the catch below.
            ClientTransferInfoAdto clientInfo = CodecServerGson.GSON.fromJson(request.getReader(), ClientTransferInfoAdto.class);
            if (clientInfo == null) throw new IOException("Client info missing");
            if (clientInfo.timeoutMs <= 0) throw new IOException("timeoutMs not provided");

            FailAnalysisAdto result = getFailAnalysis(clientInfo, resource.getLastVideoProgressGraph());

            response.addHeader("Cache-Control", "no-cache");
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setStatus(200);
            CodecServerGson.GSON.toJson(result, FailAnalysisAdto.class, response.getWriter());
            
        } catch (Throwable e) {
            LOG.info("Error performing fail analysis: %s", e.getMessage());
            setResponseError(response, 400, request, session);
            contextResult.setRequestError(e.getMessage());
        }
    }

    /**
     * Compares server progress with the client's transfer report. The client rate is scaled by the
     * graph's compression ratio so it can be compared with the server rate, which the code notes
     * as uncompressed.
     */
    private FailAnalysisAdto getFailAnalysis(ClientTransferInfoAdto clientInfo, OutputProgressGraph graph) {
        FailAnalysisAdto result = new FailAnalysisAdto();
        result.result = FailAnalysisResult.UNKNOWN;
        long clientReceivedBytes = clientInfo.getTotalTransferred();
        long totalGeneratedBytes = graph != null ? graph.getTotalGeneratedUncompressedBytes() : 0;

        // With no graph, or with nothing received or generated, all rates stay 0 and the result
        // stays UNKNOWN.
        if (graph != null && clientReceivedBytes > 0 && totalGeneratedBytes > 0) {
            long generationTimeMs = graph.getTotalGenerationTimeMs();
            double compressionRatio = graph.getCompressionRatio();
            long firstByteReceivedTimeMs = clientInfo.getFirstByteReceivedOffsetMs();

            result.serverBytesPerSecond = graph.getServerBytesPerSecond();      // uncompressed bps

            long transferSlowerThanServerDataOffset = graph.getClientSlowerThanServerDataOffset();
            // This branch runs when the client fell behind the server before half the generated
            // data and then received over 100000 more bytes. For example, 1000000 received, an
            // offset of 200000 reached at 2000 ms, a timeout of 10000 and a ratio of 1 give 800000
            // bytes over 8000 ms, which is 100000 bytes per second.
            if (transferSlowerThanServerDataOffset < (totalGeneratedBytes >> 1) && clientReceivedBytes > transferSlowerThanServerDataOffset +100000) {
                // server runs faster than transfer, over large portion of data
                long bytesReceivedAfterOffset = clientReceivedBytes - transferSlowerThanServerDataOffset;
                long msReceivingAfterOffset = clientInfo.timeoutMs - clientInfo.getTimeOffsetForNumBytes(transferSlowerThanServerDataOffset);
                // The 100 ms minimum window keeps very short spans from producing huge rates or
                // dividing by zero; below it the rate stays 0.
                if (msReceivingAfterOffset > 100) {
                    result.transferBytesPerSecond = (long) (bytesReceivedAfterOffset * 1000.0 * compressionRatio / msReceivingAfterOffset);
                }
            } else {
                // transfer runs faster than server, or they are equivalent
                if (clientInfo.timeoutMs - firstByteReceivedTimeMs > 100) {
                    // Here the rate covers all received bytes over the time from the first byte to
                    // the timeout.
                    result.transferBytesPerSecond = (long) (clientReceivedBytes * 1000.0 * compressionRatio / (clientInfo.timeoutMs - firstByteReceivedTimeMs));
                }
            }

            result.streamBytesPerSecond = graph.getStreamBytesPerSecond();

            LOG.info("failAnalysis: gentime:%s timeout:%s genb: %s tstsdo:%s, msc:%s", generationTimeMs, clientInfo.timeoutMs, totalGeneratedBytes, transferSlowerThanServerDataOffset, graph.getMsCovered());
            // With a timeout of 10000, a generation time above 5000 gives SLOW_SERVER. Otherwise
            // SLOW_TRANSFER is chosen if the client fell behind before half the data or generation
            // took under 2500 ms (integer division); failing both, the result stays UNKNOWN.
            if (generationTimeMs > clientInfo.timeoutMs / 2) {
                result.result = FailAnalysisResult.SLOW_SERVER;
            } else if (transferSlowerThanServerDataOffset < (totalGeneratedBytes >> 1) || generationTimeMs < clientInfo.timeoutMs / 4) {
                result.result = FailAnalysisResult.SLOW_TRANSFER;
            }
        }
        return result;
    }

    /**
     * The first gzip or "*" entry across all Accept-Encoding headers decides. For example, "gzip"
     * and "*;q=0.5" give true, while "br, gzip;q=0" and a malformed q value give false. Entries
     * after the first match are never read, so "gzip;q=0, *" gives false.
     */
    private boolean headerContainsAcceptEncodingGzip(HttpServletRequest request) {
        Enumeration<String> accepted = request.getHeaders("Accept-Encoding");
        while (accepted.hasMoreElements()) {
            String headerValue = accepted.nextElement();
            for (String bit: headerValue.split(",")) {
                String qbits[] = bit.split(";\\s*q=");
                String encoding = qbits[0].trim();
                if ("gzip".equals(encoding) || "*".equals(encoding)) {
                    try {
                        return qbits.length == 1 || (qbits.length == 2 && Double.parseDouble(qbits[1].trim()) > 0.00001);
                    } catch (NumberFormatException e) {
                        return false;   // invalid q value
                    }
                }
            }
        }

        return false;
    }

    /**
     * The status is set first, then the CORS headers with the error flag, which lets a request
     * with no session and no Origin use the provider's error origin.
     */
    private void setResponseError(HttpServletResponse response, int statusError, HttpServletRequest request, MediaSession session) {
        response.setStatus(statusError);
        setResponseAllowedOrigin(response, request, true, session);
    }

    /**
     * The origin comes from the session when one is known; otherwise it is the request's Origin
     * header, or for errors without an Origin, the provider's error origin. When no origin is
     * found, no CORS headers are set.
     */
    private void setResponseAllowedOrigin(HttpServletResponse response, HttpServletRequest request, boolean isError, MediaSession session) {
        // Returning early here keeps the origin chosen by the first call, so the error path after
        // the call at the top of handleMediaResourceFormRequest2 never overwrites it.
        if (response.containsHeader("Access-Control-Allow-Origin")) {
            return;
        }
        String allowOrigin;
        if (session != null) {
            allowOrigin = session.getOrigin();
        } else {
            allowOrigin = request.getHeader("Origin");
            if (allowOrigin == null && isError) {
                allowOrigin = resourceProvider.getErrorAllowOrigin();
            }
        }
        if (allowOrigin != null) {
            response.setHeader("Access-Control-Allow-Origin", allowOrigin);
            String reqHdrs = NetworkHelper.validateHeader(request.getHeader("Access-Control-Request-Headers"));
            response.setHeader("Access-Control-Allow-Headers", reqHdrs);
            if (resourceProvider.requireCookies()) {
                response.setHeader("Access-Control-Allow-Credentials", "true");
            }
        }
    }

    /**
     * This is used only for grid verification; it allows any origin and writes the message as
     * text/plain. Write failures are ignored, so the status stays set even if the body is not
     * sent.
     */
    private static void sendResponse(HttpServletRequest req, HttpServletResponse resp, int status, String message, boolean allowAllOrigins) {
        if (allowAllOrigins) {
            resp.addHeader("Access-Control-Allow-Origin", "*");
            String reqHdrs = NetworkHelper.validateHeader(req.getHeader("Access-Control-Request-Headers"));
            if (reqHdrs != null) {
                resp.addHeader("Access-Control-Allow-Headers", reqHdrs);
            }
        }
        resp.setStatus(status);
        if (message != null) {
            resp.setContentType("text/plain");
            try {
                resp.getWriter().println(message);
            } catch (IOException ignored) {
            }
        }
    }
}
