/*
 * Drives an EvidenceCom export client: it lazily starts a shared scheduled executor and a chunk
 * upload scheduler, builds sessions whose HTTP client uses mutual TLS when configured, and wraps
 * each remote call (token, user, evidence, file, chunk) in asynchronous callbacks. Each operation
 * takes the same path: the public method checks the session is open and refreshes a token that is
 * near expiry, the service call reports to a handleXResult method, and failures go to a
 * handleXError method that either reschedules the public method on the executor with retries + 1
 * after calcBackoffSeconds or fails the caller's ResultHandler. The executor is state shared by
 * every HTTP client and every retry, so initialisation must happen before any session is used.
 * testConfiguration chains session creation, a token request and a partner ID check, blocking on
 * futures between steps.
 */
package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.ccvault.exception.RequestTimedOutException;
import com.albenex.pss.manager.logic.evidencecom.chunker.EvidenceComChunkUploadScheduler;
import com.albenex.pss.manager.logic.evidencecom.dto.ChunkUploadDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.TokenRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.TokenResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.UserInfoDto;
import com.albenex.pss.manager.logic.evidencecom.http.EvidenceComException;
import com.albenex.pss.manager.logic.evidencecom.http.EvidenceComHttpClient;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileEvidenceComConfig;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.MtlsHttpClientUtil;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The EvidenceCom client entrypoint. Handles session setup/teardown, API token creation and renewal.
 */
