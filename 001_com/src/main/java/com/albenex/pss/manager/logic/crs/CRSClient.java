/*
 * Talks to a CRS HTTP service through a shared Jetty HttpClient: it logs in with the configured
 * user, polls archive recordings into CRSMetadata, downloads each call's media as a .wav file with
 * a .json metadata file beside it, and posts a third-party flag for a call. The session lives in
 * the client's cookie store. authenticateCRS skips the login request while every stored cookie for
 * the host is unexpired, and polling, each media download and the flag update all call it.
 * Timeouts, execution errors and interruptions are retried recursively with a growing retry
 * counter. Polling, downloads and login pause 5 s before each retry; flag updates do not pause.
 * Once the counter passes the limit, a CRS warning is raised through the logic object. shutDown
 * sets a flag that the poll, login and retry paths check so that no new attempt starts, and it
 * also clears the host's cookies and stops the executor.
 */
package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.manager.logic.crs.model.CRSConfig;
import com.albenex.pss.manager.logic.crs.model.CRSMetadata;
import com.albenex.pss.manager.logic.crs.model.CRSThirdPartyFlagModel;
import com.albenex.pss.manager.logic.crs.model.CRSUser;
import com.albenex.pss.manager.logic.crs.model.Call;
import com.albenex.pss.manager.logic.crs.model.Channel;
import com.albenex.pss.manager.logic.crs.model.PhoneCall;
import com.albenex.pss.manager.logic.crs.model.RadioCall;
import com.albenex.pss.manager.logic.crs.model.SearchRecordingsParams;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpResponseException;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;

public class CRSClient {
    static final String CRS_AUTHENTICATION_END_POINT = "/api/ThirdParty/Login";
    static final String CRS_ARCHIVE_RECORDING_ENDPOINT = "/api/ThirdParty/GetArchiveRecordings";
    static final String CRS_UPDATE_THIRD_PARTY_FLAG_ENDPOINT = "/api/ThirdParty/SetThirdPartyCallFlag";
    /**
     * The retry handlers stop once the counter passed to them is greater than this value, so a
     * counter of 10 still gets one more attempt.
     */
    private static final int MAX_RETRY_ATTEMPTS = 10;
    /**
     * Pause before retrying a poll, a download or a login after a transient error.
     */
    private static final long TIME_TO_WAIT_BEFORE_RETRY_MS = 5000;
    private final CRSConfig crsConfig;
    private final HttpClient httpClient;
    /**
     * A single-thread pool named after the import profile. This class only creates it, hands it
     * out through getExecutor and stops it in shutDown.
     */
    private final ExecutorService executor;
    private final Logic logic;
    private final Gson gson;
    /**
     * Set by shutDown and read at the start of polling, login and every retry handler, so that no
     * new attempt begins after shutdown.
     */
    private boolean shutdown;
    private static final Log LOG = Log.makeLog();

    public CRSClient(HttpClient httpClient, CRSConfig crsConfig, Logic logic) {
        this.crsConfig = crsConfig;
        this.httpClient = httpClient;
        this.logic = logic;

        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("crs_client_" + StringUtil.toSnakeCase(crsConfig.getImportProfile().getName()), false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);

        this.executor = Executors.newFixedThreadPool(1, poolThreadFactory);
        gson = MetadataGsonBuilder.createSimpleGson();
    }

    public CRSMetadata pollCRS() {
        return pollCRS(0);
    }

