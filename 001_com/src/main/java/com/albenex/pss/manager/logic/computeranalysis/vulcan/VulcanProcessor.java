/*
 * Sends a stored video to a remote tracking service over HTTPS, using a certificate and key loaded
 * from configured paths, and turns the returned per-frame detections into JSON keyed by display
 * time. start checks the settings, gets a share link for the video and hands a background task to
 * a three-thread pool. That task creates a job, polls its status about every ten seconds for up to
 * an hour, collects the detections, reads frame size and display times from the local copy of the
 * input file, and rescales the boxes. The result field, guarded by lock, starts as an in-progress
 * placeholder and is replaced once by setResult with JSON or a failure. Callers poll it through
 * getResult.
 */
package com.albenex.pss.manager.logic.computeranalysis.vulcan;

import com.albenex.pss.manager.logic.computeranalysis.aws.AWSAnalysisProcessor;
import com.albenex.pss.manager.logic.computeranalysis.aws.AWSAnalysisServiceManager;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.stream.MediaServerAsyncFileChannel;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.mediaserver.video.SynchronousRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.CertUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.client.util.FormRequestContent;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;


public class VulcanProcessor extends AWSAnalysisProcessor {

    private static final Log LOG = Log.makeLog();
    private static Gson GSON = MetadataGsonBuilder.createWebApiGson(false);

    /**
     * Positions inside each detection list. The values at these four positions are pixel amounts
     * rescaled into fractions of the frame size; position 0 is left as received.
     */
    private static final int DETECTION_X = 1;
    private static final int DETECTION_Y = 2;
    private static final int DETECTION_WIDTH = 3;
    private static final int DETECTION_HEIGHT = 4;

    /**
     * Target gap between the start of one status request and the start of the next. The wait is
     * shortened by however long the request itself took.
     */
    private static final long POLL_INTERVAL_MS = 10000;
    private static final long ABANDON_AFTER_MINUTES = 60;

    private VideoFile inputFile;
    private Logic logic;
    /**
     * Guards result, which setResult replaces on the fetch thread and getResult reads on caller
     * threads.
     */
    private Object lock = new Object();
    /**
     * Null until start runs. After that it always holds a VulcanFetchResult, which is replaced
     * whole rather than changed in place.
     */
    private VulcanFetchResult result;

    /**
     * The bucket and video name go to the superclass, whose video field start uses to get a share
     * link. inputFile is read locally later for frame times and frame size.
     */
    public VulcanProcessor(AWSAnalysisServiceManager manager, String bucket, String videoToAnalyse, VideoFile inputFile, Logic logic) {
        super(manager, null, bucket, videoToAnalyse);
        this.inputFile = inputFile;
        this.logic = logic;
    }

    @Override
    public void start() {
        // Set before any check, so a caller polling getResult sees IN_PROGRESS rather than null
        // while the job runs.
        result = new VulcanFetchResult();
        try {
            String vulcanServiceApi = logic.getInitSettings().getVulcanServiceEndpoint();
            String certPath = logic.getInitSettings().getVulcanServiceCertPath();
            String keyPath = logic.getInitSettings().getVulcanServiceKeyPath();
            // A missing setting throws Error. The catch below turns it into a FAILED result, so
            // start itself never throws.
            if (StringUtil.isEmpty(vulcanServiceApi)) {
                throw new Error("Missing init setting vulcan.service.endpoint");
            }
            if (StringUtil.isEmpty(certPath)) {
                throw new Error("Missing init setting vulcan.service.certPath");
            }
            if (StringUtil.isEmpty(keyPath)) {
                throw new Error("Missing init setting vulcan.service.keyPath");
            }
            // Only this URL is sent to the service, not the file itself.
            String shareUrl = manager.getShareUrl(video.bucket(), video.name());
            if (shareUrl == null) {
                throw new Error("Can't create share link for target video");
            }

            // The same pool runs the fetch task and is also handed to the HTTP client for its own
            // work. The task shuts the pool down when it finishes.
            Executor executor = initExecutor();
            executor.execute(new VulcanFetch(logic, vulcanServiceApi, certPath, keyPath, shareUrl, inputFile, executor));
        }
        catch (Throwable t) {
            LOG.error(t, "Error during Vulcan API call");
            setResult(null, t);
        }
    }