public class EvidenceComLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    // EvidenceCom backoff bounds for minimum retry delay and maximum retry delay
    static final long MAX_BACKOFF_SECS = 120;
    static final long MIN_BACKOFF_SECS = 5;
    /**
     * Limits only chunk uploads that end in RequestTimedOutException; with 10, a timing-out chunk
     * is tried with retries 0 to 10, which is 11 attempts, before it is failed. Retries driven by
     * EvidenceComException.shouldRetry() are not counted against any limit in this class.
     */
    private static final int MAX_RETRIES_FOR_TIMED_OUT_REQUESTS = 10;

    /**
     * Shared by every EvidenceComHttpClient built in getSession and by all retry scheduling in
     * this class; null until initialise runs and again after shutdown.
     */
    private ScheduledExecutorService clientExecutor;

    /**
     * One scheduler shared by every EvidenceComFileUploader created in uploadFile, so its job and
     * chunk limits apply across all uploads together.
     */
    private EvidenceComChunkUploadScheduler chunkUploader;

    /**
     * Read and written under the lock of initialiseIfNecessary to decide whether the executor and
     * scheduler still need building.
     */
    private boolean initialised = false;

    public EvidenceComLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Takes no lock itself; initialiseIfNecessary is the synchronized entry point that keeps
     * concurrent sessions from each building a pool.
     */
    public void initialise() {
        // init the client executor
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("evidencecom_client", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0L);
        // Twelve threads serve both the HTTP clients' work and every delayed retry scheduled by
        // the error handlers below.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(12, poolThreadFactory);
        // The concurrency limits come from init settings, so changing them needs a new scheduler
        // through initialise.
        EvidenceComChunkUploadScheduler scheduler = new EvidenceComChunkUploadScheduler(logic,
                logic.getInitSettings().getEvidenceComMaxConcurrentUploadJobs(),
                logic.getInitSettings().getEvidenceComMaxConcurrentUploadChunks());
        // Delegates to the overload so the same wiring runs whether the executor and scheduler are
        // built here or passed in.
        initialise(executor, scheduler);
    }

    /**
     * Accepts a ready-made executor and scheduler; the scheduler is started with run() before
     * initialised is set, so initialised only becomes true after that call returns.
     */
    void initialise(ScheduledExecutorService clientExecutor, EvidenceComChunkUploadScheduler chunkUploader) {
        this.clientExecutor = clientExecutor;
        this.chunkUploader = chunkUploader;
        this.chunkUploader.run();
        this.initialised = true;
    }

    /**
     * The first caller that passes the check initialises; later callers see initialised true and
     * skip. Example: forTesting false and no EVIDENCE_COM profile stored means nothing is built,
     * and getSession carries on with a null clientExecutor.
     */
    synchronized void initialiseIfNecessary(boolean forTesting) {
        if (!initialised && (forTesting || isConfigured()))
        {
            // if not yet initialised and either a test is running or PSS is configured for ec export then
            // initialise it
            initialise();
        }
    }

    // is at least one evidence.com profile defined (i.e. has ec export been configured at all)
    public boolean isConfigured() {
        // The read-only context is closed by try-with-resources; the result is true as soon as
        // findForServiceType returns at least one profile.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            List<ExportProfile> configuredProfiles = ctxt.db.exportProfiles.findForServiceType(OffsiteServiceType.EVIDENCE_COM);
            return !configuredProfiles.isEmpty();
        }
    }

    /**
     * Safe to call more than once: each resource is released and nulled only when present, so a
     * second call does nothing.
     */
    public void shutdown() {
        // halt the executor to shutdown the client
        if (clientExecutor != null) {
            // shutdownNow interrupts running tasks and drops queued ones, so retries already
            // scheduled never run and their ResultHandlers receive nothing.
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }

        if (chunkUploader != null)
        {
            chunkUploader.shutdown();
            chunkUploader = null;
        }
    }

    /**
     * chunkUploader is set only by initialise, so this relies on initialisation having happened
     * first, for example through getSession.
     */
    public void uploadFile(EvidenceComSession session, EvidenceComUpload upload) {
        EvidenceComFileUploader uploader = new EvidenceComFileUploader(logic, chunkUploader, session);
        uploader.uploadFile(upload);
    }

    /**
     * The outcome is handed to result on the calling thread before this method returns; any
     * Throwable, from initialisation, loading the client certificate or building the client,
     * becomes a failed result instead of propagating. exportJob may be null, as testConfiguration
     * passes.
     */
    public void getSession(boolean forTesting, ExportJob exportJob, ExportProfileEvidenceComConfig config,
                           ResultHandler<EvidenceComSession> result) {
        try {
            initialiseIfNecessary(forTesting);

            EvidenceComHttpClient client;
            // tlsEnabled picks a mutual TLS client built from the configured certificate and
            // password; both variants share clientExecutor.
            if (config.tlsEnabled) {
                client = new EvidenceComHttpClient(MtlsHttpClientUtil.createMtlsClient(logic, config.clientCertificate,
                        config.clientCertPassword, null, null), config.evidenceComHost, clientExecutor, true);
            } else {
                client = new EvidenceComHttpClient(config.evidenceComHost, clientExecutor);
            }
            // The service carries the configured partner ID and the request debug flag from init
            // settings.
            EvidenceComServiceImpl service = new EvidenceComServiceImpl(client, config.partnerId,
                    logic.getInitSettings().getEvidenceComRequestDebugEnabled());
            // The session holds no token yet; getAuthToken must succeed before the other
            // operations, since needANewToken reads the session's token.
            result.handle(AsyncResult.succeededResult(new EvidenceComSession(exportJob, service, config)));
        }
        catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Gets an API authorisation token so the session can make API calls.
     */
    public void getAuthToken(EvidenceComSession session, int retries, ResultHandler<Void> result) {
        // A retries value below zero disables retrying; see handleAuthError.
        LOG.info("GetAuthToken for session %s", session);
        try {
            // The client secret is stored encrypted in the profile and decrypted on every token
            // request; a decrypt failure is thrown here and reported through the catch without any
            // retry.
            String secret = logic.certificateLogic().getEncryptor().decrypt(session.getConfig().clientSecret);
            TokenRequestDto request = new TokenRequestDto(session.getConfig().clientId, secret);
            // The callback may run later on another thread; the retry count travels with it so a
            // rescheduled attempt keeps counting up.
            session.getService().requestToken(request,
                    res -> handleGetAuthTokenResult(session, retries, res, result));
        }
        catch (Throwable e) {
            LOG.warn("GetAuthToken FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Routes a failed token request to handleAuthError; on success stores the token on the session
     * and completes with null, since callers read the token from the session.
     */
    void handleGetAuthTokenResult(EvidenceComSession session, int retries,
                                  AsyncResult<TokenResponseDto> requestTokenResult, ResultHandler<Void> result) {
        try {
            if (requestTokenResult.failed()) {
                handleAuthError(session, requestTokenResult.cause(), retries, result);
                return;
            }

            LOG.info("GetAuthToken SUCCEEDED for session %s", session);
            // This stored token is what needANewToken checks before each later call and what
            // testConfiguration reads the partner ID from.
            session.setToken(requestTokenResult.result());
            result.handle(AsyncResult.succeededResult(null));
        }
        catch (Throwable e) {
            LOG.warn("GetAuthToken FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Only this error handler checks retries >= 0, which lets a caller passing -1 get the first
     * failure at once. Otherwise a retryable EvidenceComException reschedules getAuthToken with no
     * count limit, stopping only when shouldRetry() is false or another error type arrives.
     * Example: retries 0 and no server delay gives a 5 second wait, then 8 seconds at retries 1.
     */
    void handleAuthError(EvidenceComSession session, Throwable cause, int retries, ResultHandler<Void> result) {
        LOG.warn("GetAuthToken FAILED for session %s : %s", session, cause.getMessage());
        if (retries >= 0 && cause instanceof EvidenceComException e && e.shouldRetry()) {
            LOG.info("Will retry getAuthToken in %s seconds, for session " + session,
                    calcBackoffSeconds(retries, e.getBackoffDelay()));
            // calcBackoffSeconds is evaluated once for the log line and again for the schedule;
            // both give the same value for the same inputs.
            clientExecutor.schedule(() -> {
                        LOG.info("Retrying (%s) getAuthToken for session " + session + " after error: " + e.getMessage());
                        getAuthToken(session, retries + 1, result);
                    },
                    calcBackoffSeconds(retries, e.getBackoffDelay()), TimeUnit.SECONDS);
        }
        else {
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    /**
     * Fetches user info from EvidenceCom for the given user name.
     */
    public void getUser(EvidenceComSession session, String username, int retries, ResultHandler<UserInfoDto> result) {
        LOG.info("GetUser for session %s : %s", session, username);
        // getServiceAndRefreshToken may block this thread while it fetches a fresh token, and
        // throws IOException for a closed session, which the catch below reports.
        try {
            getServiceAndRefreshToken(session).getUser(session, username,
                    res -> handleGetUserResult(session, username, retries, res, result));
        }
        catch (Throwable e) {
            LOG.warn("GetUser FAILED for session %s : %s : %s", session, username, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Passes the fetched UserInfoDto straight through; failures go to handleGetUserError.
     */
    void handleGetUserResult(EvidenceComSession session, String username, int retries,
                             AsyncResult<UserInfoDto> getUserResult, ResultHandler<UserInfoDto> result) {
        try {
            if (getUserResult.failed()) {
                handleGetUserError(session, username, getUserResult.cause(), retries, result);
                return;
            }

            LOG.info("GetUser SUCCEEDED for session %s : %s", session, username);
            // A Throwable raised inside the result handler is caught below and reported as a
            // second, failed result.
            result.handle(AsyncResult.succeededResult(getUserResult.result()));
        }
        catch (Throwable e) {
            LOG.warn("GetUser FAILED for session %s : %s : %s", session, username, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Unlike handleAuthError there is no check on the sign of retries; any error other than a
     * retryable EvidenceComException fails at once.
     */
    void handleGetUserError(EvidenceComSession session, String username, Throwable cause, int retries,
                            ResultHandler<UserInfoDto> result) {
        LOG.warn("GetUser FAILED for session %s : %s : %s", session, username, cause.getMessage());
        if (cause instanceof EvidenceComException e && e.shouldRetry()) {
            LOG.info("Will retry GetUser in %s seconds, for session %s",
                    calcBackoffSeconds(retries, e.getBackoffDelay()), session);
            // The retry calls the public getUser, as every retry in this class calls its public
            // method, so the session-closed check and the token refresh run again before each
            // attempt.
            clientExecutor.schedule(() -> {
                        LOG.info("Retrying (%s) getUser for %s after error: %s", retries, session, e.getMessage());
                        getUser(session, username, retries + 1, result);
                    },
                    calcBackoffSeconds(retries, e.getBackoffDelay()), TimeUnit.SECONDS);
        }
        else {
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    /**
     * Creates an EvidenceCom 'Evidence' object with the information necessary to create a
     * corresponding 'File' object later on. The Evidence object represents a 'case', to which one or more
     * video files can be attached (each represented by their own 'File' objects).
     * This call doesn't actually upload any video data; that must be done after file objects have been created
     * for each video to be uploaded.
     */
    public void createEvidence(EvidenceComSession session, EvidenceCreationRequestDto request, int retries,
                               ResultHandler<EvidenceResponseDto> result) {
        LOG.info("CreateEvidence for upload %s", session);
        try {
            // Same shape as getUser: token refresh first, then the asynchronous create call whose
            // outcome goes to handleCreateEvidenceResult.
            getServiceAndRefreshToken(session).createEvidence(session, request,
                    res -> handleCreateEvidenceResult(session, request, retries, res, result));
        }
        catch (Throwable e) {
            LOG.warn("CreateEvidence FAILED for upload %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Passes the EvidenceResponseDto through unchanged; failures go to handleCreateEvidenceError.
     */
    void handleCreateEvidenceResult(EvidenceComSession session, EvidenceCreationRequestDto request, int retries,
                                    AsyncResult<EvidenceResponseDto> createEvidenceResult, ResultHandler<EvidenceResponseDto> result) {
        try {
            if (createEvidenceResult.failed()) {
                handleCreateEvidenceError(session, request, createEvidenceResult.cause(), retries, result);
                return;
            }

            LOG.info("CreateEvidence SUCCEEDED for upload %s", session);
            result.handle(AsyncResult.succeededResult(createEvidenceResult.result()));
        }
        catch (Throwable e) {
            LOG.warn("CreateEvidence FAILED for upload %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * The same request object is resent on every retry, so it must not be changed while a retry is
     * pending.
     */
    void handleCreateEvidenceError(EvidenceComSession session, EvidenceCreationRequestDto request,
                                   Throwable cause, int retries, ResultHandler<EvidenceResponseDto> result) {
        LOG.warn("CreateEvidence FAILED for upload %s : %s", session, cause.getMessage());
        if (cause instanceof EvidenceComException e && e.shouldRetry()) {
            LOG.info("Will retry CreateEvidence in %s seconds, for upload %s",
                    calcBackoffSeconds(retries, e.getBackoffDelay()), session);
            clientExecutor.schedule(() -> {
                        LOG.info("Retrying (%s) CreateEvidence for %s after error: %s", retries, session,
                                e.getMessage());
                        // Each retry raises retries by one, so the internal backoff grows by 3
                        // seconds per attempt until it reaches the 120 second cap.
                        createEvidence(session, request, retries + 1, result);
                    },
                    calcBackoffSeconds(retries, e.getBackoffDelay()), TimeUnit.SECONDS);
        }
        else {
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    /**
     * Completes the EvidenceCom 'Evidence' object, which represents the completed video upload/export batch.
     * Don't call this until after all media, thumbnails and redactions have been uploaded and completed.
     */
    public void completeEvidence(EvidenceComSession session, String evidenceId, EvidenceCompletionRequestDto request,
                                 int retries, ResultHandler<EvidenceResponseDto> result) {
        LOG.info("CompleteEvidence for upload %s : %s", session, evidenceId);
        try {
            // evidenceId names the Evidence object being completed; the outcome goes to
            // handleCompleteEvidenceResult.
            getServiceAndRefreshToken(session).completeEvidence(session, evidenceId, request,
                    res -> handleCompleteEvidenceResult(session, evidenceId, request, retries, res, result));
        }
        catch (Throwable e) {
            LOG.warn("CompleteEvidence FAILED for upload %s : %s : %s", session, evidenceId, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Passes the completed EvidenceResponseDto through; failures go to
     * handleCompleteEvidenceError.
     */
    void handleCompleteEvidenceResult(EvidenceComSession session, String evidenceId,
                                      EvidenceCompletionRequestDto request, int retries,
                                      AsyncResult<EvidenceResponseDto> completeEvidenceResult, ResultHandler<EvidenceResponseDto> result) {
        try {
            if (completeEvidenceResult.failed()) {
                handleCompleteEvidenceError(session, evidenceId, request, completeEvidenceResult.cause(), retries,
                        result);
                return;
            }

            LOG.info("CompleteEvidence SUCCEEDED for upload %s : %s", session, evidenceId);
            result.handle(AsyncResult.succeededResult(completeEvidenceResult.result()));
        }
        catch (Throwable e) {
            LOG.warn("CompleteEvidence FAILED for upload %s : %s : %s", session, evidenceId, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Retries only a retryable EvidenceComException, resending the same evidenceId and request;
     * other errors fail the caller at once.
     */
    void handleCompleteEvidenceError(EvidenceComSession session, String evidenceId,
                                     EvidenceCompletionRequestDto request,
                                     Throwable cause, int retries, ResultHandler<EvidenceResponseDto> result) {
        LOG.warn("CompleteEvidence FAILED for upload %s : %s : %s", session, evidenceId, cause.getMessage());
        if (cause instanceof EvidenceComException e && e.shouldRetry()) {
            LOG.info("Will retry CompleteEvidence in %s seconds, for upload %s : %s",
                    calcBackoffSeconds(retries, e.getBackoffDelay()), session, evidenceId);
            clientExecutor.schedule(() -> {
                        LOG.info("Retrying (%s) CompleteEvidence for %s after error: %s", retries, session,
                                e.getMessage());
                        completeEvidence(session, evidenceId, request, retries + 1, result);
                    },
                    calcBackoffSeconds(retries, e.getBackoffDelay()), TimeUnit.SECONDS);
        }
        else {
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    /**
     * Adds some data to the file represented by the given EvidenceCom 'File' object.
     */
    public void uploadChunk(EvidenceComSession session, String evidenceId, ChunkUploadDto request, int retries,
                            ResultHandler<Void> result) {
        LOG.info("UploadChunk for upload %s : %s : %s : %s", session, evidenceId, request.fileId,
                request.metadata.index);
        try {
            // Unlike the other operations, the result is handled inline; a failure goes to
            // handleUploadChunkError with the current retry count.
            getServiceAndRefreshToken(session).uploadChunk(session, evidenceId, request, res -> {
                if (res.failed()) {
                    // The return keeps the success path from also completing result after a retry
                    // has been scheduled.
                    handleUploadChunkError(session, evidenceId, request, res.cause(), retries, result);
                    return;
                }

                LOG.info("UploadChunk SUCCEEDED for upload %s : %s : %s : %s", session, evidenceId,
                        request.fileId, request.metadata.index);
                result.handle(AsyncResult.succeededResult(null));
            });
        }
        catch (Throwable e) {
            LOG.warn("UploadChunk FAILED for upload %s : %s : %s : %s : %s", session, evidenceId, request.fileId,
                    request.metadata.index, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Three outcomes: a retryable EvidenceComException retries with its suggested delay, a
     * RequestTimedOutException retries with the internal formula while under the limit, and
     * anything else fails. Both kinds of retry share one retries counter, so earlier
     * EvidenceComException retries count toward the timeout limit.
     */
    void handleUploadChunkError(EvidenceComSession session, String evidenceId, ChunkUploadDto request,
                                Throwable cause, int retries, ResultHandler<Void> result) {
        LOG.warn("UploadChunk FAILED for upload %s : %s : %s : %s : %s", session, evidenceId, request.fileId,
                request.metadata.index, cause.getMessage());
        // The server-suggested delay is passed on, so calcBackoffSeconds uses it instead of the
        // formula.
        if (cause instanceof EvidenceComException e && e.shouldRetry()) {
            waitAndRetryUploadChunkAfterError(session, evidenceId, request, retries, result, e.getMessage(), e.getBackoffDelay());
        }
        else if (cause instanceof RequestTimedOutException e)
        {
            // retry any time outs up to our max
            LOG.info("UploadChunk TIMEOUT for upload %s : %s : %s : %s",
                    session, evidenceId, request.fileId, request.metadata.index);
            // Example: at retries 9 the chunk is retried with retries 10 after 5 + 27 = 32
            // seconds; a timeout at retries 10 fails the chunk.
            if (retries < MAX_RETRIES_FOR_TIMED_OUT_REQUESTS) {
                waitAndRetryUploadChunkAfterError(session, evidenceId, request, retries, result, e.getMessage(), null);
            }
            else {
                // stop retrying this one
                LOG.error("Failed to upload chunk after %s retries: %s", MAX_RETRIES_FOR_TIMED_OUT_REQUESTS, e.getMessage());
                // The original cause is reported, not a new exception, so callers see the timeout
                // itself.
                result.handle(AsyncResult.failedResult(cause));
            }
        }
        else {
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    /**
     * A null backoffDelay selects the internal formula in calcBackoffSeconds; a non-null one is
     * used as given.
     */
    void waitAndRetryUploadChunkAfterError(EvidenceComSession session, String evidenceId,
      ChunkUploadDto request, int retries, ResultHandler<Void> result, String errorMessage, Long backoffDelay) {
        LOG.info("Will retry UploadChunk in %s seconds, for upload %s : %s : %s : %s",
            calcBackoffSeconds(retries, backoffDelay), session, evidenceId, request.fileId,
            request.metadata.index);
        // The retry reruns uploadChunk with the same request, which repeats the session and token
        // checks before resending.
        clientExecutor.schedule(() -> {
                    LOG.info("Retrying (%s) UploadChunk for %s after error: %s", retries, session,
                        errorMessage);
                    uploadChunk(session, evidenceId, request, retries + 1, result);
                },
            calcBackoffSeconds(retries, backoffDelay), TimeUnit.SECONDS);
    }

    /**
     * Creates an EvidenceCom 'File' object, under the given Evidence object.
     * No video data is added as part of this request; the File object must be created first so an upload
     * 'target' ID can be obtained, for subsequent uploadChunk() calls.
     */
    public void createFile(EvidenceComSession session, String evidenceId, FileCreationRequestDto request,
                           int retries, ResultHandler<FileResponseDto> result) {
        LOG.info("CreateFile for upload %s : %s", session, evidenceId);
        try {
            // Same shape as createEvidence, but scoped to evidenceId; the outcome goes to
            // handleCreateFileResult.
            getServiceAndRefreshToken(session).createFile(session, evidenceId, request,
                    res -> handleCreateFileResult(session, evidenceId, request, retries, res, result));
        }
        catch (Throwable e) {
            LOG.warn("CreateFile FAILED for upload %s : %s : %s", session, evidenceId, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Passes the created FileResponseDto through; failures go to handleCreateFileError.
     */
    void handleCreateFileResult(EvidenceComSession session, String evidenceId, FileCreationRequestDto request,
                                int retries, AsyncResult<FileResponseDto> createFileResult, ResultHandler<FileResponseDto> result) {
        try {
            if (createFileResult.failed()) {
                handleCreateFileError(session, evidenceId, request, createFileResult.cause(), retries, result);
                return;
            }

            LOG.info("CreateFile SUCCEEDED for upload %s : %s", session, evidenceId);
            FileResponseDto fileResponse = createFileResult.result();
            result.handle(AsyncResult.succeededResult(fileResponse));
        }
        catch (Throwable e) {
            LOG.warn("CreateFile FAILED for upload %s : %s : %s", session, evidenceId, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Retries only a retryable EvidenceComException, resending the same evidenceId and request;
     * other errors fail at once.
     */
    void handleCreateFileError(EvidenceComSession session, String evidenceId, FileCreationRequestDto request,
                               Throwable cause, int retries, ResultHandler<FileResponseDto> result) {
        LOG.warn("CreateFile FAILED for upload %s : %s : %s", session, evidenceId, cause.getMessage());
        if (cause instanceof EvidenceComException e && e.shouldRetry()) {
            LOG.info("Will retry CreateFile in %s seconds, for upload %s : %s",
                    calcBackoffSeconds(retries, e.getBackoffDelay()), session, evidenceId);
            clientExecutor.schedule(() -> {
                        LOG.info("Retrying (%s) CreateFile for %s after error: %s", retries, session,
                                e.getMessage());
                        createFile(session, evidenceId, request, retries + 1, result);
                    },
                    calcBackoffSeconds(retries, e.getBackoffDelay()), TimeUnit.SECONDS);
        }
        else {
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    /**
     * Completes the given EvidenceCom File object, signalling that all the data to be added to the file has
     * now been uploaded to EvidenceCom.
     */
    public void completeFile(EvidenceComSession session, String evidenceId, String fileId,
                             FileCompletionRequestDto request, int retries, ResultHandler<FileResponseDto> result) {
        LOG.info("CompleteFile for upload %s : %s : %s ", session, evidenceId, fileId);
        try {
            // The outcome goes to handleCompleteFileResult, which passes the completed
            // FileResponseDto on.
            getServiceAndRefreshToken(session).completeFile(session, evidenceId, fileId, request,
                    res -> handleCompleteFileResult(session, evidenceId, fileId, request, retries, res, result));
        }
        catch (Throwable e) {
            LOG.warn("CompleteFile FAILED for upload %s : %s : %s : %s", session, evidenceId, fileId, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Passes the completed FileResponseDto through; failures go to handleCompleteFileError.
     */
    void handleCompleteFileResult(EvidenceComSession session, String evidenceId, String fileId,
                                  FileCompletionRequestDto request, int retries, AsyncResult<FileResponseDto> completeFileResult,
                                  ResultHandler<FileResponseDto> result) {
        try {
            if (completeFileResult.failed()) {
                handleCompleteFileError(session, evidenceId, fileId, request, completeFileResult.cause(), retries,
                        result);
                return;
            }

            LOG.info("CompleteFile SUCCEEDED for upload %s : %s : %s", session, evidenceId, fileId);
            FileResponseDto fileResponse = completeFileResult.result();
            result.handle(AsyncResult.succeededResult(fileResponse));
        }
        catch (Throwable e) {
            LOG.warn("CompleteFile FAILED for upload %s : %s : %s : %s", session, evidenceId, fileId, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Retries only a retryable EvidenceComException, resending the same evidenceId, fileId and
     * request; other errors fail at once.
     */
    void handleCompleteFileError(EvidenceComSession session, String evidenceId, String fileId,
                                 FileCompletionRequestDto request, Throwable cause, int retries,
                                 ResultHandler<FileResponseDto> result) {
        LOG.warn("CompleteFile FAILED for upload %s : %s : %s : %s", session, evidenceId, fileId, cause.getMessage());
        if (cause instanceof EvidenceComException e && e.shouldRetry()) {
            LOG.info("Will retry CompleteFile in %s seconds, for upload %s : %s : %s",
                    calcBackoffSeconds(retries, e.getBackoffDelay()), session, evidenceId, fileId);
            clientExecutor.schedule(() -> {
                        LOG.info("Retrying (%s) CompleteFile for %s after error: %s", retries, session,
                                e.getMessage());
                        completeFile(session, evidenceId, fileId, request, retries + 1, result);
                    },
                    calcBackoffSeconds(retries, e.getBackoffDelay()), TimeUnit.SECONDS);
        }
        else {
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    /**
     * Calculates the next backoff delay, in seconds. This is either based on the backoff delay suggested by
     * EvidenceCom's API (if given), or using an internal formula based on number of retries.
     */
    long calcBackoffSeconds(int retries, Long backoffDelay) {
        // A server-suggested delay is returned unchanged and is not held within MIN_BACKOFF_SECS
        // and MAX_BACKOFF_SECS; 300 gives a 300 second wait.
        if (backoffDelay != null) {
            return backoffDelay;
        }
        else {
            // Grows by 3 seconds per retry from 5: retries 0 gives 5, 3 gives 14, 38 gives 119,
            // and 39 gives 122, capped to 120. Multiplying by 3L does the arithmetic in long.
            return Math.min(MAX_BACKOFF_SECS, (MIN_BACKOFF_SECS + (retries * 3L)));
        }
    }

    /**
     * Every operation except getAuthToken goes through here first.
     */
    private EvidenceComService getServiceAndRefreshToken(EvidenceComSession session) throws IOException {

        // Checked before the token refresh so a closed session makes no token request.
        if (session.isClosed()) {
            throw new IOException("Session is closed");
        }

        // This may block the caller until a new token arrives, including any retry waits.
        getNewTokenIfExpiresSoon(session);

        return session.getService();

    }

    /**
     * Blocks the calling thread until getAuthToken reports; because it starts with retries 0,
     * retryable failures are rescheduled on clientExecutor and this thread keeps waiting through
     * their backoff.
     */
    private void getNewTokenIfExpiresSoon(EvidenceComSession session) {
        // A session without a token fails here with an exception, which the calling operation's
        // catch turns into a failed result.
        if (needANewToken(session.getToken())) {
            LOG.info("Token is expiring soon (expires on %s); requesting a new one for session %s",
              session.getToken().expires_on, session);
            CompletableFuture<Void> future = new CompletableFuture<>();
            getAuthToken(session, 0, res -> future.complete(res.result()));
            try {
                // get() has no timeout; only an interrupt or ExecutionException reaches the catch,
                // after which the call proceeds with the existing token.
                future.get();
            } catch (InterruptedException | ExecutionException continueButLog) {
                // the refresh failed - we'll continue, and record a warning, but see if the evidence.com API calls
                // still work
                LOG.warn(" There was an error refreshing the near-expiry token, next downstream call might fail\n:%s",
                  continueButLog);
            }
        }
    }

    /**
     * Example: with a 300 second window, now 10:00:00 and expiry 10:04:00, the expiry is before
     * 10:05:00, so a refresh is requested; an expiry of 10:06:00 is kept.
     */
    private boolean needANewToken(TokenResponseDto token) {
        int withinSeconds = logic.getInitSettings().getEvidenceComTokenMinExpiryWindowSecs();
        // expires_on is a string of epoch milliseconds; a non-numeric value makes parseLong throw,
        // which reaches the calling operation's catch.
        Date expiry = DateUtil.toDate(Instant.ofEpochMilli(Long.parseLong(token.expires_on)));
        Date window = DateUtil.nSecondsAfter(DateUtil.getNow(), withinSeconds, TimeZone.getDefault(), Locale.getDefault());
        // A null converted expiry also counts as needing a new token.
        return expiry == null || DateUtil.isBefore(expiry, window);
    }

    /**
     * Returns a TestResponseAdto rather than throwing: each failure becomes false with a message,
     * and success is true with a null message.
     */
    public TestResponseAdto testConfiguration(ExportProfile profile) {
        // Rejects profiles of another type or without an EvidenceCom config before any client is
        // built.
        if (profile.getType() != ExportProfileType.EVIDENCE_EXPORT || 
            profile.asEvidenceComConfig() == null) {
            return new TestResponseAdto(false, "Profile is not an Evidence.com profile");
        }
        
        // Declared outside the try so the finally block can close whatever session was created.
        EvidenceComSession session = null;

        LOG.info("Testing evidencecom configuration for profile %s", profile);

        try {
            CompletableFuture<EvidenceComSession> sessionFuture = new CompletableFuture<>();
            // forTesting true initialises the executor even when no EvidenceCom profile is stored
            // yet; no export job exists during a test, hence null.
            this.getSession(true, null, profile.asEvidenceComConfig(), res -> { 
                if (res.failed()) {
                    LOG.error("Test of evidencecom configuration for profile %s failed: %s", 
                        profile, res.cause().getMessage());
                    sessionFuture.completeExceptionally(res.cause());
                    return;
                }
                // getSession calls this handler before returning, so the future is already
                // complete when get() is called.
                sessionFuture.complete(res.result());
            });
            
            // A failed session completes the future exceptionally, so get() throws
            // ExecutionException wrapping the cause and the catch below reports that wrapper's
            // message.
            session = sessionFuture.get();

            CompletableFuture<Void> tokenFuture = new CompletableFuture<>();
            // -1 disables retrying in handleAuthError, so wrong credentials fail the test at once
            // instead of backing off.
            this.getAuthToken(session, -1, res -> {
                if (res.failed()) {
                    LOG.error("Test of evidencecom configuration for profile %s failed: %s", 
                            profile, res.cause().getMessage());
                        tokenFuture.completeExceptionally(res.cause());
                        return;
                }
                tokenFuture.complete(null);
            });
            // Blocks until the single token attempt reports; on success the token is stored on the
            // session for the partner ID check.
            tokenFuture.get();

            // the remote server should respond with the actual partner ID
            // ensure that matches what was entered, to help catch user errors
            if (!StringUtil.areEqualIgnoringCase(session.getConfig().partnerId, 
                    session.getToken().entity.partner_id)) {
                LOG.error("Test of evidencecom configuration for profile %s failed: Partner ID mismatch", 
                        profile);
                // Case-insensitive comparison between configured and returned partner IDs; a
                // mismatch fails the test even though authentication worked.
                return new TestResponseAdto(false, "The configured partner ID does not match the actual partner ID");
            }

            LOG.info("Test of evidencecom configuration for profile %s succeeded", profile);
            return new TestResponseAdto(true, null);

        } catch (Throwable e) {
            // Catches failures from every step, including ExecutionException from the futures and
            // exceptions from the partner ID lookup.
            LOG.error(e, "Test of evidencecom configuration for profile %s failed: %s", profile, e.getMessage());
            return new TestResponseAdto(false, e.getMessage());
        } finally {
            // Runs on both success and failure; an error while closing is logged only and does not
            // change the result already chosen.
            try {
                if (session != null) {
                    session.close();
                }
            } catch (Throwable e) {
                LOG.error(e, "Failed to close test session");
            }
        }
    }
    
}
