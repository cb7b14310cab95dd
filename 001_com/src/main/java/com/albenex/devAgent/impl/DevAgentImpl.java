package com.albenex.devAgent.impl;

import com.albenex.devAgent.DevAgent;
import com.albenex.devAgent.DevAgentAdditionalCommandHandler;
import com.albenex.devAgent.DevAgentAttachmentListener;
import com.albenex.devAgent.DevAgentClockDiscrepancyListener;
import com.albenex.devAgent.DevAgentConfig;
import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentDeviceListener;
import com.albenex.devAgent.DevAgentDeviceSetupConfig;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentHttpClient;
import com.albenex.devAgent.DevAgentHttpClient.HttpRequest;
import com.albenex.devAgent.DevAgentHttpClient.HttpRequestListener;
import com.albenex.devAgent.DevAgentListener;
import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgent.InputStreamWithLength;
import com.albenex.devAgent.impl.dto.CreateFeedResponseDto;
import com.albenex.devAgent.impl.dto.CreateSubscriptionResponseDto;
import com.albenex.devAgent.impl.dto.ExternalAgentCapability;
import com.albenex.devAgent.impl.dto.ExternalAgentChallengeDto;
import com.albenex.devAgent.impl.dto.ExternalAgentChallengeResponseDto;
import com.albenex.devAgent.impl.dto.ExternalAgentClockSyncDto;
import com.albenex.devAgent.impl.dto.ExternalAgentCommandDto;
import com.albenex.devAgent.impl.dto.ExternalAgentCommandResponseDto;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceStatus;
import com.albenex.devAgent.impl.dto.ExternalAgentDto;
import com.albenex.devAgent.impl.dto.ExternalAgentStatusDto;
import com.albenex.devAgent.impl.dto.ExternalAgentSubscriptionDto;
import com.albenex.devAgent.impl.dto.FeedEventDto;
import com.albenex.devAgent.impl.dto.FeedEventSetDto;
import com.albenex.devAgent.impl.dto.KeyDto;
import com.albenex.devAgent.impl.dto.LoginResponseDto;
import com.albenex.devAgent.impl.dto.RegisterResponseDto;
import com.albenex.devAgent.impl.dto.ServerApiCapability;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This is the implementation of DevAgent.
 * <p>
 * The agent works by maintaining a long-poll HTTP GET request to the server
 * ("getCmds"), and sending HTTP POST requests for device work and status
 * updates ("sendStatus").
 * <p>
 * The subscription to events uses the "feed" endpoints:
 * <p>
 * <ul>
 * <li>POST/api/feeds to create a feed.
 * <li>POST/api/external/subscribe to register us as an external processor for
 * the feed.
 * <li>GET/api-feeds to poll for events.
 * </ul>
 * <p>
 * <b>Threading:</b> HTTP completions and retry timers are handled on the
 * executor passed to the constructor, synchronized on this agent.
 */
public class DevAgentImpl implements DevAgent {
    /** Base of all API URLs */
    private static final String API_URL = "/api";
    /** Relative endpoint to get auth token (POST) */
    private static final String AUTH_URL = "/api/account/auth";
    /** Relative endpoint for feed operations (POST) */
    private static final String FEED_URL = "/api/feeds";
    /** Relative endpoint for external device functions */
    private static final String RESOURCE_URL = "/api/external";
    /** Relative endpoint for external device REGISTER operations (POST) */
    private static final String REGISTER_URL = "/api/external/register";
    /**
     * Relative endpoint for external device SUBSCRIBE operations (POST)
     */
    private static final String SUBSCRIBE_URL = "/api/external/subscribe";
    /**
     * Relative endpoint for external device STATUS operations (POST)
     */
    private static final String STATUS_URL = "/api/external/status";
    /**
     * Relative endpoint for external device AUTH CHALLENGE operations (POST)
     */
    private static final String AUTH_CHALLENGE_URL = "/api/external/serverauth";
    /**
     * Relative endpoint to fetch Firmware images
     */
    private static final String FIRMWARE_URL = "/api/external/firmware";
    /** Relative endpoint for touch assign scans */
    private static final String TOUCH_ASSIGN_URL = "/api/external/touchAssignScan";
    /** Relative endpoint for event feed polling */
    private static final String API_FEEDS_URL_FORMAT = "/api-feeds/%s/events/%s";
    /** Relative endpoint for clock sync */
    private static final String CLOCK_SYNC_URL = "/api/time/sync";
    /** Timeout for normal requests */
    private static final int REQUEST_TIMEOUT_MS = 10000;
    /**
     * Timeout for the command long-poll
     */
    private static final int GET_CMDS_LONG_POLL_TIMEOUT_MS = 70000;
    /** Retry timeout is never longer than this */
    private static final int RETRY_TIMEOUT_MAX_MS = 10000;
    /** Initial reattempt delay */
    private static final int RETRY_TIMEOUT_INITIAL_MS = 1;
    /** Backoff between requests */
    private static final int RETRY_TIMEOUT_BACKOFF_MS = 1000;

    /**
     * Desired clock sync latency (if less than this, then that is the best)
     */
    private static final int CLOCK_SYNC_DESIRED_LATENCY_MS = 100;

    /**
     * Required clock sync latency - (if there is never a result better than
     * this, then no discrepancy is reported)
     */
    private static final int CLOCK_SYNC_REQUIRED_LATENCY_MS = 5000;

    /** Maximum number of clock sync attempts */
    private static final int MAX_CLOCK_SYNC_ATTEMPTS = 3;

    /** State */
    private enum State {
        /**
         * Initial state before start() is called, or after stop()
         */
        STOPPED,

        /**
         * All startup has been halted due to an error in the configuration
         * provided to configure().
         */
        CONFIG_ERROR,

        /**
         * waiting for the retry timer
         */
        WAITING_A_BIT,

        /**
         * sending auth request or waiting for response
         */
        LOGGING_IN,

        /**
         * Sending initial auth requests for registered devices or waiting for
         * responses
         */
        DEVICE_AUTH,

        /**
         * Registering with server (POST/api/external/register)
         */
        REGISTERING,