    @Override
    public Result getResult(String nextToken) {
        synchronized (lock) {
            return result;
        }
    }

    /**
     * A VulcanFail is unwrapped to the Error that fail built, so that Error's message becomes the
     * status message. Any other throwable is wrapped in a generic Error. With t null and content
     * set, the result becomes SUCCEEDED.
     */
    private void setResult(String content, Throwable t) {
        if (t instanceof VulcanFail) {
            t = t.getCause();
        }
        else {
            if (t != null) {
                t = new Error("Error during Vulcan Processing", t);
            }
        }

        synchronized (lock) {
            result = new VulcanFetchResult(content, t);
        }
    }

    private static ScheduledExecutorService initExecutor() {
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("vulcan_service_client", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);

        return Executors.newScheduledThreadPool(3, poolThreadFactory);
    }

    private class VulcanFetch implements Runnable {

        private final Logic logic;
        private final String vulcanServiceEndpoint;
        private final String certPath;
        private final String keyPath;
        private final String shareUrl;
        private final VideoFile inputFile;
        private final Executor executor;

        public VulcanFetch(Logic logic,
                           String vulcanServiceApi,
                           String certPath,
                           String keyPath,
                           String shareUrl,
                           VideoFile inputFile,
                           Executor executor) {
            this.logic = logic;
            this.vulcanServiceEndpoint = vulcanServiceApi;
            this.certPath = certPath;
            this.keyPath = keyPath;
            this.shareUrl = shareUrl;
            this.inputFile = inputFile;
            this.executor = executor;
        }

