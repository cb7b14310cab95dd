/*
 * Runs the calls this program makes to the Auror service and the blob uploads that follow them. A
 * shared 12-thread scheduled pool is created lazily, and on a DB core node a site mapper and an
 * event-type resync run once. Each remote operation fetches an access token through the session's
 * service, then makes the call, and reports success or failure to the caller's ResultHandler
 * instead of throwing. Failures that an AurorException marks as retryable are rescheduled on the
 * pool with linear backoff. uploadFile blocks its caller on a CompletableFuture while the file
 * reference is obtained and the blob upload runs. getSession goes through initialiseIfNecessary,
 * so the pool exists before any session schedules retries on it.
 */
package com.albenex.pss.manager.logic.auror;

import com.azure.core.exception.HttpResponseException;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobClientBuilder;
import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.auror.auth.TokenService;
import com.albenex.pss.manager.logic.auror.dto.DraftEventDto;
import com.albenex.pss.manager.logic.auror.dto.EventConfigurationDto;
import com.albenex.pss.manager.logic.auror.dto.EventDto;
import com.albenex.pss.manager.logic.auror.dto.FileReferenceDto;
import com.albenex.pss.manager.logic.auror.dto.PagedSiteIdentifiersDto;
import com.albenex.pss.manager.logic.auror.http.AurorException;
import com.albenex.pss.manager.logic.auror.http.AurorHttpClient;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.MimeTypesUtil;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AurorLogic extends BaseLogic
{
    private static final Log LOG = Log.makeLog();

    /**
     * Upper and lower bounds for calcBackoffSeconds: MIN is the delay at retry 0, and MAX caps the
     * linear growth.
     */
    static final long MAX_BACKOFF_SECS = 120;
    static final long MIN_BACKOFF_SECS = 5;

    /**
     * Counts retries, not attempts, for blob uploads that fail with a 502. Retries run with
     * retries 1 to 10, so one file gets at most 11 attempts, spaced 10 seconds apart.
     */
    private static final int MAX_RETRIES_FOR_FAILED_UPLOADS = 10;

    /**
     * Shared by the token and API HTTP clients, the site mapper and every scheduled retry. It is
     * replaced by initExecutor and set to null by shutdown.
     */
    private ScheduledExecutorService clientExecutor;
    private AurorSiteMapper siteMapper;
    /**
     * Set once initialise has run. initialSynch is set at the start of initialSynch and is never
     * cleared, so the site map update and event resync are attempted at most once per instance.
     */
    private boolean initialised;
    private boolean initialSynch;

    public AurorLogic(Logic logic, PssServerListenerSet listeners)
    {
        super(logic, listeners);
    }

    /**
     * Synchronized, so two concurrent getSession calls cannot both initialise. forTesting allows
     * initialisation when no Auror profile is saved yet, but the initial sync still waits for a
     * configured profile. The second check covers the case where initialisation happened before
     * any profile existed and a profile has been added since.
     */
    public synchronized void initialiseIfNecessary(boolean forTesting)
    {
        if (!initialised && (forTesting || isConfigured())) {
            initialise();
        }
        if (initialised && !initialSynch && isConfigured()) {
            initialSynch();
        }
    }

    public boolean isConfigured()
    {
        // Configured means at least one export profile exists for the AUROR service type. This
        // queries the database on every call.
        return !(getExportProfiles().isEmpty());
    }

    List<ExportProfile> getExportProfiles()
    {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // The read-only context is closed by try-with-resources once the list has been read.
            return ctxt.db.exportProfiles.findForServiceType(OffsiteServiceType.AUROR, true);
        }
    }

    public void initExecutor()
    {
        // shutdownNow interrupts running tasks and drops queued scheduled ones, so any retry
        // waiting on the old pool never runs and its handler is not called.
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }

        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("auror_client", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);
        clientExecutor = Executors.newScheduledThreadPool(12, poolThreadFactory);
    }

    //TODO - figure out how best to organise this executor, and how we actually use it
    public void initialise()
    {
        LOG.info("Initialising AurorLogic");
        initExecutor();

        // Set before initialSynch runs, because the site mapper built there takes the pool created
        // just above.
        initialised = true;

        if (!initialSynch && isConfigured()) {
            initialSynch();
        }
    }

    void initialSynch()
    {
        // The flag is set before the work starts, so an exception from updateSiteMaps or
        // resyncEventTypes leaves it set, and later calls do not attempt the sync again.
        initialSynch = true;
        // Only a DB core node builds the site mapper and resyncs event types. On any other node
        // siteMapper stays null, and the validate methods accept any non-empty value.
        if (logic.gridLogic().isDbCore()) {
            siteMapper = new AurorSiteMapper(logic, clientExecutor);
            siteMapper.updateSiteMaps();
            resyncEventTypes();
        }
    }

    public void shutdown()
    {
        LOG.info("Shutting down AurorLogic");
        // The null check means calling shutdown before initialise, or twice, does nothing.
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }
    }

    void resyncEventTypes()
    {
        AurorEventSync sync = new AurorEventSync(logic);
        sync.resyncEventTypes();
    }

    //TODO  - if siteMapper is null, this check doesn't do anything. Need to fix it.
    public boolean validateSiteName(String name)
    {
        // A null or empty name always returns false. Otherwise the name is valid when the mapper
        // resolves it to a site id.
        if ((name != null) && !name.isEmpty()) {
            if (siteMapper == null) {
                return true; //TODO - a hack
            }
            return (siteMapper.getSiteId(name) != null);
        }
        return false;
    }

    public boolean validateSiteId(String id)
    {
        // Mirrors validateSiteName in the other direction: a non-empty id is valid when the mapper
        // has a site name for it.
        if ((id != null) && !id.isEmpty()) {
            if (siteMapper == null) {
                return true; //TODO - a hack
            }
            return (siteMapper.getSiteName(id) != null);
        }
        return false;
    }

    /**
     * Two clients are built, one for the token host and one for the API host, and both share the
     * pool. The client secret is stored encrypted in the config and decrypted here. Any exception
     * during setup, including a decrypt failure, reaches the handler as a failed result. On
     * success the session is handed over before this method returns.
     */
    public void getSession(boolean forTesting, ExportJob exportJob, ExportProfileAurorConfig config,
            ResultHandler<AurorSession> result)
    {
        try {
            initialiseIfNecessary(forTesting);
            AurorHttpClient tokenClient = new AurorHttpClient(config.tokenHost, clientExecutor);
            AurorHttpClient client = new AurorHttpClient(config.apiHost, clientExecutor);
            TokenService tokenService = new TokenService(tokenClient, config.clientId,
                logic.certificateLogic().getEncryptor().decrypt(config.clientSecret), config.audience,
                logic.getInitSettings().getAurorAuthRequestDebugEnabled());
            AurorServiceImpl service
                = new AurorServiceImpl(tokenService, client, clientExecutor, config,
                    logic.getInitSettings().getAurorApiRequestDebugEnabled());
            result.handle(AsyncResult.succeededResult(new AurorSession(tokenService, exportJob, service, config)));
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    public void getSites(AurorSession session, String pageToken, int pageSize,
            ResultHandler<PagedSiteIdentifiersDto> result)
    {
        LOG.info("GetSites for session %s", session);
        try {
            // The token is fetched with backoff 0 before each API call. The outer catch handles
            // exceptions thrown while requesting the token. The inner catch handles those thrown
            // synchronously by the API call inside the token callback, so errors reach the caller
            // through the handler rather than being thrown. getSites has no retry path.
            session.getService().getAccessToken(0, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("GetSites FAILED while fetching token for session %s : %s", session,
                        tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                    return;
                }
                try {
                    session.getService().getSites(pageToken, pageSize, res -> {
                        if (res.failed()) {
                            LOG.warn("GetSites FAILED for session %s : %s", session, res.cause().getMessage());
                            result.handle(AsyncResult.failedResult(res.cause()));
                            return;
                        }
                        LOG.info("GetSites SUCCEEDED for session %s", session);
                        result.handle(res);
                    });
                } catch (Throwable e) {
                    LOG.warn("GetSites FAILED for session %s : %s", session, e.getMessage());
                    result.handle(AsyncResult.failedResult(e));
                }
            });
        } catch (Throwable e) {
            LOG.warn("GetSites FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Reads the event for the session's event and site ids. retries is the number of attempts
     * already made and only sets the backoff delay. Retries continue for as long as the
     * AurorException reports shouldRetry, with the delay capped at 120 seconds.
     */
    public void getEvent(AurorSession session, int retries, ResultHandler<EventDto> result)
    {
        LOG.info("GetEvent for session %s", session);
        try {
            session.getService().getAccessToken(0, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("GetEvent FAILED while fetching token for session %s : %s", session,
                        tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                    return;
                }
                try {
                    session.getService().getEvent(session.getEventId(), session.getSiteId(),
                        res -> handleGetEventResult(session, retries, res, result));
                } catch (Throwable e) {
                    LOG.warn("GetEvent FAILED for session %s : %s", session, e.getMessage());
                    result.handle(AsyncResult.failedResult(e));
                }
            });
        } catch (Throwable e) {
            LOG.warn("GetEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    void handleGetEventResult(AurorSession session, int retries, AsyncResult<EventDto> getUserResult,
            ResultHandler<EventDto> result)
    {
        try {
            if (getUserResult.failed()) {
                handleGetEventError(session, getUserResult.cause(), retries, result);
                return;
            }
            LOG.info("GetEvent SUCCEEDED for session %s", session);
            result.handle(AsyncResult.succeededResult(getUserResult.result()));
        } catch (Throwable e) {
            LOG.warn("GetEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    void handleGetEventError(AurorSession session, Throwable cause, int retries, ResultHandler<EventDto> result)
    {
        LOG.warn("GetEvent FAILED for session %s : %s", session, cause.getMessage());
        // Only an AurorException with shouldRetry set is rescheduled; any other Throwable fails at
        // once. For example, with retries 0 the next attempt runs after 5 seconds, and with
        // retries 1 after 8 seconds.
        if (cause instanceof AurorException) {
            AurorException e = (AurorException)cause;
            if (e.shouldRetry()) {
                LOG.info("Will retry GetEvent in %s seconds, for session %s", calcBackoffSeconds(retries),
                    session);
                // The retry re-enters getEvent rather than the service call, so each attempt
                // fetches the token again before calling the API.
                clientExecutor.schedule(() -> {
                    LOG.info("Retrying (%s) GetEvent for %s after error: %s", retries, session, e.getMessage());
                    getEvent(session, retries + 1, result);
                }, calcBackoffSeconds(retries), TimeUnit.SECONDS);
                return;
            }
        }
        result.handle(AsyncResult.failedResult(cause));
    }

    /**
     * Registers a file on the session's event. On success the returned FileReferenceDto is what
     * uploadFile passes to doFileUpload for the blob upload.
     */
    public void addFileToEvent(AurorSession session, FileReferenceDto file, int retries,
            ResultHandler<FileReferenceDto> result)
    {
        LOG.info("AddFileToEvent for session %s", session);
        try {
            session.getService().getAccessToken(0, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("AddFileToEvent FAILED while fetching token for session %s : %s", session,
                        tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                    return;
                }
                try {
                    session.getService().addFileToEvent(session.getEventId(), file,
                        res -> handleAddFileToEventResult(session, file, retries, res, result));
                } catch (Throwable e) {
                    LOG.warn("AddFileToEvent FAILED for session %s : %s", session, e.getMessage());
                    result.handle(AsyncResult.failedResult(e));
                }
            });
        } catch (Throwable e) {
            LOG.warn("AddFileToEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    void handleAddFileToEventResult(AurorSession session, FileReferenceDto file, int retries,
            AsyncResult<FileReferenceDto> addFileResult, ResultHandler<FileReferenceDto> result)
    {
        try {
            if (addFileResult.failed()) {
                handleAddFileToEventError(session, file, addFileResult.cause(), retries, result);
                return;
            }
            LOG.info("AddFileToEvent SUCCEEDED for session %s", session);
            result.handle(AsyncResult.succeededResult(addFileResult.result()));
        } catch (Throwable e) {
            LOG.warn("AddFileToEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    void handleAddFileToEventError(AurorSession session, FileReferenceDto file, Throwable cause,
            int retries, ResultHandler<FileReferenceDto> result)
    {
        LOG.warn("AddFileToEvent FAILED for session %s : %s", session, cause.getMessage());
        if (cause instanceof AurorException) {
            AurorException e = (AurorException)cause;
            // Each retry sends the same file DTO again through addFileToEvent, with its token
            // fetch, and uses the same capped linear delay as the other operations.
            if (e.shouldRetry()) {
                LOG.info("Will retry AddFileToEvent in %s seconds, for session %s", calcBackoffSeconds(retries),
                    session);
                clientExecutor.schedule(() -> {
                    LOG.info("Retrying (%s) AddFileToEvent for %s after error: %s", retries, session, e.getMessage());
                    addFileToEvent(session, file, retries + 1, result);
                }, calcBackoffSeconds(retries), TimeUnit.SECONDS);
                return;
            }
        }
        result.handle(AsyncResult.failedResult(cause));
    }

    /**
     * Creates a draft event from metadata, which is passed unchanged to each retry. Error handling
     * and backoff follow the same pattern as getEvent.
     */
    public void createDraftEvent(AurorSession session, DraftEventDto metadata, int retries,
            ResultHandler<DraftEventDto> result)
    {
        LOG.info("CreateDraftEvent for session %s", session);
        try {
            session.getService().getAccessToken(0, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("CreateDraftEvent FAILED while fetching token for session %s : %s", session,
                        tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                    return;
                }
                try {
                    session.getService().createDraftEvent(metadata,
                        res -> handleCreateDraftEventResult(session, metadata, retries, res, result));
                } catch (Throwable e) {
                    LOG.warn("CreateDraftEvent FAILED for session %s : %s", session, e.getMessage());
                    result.handle(AsyncResult.failedResult(e));
                }
            });
        } catch (Throwable e) {
            LOG.warn("CreateDraftEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    void handleCreateDraftEventResult(AurorSession session, DraftEventDto metadata, int retries,
            AsyncResult<DraftEventDto> createEventResult, ResultHandler<DraftEventDto> result)
    {
        try {
            if (createEventResult.failed()) {
                handleCreateDraftEventError(session, metadata, createEventResult.cause(), retries, result);
                return;
            }
            LOG.info("CreateDraftEvent SUCCEEDED for session %s", session);
            result.handle(AsyncResult.succeededResult(createEventResult.result()));
        } catch (Throwable e) {
            LOG.warn("CreateDraftEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    void handleCreateDraftEventError(AurorSession session, DraftEventDto metadata, Throwable cause,
            int retries, ResultHandler<DraftEventDto> result)
    {
        LOG.warn("CreateDraftEvent FAILED for session %s : %s", session, cause.getMessage());
        if (cause instanceof AurorException) {
            AurorException e = (AurorException)cause;
            if (e.shouldRetry()) {
                LOG.info("Will retry CreateDraftEvent in %s seconds, for session %s", calcBackoffSeconds(retries),
                    session);
                clientExecutor.schedule(() -> {
                    LOG.info("Retrying (%s) CreateDraftEvent for %s after error: %s", retries, session, e.getMessage());
                    createDraftEvent(session, metadata, retries + 1, result);
                }, calcBackoffSeconds(retries), TimeUnit.SECONDS);
                return;
            }
        }
        result.handle(AsyncResult.failedResult(cause));
    }

    /**
     * Like getSites, a failure here is passed straight to the handler, with no retry.
     */
    public void getEventConfiguration(AurorSession session, ResultHandler<EventConfigurationDto> result)
    {
        LOG.info("GetEventConfiguration for session %s", session);
        try {
            session.getService().getAccessToken(0, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("GetEventConfiguration FAILED while fetching token for session %s : %s", session,
                        tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                    return;
                }
                try {
                    session.getService().getEventConfiguration(res -> {
                        if (res.failed()) {
                            LOG.warn("GetEventConfiguration FAILED for session %s : %s", session,
                                res.cause().getMessage());
                            result.handle(AsyncResult.failedResult(res.cause()));
                            return;
                        }
                        LOG.info("GetEventConfiguration SUCCEEDED for session %s", session);
                        result.handle(res);
                    });
                } catch (Throwable e) {
                    LOG.warn("GetEventConfiguration FAILED for session %s : %s", session, e.getMessage());
                    result.handle(AsyncResult.failedResult(e));
                }
            });
        } catch (Throwable e) {
            LOG.warn("GetEventConfiguration FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    //Linear backoff, growing by 3 seconds per retry and capped at MAX_BACKOFF_SECS.
    long calcBackoffSeconds(int retries)
    {
        // Worked values: retries 0 gives 5, 10 gives 35, 38 gives 119, and 39 gives min(120, 122)
        // = 120, so every later retry waits 120 seconds.
        return Math.min(MAX_BACKOFF_SECS, (MIN_BACKOFF_SECS + (3*retries)));
    }

    /*
     * 1 - if no files are registered for upload on the session, call addFileToEvent to get the uploadUrl,
     *     otherwise use the file reference already held by the session
     * 2 - use the uploadUrl to send the file to blob storage
     * 3 - wait for the upload to finish
     */
    public void uploadFile(AurorSession session, File file, String targetFileName, ExportArtefactMetadata metadata)
    {
        // Checked before any remote call. Both branches below use the session's event, either
        // directly or through a file reference already held for it.
        if (session.getEventId() == null) {
            throw new IllegalArgumentException("Auror EventId is required for file uploads");
        }
        CompletableFuture<Void> uploadFuture = new CompletableFuture<>();
        // With no file references held by the session, a new one is requested, with its mime type
        // worked out from the target name and a null third field. The blob upload then runs inside
        // the addFileToEvent callback.
        if (session.getFilesForUpload().isEmpty()) {
            String mimeType = MimeTypesUtil.standardFileUploadMimeTypes().getContentType(targetFileName);
            FileReferenceDto fileDto = new FileReferenceDto(mimeType, targetFileName, null);
            logic.aurorLogic().addFileToEvent(session, fileDto, 0, res -> {
                if (res.failed()) {
                    LOG.error(res.cause(), "Failed to add file to Auror event");
                    uploadFuture.completeExceptionally(new RuntimeException("Failed to add file to Auror event", res.cause()));
                    return;
                }
                doFileUpload(session, file, res.result(), 0, uploadFuture);
            });
        } else {
            // This is the only branch that reads metadata, so metadata is looked up only when the
            // session already holds file references.
            FileReferenceDto updatedFileDto = session.getFileRef(metadata.getReference());
            if (updatedFileDto == null) {
                LOG.error("Failed to find file reference for %s", targetFileName);
                // These early failures are thrown straight to the caller, without the wait below.
                uploadFuture.completeExceptionally(new RuntimeException("Failed to find file reference for " + targetFileName));
                throw new RuntimeException("Failed to find file reference for " + targetFileName);
            }
            // A reference without an upload URL cannot be sent to blob storage, so it is rejected
            // before any upload is attempted.
            if (StringUtil.isEmpty(updatedFileDto.uploadUrl)) {
                LOG.error("Upload URL is missing for file reference %s", updatedFileDto);
                uploadFuture.completeExceptionally(new RuntimeException("Upload URL is missing for file reference " + updatedFileDto));
                throw new RuntimeException("Upload URL is missing for file reference " + updatedFileDto);
            }
            doFileUpload(session, file, updatedFileDto, 0, uploadFuture);
        }
        try {
            // Blocks the calling thread with no timeout until the upload succeeds or gives up.
            // With repeated 502s that can include ten 10-second waits. Any failure completed on
            // the future is rethrown wrapped in a RuntimeException.
            uploadFuture.get();
        } catch (Throwable e) {
            throw new RuntimeException("Error uploading file to Auror", e);
        }
    }

    void doFileUpload(AurorSession session, File file, FileReferenceDto updatedFileDto, int retries,
        CompletableFuture<Void> uploadFuture)
    {
        try {
            LOG.info("Uploading file to blob storage : %s (%s bytes) : %s",
                updatedFileDto.fileName, file.length(), session);
            // A new BlobClient is built for each attempt, using the upload URL as its endpoint.
            // The true argument lets uploadFromFile overwrite an existing blob, so a retry after a
            // partial write does not fail. The upload runs synchronously on the calling thread:
            // the uploadFile caller, the addFileToEvent callback thread, or a pool thread for
            // retries.
            BlobClient blobClient = new BlobClientBuilder().endpoint(updatedFileDto.uploadUrl).buildClient();
            blobClient.uploadFromFile(file.getAbsolutePath(), true);
            LOG.info("File uploaded completed : %s : %s", updatedFileDto.fileName, session);
            uploadFuture.complete(null);
        } catch (HttpResponseException e) {
            //Retry automatically on 502 errors
            if ((e.getMessage() != null) && (e.getMessage().contains("Status code 502"))) {
                // A 502 is detected only from the exception's message text. Any other HTTP error
                // fails at once. The retry delay is a fixed 10 seconds rather than
                // calcBackoffSeconds.
                if (retries < MAX_RETRIES_FOR_FAILED_UPLOADS) {
                    LOG.info("Will retry file upload in 10 seconds, for %s", updatedFileDto.fileName);
                    clientExecutor.schedule(() -> {
                        LOG.info("Retrying file upload for %s", updatedFileDto.fileName);
                        doFileUpload(session, file, updatedFileDto, retries + 1, uploadFuture);
                    }, 10, TimeUnit.SECONDS);
                } else {
                    LOG.error(e, "Failed to upload file to Auror event after %s retries", MAX_RETRIES_FOR_FAILED_UPLOADS);
                    uploadFuture.completeExceptionally(new RuntimeException("Failed to upload file to Auror event after " + MAX_RETRIES_FOR_FAILED_UPLOADS + " retries", e));
                }
            } else {
                LOG.error(e, "Failed to upload file to Auror event");
                uploadFuture.completeExceptionally(new RuntimeException("Failed to upload file to Auror event", e));
            }
        } catch (Throwable e) {
            // Non-HTTP failures complete the future with the original Throwable. HTTP failures are
            // wrapped in a RuntimeException.
            LOG.error(e, "Failed to upload file to Auror event");
            uploadFuture.completeExceptionally(e);
        }
    }

    /**
     * Only evidence-export profiles with an Auror config are tested. The session is built with
     * forTesting true and a null export job, so the pool is created even if the profile is not yet
     * saved. The test succeeds only when both the token fetch and clientAuthCheck succeed.
     */
    public TestResponseAdto testConfiguration(ExportProfile profile)
    {
        if (profile.getType() != ExportProfileType.EVIDENCE_EXPORT || profile.asAurorConfig() == null) {
            return new TestResponseAdto(false, "Profile is not an Auror profile");
        }
        LOG.info("Testing Auror configuration for profile %s", profile);

        ExportProfileAurorConfig config = profile.asAurorConfig();
        try {
            //Execute a ClientAuthCheck
            CompletableFuture<TestResponseAdto> testFuture = new CompletableFuture<>();
            logic.aurorLogic().getSession(true, null, config, sessionRes -> {
                if (sessionRes.failed()) {
                    LOG.error(sessionRes.cause(), "Failed to get session for site map update: %s",
                        sessionRes.cause().getMessage());
                    testFuture.completeExceptionally(sessionRes.cause());
                    return;
                }
                AurorSession session = sessionRes.result();
                session.getService().getAccessToken(0, tokenRes -> {
                    if (tokenRes.failed()) {
                        LOG.warn("ClientAuthCheck FAILED while fetching token for session %s : %s", session,
                            tokenRes.cause().getMessage());
                        testFuture.completeExceptionally(tokenRes.cause());
                        return;
                    }
                    try {
                        session.getService().clientAuthCheck(res -> {
                            if (res.failed()) {
                                LOG.warn("ClientAuthCheck FAILED for session %s : %s", session, res.cause().getMessage());
                                testFuture.completeExceptionally(res.cause());
                                return;
                            }
                            LOG.info("ClientAuthCheck SUCCEEDED for session %s", session);
                            testFuture.complete(new TestResponseAdto(true, null));
                        });
                    } catch (Throwable e) {
                        LOG.warn("ClientAuthCheck FAILED for session %s : %s", session, e.getMessage());
                        testFuture.completeExceptionally(e);
                    }
                });
            });
            // Waits with no timeout for the auth check. A failure completed on the future surfaces
            // from get as an ExecutionException, whose message carries the cause's text into the
            // failed TestResponseAdto instead of being thrown.
            return testFuture.get();
        } catch (Throwable e) {
            LOG.warn("ClientAuthCheck FAILED %s", e.getMessage());
            return new TestResponseAdto(false, e.getMessage());
        }
    }
}