        /**
         * Creating a feed (POST "/api/feeds")
         */
        CREATING_FEED,

        /**
         * Oustanding subscribe (POST/api/external/subscribe)
         */
        SUBSCRIBING,

        /**
         * long-poll GET request (/api-feeds)
         */
        GETTING_COMMANDS

    }

    /** Status requests state */
    private enum ServerRequestState {
        /** Devices are disconnected */
        STOPPED,
        /** Awaiting work or Status */
        IDLE,
        /** Request in progress */
        BUSY

    }

    /**
     * Typesafe HTTP response listener
     *
     * @param <T> response data type
     */
    private interface ResponseListener<T> {

        /**
         * Called on receipt of a response.
         * <p>
         * The implementation should throw an exception if it detects any of the
         * following:
         * <ul>
         * <li>The response data was not in the expected format. See "status" to
         * determine whether this is a valid HTTP error status.
         * <li>The response indicated an error, and does not contain error
         * data.
         * </ul>
         *
         * @param status HTTP status code
         * @param data response data or null
         * @throws Throwable if the response is an error (as defined above).
         */
        void handleResponse(int status, T data) throws Throwable;
    }

    /**
     * Like ResponseListener, but the callback is only made on success
     */
    private interface SuccessfulResponseListener<T> {

        /**
         * Called on receipt of a successful response.
         * <p>
         * The implementation should throw an exception if the response data
         * was not in the expected format or indicated an error.
         *
         * @param data response data
         * @throws Throwable if the response is an error (as defined above).
         */
        void handleResponse(T data) throws Throwable;
    }

    /** executor for all internal functions to run on */
    final ScheduledExecutorService executor;

    /** Logger */
    private final DevAgentLogger log;

    /** Listener set once via the constructor */
    private final DevAgentListener listener;

    /** Current state */
    private State state = State.STOPPED;

    /** State of the server request sequence */
    private ServerRequestState serverReqState = ServerRequestState.STOPPED;

    /** Server configuration set via configure() */
    private DevAgentConfig config;

    /** HTTP client provided via configure() */
    private DevAgentHttpClient httpClient;

    /** active HTTP request or null */
    private HttpRequest httpRequest;

    private HttpRequest httpCmdRequest;

    /** outstanding auth challenge requests */
    private HashSet<HttpRequest> authRequests = new HashSet<HttpRequest>();

    /** latest touch assign request or null */
    private HttpRequest touchAssignRequest;

    /** active clock sync request or null */
    private HttpRequest httpClockSyncRequest;

    /** Current retry delay */
    private int timeoutMs;

    /** timer for retries in the WAITING_A_BIT state */
    private ScheduledFuture<?> waitTimer;
    /** JSON converter */
    final Gson gson;
    /** Server interface capabilities returned by REGISTER request */
    private HashSet<ServerApiCapability> serverCaps = new HashSet<ServerApiCapability>();
    /** registered devices by device id */
    private HashMap<String, DevAgentDeviceImpl> devices = new HashMap<String, DevAgentDeviceImpl>();

    /** feed id returned from feed creation */
    private String feedId;

    /**
     * next eventId returned from subscribe / getCmds
     */
    private int nextFeedEventId;
    /** number of times we have established a connection */
    private int connectCount;

    private DevAgentClockDiscrepancyListener clockSyncListener;

    /** status we are building for the next sendStatus request */
    private ExternalAgentStatusDto pendingStatus;

    /** count of pending status batches */
    private int statusBatchCount;

    /**
     * Captures the executor, logger and listener once; the backoff delay starts at its initial
     * value so the first retry comes almost at once.
     */
    public DevAgentImpl(ScheduledExecutorService executor,
                        DevAgentLogger log,
                        DevAgentListener listener) {
        assert executor != null;
        assert log != null;
        assert listener != null;

        this.executor = executor;
        this.log = log;
        this.listener = listener;
        this.gson = GsonFactory.getGson();
        timeoutMs = getInitialTimeoutMs();
    }

    @Override
    public synchronized void configure(DevAgentConfig config) {
        assert config != null;
        assert config.httpClient != null;

        // A running agent is stopped and started again so the new server and HTTP client take
        // effect; an agent that was stopped stays stopped. A CONFIG_ERROR agent counts as running
        // here, so reconfiguring it starts a fresh login.
        boolean restart = state != State.STOPPED;
        if (restart) {
            stop();
        }

        this.config = config;
        this.httpClient = config.httpClient;

        if (restart) {
            start();
        }
    }

    @Override
    public synchronized void start() {
        assert config != null : "configure() must be called before start()";

        log.info("devAgent.start() called in state " + state);
        if (state == State.STOPPED) {
            // Only STOPPED leads to a login. In every other state, including CONFIG_ERROR, the
            // call is ignored, so recovering from a configuration error needs stop() or
            // configure() first.
            startLogin();
        }
    }

    @Override
    public synchronized void stop() {
        log.info("devAgent.stop() called in state " + state);
        doStop();
        // doStop() reads the old state to decide whether to report a disconnect, so the state may
        // only be reset after it returns.
        state = State.STOPPED;
    }

    @Override
    public DevAgentDevice createDevice(DevAgentDeviceSetupConfig config,
                                       DevAgentDeviceListener listener) {
        assert config != null;
        assert listener != null;

        // The device is not tracked until addDevice() is called.
        return new DevAgentDeviceImpl(this, config, listener);
    }

    @Override
    public synchronized void addDevice(DevAgentDevice device) {
        assert device != null;
        assert device instanceof DevAgentDeviceImpl :
                "Device must be created with agent.createDevice()";

        DevAgentDeviceImpl d = (DevAgentDeviceImpl) device;
        assert d.setConfig :
                "You must call device.setConfig() before calling agent.addDevice()";

        // A device with the same did replaces the earlier entry.
        devices.put(d.did, d);

        // Devices added while connected authenticate at once. Devices added earlier are
        // authenticated by startDeviceAuth() during the next login.
        if (state == State.GETTING_COMMANDS) {
            d.startInitialAuth();
        }
    }