        @Override
        public void run() {

            // Declared outside the try so the finally block can stop whatever client was started.
            HttpClient client = null;
            try {

                client = initHttpClient(certPath, keyPath, executor);
                Fields fields;
                Request request;

                // Create job
                fields = new Fields();
                fields.add("videoUrl", shareUrl);
                // The first step posts the share URL as a form field to /track and requires a
                // jobID in the reply.
                request = client.POST(vulcanServiceEndpoint + "/track")
                                .body(new FormRequestContent(fields));

                String currentTask = "Create Vulcan Job";
                VulcanCreateJobResponseAdto createJobResponse = postVulcanRequest(request, VulcanCreateJobResponseAdto.class, currentTask);

                if (StringUtil.isEmpty(createJobResponse.jobID)) {
                    throw fail(currentTask + " - Server response didn't include a jobID");
                }

                // Watch status until job complete
                currentTask = "Get Job Status";
                String jobStatusUri = vulcanServiceEndpoint + "/check_status";
                long startTime = System.currentTimeMillis();
                // Start plus 3,600,000 ms, which is one hour. It is checked only after a WORKING
                // or QUEUED reply, so a slow final request can run past it.
                long abandonTime = startTime + (60 * 60 * 1000);
                boolean fetched = false;

                while (fetched == false) {

                    fields = new Fields();
                    fields.add("jobID", createJobResponse.jobID);
                    request = client.POST(jobStatusUri)
                                    .body(new FormRequestContent(fields));

                    // Taken before the request so the sleep below subtracts the request time. A
                    // request started at t and answered at t+3000 ms leads to a 7000 ms sleep. A
                    // request that took over 10000 ms is followed at once by the next poll.
                    long pollTime = System.currentTimeMillis();

                    VulcanJobStatusResponseAdto statusResponse = postVulcanRequest(request, VulcanJobStatusResponseAdto.class, currentTask);

                    if (statusResponse.jobDetails == null) {
                        throw fail(currentTask + " - Status response has no job details.");
                    }
                    String status = statusResponse.jobDetails.status;
                    if (StringUtil.isEmpty(status)) {
                        throw fail(currentTask + " - Status response details have no status.");
                    }

                    // Only WORKING and QUEUED keep polling. COMPLETE leaves the loop, and any
                    // other status aborts the job.
                    if ((status.equals("WORKING") || (status.equals("QUEUED")))) {
                        long now = System.currentTimeMillis();
                        if (now >= abandonTime) {
                            throw fail(currentTask + " - Abandoned after 60 minutes.");
                        }
                        long timeToNextPoll = (pollTime + POLL_INTERVAL_MS) - now;
                        if (timeToNextPoll > 0) {
                            // An interrupt cuts the sleep short. The flag is restored and the loop
                            // goes on to the next status request instead of exiting.
                            try {
                                Thread.sleep(timeToNextPoll);
                            }
                            catch (InterruptedException x) {
                                // Allow Thread to die.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                    else if (status.equals("COMPLETE")) {
                        fetched = true;
                    }
                    else {
                        throw fail(currentTask + " - Unrecognised status " + status + " - abandoning.");
                    }
                }

                // Fetch results
                String jobCollectUri = vulcanServiceEndpoint + "/collect";

                fields = new Fields();
                fields.add("jobID", createJobResponse.jobID);

                request = client.POST(jobCollectUri)
                                .body(new FormRequestContent(fields));

                // The reply is read loosely as a map from frame-number strings to lists of
                // detections. Gson turns untyped JSON arrays into ArrayList and numbers into
                // Double, which is what allows the in-place remove/add below.
                Map<String, List<List<Double>>> vulcanFrameSets = postVulcanRequest(request, Map.class, currentTask);

                // Runs only after the job completes. It reads the local input file to get frame
                // size and sorted display times.
                VulcanResourceInfo resourceInfo = fetchResourceInfo(logic, inputFile);

                // Insertion-ordered, so the output keeps the order in which the collected map is
                // iterated.
                Map<String,List<List<Double>>> fixedFrameSets = new LinkedHashMap<String,List<List<Double>>>();

                vulcanFrameSets.forEach((frameId, entrySet) -> {

                    // A key that is not an integer throws NumberFormatException, which the outer
                    // catch turns into a FAILED result.
                    int frameIndex = Integer.parseInt(frameId);
                    // Frame numbers at or beyond the count of locally read frames have no display
                    // time and are dropped.
                    if (frameIndex < resourceInfo.ptsValues.size()) {

                        // Each remove/add pair replaces the value at the same index with that
                        // value divided by a frame dimension. For example, x 960 in a 1920-wide
                        // frame becomes 0.5. The Double operand makes this a floating-point
                        // division. An entry shorter than five elements throws, which fails the
                        // job.
                        for (List<Double> entry : entrySet) {

                            // Normalise...
                            entry.add(DETECTION_X, entry.remove(DETECTION_X) / resourceInfo.width);
                            entry.add(DETECTION_Y, entry.remove(DETECTION_Y) / resourceInfo.height);
                            entry.add(DETECTION_WIDTH, entry.remove(DETECTION_WIDTH) / resourceInfo.width);
                            entry.add(DETECTION_HEIGHT, entry.remove(DETECTION_HEIGHT) / resourceInfo.height);

                        }

                        // Replaces the frame-number key with its display time as a string. With
                        // sorted times [0.0, 0.04, 0.08], frame "2" becomes key "0.08".
                        double pts = resourceInfo.ptsValues.get(frameIndex);
                        fixedFrameSets.put("" + pts, entrySet);

                    }

                });

                String fixedJson = GSON.toJson(fixedFrameSets);
                LOG.info("Fixed response: " + fixedJson);

                // Calls the outer instance's setResult, which publishes the JSON under lock.
                VulcanProcessor.this.setResult(fixedJson, null);

            }
            catch (Throwable t) {
                // A failure in any step, including one thrown from the lambda, ends here as a
                // FAILED result.
                VulcanProcessor.this.setResult(null, t);
                if (t instanceof InterruptedException) {
                    // Allow Thread to die.
                    Thread.currentThread().interrupt();
                }
            }
            finally {
                if (client != null) {
                    try {
                        client.stop();
                    }
                    catch (Throwable x) {
                        LOG.error(x, "Error stopping Vulcan HTTP client");
                    }
                }
                // The client runs on this pool, so the pool is shut down only after the client has
                // been stopped.
                if (executor instanceof ExecutorService) {
                    ((ExecutorService) executor).shutdown();
                }
            }
        }
    }

    /**
     * Returns rather than throws, so callers write throw fail(...) and the compiler sees the
     * branch end.
     */
    private static VulcanFail fail(String errorMessage) {
        return fail(errorMessage, null);
    }

    private static VulcanFail fail(String errorMessage, Throwable t) {
        // An existing VulcanFail is passed through unchanged, so a specific message from a deeper
        // call, such as the missing-file error in fetchResourceInfo, is not buried under a generic
        // one.
        if (t instanceof VulcanFail) {
            return (VulcanFail) t;
        }
        return new VulcanFail(new Error(errorMessage, t));
    }

    /**
     * Both files must exist as regular files before their bytes are read. The returned client is
     * already started, and the caller must stop it.
     */
    private static HttpClient initHttpClient(String certPath, String keyPath, Executor executor) throws Exception {
        File certFile = new File(certPath);
        if (!certFile.isFile()) {
            throw fail("Cannot find expected Vulcan Service Cert file at " + certFile.getAbsolutePath());
        }

        File keyFile = new File(keyPath);
        if (!keyFile.isFile()) {
            throw fail("Cannot find expected Vulcan Service Key file at " + keyFile.getAbsolutePath());
        }

        // Set up cert/key
        byte[] cert = IoUtil.readFile(certFile);
        byte[] key = CertUtil.loadKeyFileBytes(keyFile);
        SslContextFactory.Client factory = CertUtil.createSslContextFactory("vulcan", cert, key);
        ClientConnector clientConnector = new ClientConnector();
        // A single selector, since the fetch task sends its requests one at a time.
        clientConnector.setSelectors(1);
        clientConnector.setSslContextFactory(factory);
        HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
        HttpClient client = new HttpClient(transport);

        // HTTP client work runs on the caller's pool rather than on a pool of its own.
        client.setExecutor(executor);

        client.start();
        return client;
    }

    /**
     * Sends the request and blocks until the reply arrives, then reads the body as a string and
     * parses it into responseClass with Gson.
     */
    private static <T> T postVulcanRequest(Request request, Class<T> responseClass, String description) throws VulcanFail {
        ContentResponse createResponse;
        try {
            createResponse = request.send();
        }
        catch (Throwable t) {
            throw fail("Error: " + description + " - sending request.", t);
        }

        if (createResponse == null) {
            throw fail("Error: " + description + " - no response.");
        }

        String response = createResponse.getContentAsString();
        int status = createResponse.getStatus();

        // Both 200 and 202 count as success. The full body is logged here, but only the status
        // code goes into the failure message.
        if (status != 200 && status != 202) {
            String errorMsg = "Error: " + description + " Vulcan returned status code=" + status + ", response=" + response;
            LOG.error(errorMsg);
            throw fail("Error: " + description + " Vulcan returned status code=" + status);
        }

        if (StringUtil.isEmpty(response)) {
            throw fail("Error: " + description + " Vulcan returned empty response");
        }

        try {
            return GSON.fromJson(response, responseClass);
        }
        catch (Throwable t) {
            // The parse error is not attached as a cause.
            throw fail("Error: " + description + " - unable to parse response from Vulcan.");
        }
    }

    /**
     * Reads the stored input file directly to get the frame size and every frame's display time.
     * These are needed to map the service's frame numbers and pixel boxes.
     */
    private static VulcanResourceInfo fetchResourceInfo(Logic logic, VideoFile inputFile) throws VulcanFail {
        VulcanResourceInfo info = new VulcanResourceInfo();

        // Multi-file inputs are rejected before any file is locked.
        if (inputFile.isMultiFile()) {
            throw fail("Vulcan analysis unsupported for multifile video");
        }

        try {

            try (LockedFileStoreFile fileStoreFile = logic.getLockedFileStoreFile(inputFile)) {
                // Nested try-with-resources: the temp access is closed before the locked file, and
                // both close whether extraction ends normally or throws.
                try (FileStoreTempAccess tmpFile = fileStoreFile.getTempAccessTakingLock()) {

                    File file = tmpFile.getLocalFile();
                    LOG.info("Extract frames from " + file.getAbsolutePath());
                    // Single-thread pool backing the async file channel. It is shut down in the
                    // finally block below even if reading fails.
                    ExecutorService executor = ThreadUtil.newSingleThreadExecutor("t", 0);
                    try {
                        if (file.exists() == false) {
                            throw fail("Error, file doesn't exist: " + file.getAbsolutePath());
                        }

                        MediaServerStream mss = new MediaServerAsyncFileChannel(file.toPath(), executor);
                        try (Mp4FileVideoSource src = new Mp4FileVideoSource(mss, new VideoSourceExternalMetadata(System.currentTimeMillis(), file.length()), null)) {

                            SynchronousRandomAccessVideoSource acc = new SynchronousRandomAccessVideoSource(src, logic.getInitSettings().getFrameReadTimeoutSeconds());

                            VideoStreamMetadata videoInfo = acc.readMetadata(2, null).getVideoMetadata();
                            // Without video metadata, width and height keep their default of 0.
                            if (videoInfo != null) {
                                info.width = videoInfo.getSafeFrameSize().width;
                                info.height = videoInfo.getSafeFrameSize().height;
                            }
                            LOG.info("VideoInfo: size=" + info.width + "x" + info.height);

                            // Iterates frames until next returns null, collecting each frame's
                            // display time.
                            SynchronousRandomAccessVideoSource.FrameIterator it = acc.readFrames(0, Integer.MAX_VALUE, 0, (double) 365 * 24 * 60 * 60, 258, 0, null);
                            while (true) {
                                SynchronousRandomAccessVideoSource.FrameInfo finf = it.next();
                                if (finf == null) {
                                    break;
                                }
                                info.ptsValues.add(finf.displayTime);
                            }
                            // Sorted ascending, so index n is the nth earliest display time; frame
                            // numbers from the service are looked up by this index.
                            info.ptsValues.sort((d1, d2) -> Double.compare(d1, d2));
                        }
                        return info;
                    }
                    finally {
                        executor.shutdownNow();
                    }
                }
            }
        }
        catch (Throwable t) {
            // Every failure is logged here, including a VulcanFail thrown above. fail passes a
            // VulcanFail through unchanged and wraps anything else under "Frame Time Fetch
            // Failed".
            LOG.error(t, "Unable to extract frame times");
            if (t instanceof InterruptedException) {
                // Allow Thread to die.
                Thread.currentThread().interrupt();
            }
            throw fail("Frame Time Fetch Failed", t);
        }
    }

    /**
     * Holds the output of fetchResourceInfo: frame size in pixels and display times sorted
     * ascending.
     */
    private static class VulcanResourceInfo {
        List<Double> ptsValues = new ArrayList<>();
        int width;
        int height;
    }

    /**
     * Snapshot of the job state. A set failure means FAILED; otherwise set content means
     * SUCCEEDED; both null means IN_PROGRESS.
     */
    private static class VulcanFetchResult implements Result {

        private final String content;
        private final Throwable failure;

        public VulcanFetchResult() {
            this(null, null);
        }

        public VulcanFetchResult(String content, Throwable failure) {
            this.content = content;
            this.failure = failure;
        }

        @Override
        public String getStatus() {
            if (failure != null) {
                return "FAILED";
            }

            if (content != null) {
                return "SUCCEEDED";
            }

            return "IN_PROGRESS";
        }

        @Override
        public String getNextToken() {
            // Always null, because the whole result comes as a single page.
            return null;
        }

        @Override
        public String getStatusMessage() {
            return failure.getMessage();
        }

        @Override
        public List<?> getData() {
            // A one-element list holding the JSON string.
            return Arrays.asList(content);
        }
    }

    /**
     * Checked wrapper that marks errors raised by this class with their own message. setResult and
     * fail use it to tell these apart from unexpected throwables.
     */
    private static class VulcanFail extends Exception {

        private static final long serialVersionUID = 8064379056653660582L;

        public VulcanFail(Throwable t) {
            super(t);
        }
    }

    /**
     * Gson target. Its field name must match the JSON key in the create reply.
     */
    private static class VulcanCreateJobResponseAdto {
        String jobID;
    }

    /**
     * For the status reply, jobDetails.status is read, and the absence of either fails the job.
     */
    private static class VulcanJobStatusResponseAdto {
        VulcanJobAdto jobDetails;
    }

    private static class VulcanJobAdto {
        String status;
    }
}