    /**
     * Returns null on shutdown, failed login, a non-200 status, an unreadable body, a
     * non-transient error or exhausted retries. Every retry restarts the whole poll, login check
     * included, with retryCount + 1.
     */
    private CRSMetadata pollCRS(int retryCount) {
        if(shutdown) {
            return null;
        }

        try {
            // Login keeps its own retry counter starting at 0, separate from the poll's counter.
            if (!authenticateCRS(0)) {
                return null;
            }

            Request request = httpClient.POST(crsConfig.getCrsPollerConfig().getHost() + CRS_ARCHIVE_RECORDING_ENDPOINT);
            request.body(new StringRequestContent("application/json", getSearchArchiveRecordingParams()));

            InputStreamResponseListener listener = new InputStreamResponseListener();
            request.send(listener);

            // Waits up to 100 s for the response headers, and the body is streamed from the
            // listener afterwards. A timeout throws TimeoutException, which the outer catch hands
            // to handlePollingError for a retry.
            Response crsResponse = listener.get(100, TimeUnit.SECONDS);

            if (crsResponse.getStatus() != 200) {
                // The body is not read, so its stream is closed to release the connection.
                listener.getInputStream().close();

                // A 401 means the cookie was rejected even though it looked unexpired. Drop it,
                // log in once more and restart the poll as the next retry.
                if(crsResponse.getStatus() == 401) {
                    LOG.error ("Authentication failed with CRS : %s", crsConfig.getCrsPollerConfig().getHost());
                    clearAuthCookies();
                    if(retryCount <= MAX_RETRY_ATTEMPTS && authenticateCRS(0)) {
                        return pollCRS(retryCount + 1);
                    }

                    return null;
                }
                LOG.error("Error while polling for CRS host : %s : %s (%s)", crsConfig.getImportProfile().getName(), crsResponse.getReason(), crsResponse.getStatus());
                return null;
            }

            try (InputStream stream = listener.getInputStream();
                 InputStreamReader reader = new InputStreamReader(stream)) {

                // The whole body is parsed as one CRSMetadata. A parse or read failure is caught
                // here, so it is logged and returns null without reaching the retry handler below.
                return gson.fromJson(reader, CRSMetadata.class);
            } catch (Throwable e) {
                LOG.error("Error while loading CRS response : %s", e);
                return null;
            }
        } catch (Throwable error) {
            // When the thrown error wraps an HttpResponseException carrying a 401, the host's
            // cookies are dropped and the poll restarts after a fresh login, as in the 401 status
            // branch above. Every other error goes to the generic retry handler.
            boolean isAuthException = false;
            if (error.getCause() instanceof HttpResponseException) {
                HttpResponseException response = (HttpResponseException) error.getCause();
                if (response.getResponse() != null && response.getResponse().getStatus() == 401) {
                    clearAuthCookies();
                    if(retryCount <= MAX_RETRY_ATTEMPTS && authenticateCRS(0)) {
                        return pollCRS(retryCount + 1);
                    }

                    // A 401 whose re-login failed or whose retries ran out ends the poll here
                    // instead of being retried as a transient error.
                    isAuthException = true;
                }
            }

            if (!isAuthException) {
                LOG.error("Error while CRS polling : %s", error);
                return handlePollingError(error, retryCount);
            } else {
                return null;
            }
        }
    }

    /**
     * Only TimeoutException, ExecutionException and InterruptedException are retried, by sleeping
     * 5 s and restarting the whole poll. Any other error returns null at once, and a counter above
     * the limit raises a CRS warning.
     */
    CRSMetadata handlePollingError(Throwable e, int retryCount) {
        if(shutdown) {
            return null;
        }

        if (retryCount > MAX_RETRY_ATTEMPTS) {
            logic.crsLogic().addCRSWarning();
            return null;
        }

        if (e instanceof TimeoutException || e instanceof ExecutionException || e instanceof InterruptedException) {
            try {
                // An interrupt during the sleep restores the thread's interrupt flag, but the poll
                // is still retried.
                Thread.sleep(TIME_TO_WAIT_BEFORE_RETRY_MS);
            } catch (InterruptedException ex) {
                //Reset status if interrupted
                Thread.currentThread().interrupt();
            }

            LOG.error("Retrying CRS polling . . .  ");
            return pollCRS(retryCount + 1);
        }

        return null;
    }

    public boolean downloadRecordings(Call call, Path storageLocation) {
        return downloadRecordings(call, storageLocation, 0);
    }

    /**
     * Returns false when there is no media URI to fetch, when login fails, or when any channel gets
     * a non-200 status, a non-transient error or runs out of retries. A shutdown during a download
     * leaves the status unchanged.
     */
    boolean downloadRecordings(Call call, Path storageLocation, int retryCount) {
        // Shared by all parallel channel downloads. Any failing channel sets it to false and
        // nothing sets it back to true, so the method returns true only if no channel failed.
        AtomicBoolean downloadStatus = new AtomicBoolean(true);

        // Phone calls download only their primary channels when any are defined, otherwise all channels
        if (call instanceof PhoneCall) {
            List<Channel> channels = ((PhoneCall) call).channels;

            // Example: channel A is primary with no media URI and channel B is not primary with a
            // URI. Only A is selected, no selected channel has a URI, so the result is false and B
            // is never fetched.
            List<Channel> primaryChannels = channels.stream()
                    .filter(c -> c.isPrimary)
                    .collect(Collectors.toList());
            
            List<Channel> channelsToDownload = (primaryChannels.isEmpty() ? channels : primaryChannels);

            // When no selected channel has a media URI, the method fails without any request.
            // Selected channels without a URI are skipped inside downloadMedia.
            if(!channelsToDownload.stream().anyMatch(c -> !StringUtil.isEmpty(c.mediaUri))) {
                downloadStatus.set(false);
                
            } else {
                // The channels download concurrently on a parallel stream. forEach returns only
                // after every channel has finished, so the status read at the end is final.
                channelsToDownload
                        .stream()
                        .parallel()
                        .forEach(channel -> {
                            // The JSON round trip gives each channel its own copy of the call, and
                            // copyFrom combines that copy with the channel. The shared call object
                            // is only serialized here, never changed by the worker threads.
                            PhoneCall merged = (PhoneCall) gson.fromJson(gson.toJson(call), PhoneCall.class).copyFrom(channel);

                            downloadMedia(merged, channel, storageLocation, downloadStatus, retryCount);
                        });
            }
        } else {
            if (!StringUtil.isEmpty(call.mediaUri)) {
                // A call that is not a phone call is passed as both the call and the channel,
                // which works because Call is assignable to Channel.
                downloadMedia(call, call, storageLocation, downloadStatus, retryCount);
            } else {
                downloadStatus.set(false);
            }   
        }
        
        return downloadStatus.get();
    }