    @Override
    public synchronized void removeDevice(DevAgentDevice device) {
        if (device == null) {
            return;
        }
        assert device instanceof DevAgentDeviceImpl :
                "Device must be created with agent.createDevice()";

        DevAgentDeviceImpl d = devices.get(((DevAgentDeviceImpl) device).did);
        if (d == null || d != device) {
            return;
        }
        devices.remove(d.did);

        d.agentDisconnected();

        // The batch keeps the DISCONNECTED report from being sent on its own before the batch
        // ends. The report is queued only while a pending status exists, that is, while connected.
        startStatusBatch();
        ExternalAgentDeviceDto deviceDto = new ExternalAgentDeviceDto();
        if (addPendingDeviceStatusDto(deviceDto)) {
            deviceDto.did = d.did;
            deviceDto.status = ExternalAgentDeviceStatus.DISCONNECTED;
        }
        endStatusBatch();

        // The removed device may be the last one still authenticating, so its removal can let
        // registration go ahead.
        if (state == State.DEVICE_AUTH) {
            checkDeviceAuthComplete();
        }

    }

    @Override
    public synchronized InputStreamWithLength readFirmwareImage(String imageId,
                                                                String subImgId) {

        if (state != State.GETTING_COMMANDS) {
            return new BrokenInputStreamWithLength(
                    "agent not ready to retrieve image");
        }

        // A null sub-image id falls back to the "file" sub-image.
        if (subImgId == null) {
            subImgId = "file";
        }

        HttpRequest req = httpClient.createRequest(
                config.server.resolve(FIRMWARE_URL + "/" + imageId + "/" + subImgId),
                REQUEST_TIMEOUT_MS,
                new HttpRequestListener() {
                    @Override
                    public void complete(HttpRequest req, int status,
                                         Throwable error) {
                    }
                });

        return req.getBinary();
    }

    @Override
    public synchronized void measureClockDiscrepancy(DevAgentClockDiscrepancyListener l) {
        // A measurement already running is ended first, and its listener gets a null result before
        // the new listener takes over.
        completeClockSync(null);
        clockSyncListener = l;
        // Long.MAX_VALUE as the best latency means there is no result yet, so any valid reply
        // becomes the new best.
        doClockSync(1, Long.MAX_VALUE, 0);
    }

    private void doClockSync(int attempt,
                             final long bestLatencyMs,
                             final long bestOffsetMs) {
        if (state == State.STOPPED) {
            completeClockSync(null);
            return;
        }

        // The send time is taken just before the request is created, so the latency includes the
        // whole round trip.
        final long txMillis = System.currentTimeMillis();
        httpClockSyncRequest = httpClient.createRequest(config.server.resolve(CLOCK_SYNC_URL),
            REQUEST_TIMEOUT_MS, new HttpRequestListener() {

                @Override
                public void complete(final HttpRequest req,
                                     final int status,
                                     final Throwable error) {
                    // The receive time is read on the HTTP callback thread, before the hop to the
                    // executor, so time spent waiting in the executor queue is not counted as
                    // latency.
                    final long rxMillis = System.currentTimeMillis();
                    executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            synchronized (DevAgentImpl.this) {
                                // A reply to a request that has since been aborted or replaced is
                                // dropped, so an old measurement cannot report into a new one.
                                if (req != httpClockSyncRequest) {
                                    return;
                                }
                                httpClockSyncRequest = null;

                                if (error != null) {
                                    handleClockSyncResult(attempt, error.getMessage(), bestLatencyMs, bestOffsetMs);
                                } else if (status < 200 || status > 299) {
                                    // HTTP request fail
                                    handleClockSyncResult(attempt, "" + status, bestLatencyMs, bestOffsetMs);
                                } else {
                                    try {
                                        ExternalAgentClockSyncDto data = gson.fromJson(req.getResponseText(), ExternalAgentClockSyncDto.class);
                                        // The request sends t1 and t2 as 0, so a zero still
                                        // present in the reply means the server did not fill in
                                        // its timestamps.
                                        if (data == null || data.t1 == 0 || data.t2 == 0) {
                                            handleClockSyncResult(attempt, "data not received from server", bestLatencyMs, bestOffsetMs);
                                        } else {
                                            long latencyMs = rxMillis - txMillis;
                                            Long offsetMs = computeOffset(txMillis, rxMillis, data);
                                            // A reply counts only if its latency is strictly lower
                                            // than the best so far. Otherwise the previous best is
                                            // carried into the next attempt unchanged.
                                            if (offsetMs == null || latencyMs >= bestLatencyMs) {
                                                // worse result
                                                handleClockSyncResult(attempt, null, bestLatencyMs, bestOffsetMs);
                                            } else {
                                                // new best result
                                                handleClockSyncResult(attempt, null, latencyMs, offsetMs);
                                            }
                                        }
                                    } catch (Throwable t) {
                                        handleClockSyncResult(attempt, t.getMessage(), bestLatencyMs, bestOffsetMs);
                                    }
                                }
                            }
                        }
                    });
                }
            });

        httpClockSyncRequest.postJson(
            "{\"t0\":1,\"t1\":0,\"t2\":0,\"t3\":0}");
    }

    /**
     * Compares the local send/receive window (txMillis..rxMillis) with the server's timestamps t1
     * and t2. The offset is zero when the windows overlap. Otherwise it is the gap to the nearest
     * edge. Example: txMillis=1000, t1=900 gives -100. rxMillis=2000, t2=2100 gives +100.
     */
    private Long computeOffset(long txMillis,
                               long rxMillis,
                               ExternalAgentClockSyncDto data) {
        if (txMillis > data.t1) { // TX() before rcvTime
            return data.t1 - txMillis; // (t1,t3) does not intersect with
            // (t0,t2)
        }
        if (rxMillis < data.t2) { // RX() after sndTime
            return data.t2 - rxMillis; // (t1,t3) does not intersect with
            // (t0,t2)
        }
        return 0L; // intersection exists
    }

    private void handleClockSyncResult(int attempt,
                                       String error,
                                       final long bestLatencyMs,
                                       final long bestOffsetMs) {

        log.info("Clock sync attempt " + attempt + ": " + (error == null ? "success" : "error: " + error) +
            (bestLatencyMs < Long.MAX_VALUE ? " latency=" + bestLatencyMs + "ms, offset=" + bestOffsetMs + "ms)" : ""));

        // Before the last attempt, a result under 100 ms ends the measurement early. Otherwise
        // another attempt runs, carrying the best values forward.
        if (attempt < MAX_CLOCK_SYNC_ATTEMPTS) {
            if (bestLatencyMs < CLOCK_SYNC_DESIRED_LATENCY_MS) {
                completeClockSync(bestOffsetMs);
            } else {
                doClockSync(attempt + 1, bestLatencyMs, bestOffsetMs);
            }
        } else if (bestLatencyMs < CLOCK_SYNC_REQUIRED_LATENCY_MS) {
            completeClockSync(bestOffsetMs);
        } else {
            // no good result
            completeClockSync(null);
        }
    }

    DevAgentAdditionalCommandHandler getCommandHandler(String type) {
        // Returns null when no configuration or no additional commands are set, as well as when
        // the type is unknown.
        if (config != null && config.additionalCommands != null) {
            return config.additionalCommands.get(type);
        }

        return null;
    }

    // ------ INTERNAL FUNCTIONS -------

    /**
     * POST to /api/account/auth (to request an auth token)
     */
    private void startLogin() {
        // The state is set before the configuration checks, so a failed check leaves CONFIG_ERROR
        // instead of LOGGING_IN.
        state = State.LOGGING_IN;

        // Check we have the required configuration
        if (config.apiKey == null) {
            handleConfigError("No apiKey specified");
            return;
        }
        if (config.apiSecret == null) {
            handleConfigError("No apiSecret specified");
            return;
        }
        if (config.server == null) {
            handleConfigError("No server specified");
            return;
        }

        logInfo("starting login using api key %s", config.apiKey);

        // Listeners hear agentConnecting on every login attempt, including each retry after
        // waitAbit().
        listener.agentConnecting();

        httpRequest = httpClient.createRequest(config.server.resolve(AUTH_URL),
                REQUEST_TIMEOUT_MS,
                jsonSuccessListener(LoginResponseDto.class,
                        new SuccessfulResponseListener<LoginResponseDto>() {

                            @Override
                            public void handleResponse(LoginResponseDto data) throws Throwable {
                                if (data == null) {
                                    throw new IOException("No data returned");
                                }
                                if (!data.success) {
                                    throw new IOException("Authorization failed");
                                }
                                startDeviceAuth();
                            }
                        }));
        // Only the login request uses digest credentials. The requests that follow do not set them
        // here.
        httpRequest.setDigestAuth(config.apiKey, config.apiSecret);
        httpRequest.postJson(null);
    }

    /**
     * Sends auth challenge request to the server for each registered device and
     * waits for response
     */
    private void startDeviceAuth() {

        // Every known device starts its challenge before the first server request is attempted.
        state = State.DEVICE_AUTH;
        for (DevAgentDeviceImpl device : devices.values()) {
            device.startInitialAuth();
        }

        // Status and work sending can already start during device auth, so authentication traffic
        // is not held back.
        sendNextServerRequest();
        // With no devices, or with devices that finish synchronously, this moves straight on to
        // registration.
        checkDeviceAuthComplete();

    }

    /**
     * Check if authentication is complete and we can move to the next state
     */
    void checkDeviceAuthComplete() {
        if (state == State.DEVICE_AUTH && haveAllDevicesCompletedAuth()) {
            startRegisterAgent();
        }
    }

    /**
     * @return true if there are no devices that have .isAuthInProgress() == true
     */
    private boolean haveAllDevicesCompletedAuth() {
        for (DevAgentDeviceImpl p : devices.values()) {
            if (p.isAuthInProgress()) {
                return false;
            }
        }
        return true;
    }

    /** POST agent details to server and record the server capabilities in the response */
    private void startRegisterAgent() {

        state = State.REGISTERING;
        // The backoff is reset only once login and device auth have succeeded, so repeated auth
        // failures keep growing the delay.
        timeoutMs = getInitialTimeoutMs();
        // agentConnected is reported when registration starts. isConnected() treats REGISTERING
        // and later states as connected, so a later failure reports agentDisconnected.
        listener.agentConnected();

        ArrayList<String> capabilities =
                new ArrayList<String>(5);
        capabilities.add(ExternalAgentCapability.device_configuration.name());
        capabilities.add(ExternalAgentCapability.upload_file.name());
        capabilities.add(ExternalAgentCapability.delete_file.name());
        capabilities.add(ExternalAgentCapability.upload_idle.name());
        // Capability names are sent as enum names. Optional ones depend on the configuration
        // flags, and any extra strings from the configuration are added unchecked.
        if (!config.noUpgrade) {
            capabilities.add(ExternalAgentCapability.firmware_upgrade.name());
        }
        if (config.allowFactoryReset) {
            capabilities.add(ExternalAgentCapability.factory_reset.name());
        }
        if (!config.singleEndpoint) {
            capabilities.add(
                    ExternalAgentCapability.upload_absolute_url.name());
        }
        if (config.useBlePairingDb) {
            capabilities.add(ExternalAgentCapability.ble_pairing_db.name());
        }
        if (config.additionalCapabilities != null) {
            capabilities.addAll(config.additionalCapabilities);
        }

        ExternalAgentDto dto = new ExternalAgentDto();
        dto.agentId = config.did;
        dto.agentType = config.agentType != null
                ? config.agentType
                : "devagent";
        dto.agentCapabilities = capabilities.toArray(
                new String[capabilities.size()]);

        JsonElement dtoTree = gson.toJsonTree(dto);
        // Opaque agent data is merged into the JSON tree, so its fields are added alongside the
        // standard fields.
        if (config.agentOpaque != null) {
            Util.merge(dtoTree,
                    Util.safeConvertOpaqueToTree(DevAgentImpl.this,
                            config.agentOpaque));
        }

        httpRequest = httpClient.createRequest(
                config.server.resolve(REGISTER_URL),
                REQUEST_TIMEOUT_MS, jsonSuccessListener(RegisterResponseDto.class,
                new SuccessfulResponseListener<RegisterResponseDto>() {

                    @Override
                    public void handleResponse(RegisterResponseDto data) throws Throwable {
                        // Capabilities from an earlier connection are cleared even if this reply
                        // has none.
                        serverCaps.clear();
                        if (data != null && data.interfaceVersion != null &&
                                data.interfaceVersion.features != null) {
                            for (ServerApiCapability serverCap :
                                    data.interfaceVersion.features) {
                                serverCaps.add(serverCap);
                            }
                        }

                        startCreateFeed();
                    }
                }));

        httpRequest.postJson(gson.toJson(dtoTree));
    }

    boolean supportsMultiFileAssets() {
        return serverCaps.contains(ServerApiCapability.multi_file_asset);
    }

    /** Create a feed for our events */
    private void startCreateFeed() {
        state = State.CREATING_FEED;

        httpRequest = httpClient.createRequest(
                config.server.resolve(FEED_URL),
                REQUEST_TIMEOUT_MS, jsonSuccessListener(CreateFeedResponseDto.class,
                new SuccessfulResponseListener<CreateFeedResponseDto>() {
                    @Override
                    public void handleResponse(CreateFeedResponseDto data) throws Throwable {
                        if (data == null) {
                            throw new IOException("No response to feed creation");
                        }
                        if (data.feedId == null) {
                            throw new IOException("No feed ID send in response to to feed creation");
                        }

                        // The feed id is kept for building every poll URL on this connection.
                        feedId = data.feedId;

                        startSubscribe();
                    }
                }));

        httpRequest.postJson(null);
    }

    /**
     * Subscribe this agent to the feed
     */
    private void startSubscribe() {

        state = State.SUBSCRIBING;

        ExternalAgentSubscriptionDto dto = new ExternalAgentSubscriptionDto();
        dto.feedId = feedId;
        dto.agentId = config.did;

        httpRequest = httpClient.createRequest(
                config.server.resolve(SUBSCRIBE_URL), REQUEST_TIMEOUT_MS,
                jsonSuccessListener(CreateSubscriptionResponseDto.class,
                        new SuccessfulResponseListener<CreateSubscriptionResponseDto>() {
                            @Override
                            public void handleResponse(
                                    CreateSubscriptionResponseDto data) throws Throwable {
                                if (data == null) {
                                    throw new IOException(
                                            "No response to subscription creation");
                                }

                                // Event ids restart at 1 for each new subscription.
                                nextFeedEventId = 1;
                                // Raising connectCount makes command callbacks from earlier
                                // connections ignore their late completions.
                                ++connectCount;
                                // Status sending is set up before the first poll, so a pending
                                // status exists before any command can complete.
                                startServerRequests();
                                startGetCmds();
                            }
                        }));

        httpRequest.postJson(gson.toJson(dto));
    }

    /**
     * Read operations from the server for all devices - has long timeout.
     * <p>
     * The agent commands of each returned event are processed, then the next
     * poll is started.
     */
    private void startGetCmds() {
        state = State.GETTING_COMMANDS;

        // Example: feedId "abc" with event id 7 gives "/api-feeds/abc/events/7".
        String feedEventUrl = String.format(API_FEEDS_URL_FORMAT, feedId,
                nextFeedEventId);
        // The poll uses httpCmdRequest rather than httpRequest, so it can run alongside status,
        // auth and upload requests.
        httpCmdRequest = httpClient.createRequest(config.server.resolve(feedEventUrl),
                GET_CMDS_LONG_POLL_TIMEOUT_MS,
                jsonSuccessListener(FeedEventSetDto.class,
                        new SuccessfulResponseListener<FeedEventSetDto>() {
                            @Override
                            public void handleResponse(FeedEventSetDto data) throws Throwable {
                                if (data == null) {
                                    throw new IOException(
                                            "No response to command poll");
                                }

                                // The server's nextId is the cursor for the next poll, so events
                                // already delivered are not fetched again.
                                nextFeedEventId = data.nextId;

                                if (data.data != null) {
                                    for (FeedEventDto event : data.data.values()) {
                                        if (event.agentCommands != null) {
                                            processAgentCommands(
                                                    event.agentCommands);
                                        }
                                    }
                                }

                                // The next poll starts only after every command in this set has
                                // been handed to a device.
                                startGetCmds(); // next request
                            }
                        }));

        httpCmdRequest.getJson();
    }

    /**
     * Start sending status requests from all devices
     */
    private void startServerRequests() {
        // Clearing first makes the first status on a connection get sequence number 1, with no
        // lastSequenceNumber.
        pendingStatus = null; // ensure createPendingStatus doesnt increment
        // seqNo
        createPendingStatus();

        for (DevAgentDeviceImpl device : devices.values()) {
            device.beginStatusUpdates();
        }
    }

    private void createPendingStatus() {
        Integer lastSequenceNumber =
                pendingStatus == null ? null : pendingStatus.sequenceNumber;

        pendingStatus = new ExternalAgentStatusDto();
        pendingStatus.agentId = config.did;
        // Sequence numbers run from 1 to 10000 and wrap. Example: 9999 gives 10000, and 10000
        // gives 1. lastSequenceNumber lets the server link consecutive statuses.
        pendingStatus.sequenceNumber = lastSequenceNumber == null
                ? 1
                : 1 + lastSequenceNumber % 10000;
        pendingStatus.lastSequenceNumber = lastSequenceNumber;

        for (DevAgentDeviceImpl device : devices.values()) {
            // Each device's per-status reference is cleared so that its next update goes into the
            // new DTO.
            device.pendingStatus = null;
        }
    }

    /**
     * start a batch of updates to an ExternalAgentStatusDto - this prevents a
     * status request being sent before all devices have accumulated updates
     */
    void startStatusBatch() {
        // Calls may nest. Sending is held back until every started batch has ended.
        ++statusBatchCount;
    }

    /**
     * end a batch of updates - may cause a status request to be initiated
     */
    void endStatusBatch() {
        // Only the outermost endStatusBatch() can trigger a send. Calls must be balanced with
        // startStatusBatch().
        if (--statusBatchCount != 0) {
            return;
        }

        // A send is triggered only when IDLE. If BUSY, the queued data goes out when the current
        // request completes. If STOPPED, nothing is sent.
        if (serverReqState == ServerRequestState.IDLE) {
            sendNextServerRequest();
        }
    }

    /** Called when some device has new data to send */
    void deviceWorkRequired() {
        if (serverReqState == ServerRequestState.IDLE) {
            sendNextServerRequest();
        }
    }

    /** Called by DevAgentDevice when it completes a request */
    void completedWorkItem() {
        if (serverReqState == ServerRequestState.BUSY) {
            sendNextServerRequest();
        }

    }

    private void sendNextServerRequest() {
        // BUSY is set before trying work, so a deviceWorkRequired() call made while work is
        // starting does not start a second request.
        serverReqState = ServerRequestState.BUSY;

        // Device work such as uploads comes before status. Only one server request is in flight at
        // a time.
        if (startDeviceWork()) {
            return;
        }

        if (startSendStatusRequest()) {
            return;
        }

        // When there is nothing to send, the state becomes IDLE so the next deviceWorkRequired()
        // or endStatusBatch() starts sending again.
        serverReqState = ServerRequestState.IDLE;
    }

    private boolean startDeviceWork() {
        // The first device with work wins. The others are reached through later
        // completedWorkItem() calls.
        for (DevAgentDeviceImpl impl : devices.values()) {
            if (impl.startWork()) {
                return true;
            }
        }

        return false;
    }

    private boolean startSendStatusRequest() {
        // Nothing is sent inside an open batch, before the pending status exists, or when it holds
        // neither device statuses nor command responses.
        if (statusBatchCount > 0 || pendingStatus == null ||
                (pendingStatus.deviceStatuses == null &&
                        pendingStatus.commandResponses == null)) {
            return false;
        }

        // The filled DTO is swapped for a fresh one before posting, so updates that arrive while
        // the request is in flight go into the next status.
        final ExternalAgentStatusDto dto = pendingStatus;
        createPendingStatus();

        httpRequest = httpClient.createRequest(config.server.resolve(STATUS_URL),
                REQUEST_TIMEOUT_MS,
                httpListener(new ResponseListener<String>() {
                    @Override
                    public void handleResponse(int status, String data) throws Throwable {
                        if (status < 200 || status > 299) {
                            handleRequestError(status, null,
                                    "Error sending status");
                        } else {
                            completedWorkItem();
                        }
                    }
                }));

        // let the transport know what devices are attached
        if (dto.deviceStatuses != null) {
            DevAgentAttachmentListener attachmentListener =
                    config.attachmentListener;
            // Without a configured attachment listener, the request itself is used when it
            // implements the interface.
            if (attachmentListener == null &&
                    httpRequest instanceof DevAgentAttachmentListener) {
                attachmentListener = (DevAgentAttachmentListener) httpRequest;
            }

            if (attachmentListener != null) {
                List<String> attached = null;
                List<String> detached = null;
                // Build the list of attached and detached devices
                for (ExternalAgentDeviceDto device : dto.deviceStatuses) {
                    // DISCONNECTED devices count as detached. Other entries count as attached only
                    // if they carry a type, so partial status updates are ignored.
                    if (device.status ==
                            ExternalAgentDeviceStatus.DISCONNECTED) {
                        if (detached == null) {
                            detached = new ArrayList<>();
                        }
                        detached.add(device.did);
                    } else if (device.type != null) {
                        if (attached == null) {
                            attached = new ArrayList<>();
                        }
                        attached.add(device.did);
                    }
                }

                // Either list is null when it has no entries.
                attachmentListener.setAttachment(attached, detached);
            }
        }

        httpRequest.postJson(gson.toJson(dto));

        return true;
    }

    /**
     * @param device the device to respond to
     * @param key public key used for authentication
     * @param challenge challenge data
     */
    void sendAuthChallenge(final DevAgentDeviceImpl device, KeyDto key,
                           final KeyChallengeGenerator.Challenge challenge) {
        ExternalAgentChallengeDto dto = new ExternalAgentChallengeDto();
        dto.challenge = challenge.challenge;
        dto.keyFingerprint = key.fingerprint;
        dto.keyDesc = key.description;

        // Each challenge is tracked in authRequests, so several can be outstanding alongside the
        // general request.
        HttpRequest authRequest =
                httpClient.createRequest(
                        config.server.resolve(AUTH_CHALLENGE_URL), REQUEST_TIMEOUT_MS,
                        jsonListener(ExternalAgentChallengeResponseDto.class,
                                new ResponseListener<ExternalAgentChallengeResponseDto>() {

                                    @Override
                                    public void handleResponse(int status,
                                                               ExternalAgentChallengeResponseDto data) throws Throwable {
                                        // The device gets every status, including errors, with
                                        // data null unless the reply was 2xx and decoded.
                                        device.authChallengeResponse(challenge,
                                                status, data);
                                    }
                                }));
        authRequests.add(authRequest);
        authRequest.postJson(gson.toJson(dto));
    }

    /**
     *
     * @param device the device to send the upload from
     * @param file the file that has to be uploaded
     * @param offset starting bytes for partial upload (0 for complete
     * upload)
     * @param url the exact url to upload the file to
     */
    void sendUpload(final DevAgentDeviceImpl device, final DevAgentFile file,
                    final long offset, final String url) {
        // Each device tracks its own upload request, so uploads are matched per device rather than
        // through httpRequest.
        device.uploadRequest = httpClient.createRequest(
                config.server.resolve(url),
                REQUEST_TIMEOUT_MS,
                new HttpRequestListener() {

                    @Override
                    public void complete(final HttpRequest req,
                                         final int status, final Throwable t) {
                        executor.execute(new Runnable() {

                            @Override
                            public void run() {
                                synchronized (DevAgentImpl.this) {
                                    // Completions of an aborted or replaced upload are dropped.
                                    if (req != device.uploadRequest) {
                                        return;
                                    }
                                    device.uploadRequest = null;
                                    device.uploadComplete(status, t);
                                }
                            }
                        });
                    }
                });

        // A non-zero offset resumes a partial upload from that byte.
        device.uploadRequest.putFile(device, file, offset);
    }

    @Override
    public synchronized void sendTouchAssign(String agentId, String input) {
        touchAssignRequest = httpClient.createRequest(
                config.server.resolve(TOUCH_ASSIGN_URL), REQUEST_TIMEOUT_MS,
                new HttpRequestListener() {

                    @Override
                    public void complete(final HttpRequest req,
                                         final int status, final Throwable t) {
                        executor.execute(() -> {
                            synchronized (DevAgentImpl.this) {
                                // The completion only releases the field; the result is not
                                // inspected.
                                if (req == touchAssignRequest) {
                                    touchAssignRequest = null;
                                }
                            }
                        });
                    }
                });

        // The agentId and input are inserted into the JSON as they are, without quoting, so
        // callers must pass ready-made JSON values.
        touchAssignRequest.postJson(String.format(
                "{\"agentId\":%s,\"input\":%s}", agentId, input));

    }

    /**
     * Adds a ExternalAgentDeviceDto to the pending status if there is one
     *
     * @param dto the device status to add
     * @return true if the status was added, false if there is no pending
     * status
     */
    boolean addPendingDeviceStatusDto(ExternalAgentDeviceDto dto) {
        // Without a pending status (before connecting or after a stop), the update is dropped and
        // false is returned.
        if (pendingStatus != null) {
            if (pendingStatus.deviceStatuses == null) {
                pendingStatus.deviceStatuses =
                        new ArrayList<ExternalAgentDeviceDto>();
            }

            pendingStatus.deviceStatuses.add(dto);
            return true;
        }

        return false;
    }

    /** Attempt to decode and process the command via each device */
    protected void processAgentCommands(List<JsonObject> agentCommands) {
        /*
         * Responses are only queued if the agent is still on the same
         * connection as when the command was issued.
         */
        final int issuedConnectCount = connectCount;

        for (JsonObject cmdJson : agentCommands) {
            // parse the command
            final ExternalAgentCommandDto cmd;
            try {
                cmd =
                        gson.fromJson(cmdJson, ExternalAgentCommandDto.class);
            } catch (Throwable t) {
                log.error(t, "failed to decode command");
                // A command that cannot be decoded is skipped without any response, because its id
                // is unknown.
                continue;
            }

            // complete the command
            final ExternalAgentCommandResponseDto responseDto =
                    new ExternalAgentCommandResponseDto();
            responseDto.id = cmd.id;

            CommandCallback callback = new CommandCallback() {
                boolean done;

                @Override
                public ExternalAgentCommandResponseDto getResponse() {
                    return responseDto;
                }

                @Override
                public void complete(boolean success) {
                    synchronized (DevAgentImpl.this) {
                        // Each command is answered at most once. Responses arriving after a
                        // reconnect or a stop are discarded.
                        if (!done && connectCount == issuedConnectCount &&
                                pendingStatus != null) {
                            done = true;
                            responseDto.success = success;
                            // The batch lets one status send pick up several responses completing
                            // together.
                            startStatusBatch();
                            if (pendingStatus.commandResponses == null) {
                                pendingStatus.commandResponses = new ArrayList<ExternalAgentCommandResponseDto>();
                            }
                            pendingStatus.commandResponses.add(responseDto);
                            endStatusBatch();
                        }
                    }
                }
            };

            DevAgentDeviceImpl device =
                    cmd.did == null ? null : devices.get(cmd.did);
            if (device == null || cmd.type == null) {
                // A command with no did, an unknown did or no type is answered as failed straight
                // away.
                callback.complete(false); // unknown receiver
            } else {
                device.processCommand(cmd, cmdJson, callback);
            }
        }
    }

    /**
     * Wraps a HttpRequestListener so we can get a response as a typesafe object
     * without having to manually worry about locking.
     * <p>
     * All listener calls should sync on DevAgentImpl.
     * <p>
     * If/when the listener is called, the http response data and status will
     * have been retrieved and decoded.
     * <p>
     * When the listener is called the 'httpRequest' field will have been set to
     * null, so callers can safely do a sync(DevAgentImpl) to ensure they are
     * not racing with the http request interface or a reconnect.
     */
    private HttpRequestListener httpListener(final ResponseListener<String> onSuccess) {
        return new HttpRequestListener() {
            @Override
            public void complete(final HttpRequest req, final int status,
                                 final Throwable error) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (DevAgentImpl.this) {
                            // Only a request currently held in one of the two fields or in
                            // authRequests is handled.
                            // Completions of aborted or replaced requests are ignored, which keeps
                            // a stale reply from driving the state after a reconnect.
                            if (req == httpRequest) {
                                httpRequest = null;
                            } else if (req == httpCmdRequest) {
                                httpCmdRequest = null;
                            } else if (!authRequests.remove(req)) {
                                return;
                            }

                            String response = req.getResponseText();

                            // Invalid security. This means re-authentication is
                            // required.
                            if (status == 401 || error != null) {
                                handleRequestError(status, error, response);
                            } else {
                                // allow the handler to throw an exception
                                try {
                                    onSuccess.handleResponse(status, response);
                                } catch (Throwable t) {
                                    // An exception from a handler, such as a bad or failed reply,
                                    // is treated as a request error and also leads to a full
                                    // reconnect.
                                    handleRequestError(status, t, null);
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Returns a listener that calls onData(status, T) for every response; the
     * data is decoded only for HTTP 2xx and is null otherwise
     */
    private <T> HttpRequestListener jsonListener(final Class<T> cls, final ResponseListener<T> onData) {
        return httpListener(new ResponseListener<String>() {
            @Override
            public void handleResponse(int status, String response) throws Throwable {
                // data stays null for non-2xx statuses, so the listener has to check the status
                // itself.
                T data = null;
                if (status >= 200 && status <= 299) {
                    try {
                        data = gson.fromJson(response, cls);
                    } catch (Throwable t) {
                        logError(t, "Error decoding response");
                        // A decode failure is passed on as 422 with null data instead of throwing,
                        // so the listener still runs.
                        status = 422; // Unprocessable Entity
                    }
                }
                onData.handleResponse(status, data);
            }
        });
    }

    /**
     * Returns a listener that calls
     * onData(T) whenever the server returns HTTP 2xx - otherwise calls
     * handleRequestError()
     */
    private <T> HttpRequestListener jsonSuccessListener(final Class<T> cls, final SuccessfulResponseListener<T> onData) {
        return httpListener(new ResponseListener<String>() {
            @Override
            public void handleResponse(int status, String response) throws Throwable {
                if (status >= 200 && status <= 299) {
                    // Gson returns null for an empty body, which each success handler checks for.
                    T data = gson.fromJson(response, cls);
                    onData.handleResponse(data);
                } else {
                    // Any non-2xx status leads to a reconnect through waitAbit().
                    handleRequestError(status, null, response);
                }
            }
        });
    }

    /**
     * if a critical configuration error is detected (like a missing apiKey)
     * then we just log error and stop further attempts to connect
     */
    private void handleConfigError(String error) {
        logError("DevAgent configuration error: " + error);

        // No retry timer is started, so the agent stays here until stop() or configure().
        state = State.CONFIG_ERROR;
    }

    /**
     * Logs the error and starts a waitTimer
     *
     * @param status HTTP status
     * @param t thrown or null
     * @param response response data
     */
    private void handleRequestError(int status, Throwable t, String response) {
        // Network errors are logged by message only. Other exceptions are logged with their stack
        // trace.
        if (t instanceof SocketException || t instanceof IOException) {
            // Usually no network.
            logError("Request error %s - wait %sms : %s (%s)",
                    state, timeoutMs, t.getMessage(), response);
        } else if (t != null) {
            logError(t, "Request error %s - wait %sms (%s)",
                    state, timeoutMs, response);
        } else {
            logError("Request error %s - wait %sms : %s",
                    state, timeoutMs, status);
            if (!Util.isEmpty(response)) {
                logTrace("Error detail: %s", response);
            }
        }

        waitAbit();
    }

    /**
     * Signals to all devices that we are disconnected, and releases any
     * outstanding requests
     */
    private void doStop() {
        // This is read before any field changes, because the caller changes state only afterwards.
        boolean notifyDisconnected = isConnected();

        HttpRequest req;

        req = httpRequest;
        // Each field is cleared before abort, so a completion raised during abort fails the
        // identity check in httpListener.
        httpRequest = null;
        if (req != null) {
            req.abort();
        }

        req = httpCmdRequest;
        httpCmdRequest = null;
        if (req != null) {
            req.abort();
        }

        ArrayList<HttpRequest> auths = new ArrayList<HttpRequest>(authRequests);
        authRequests.clear();
        for (HttpRequest authReq : auths) {
            authReq.abort();
        }

        // Any running clock measurement ends with a null result.
        completeClockSync(null);

        // While STOPPED, deviceWorkRequired() and endStatusBatch() start no requests.
        serverReqState = ServerRequestState.STOPPED;

        if (waitTimer != null) {
            // Cancelling without interrupting may still let the task run. The task's state check
            // then stops the retry.
            waitTimer.cancel(false);
            waitTimer = null;
        }
        // disconnect all devices
        for (DevAgentDeviceImpl device : devices.values()) {
            device.agentDisconnected();
        }
        // Status updates made while disconnected are dropped instead of queued.
        pendingStatus = null;

        if (notifyDisconnected) {
            listener.agentDisconnected();
        }
    }

    private void completeClockSync(Long resultMs) {

        // The listener is cleared before the callback, so the callback can start a new measurement
        // without being cleared by this one.
        DevAgentClockDiscrepancyListener l = clockSyncListener;
        clockSyncListener = null;

        HttpRequest req = httpClockSyncRequest;
        httpClockSyncRequest = null;
        if (req != null) {
            req.abort();
        }

        if (l != null) {
            try {
                l.clockSyncComplete(resultMs);
            } catch (Throwable t) {
                // A listener exception is logged so it cannot break the stop or retry path.
                log.error(t, "Error calling clockSyncComplete");
            }
        }
    }

    /** @return true if we are in a connected state */
    private boolean isConnected() {
        switch (state) {
            case REGISTERING:
            case CREATING_FEED:
            case SUBSCRIBING:
            case GETTING_COMMANDS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Calls doStop(), sets state to WAITING_A_BIT, advances the retry timeout
     * and starts a timer to retry the login.
     */
    private void waitAbit() {
        doStop();

        state = State.WAITING_A_BIT;

        // The current delay is used now and the next one is stored. Example: 1 ms, then 1001, 2001
        // and so on, capped at 10000 ms.
        final int timeoutMs = this.timeoutMs;
        this.timeoutMs = getNextTimeoutMs(timeoutMs);

        // retry the log-in after a timeout
        waitTimer = executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (DevAgentImpl.this) {
                    // The retry runs only if nothing has changed the state since it was scheduled,
                    // for example a stop() or a restart.
                    if (state == State.WAITING_A_BIT) {
                        waitTimer = null;
                        startLogin();
                    }
                }
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
    }

    static int getInitialTimeoutMs() {
        return RETRY_TIMEOUT_INITIAL_MS;
    }

    /**
     * Example: 9001 + 1000 is capped to 10000.
     */
    static int getNextTimeoutMs(int timeoutMs) {
        // linear backoff
        return Math.min(timeoutMs + RETRY_TIMEOUT_BACKOFF_MS,
                RETRY_TIMEOUT_MAX_MS);
    }

    void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    void logInfo(String msg, Object... params) {
        // Formatting happens only when parameters are given, so a message containing '%' and no
        // parameters is logged as written.
        log.info(params.length == 0 ? msg : String.format(msg, params));
    }

    void logTrace(String msg, Object... params) {
        log.trace(params.length == 0 ? msg : String.format(msg, params));
    }

    void logError(String msg, Object... params) {
        log.error(params.length == 0 ? msg : String.format(msg, params));
    }

    void logError(Throwable t, String msg, Object... params) {
        log.error(t, params.length == 0 ? msg : String.format(msg, params));
    }
}