    /**
     * An empty media URI does nothing and leaves the status unchanged. Retries re-enter here, so
     * each retry checks the login again before downloading.
     */
    void downloadMedia(Call call, Channel channel, Path storageLocation, AtomicBoolean downloadStatus, int retryCount) {
        if (!StringUtil.isEmpty(channel.mediaUri)) {
            try {
                if (!authenticateCRS(0)) {
                    downloadStatus.set(false);
                    return;
                }

                doDownloadMedia(call, channel, storageLocation, downloadStatus);
            } catch (Throwable error) {
                LOG.error("Error downloading file : %s : %s", channel.mediaUri, error);
                handleDownloadErrors(call, channel, storageLocation, error, downloadStatus, retryCount);

                // The interrupt flag is restored only after handleDownloadErrors returns. Its
                // sleep and retry therefore run without being cut short at once by the interrupt
                // that caused the error.
                if (error instanceof InterruptedException) {
                    //Reset status if interrupted
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    void doDownloadMedia(Call call, Channel channel, Path storageLocation, AtomicBoolean downloadStatus) throws InterruptedException, TimeoutException, ExecutionException, IOException {
        // The media URI is a path appended to the host, fetched with a plain GET.
        Request request = httpClient.newRequest(crsConfig.getCrsPollerConfig().getHost() + channel.mediaUri).method(HttpMethod.GET);
        Instant downloadStarted = DateUtil.getInstant();
        InputStreamResponseListener listener = new InputStreamResponseListener();
        request.send(listener);
        // Waits up to 20 s for the response headers; a timeout here becomes a retryable
        // TimeoutException.
        Response response = listener.get(20, TimeUnit.SECONDS);

        if (response.getStatus() == 200) {
            // The file is named by channel id, or by call id when the channel has none. A channel
            // without an id of a phone call with several channels adds a hash of its media URI,
            // so that such channels do not overwrite each other's files.
            String filename = String.format("%s", StringUtil.toSafeFileName(StringUtil.isEmpty(channel.channelId)
                    ? (call instanceof PhoneCall && ((PhoneCall) call).channels.size() > 1
                            ? call.callId + "-" + Integer.toHexString(channel.mediaUri.hashCode()) : call.callId)
                    : channel.channelId));

            // Creating the directories just before writing means a storage location that does not
            // exist yet is not an error.
            Files.createDirectories(storageLocation);

            Path wavFile = storageLocation.resolve(filename + ".wav");
            // The media is copied in 4096-byte chunks. Files.newOutputStream truncates an existing
            // file of the same name, so a repeated download overwrites it.
            try (InputStream wavIn = listener.getInputStream();
                 OutputStream wavOut = Files.newOutputStream(wavFile)) {
                IoUtil.copyInputStreamToOutputStream(wavIn, wavOut, 4096);
            }

            Instant downloadEnded = DateUtil.getInstant();
            Path metadataFile = storageLocation.resolve(filename + ".json");
            // The metadata is written only after the media copy finished without error, so a .json
            // file implies its .wav file is complete. For a phone call it is the merged
            // per-channel copy.
            IoUtil.writeUtf8File(metadataFile, gson.toJson(call));
            LOG.info("Downloaded CRS media (%s) %s in %sms", call.callId, wavFile.getFileName().toString(), (downloadEnded.toEpochMilli() - downloadStarted.toEpochMilli()));

        } else {
            // The body is not read, so its stream is closed to release the connection.
            listener.getInputStream().close();
            // A non-200 status marks the download as failed without a retry.
            downloadStatus.getAndSet(false);
            LOG.error("Error while downloading file : %s : %s", channel.mediaUri,  response.getStatus());
        }
    }

    /**
     * The retry runs downloadMedia again for this one channel with counter + 1, on the same worker
     * thread. After shutdown it returns without touching the status, and past the limit it marks
     * failure and raises a CRS warning.
     */
    void handleDownloadErrors(Call call, Channel channel, Path storageLocation, Throwable e, AtomicBoolean downloadStatus, int retryCount) {
        if(shutdown) {
            return;
        }

        if (retryCount > MAX_RETRY_ATTEMPTS) {
            downloadStatus.set(false);
            logic.crsLogic().addCRSWarning();
            return;
        }

        // Only transient errors are retried; any other error marks the download as failed.
        if (e instanceof TimeoutException || e instanceof ExecutionException || e instanceof InterruptedException) {
            try {
                Thread.sleep(TIME_TO_WAIT_BEFORE_RETRY_MS);
            } catch (InterruptedException ex) {
                //Reset status if interrupted
                Thread.currentThread().interrupt();
            }

            LOG.error("Retrying download . . .  ");
            downloadMedia(call, channel, storageLocation, downloadStatus, retryCount + 1);
        } else {
            downloadStatus.set(false);
        }
    }

    /**
     * Returns true without a request while isValidCookie holds. Otherwise it posts the credentials
     * and judges success only by a 200 status.
     */
    public boolean authenticateCRS(int retryCount) {
        if(shutdown) {
            return false;
        }

        if(isValidCookie()) {
            return true;
        }

        try {
            Request request = httpClient.POST(crsConfig.getCrsPollerConfig().getHost() + CRS_AUTHENTICATION_END_POINT);
            request.body(new StringRequestContent("application/json", getCRSAuthenticationParams()));

            // Send request and get the response
            ContentResponse response = request.send();

            // Check the status code
            int statusCode = response.getStatus();

            if (statusCode == 200) {
                return true;// Authorized
            } else {
                LOG.error ("Authentication failed with CRS : %s", crsConfig.getCrsPollerConfig().getHost());

                if(httpClient.getCookieStore() != null) {
                    // A rejected login removes every cookie in the store, not only this host's.
                    httpClient.getCookieStore().removeAll();
                }

                return false; // Not authorized
            }
        } catch (Throwable error) {
            LOG.error("Error while CRS authentication for host : %s : %s", crsConfig.getImportProfile().getName(), error);
            // An exception during login clears only this host's cookies before the retry handler
            // decides whether to try again.
            clearAuthCookies();
            return  handleAuthErrors(error, retryCount);
        }
    }

    /**
     * Requires a cookie store, at least one cookie under the host URI, and no expired cookie among
     * them. A host that cannot be parsed as a URI returns false, so a login request is sent every
     * time.
     */
    private boolean isValidCookie() {

        //Check if cookie is present
        if(httpClient.getCookieStore() != null) {
            try {
                // Get CRS host node
                URI crsHost = new URI(crsConfig.getCrsPollerConfig().getHost());

                //Check if the crs host has  non-expired cookies
                if(httpClient.getCookieStore().get(crsHost) == null || httpClient.getCookieStore().get(crsHost).isEmpty())
                    return false;

                // --- All cookies must have not expired
                return httpClient.getCookieStore().get(crsHost).stream().allMatch(c -> !c.hasExpired());
            } catch (URISyntaxException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * A transient error is retried after a 5 s pause, and an interrupt during that sleep is
     * swallowed. The interrupt flag is restored only when the original error was an
     * InterruptedException, and only after the retried login returns.
     */
    boolean handleAuthErrors(Throwable e, int retryCount) {
        if(shutdown) {
            return false;
        }

        if (retryCount > MAX_RETRY_ATTEMPTS) {
            logic.crsLogic().addCRSWarning();
            return false;
        }

        if (e instanceof TimeoutException || e instanceof ExecutionException || e instanceof InterruptedException) {
            try {
                Thread.sleep(TIME_TO_WAIT_BEFORE_RETRY_MS);
            } catch (InterruptedException ignored) {
            }

            LOG.error("Retrying CRS Authentication . . .  ");
            boolean result = authenticateCRS(retryCount + 1);
            if (e instanceof InterruptedException) {
                //Reset status if interrupted
                Thread.currentThread().interrupt();
            }

            return result;
        }

        return false;
    }

    /**
     * The same fixed search parameters are sent as the body of every poll.
     */
    private String getSearchArchiveRecordingParams() {
        SearchRecordingsParams params = new SearchRecordingsParams("", "", "true", "true",
                "false", "1", String.valueOf(0));

        // Return params as a JSON-formatted string
        return gson.toJson(params);
    }

    private String getCRSAuthenticationParams() {
        // The configured user and password travel as a JSON body on each login request.
        CRSUser user = new CRSUser(this.crsConfig.getUser(), this.crsConfig.getPassword());

        // Return user as a JSON-formatted string
        return gson.toJson(user);
    }

    /**
     * The flag is set first so that retry loops stop starting new attempts. shutdownNow interrupts
     * a running pool task, and any failure is rethrown wrapped in a RuntimeException.
     */
    public void shutDown() {
        this.shutdown = true;

        //Clear cookies
        clearAuthCookies();

        try {
            this.executor.shutdownNow();
            LOG.info("Successfully shutdown crs poller : %s", crsConfig.getImportProfile().getName());
        } catch (Exception e) {
            LOG.error("Error while shutting down crs client : %s : %s", crsConfig.getImportProfile().getName(), e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Removes each cookie stored under the host's URI and leaves other hosts' cookies in place.
     */
    void clearAuthCookies(){
        URI uri = null;

        try {
            uri = new URI(crsConfig.getCrsPollerConfig().getHost());
        } catch (URISyntaxException e) {
            LOG.error("Error while clearing cookies %s", e);
        }

        //Remove all existing cookies from existing crs host
        List<HttpCookie> cookies = httpClient.getCookieStore().get(uri);
        URI finalUri = uri;
        cookies.forEach(c -> httpClient.getCookieStore().remove(finalUri, c));
    }

    public boolean updateThirdPartyFlag(Call phoneCallMetadata, int flagValue) {
        return updateThirdPartyFlag(phoneCallMetadata, flagValue, 0);
    }

    /**
     * When disabled in the settings, it reports success without sending anything. A non-200 status
     * fails without a retry. Transient errors are retried at once with counter + 1 and no pause.
     */
    boolean updateThirdPartyFlag(Call call, int flagValue, int retryCount) {
        if (logic.getInitSettings().getCRSDisableThirdPartyFlagUpdate()) {
            LOG.info("Skipping third party flag update for call Id : %s  (disabled)", call.callId);
            return true;
        }

        try {
            // Prepare the request
            Request request = httpClient.POST(crsConfig.getCrsPollerConfig().getHost() + CRS_UPDATE_THIRD_PARTY_FLAG_ENDPOINT);
            request.body(new StringRequestContent("application/json", getCRSThirdPartyFlagModel(call, flagValue)));

            if (!authenticateCRS(0)) {
                return false;
            }

            ContentResponse crsResponse = request.send();
            if (crsResponse.getStatus() == 200) {
                LOG.info("Successfully updated third party flag for call Id : %s", call.callId);
                return true;
            } else {
                LOG.error("Error while updating third party flag : %s : %s", crsConfig.getCrsPollerConfig().getHost(), crsResponse.getContentAsString());
                return false;
            }
        } catch (Throwable error) {
            LOG.error("Error while updating third party flag : %s", error);
            return handleUpdateErrors(call, flagValue, error, retryCount);
        }
    }

    boolean handleUpdateErrors(Call call, int flagValue, Throwable e, int retryCount) {
        if(shutdown) {
            return false;
        }

        if (retryCount > MAX_RETRY_ATTEMPTS) {
            LOG.warn("Max retry attempts reached for updating third party flag for call Id : %s", call.callId);
            logic.crsLogic().addCRSWarning();
            return false;
        }

        if (e instanceof TimeoutException || e instanceof ExecutionException || e instanceof InterruptedException) {
            return updateThirdPartyFlag(call, flagValue, retryCount + 1);
        }

        return false;
    }

    /**
     * Example: a phone call "C7" with flag 1 puts ["C7"] in the phone list and null in the radio
     * list. A radio call fills the other list, and any other Call type leaves both null.
     */
    String getCRSThirdPartyFlagModel(Call call, int flagValue) {
        List<String> callList = Collections.singletonList(call.callId);
        return gson.toJson(new CRSThirdPartyFlagModel(1, flagValue,
                (call instanceof PhoneCall) ? callList : null,
                (call instanceof RadioCall) ? callList : null));
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public CRSConfig getCrsConfig() {
        return crsConfig;
    }
}
