/*
 * Keeps local redaction projects in step with a downstream AI redaction service reached over HTTP.
 * initialise builds the client thread pool, the caches, the HTTP service, the token service, the
 * download scheduler and the status poller, in that order. Callbacks and polls (analysis and
 * export updates, user auth and refresh checks, source video requests) are mapped onto
 * ProjectStatus values, written through locked Hibernate contexts, and announced to listeners only
 * after commit. Creating a project hashes the clip inputs into a video id, then either reuses an
 * existing composed clip or queues a composition export job, and registers the project downstream
 * with callback URLs. Cancellation, deletion and cloning keep renders, composed clips and incident
 * clip lists consistent, while updateAnalysis, updateExport, getVideoUrl and maybeInitiateDownload
 * serialise on this instance.
 */
package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.calipsa.download.DownloadScheduler;
import com.albenex.pss.manager.logic.calipsa.download.Downloader;
import com.albenex.pss.manager.logic.calipsa.model.AnalysisUpdate;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaAuthRequest;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaAuthResponse;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaExportStatus;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaProject;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaProjectStatus;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaRefreshRequest;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaRefreshResponse;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaVideoResponse;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaVisit;
import com.albenex.pss.manager.logic.calipsa.model.CreateProjectsRequestAdto;
import com.albenex.pss.manager.logic.calipsa.model.ExportUpdate;
import com.albenex.pss.manager.logic.calipsa.polling.CalipsaStatusPoller;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.TempFileAccess;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.servlet.http.HttpServletRequest;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.hibernate.Hibernate;

import static com.albenex.pss.manager.model.calipsa.ProjectStatus.ANALYSIS_ERROR;
import static com.albenex.pss.manager.model.calipsa.ProjectStatus.CANCELLED;
import static com.albenex.pss.manager.model.calipsa.ProjectStatus.COMPOSING;
import static com.albenex.pss.manager.model.calipsa.ProjectStatus.DELETED;
import static com.albenex.pss.manager.model.calipsa.ProjectStatus.DOWNLOAD;
import static com.albenex.pss.manager.model.calipsa.ProjectStatus.EXPORT_ERROR;
import static com.albenex.pss.manager.model.calipsa.ProjectStatus.PROCESSING;
import static com.albenex.pss.manager.model.calipsa.ProjectStatus.READY;
import static com.albenex.pss.manager.model.calipsa.ProjectStatus.REDACTED;
import static com.albenex.pss.manager.model.calipsa.ProjectStatus.REDACTED_CLONED;
import static com.albenex.pss.manager.model.calipsa.ProjectStatus.RENDERING;
import static com.albenex.pss.manager.util.AsyncResult.failedResult;
import static com.albenex.pss.manager.util.AsyncResult.succeededResult;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Implements the progress and export listener interfaces so that redaction progress events and
 * composition export job deletions reach this object; the constructor registers it.
 */
public class CalipsaRedactionLogic extends BaseLogic
                                   implements PssServerListener.RedactionProjectProgressListener,
                                              PssServerListener.ExportListener {

    private static final Log LOG = Log.makeLog();
    /**
     * Tri-state cache for isConfigured. Null means not yet evaluated, false means unusable and
     * true means all settings are present. initialise sets false when the HTTP client cannot be
     * built, and shutdown and the unit-test initialiser reset it to null so the settings are read
     * again.
     */
    private Boolean configured;
    /**
     * Stays null when initialise fails to build the client. Most remote wrappers below check for
     * null and hand their handler a failed result carrying a service-unavailable exception instead
     * of calling out.
     */
    private CalipsaHttpService httpService;
    /**
     * Last overall progress value broadcast by updateRedactionProjectProgress. It is one int for
     * all projects, so a new event is broadcast only when its value differs from whatever value
     * was broadcast last, for any project.
     */
    private int redactionProgress=0;
    /**
     * Video id to temporary file access for the composed clip being served to the downstream
     * service. Entries expire four hours after being written, and the removal listener closes an
     * access only when it was evicted.
     */
    private Cache<String, TempFileAccess> lockedFileCache;
    private CalipsaTokenService calipsaTokenService;
    /**
     * Callback API keys already confirmed against the database, each mapped to itself. It lets
     * callbackAuthorised skip the database for ten minutes after a key's first successful lookup.
     */
    private Cache<String, String> apiLookupCache;
    /**
     * Project database id to overall progress percentage, kept for one hour after last access so
     * status views can show progress between events.
     */
    private Cache<Long, Integer> activeRedactionProgress;
    /**
     * Export id to remote project id for renders the user cancelled. updateProjectFromExport
     * checks it so that later queued, working or complete notices for those exports do not move
     * the project back into rendering or download. Entries expire twenty minutes after their last
     * access.
     */
    private Cache<String, String> cancelledRendersCache;
    /**
     * Unbounded cached pool for work moved off the caller's thread: composition, downstream
     * deletions and composed-clip follow-up.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Scheduled pool handed to the HTTP client and used to delay create-project retries after
     * timeouts. It is recreated by initExecutor and stopped by shutdown.
     */
    private ScheduledExecutorService clientExecutor;
    private DownloadScheduler downloadScheduler;
    private CalipsaStatusPoller statusPoller;

    /**
     * Registers with the listener set immediately, so listener callbacks can arrive before
     * initialise has built the caches.
     */
    public CalipsaRedactionLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        listeners.addServerListener(this);
    }

    //region initialise
    public void initialise() {
        // The executor and caches come first because the HTTP client takes clientExecutor, and
        // callbackAuthorised and getVideoUrl use the caches. If client creation throws, the method
        // returns early with configured false and leaves the token service, the download scheduler
        // and the poller unset.
        initExecutor();

        initCaches();

        try {
            // getApiKey decrypts the stored key and may throw. The surrounding Throwable handler
            // treats a failure there the same as a failure to build the client.
            CalipsaHttpClient client = new CalipsaHttpClient(getCalipsaBaseUrl(), clientExecutor);
            httpService = new CalipsaHttpServiceImpl(client,
                            getTenantId(), getApiKey(), logic.getInitSettings().getCalipsaRedactionRequestDebugEnabled());
        } catch (Throwable e) {
            configured = false;
            LOG.error(e, "Failed to create Calipsa HTTP client. Calipsa redaction service is unavailable.");
            return;
        }

        calipsaTokenService = new CalipsaTokenService(logic);

        // The scheduler is started here, before polling begins, so any COMPLETE export the first
        // poll finds can be queued for download straight away.
        downloadScheduler = new DownloadScheduler(logic);
        downloadScheduler.run();

        startPolling();
    }

    /**
     * Test-only setup. It clears the cached configuration flag, builds the executor and caches,
     * and injects collaborators without creating an HTTP client, starting a scheduler or starting
     * the poller.
     */
    public void initialise_forUnitTests(CalipsaHttpServiceImpl httpService,
                                        CalipsaTokenService calipsaTokenService,
                                        DownloadScheduler downloadScheduler) {
        configured = null;
        initExecutor();
        initCaches();

        this.httpService = httpService;
        this.calipsaTokenService = calipsaTokenService;
        this.downloadScheduler = downloadScheduler;
    }

    void setDownloadScheduler(DownloadScheduler newScheduler) {
        this.downloadScheduler = newScheduler;
    }

    /**
     * Rebuilds the file-access, API-key and cancelled-render caches on every call. The progress
     * cache is created only when absent, so recorded progress survives a re-initialisation.
     */
    void initCaches() {
        lockedFileCache = Caffeine.newBuilder()
                .expireAfterWrite(4, TimeUnit.HOURS)
                .removalListener((k, v, c) -> {
                            // Only expiry or other evictions close the file access. Explicit
                            // invalidation and replacement by a later put leave the old access
                            // open.
                            if (c.wasEvicted() && v != null) {
                                ((TempFileAccess) v).close();
                            }
                        })
                .build();

        apiLookupCache = Caffeine.newBuilder()
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .build();

        cancelledRendersCache = Caffeine.newBuilder()
                .expireAfterAccess(20, TimeUnit.MINUTES)
                .build();

        initActiveRedactionProgressCache();
    }

    /**
     * Lazy creation is also invoked from updateRedactionProjectProgress, because progress events
     * may arrive before initialise or initCaches has run.
     */
    private void initActiveRedactionProgressCache() {
        if (activeRedactionProgress == null) {
            activeRedactionProgress = Caffeine.newBuilder().expireAfterAccess(1L, TimeUnit.HOURS).build();
        }
    }

    public void initExecutor() {
        // Any previous pool is stopped with shutdownNow, which interrupts running requests and
        // discards queued or delayed tasks such as pending create-project retries.
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }

        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("calipsa_client", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0L);
        // Twelve threads shared by all HTTP requests and retry timers.
        clientExecutor = Executors.newScheduledThreadPool(12, poolThreadFactory);
    }

    public void startPolling() {
        // Stops and replaces any earlier poller, so repeated calls leave only the newest poller
        // running from this instance.
        if (statusPoller != null) {
            statusPoller.shutdown(true);
            statusPoller = null;
        }
        statusPoller = new CalipsaStatusPoller(this);
        // initPoll is called before startPolling.
        statusPoller.initPoll();
        statusPoller.startPolling();
    }
    //endregion

    //region status
    public boolean isConfigured() {
        // A cached answer short-circuits the checks. Otherwise settings are checked in this order:
        // enabled flag, tenant id, API key, service base URL, project group and public web URI.
        // The first missing item decides the answer.
        if (configured != null) {
            return configured;
        }

        // When redaction is simply disabled, the method returns false without logging an error.
        if (!isAiRedactionEnabled()) {
            configured = false;
            return false;
        }

        if (StringUtil.isEmpty(getTenantId())) {
            LOG.error("Calipsa redaction support disabled : tenant id is not configured");
            configured = false;
            return false;
        }

        // A key that cannot be decrypted counts the same as a missing key.
        try {
            if (StringUtil.isEmpty(getApiKey())) {
                LOG.error("Calipsa redaction support disabled : API key is not configured");
                configured = false;
                return false;
            }
        } catch (Throwable e) {
            LOG.error(e, "Calipsa redaction support disabled : Error processing API key");
            configured = false;
            return false;
        }

        if (StringUtil.isEmpty(getCalipsaBaseUrl())) {
            LOG.error("Calipsa redaction support disabled : Calipsa server URL is not configured");
            configured = false;
            return false;
        }

        if (StringUtil.isEmpty(getProjectGroup())) {
            LOG.error("Calipsa redaction support disabled : Project group name is not configured");
            configured = false;
            return false;
        }

        // This branch returns false without storing it in configured, so the public web URI is
        // checked again on every call until it is set.
        if (StringUtil.isEmpty(logic.getSettings().getPublicWebUriOrNull())) {
            LOG.error("Calipsa redaction support disabled : Public web URI is not configured");
            return false;
        }

        // Only reached when every check passes; the answer is then reused until shutdown resets
        // it.
        configured = true;
        return true;
    }

    public boolean isAiRedactionEnabled() {
        // isConfigured calls this check first, so the getters it calls afterwards run only when
        // the redaction settings object exists.
        if (logic.getSettings().getAiRedactionSettings() == null) {
            return false;
        }
        return this.logic.getSettings().getAiRedactionSettings().aiRedactionEnabled;
    }

    public String getTenantId() {
        return this.logic.getSettings().getAiRedactionSettings().tenantId;
    }

    public String getApiKey() throws Throwable {
        // The stored key is encrypted. An empty value returns null without decrypting; otherwise
        // the certificate logic's encryptor decrypts it, and that call may throw.
        if (StringUtil.isEmpty(this.logic.getSettings().getAiRedactionSettings().apiKey)) {
            return null;
        }

        return this.logic.certificateLogic().getEncryptor()
                .decrypt(this.logic.getSettings().getAiRedactionSettings().apiKey);
    }

    public String getCalipsaBaseUrl() {
        return this.logic.getSettings().getAiRedactionSettings().baseUrlCalipsaService;
    }

    public String getProjectGroup() {
        return this.logic.getSettings().getAiRedactionSettings().projectGroupName;
    }

    /**
     * Authenticates an incoming callback from the downstream service. The X-Tenant-Id header must
     * equal the configured tenant, and the X-Api-Key header must match the callback key of some
     * stored project. Those keys are the random per-project values sent when the project is
     * created downstream.
     */
    public boolean callbackAuthorised(HttpServletRequest req) {
        if (!isConfigured()) {
            return false;
        }

        String tenantId = req.getHeader("X-Tenant-Id");
        if (StringUtil.isEmpty(tenantId)) {
            return false;
        }

        if (!StringUtil.areEqual(getTenantId(), tenantId)) {
            return false;
        }

        String apiKey = req.getHeader("X-Api-Key");
        if (StringUtil.isEmpty(apiKey)) {
            return false;
        }

        // Successful lookups are cached for ten minutes; rejected keys are not cached, so each
        // rejected request queries the database.
        String entry = apiLookupCache.getIfPresent(apiKey);
        if (entry != null) {
            return true;
        }

        if (apiKeyExists(apiKey)) {
            apiLookupCache.put(apiKey, apiKey);
            return true;
        }

        return false;
    }

    boolean apiKeyExists(String apiKey) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.redactionProjects.existsForApiKey(apiKey);
        }
    }

    /**
     * Several projects can share one video id because the id is derived from the clip inputs. With
     * populate true, the renders, each render's clip and that clip's video files are loaded while
     * the session is open, so callers can walk them after the context closes.
     */
    public List<RedactionProject> getProjectForVideoId(String videoId, boolean populate) {
        List<RedactionProject> projects;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            projects = ctxt.db.redactionProjects.findByVideoId(videoId);
            if (!projects.isEmpty() && populate) {
                for (RedactionProject project : projects) {
                    Hibernate.initialize(project.getRedactedClips());
                    project.getRedactedClips().forEach(pr -> {
                        Hibernate.initialize(pr.getRedactedClip());
                        Hibernate.initialize(pr.getRedactedClip().getVideoFiles());
                    });
                }
            }
        }
        return projects;
    }

    /**
     * Synchronised with updateExport, getVideoUrl and maybeInitiateDownload, so status changes
     * from callbacks and polls are applied one at a time. An unknown project id only logs a
     * warning.
     */
    public synchronized void updateAnalysis(AnalysisUpdate analysis) {
        getProjectFromDb(analysis.getProjectID())
                .ifPresentOrElse(project -> updateProject(analysis, project),
                        () -> LOG.warn("Calipsa project %s not found", analysis.getProjectID()));
    }

    private void updateProject(AnalysisUpdate updatedAnalysis, RedactionProject project) {
        // The new status depends on both the remote analysis status and the current local status;
        // see mapAnalysisStatusToProjectStatus.
        final ProjectStatus newStatus = mapAnalysisStatusToProjectStatus(updatedAnalysis.getStatus(), project);

        // A downstream deletion goes through the deletion handler, which may remove the project
        // locally. Every other status is written together with the update's web app URL.
        if (newStatus.equals(ProjectStatus.DELETED)) {
            handleDeletionOfProjectOnDownstreamServer(project);
        } else {
            updateProjectStatusInDbIfChanged(project, newStatus, updatedAnalysis);
        }

        // Progress is reported after the status write for every notice, but only queued,
        // processing and post-processing notices produce a progress event.
        calculateAnalysisProgress(project, updatedAnalysis);
    }

    private ProjectStatus mapAnalysisStatusToProjectStatus(CalipsaProjectStatus updatedAnalysisStatus, RedactionProject currentProject) {
        // Mapping examples: COMPLETE while PROCESSING, ANALYSIS_ERROR or COMPOSING becomes READY,
        // but COMPLETE while REDACTED or RENDERING keeps that status. QUEUED while COMPOSING
        // becomes PROCESSING. ERROR always becomes ANALYSIS_ERROR, whatever the current status.
        ProjectStatus status = currentProject.getProjectStatus();
        final ProjectStatus resolvedStatus;

        switch (updatedAnalysisStatus) {
            case COMPLETE -> resolvedStatus = (status == ProjectStatus.PROCESSING ||
                    status == ProjectStatus.ANALYSIS_ERROR ||
                    status == ProjectStatus.COMPOSING) ? ProjectStatus.READY : status;
            case QUEUED, PROCESSING, POST_PROCESSING ->
                    resolvedStatus = (status == ProjectStatus.ANALYSIS_ERROR ||
                            status == ProjectStatus.COMPOSING) ? ProjectStatus.PROCESSING : status;
            case ERROR -> resolvedStatus =  ProjectStatus.ANALYSIS_ERROR;
            case DELETED -> {
                LOG.warn("Calipsa project %s has been deleted by the downstream service",
                                currentProject.getProjectId());
                resolvedStatus = ProjectStatus.DELETED;
            }
            // Statuses not named above leave the local status unchanged.
            default -> resolvedStatus = status;
        }

        return resolvedStatus;
    }

    private void calculateAnalysisProgress(RedactionProject project, AnalysisUpdate updatedAnalysis) {
        int calipsaAnalysisProgress = updatedAnalysis.getProgress();
        // COMPLETE, ERROR and DELETED analysis notices produce no progress event; the status
        // listeners report those through the status change instead.
        switch (updatedAnalysis.getStatus()) {
            case QUEUED -> fireUpdateRedactionProjectProgress(project, CalipsaRedactionProgressStage.QUEUED_FOR_ANALYSIS, calipsaAnalysisProgress);
            case PROCESSING -> fireUpdateRedactionProjectProgress(project, CalipsaRedactionProgressStage.REDACTION_PROCESSING, calipsaAnalysisProgress);
            case POST_PROCESSING -> fireUpdateRedactionProjectProgress(project, CalipsaRedactionProgressStage.REDACTION_POST_PROCESSING, calipsaAnalysisProgress);
        }
    }


    private void calculateRenderProgress(RedactionProject project, ExportUpdate export) {
        int calipsaExportProgress = export.getProgress();
        // Only QUEUED and WORKING exports report render progress. Completion is handled by the
        // DOWNLOAD transition.
        switch (export.getStatus()) {
            case QUEUED -> fireUpdateRedactionProjectProgress(project, CalipsaRedactionProgressStage.QUEUED_FOR_RENDERING, calipsaExportProgress);
            case WORKING -> fireUpdateRedactionProjectProgress(project, CalipsaRedactionProgressStage.RENDERING_VIDEO, calipsaExportProgress);
        }
    }

    /**
     * Unlike updateAnalysis, an export notice for an unknown project is dropped silently.
     */
    public synchronized void updateExport(ExportUpdate export) {
        getProjectFromDb(export.getProjectID())
                .ifPresent(project -> updateProjectFromExport(export, project));
    }

    private void updateProjectFromExport(ExportUpdate export, RedactionProject project) {
        final ProjectStatus currentProjectStatus = project.getProjectStatus();

        // True when cancelProjectRender recorded this export id within the cache's expiry window.
        boolean isCancelled = cancelledRendersCache.getIfPresent(export.getExportID()) != null;

        switch (export.getStatus()) {
            // A live render moves the project to RENDERING only from the states allowed by
            // canUpdateProjectStatusToRendering, but progress is reported whenever the render is
            // not cancelled. For example, a WORKING notice at 40 percent for a RENDERING project
            // sends a progress event and leaves the status unchanged.
            case QUEUED,WORKING -> {
                if (!isCancelled) {
                    if (canUpdateProjectStatusToRendering(currentProjectStatus)) {
                        updateProjectStatusInDbIfChanged(project, RENDERING);
                    }
                    calculateRenderProgress(project, export);
                } else {
                    LOG.info("Ignoring render progress of export %s for project %s. Cancellation was requested",
                        export.getExportID(), project.getProjectId());
                    if (canUpdateProjectStatusToRendering(currentProjectStatus)) {
                        resetStateToReadyOrRedacted(project);
                    }
                }
            }
            case COMPLETE -> {
                if (!isCancelled) {
                    // A repeated COMPLETE while already in DOWNLOAD passes this check, leaves the
                    // status unchanged, and maybeInitiateDownload skips it when the scheduler
                    // already downloads this project. A COMPLETE seen while the project is
                    // REDACTED is not acted on.
                    if (canUpdateToComplete(currentProjectStatus)) {
                        updateProjectStatusInDbIfChanged(project, DOWNLOAD);
                        maybeInitiateDownload(project, export);
                    }
                } else {
                    LOG.info("Ignoring render completion of export %s for project %s. Cancellation was requested",
                        export.getExportID(), project.getProjectId());
                    // A cancelled render's completion is not downloaded. The project returns to
                    // READY or REDACTED unless it was already deleted or cancelled locally.
                    if (currentProjectStatus != DELETED && currentProjectStatus != CANCELLED) {
                        resetStateToReadyOrRedacted(project);
                    }
                }
            }
            // A downstream export deletion returns the project to READY or REDACTED, unless the
            // project itself is deleted or cancelled.
            case DELETED -> {
                if (currentProjectStatus != DELETED && currentProjectStatus != CANCELLED) {
                    resetStateToReadyOrRedacted(project);
                }
            }
            case ERROR -> {
                if (currentProjectStatus != EXPORT_ERROR) {
                    // The description goes into the in-memory project before the status write,
                    // because updateProjectStatusInDbIfChanged copies the in-memory error message
                    // into the database row.
                    if (StringUtil.isNotEmpty(export.getStatusDescription())) {
                        LOG.warn("Render failed for export %s of project %s : %s", export.getExportID(), project.getProjectId(), export.getStatusDescription());
                        project.setErrorMessage(export.getStatusDescription());
                    }
                    updateProjectStatusInDbIfChanged(project, EXPORT_ERROR);
                }
                // The failed export is removed downstream on every ERROR notice, including repeats
                // while the project is already in EXPORT_ERROR.
                deleteExport(project, export.getExportID());
            }
        }
    }

    private void resetStateToReadyOrRedacted(RedactionProject project) {
        // READY when no render has been downloaded yet, REDACTED when at least one render exists.
        if (project.getRedactedClips().isEmpty()) {
            updateProjectStatusInDbIfChanged(project, READY);
        } else {
            updateProjectStatusInDbIfChanged(project, REDACTED);
        }
    }

    private boolean canUpdateProjectStatusToRendering(ProjectStatus status) {
        // States not listed, such as RENDERING, REDACTED_CLONED, DELETED, CANCELLED and
        // CANCELLING, never move to RENDERING from an export notice.
        return status == READY ||
               status == ANALYSIS_ERROR ||
               status == EXPORT_ERROR ||
               status == REDACTED ||
               status == COMPOSING ||
               status == PROCESSING ||
               status == DOWNLOAD;
    }

    private boolean canUpdateToComplete(ProjectStatus status) {
        // Compared with the rendering check, this adds RENDERING and leaves out REDACTED, so a
        // project receives DOWNLOAD only after a queued or working notice has moved it out of
        // REDACTED.
        return status == READY ||
               status == RENDERING ||
               status == ANALYSIS_ERROR ||
               status == EXPORT_ERROR ||
               status == COMPOSING ||
               status == PROCESSING ||
               status == DOWNLOAD;
    }

    public void updateProjectStatusInDbIfChanged(RedactionProject project, ProjectStatus newStatus,
                                                 AnalysisUpdate analysisUpdate) {
        updateProjectStatusInDbIfChanged(project, newStatus, Optional.of(analysisUpdate));
    }

    public void updateProjectStatusInDbIfChanged(RedactionProject project, ProjectStatus newStatus) {
        updateProjectStatusInDbIfChanged(project, newStatus, Optional.empty());
    }

    private void updateProjectStatusInDbIfChanged(RedactionProject project, ProjectStatus newStatus,
                                                 Optional<AnalysisUpdate> analysisUpdate) {
        // The comparison is against the caller's in-memory status. When they are equal, no
        // transaction is opened and no listener fires.
        if (newStatus != project.getProjectStatus()) {
            Date now = DateUtil.getNow();
            LOG.info("Status changed for project %s : %s -> %s", project.getProjectId(), project.getProjectStatus(), newStatus);
            try (PssHibernateThreadContext ctxt = getContext()) {
                // Re-reads the row under lock. If the row has gone, nothing is changed, the
                // in-memory status keeps its old value, and the empty transaction is still
                // committed.
                RedactionProject proj = ctxt.db.redactionProjects.getLocked(project);
                if (proj != null) {
                    // Both the caller's object and the locked copy get the new status, so later
                    // comparisons on the caller's object see the change.
                    project.setProjectStatus(newStatus);
                    proj.setProjectStatus(newStatus);
                    proj.setLastUpdatedTimestamp(now);
                    proj.setErrorMessage(project.getErrorMessage());

                    // A DELETED project gets a deletion timestamp and loses its web URL, and any
                    // analysis update is ignored.
                    if (ProjectStatus.DELETED.equals(newStatus)) {
                        setProjectToDeleted(proj, now);
                    } else {
                        analysisUpdate.ifPresent(update -> applyAnalysisUpdate(proj, update));
                    }
                    // Listeners are told only after the commit succeeds, so they never see a
                    // status that was rolled back.
                    ctxt.onCommit(() -> {
                        listeners.fireUpdateRedactionProjectStatus(proj);
                        listeners.fireUpdateRedactionNotificationCount(proj);
                    });
                }
                ctxt.commit();
            }
        }
    }

    private void setProjectToDeleted(RedactionProject proj, Date now) {
        proj.setDeletedTimestamp(now);
        proj.setCalipsaWebUrl(null);
    }

    private void applyAnalysisUpdate(RedactionProject proj, AnalysisUpdate update) {
        // An empty URL in an update never clears a stored URL; the field is only overwritten by a
        // non-empty, different value.
        if (webAppUrlHasChanged(proj, update)) {
            proj.setCalipsaWebUrl(update.getWebAppURL());
        }
    }

    private boolean webAppUrlHasChanged(RedactionProject proj, AnalysisUpdate update) {
        return StringUtil.isNotEmpty(update.getWebAppURL()) &&
               !StringUtil.areEqual(update.getWebAppURL(), proj.getCalipsaWebUrl());
    }

    private void handleDeletionOfProjectOnDownstreamServer(RedactionProject project) {
        // Projects already marked DELETED are skipped, so repeated deletion notices from polls and
        // callbacks change nothing further.
        if (!project.getProjectStatus().equals(ProjectStatus.DELETED)) {
            LOG.info("Handle deletion of Calipsa redaction project %s (%s)", project.getProjectId(), project.getProjectName());
            // With downloaded renders, the row is kept and only marked DELETED, so the rendered
            // clips keep their project reference. Without renders, the project is removed locally
            // with deleteDownstream false, since the remote copy is already gone.
            if (clipsWereDownloadedForProject(project)) {
                LOG.info("Calipsa project %s deleted downstream; rendered clip(s) already downloaded - preserving project", project.getProjectId());
                updateProjectStatusInDbIfChanged(project, ProjectStatus.DELETED);
            } else {
                LOG.info("Calipsa project %s deleted on downstream server - no redactions were rendered - deleting locally", project.getProjectId());
                deleteProject(project, false, AuditSession.SYSTEM, false);
            }
        }
    }

    private boolean clipsWereDownloadedForProject(RedactionProject project) {
        // "Downloaded" here means the project has at least one render record; a null list counts
        // as none.
        List<RedactionProjectRender> clips = project.getRedactedClips();
        return Objects.nonNull(clips) && !clips.isEmpty();
    }

    public CalipsaAuthResponse checkUserAuth(CalipsaAuthRequest authRequest) {
        // The downstream service presents the access token it received; the token service resolves
        // it to the user's visit.
        CalipsaVisit calipsaVisit = getVisitFromToken(authRequest.getAccessToken());
        if (calipsaVisit != null) {
            PssVisit visit = calipsaVisit.currentVisit();
            if (isAllowed(visit)) {
                // The visit must be logged in and not timed out, and the check also refreshes its
                // activity time so the session stays alive.
                visit.updateActiveTimestamp(0);
                // The expiry is fixed on the first successful check as now plus the session
                // timeout; later checks return the same instant. With a 1,800,000 ms timeout, the
                // expiry lands 30 minutes after the first check.
                if (calipsaVisit.expirationTimestamp() == null) {
                    calipsaVisit.setExpirationTimestamp(DateUtil.getInstant()
                            .plusMillis(calipsaTokenService.getSessionTimeoutMs()));
                }
                return CalipsaAuthResponse.allowed(calipsaVisit.expirationTimestamp(), visit.getUsername());
            }
        }

        return CalipsaAuthResponse.notAllowed();
    }

    public CalipsaRefreshResponse refreshUserAuth(CalipsaRefreshRequest refreshRequest) {
        // Same visit checks as checkUserAuth, but a refused refresh returns null rather than a
        // not-allowed response, and new tokens come from the token service.
        CalipsaVisit calipsaVisit = getVisitFromToken(refreshRequest.getAccessToken());
        if (calipsaVisit != null) {
            PssVisit visit = calipsaVisit.currentVisit();
            if (isAllowed(visit)) {
                // Make sure the client is active (for the session timeout)
                visit.updateActiveTimestamp(0);
                return calipsaTokenService.refreshVisit(visit);
            }
        }
        return null;
    }

    boolean isAllowed(PssVisit visit) {
        return visit != null && visit.isLoggedIn() && !visit.hasTimedOut();
    }

    CalipsaVisit getVisitFromToken(String token) {
        // A token resolving to a visit with no actual user is refused and logged as an error,
        // instead of being passed on.
        CalipsaVisit currentVisit = calipsaTokenService.getVisit(token);
        if (currentVisit != null && currentVisit.currentVisit() != null) {
            if (currentVisit.currentVisit().getActualPssUser() == null) {
                LOG.error("No user is available");
                return null;
            }
            return currentVisit;
        }

        return null;
    }

    public synchronized CalipsaVideoResponse getVideoUrl(String videoId) throws Throwable {
        // Serves the downstream request for the source video. The first project with this video id
        // supplies the composed clip and the callback key used for signing.
        List<RedactionProject> projects = getProjectForVideoId(videoId, false);

        if (projects.isEmpty()) {
            LOG.info("No project found for requested video %s", videoId);
            return null;
        }

        RedactionProject project = projects.get(0);

        // Reuses the cached file access when present; otherwise a new access locks the composed
        // clip's first video file.
        TempFileAccess accessFile = lockedFileCache.getIfPresent(videoId);
        if (accessFile == null) {
            accessFile = createTempFileAccess(videoId, project);
        }

        // An access whose own expiry has passed is refused rather than renewed.
        if (accessFile.hasExpired()) {
            LOG.info("Request for video file using expired link for redaction project %s -> %s", project.getProjectId(), project.getVideoId());
            return null;
        }

        // Every successful request pushes the expiry to four hours from now. Requests at time t
        // and t plus 3 hours keep the link valid until t plus 7 hours.
        accessFile.setExpiryTime(DateUtil.getInstant().plusMillis(TimeUnit.HOURS.toMillis(4)));

        // The URL is signed with the project's callback key and is valid from now until the new
        // expiry.
        String url = CalipsaUtil.createSignedUrl(logic.settingsLogic().getSettings().getPublicWebUriOrNull(), videoId,
                                                 project.getCallbackApiKey(), DateUtil.getInstant(), accessFile.getExpiryTime());

        return new CalipsaVideoResponse(url, accessFile.getExpiryTime());
    }

    public TempFileAccess createTempFileAccess(String videoId, RedactionProject project) throws FileStoreUnavailableException, FileStoreLockException {
        // The composed clip must exist and hold at least one video file. The file-store lock is
        // taken first, then a resource stream valid for four hours is registered under the video
        // id.
        try {
            VideoFile video = project.getComposedClip().getVideoFiles().get(0);
            LockedFileStoreFile file = logic.getLockedFileStoreFile(video);

            TempFileAccess accessFile = logic.tempFileAccessLogic().addResourceStream(
                            file, videoId, DateUtil.getInstant().plusMillis(TimeUnit.HOURS.toMillis(4)));
            // Overwrites any earlier entry for the same video id; replaced entries are not closed
            // by the cache's removal listener.
            lockedFileCache.put(videoId, accessFile);
            return accessFile;
        } catch (FileStoreLockException e) {
            // Lock failures are logged with project details and rethrown to the caller.
            LOG.error(e, "Failed to get lock for video file for redaction project %s -> %s", project.getProjectId(), project.getVideoId());
            throw e;
        }
    }

    public List<RedactionProject> getRedactionProjects(RedactionProjectFilter filter, Integer maxResults) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            return ctxt.db.redactionProjects.find(filter, maxResults);
        }
    }

    public RedactionProject getInitialisedRedactionProject(Long id) {
        RedactionProject initialisedRedactionProject;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            initialisedRedactionProject = ctxt.db.redactionProjects.getInitialized(id);
        }

        if (initialisedRedactionProject != null) {
            // The project's incident reference is swapped for the incident logic.getIncident
            // returns for the same id, after the read-only context has closed.
            initialisedRedactionProject.setIncident(logic.getIncident(initialisedRedactionProject.getIncident().getId()));
        }

        return initialisedRedactionProject;
    }

    //endregion

    //region Downstream project
    public RedactionProject createNewRedactionProject(String projectName, Incident incident,
                                                      IncidentVideoClip originalClip, PssUserOrGroup owner,
                                                      int audioStreamIndex,
                                                      AuditSession auditSession) {

        // The id is deterministic, so an earlier project built from the same incident, clip range,
        // streams and transform is found by it.
        String videoId = generateVideoIdHash(incident, originalClip, audioStreamIndex);

        RedactionProject existing;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // Only an earlier project that already has a composed clip is useful. Its clip, video
            // files and device are loaded inside the session because the copy below reads them
            // after the context closes.
            existing = ctxt.db.redactionProjects.findByVideoId(videoId).stream()
                    .filter(p -> p.getComposedClip() != null).findFirst().orElse(null);

            if (existing != null) {
                Hibernate.initialize(existing.getComposedClip());
                Hibernate.initialize(existing.getComposedClip().getVideoFiles());
                Hibernate.initialize(existing.getComposedClip().getDevice());
            }
        }

        // Each project gets its own random callback key. callbackAuthorised accepts downstream
        // callbacks carrying it, and getVideoUrl signs links with it.
        String callbackApiKey = UUID.randomUUID().toString();

        // New projects start in COMPOSING, even when an existing composed clip will be reused.
        RedactionProject project = new RedactionProject(videoId, projectName, getProjectGroup(), incident,
                                                        originalClip, COMPOSING, owner, DateUtil.getNow(),
                                                        callbackApiKey);
        if (existing != null) {
            // The reused clip is attached before the first save, so the saved row already
            // references its own copy.
            applyExistingComposedClip(project, existing.getComposedClip(), auditSession);
        }

        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.redactionProjects.save(project);
            ctxt.commit();
        }

        getLogic().log(AuditLog.incidentEvent(AuditEntry.EventType.REDACTION_PROJECT_CREATE, auditSession, incident,
                       "Created project " + project.getProjectName() + " on local VM"));

        // Composition runs asynchronously; the returned project may still be COMPOSING while that
        // work continues.
        composeRedactionProject(project, auditSession, owner);

        return project;
    }

    void applyExistingComposedClip(RedactionProject project, IncidentVideoClip existingClip, AuditSession auditSession) {
        // Copies the clip with a null id so it is stored as a new clip owned by this project;
        // deleting either project then leaves the other's clip in place.
        IncidentVideoClip newClip = new IncidentVideoClip(existingClip);
        newClip.setId(null);
        Incident incident = logic.getIncident(project.getIncident().getId());

        project.setComposedClip(newClip);

        // The copy is added to the incident's clip list and the incident is updated, followed by
        // an audit entry naming the project.
        incident.getClips().add(newClip);
        logic.updateIncident(incident, null, null, null, null, null);

        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedIncident(incident),
                                    AuditTemplateType.FOOTAGE_ADDED_TO_INCIDENT_COMPOSED_CLIP,
                                    project.getProjectName());
    }

    /**
     * Generates ID for a redaction project.
     * <p>
     * The same inputs always produce the same ID.
     */
    String generateVideoIdHash(Incident incident, IncidentVideoClip originalClip, int audioStreamIndex) {
        String components;
        // The transform joins the key only when it is not the IDENT instance; the check compares
        // references. Identity-transform clips keep a six-part key, so their ids do not depend on
        // the transform's text form.
        if (originalClip.getTransform() != SimpleTransformMatrix.IDENT) {
            components = String.format("%s-%s-%s-%s-%s-%s-%s", incident.getId(),
                                                            originalClip.getDevice().getLongId(),
                                                            originalClip.getStartTimeStamp().getTime(),
                                                            originalClip.getEndTimeStamp().getTime(),
                                                            originalClip.getVideoStreamIndex(),
                                                            audioStreamIndex,
                                                            originalClip.getTransform().toString());
        } else {
            // Example: incident 12, device 7, start 1000 ms, end 61000 ms, video stream 0 and
            // audio stream 1 give "12-7-1000-61000-0-1". Changing the audio index to 2 gives a
            // different key and therefore a different id.
            components = String.format("%s-%s-%s-%s-%s-%s", incident.getId(),
                                                            originalClip.getDevice().getLongId(),
                                                            originalClip.getStartTimeStamp().getTime(),
                                                            originalClip.getEndTimeStamp().getTime(),
                                                            originalClip.getVideoStreamIndex(),
                                                            audioStreamIndex);
        }

        try {
            // The key's bytes in the platform default charset are hashed with SHA-256 and hex
            // encoded, giving 64 hex characters.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(components.getBytes());
            return new String(Hex.encodeHex(md.digest()));
        } catch (NoSuchAlgorithmException e) {
            // The SHA-256 algorithm is expected on every Java platform, so a missing algorithm is
            // raised as an Error rather than returned to the caller.
            throw new Error("Error calculating signing digest", e);
        }
    }

    public void composeRedactionProject(RedactionProject project, AuditSession auditSession, PssUserOrGroup owner) {
        // All work runs on executorService. Any Throwable inside it, including one from
        // createCompositionJob, is caught below and leaves the project in ANALYSIS_ERROR.
        executorService.submit(() -> {
            try {
                logic.deviceLogic().getSource(logic.getInitSettings().getCalipsaRedactionDefaultPrepDevice());
                IncidentVideoClip composedClip;
                boolean compositionRequired;
                // A project that already has a composed clip, reused in createNewRedactionProject,
                // skips composition.
                boolean skipComposition = project.getComposedClip() != null;
                composedClip = null;
                compositionRequired = false;

                // Without a composed clip, only the composition job is queued and the status stays
                // COMPOSING; fireComposedClipCreated is the method here that later creates the
                // downstream project for such projects.
                if (!skipComposition) {
                    compositionRequired = true;
                    createCompositionJob(project, auditSession, owner);
                } else {
                    LOG.info("Skipping composition for redaction project '%s' with video id %s. A composition already exists.",
                            project.getProjectName(), project.getVideoId());
                }

                try (PssHibernateThreadContext ctxt = getContext()) {
                    RedactionProject proj = ctxt.db.redactionProjects.getLocked(project);
                    if (proj != null) {
                        // When no composition is needed, the project moves straight to PROCESSING
                        // and its error message is cleared.
                        if (!compositionRequired) {
                            proj.setProjectStatus(ProjectStatus.PROCESSING);
                        }

                        if (!skipComposition) {
                            proj.setComposedClip(composedClip);
                        }

                        proj.setLastUpdatedTimestamp(DateUtil.getNow());
                        proj.setErrorMessage(null);

                        ctxt.onCommit(() -> listeners.fireUpdateRedactionProjectStatus(proj));
                    } else {
                        LOG.error("Unable to retrieve redaction project %s", project.getVideoId());
                        project.setProjectStatus(ProjectStatus.ANALYSIS_ERROR);
                        ctxt.onCommit(() -> {
                            listeners.fireUpdateRedactionProjectStatus(proj);
                            listeners.fireUpdateRedactionNotificationCount(proj);
                        });
                        ctxt.commit();
                        return;
                    }
                    ctxt.commit();
                }

                // The downstream project is created only after the PROCESSING status has been
                // committed.
                if (!compositionRequired) {
                    createCalipsaProject(project);
                }
            } catch (Throwable e) {
                // The message names the video id and is stored on the project for display.
                String errorMsg = "Failed to compose redaction project " + project.getVideoId();
                LOG.error(e, errorMsg);
                project.setErrorMessage(errorMsg);
                updateProjectStatusInDbIfChanged(project, ANALYSIS_ERROR);
            }
        });
    }

    public RedactionProjectRender createRedactedClip(RedactionProject project,
                                                     IncidentVideoClip clip, ExportUpdate export) {
        // Records a downloaded render, linking the export id and name to the new incident clip
        // with the current time as the redaction time.
        RedactionProjectRender redactedClip = new RedactionProjectRender(project,
                                                          export.getExportID(),
                                                          export.getExportName(),
                                                          clip, DateUtil.getNow());

        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.redactionProjectRenders.save(redactedClip);
            ctxt.commit();
            return redactedClip;
        } catch (Throwable e) {
            LOG.error(e, "Failed to save redacted clip for redaction project %s -> %s", project.getProjectId(), export.getExportID());
            return null;
        }
    }

    public void createCalipsaProject(RedactionProject project) {
        // Every callback URL is the public web URI plus a fixed path. The video URL ends with the
        // project's video id, which getVideoUrl receives back.
        String publicUrl = logic.settingsLogic().getSettings().getPublicWebUriOrNull();
        CreateProjectsRequestAdto adto = new CreateProjectsRequestAdto();
        adto.videoID = project.getVideoId();
        adto.callbacksAPIKey = project.getCallbackApiKey();
        adto.projectName = project.getProjectName();
        adto.videoAuthor = project.getOwner().getUsername();
        adto.projectGroup = project.getProjectGroup();
        adto.callbackAuthorizationURL = publicUrl + "/api/redaction/callback/authorized";
        adto.callbackRefreshTokenURL = publicUrl + "/api/redaction/callback/refreshtoken";
        adto.callbackAnalysisUpdateURL = publicUrl + "/api/redaction/callback/analysis";
        adto.callbackExportUpdateURL = publicUrl + "/api/redaction/callback/export";
        adto.callbackVideoURL = publicUrl + "/api/redaction/callback/video/" + project.getVideoId();
        // Duration is sent in whole seconds, truncated. A clip from 1000 ms to 91500 ms gives 90
        // seconds.
        adto.videoDuration = (int) ((project.getOriginalClip().getEndTimeStamp().getTime() -
                                     project.getOriginalClip().getStartTimeStamp().getTime()) / 1000);
        doCreateProject(project, adto, 0);
    }

    void doCreateProject(RedactionProject project, CreateProjectsRequestAdto adto, int retryCount) {
        // Without an HTTP service the project goes straight to ANALYSIS_ERROR with a message, and
        // no request is made.
        if (httpService == null) {
            String errorMsg = "Assisted redaction engine service is unavailable";
            LOG.error(errorMsg);
            project.setErrorMessage(errorMsg);
            updateProjectStatusInDbIfChanged(project, ANALYSIS_ERROR);
            return;
        }

        httpService.createProject(adto, res -> {
            if (res.failed()) {
                // Only timeouts are retried, and with no retry limit. Other failures end in
                // ANALYSIS_ERROR.
                if (res.cause() instanceof CalipsaTimedOutException) {
                    // The delay grows by 30 seconds per attempt and is capped at 180. Retry counts
                    // 0, 1 and 5 give 30, 60 and 180 seconds, and every later retry also waits
                    // 180.
                    long delay = Math.min((retryCount+1) * 30L, 180);
                    LOG.info("Request to create calipsa project timed out. Retrying again in %s seconds", delay);
                    // Retries are delayed tasks on clientExecutor, so initExecutor or shutdown
                    // discards any that are still waiting.
                    clientExecutor.schedule(() -> {
                        doCreateProject(project, adto, retryCount+1);
                    }, delay, TimeUnit.SECONDS);
                } else {
                    String createFailureMsg = "Failed to create redaction project " + project.getVideoId()
                                 + " in the Assisted Redaction engine";
                    LOG.error(res.cause(), createFailureMsg);
                    project.setErrorMessage(createFailureMsg);
                    updateProjectStatusInDbIfChanged(project, ANALYSIS_ERROR);
                }
            } else {
                try {
                    String projectId = res.result();

                    RedactionProject proj = null;
                    // The remote project id is stored on the locked row only; the caller's
                    // in-memory object is not given the id here.
                    try (PssHibernateThreadContext ctxt = getContext()) {
                        proj = ctxt.db.redactionProjects.getLocked(project);
                        if (proj != null) {
                            proj.setProjectId(projectId);
                            proj.setLastUpdatedTimestamp(DateUtil.getNow());
                            proj.setErrorMessage(null);
                        }
                        ctxt.commit();
                    }

                    // If the row was deleted while the create request was in flight, the method
                    // stops without fetching the remote project.
                    if (proj == null) {
                        return;
                    }

                    // A second remote call fetches the new project to obtain its web app URL,
                    // which is stored on the row. A failed fetch marks ANALYSIS_ERROR.
                    getDownstreamProjectStatus(projectId, projectResult -> {
                        if (projectResult.failed()) {
                            String fetchFailureMsg = "Failed to get project " + projectId + " from the Assisted Redaction engine";
                            LOG.error(projectResult.cause(), fetchFailureMsg);
                            project.setErrorMessage(fetchFailureMsg);
                            updateProjectStatusInDbIfChanged(project, ANALYSIS_ERROR);
                            return;
                        }

                        CalipsaProject calipsaProject = projectResult.result();
                        try (PssHibernateThreadContext downstreamCtxt = getContext()) {

                            RedactionProject updatedProj = downstreamCtxt.db.redactionProjects.getLocked(project);
                            if (updatedProj != null) {
                                updatedProj.setCalipsaWebUrl(calipsaProject.getWebAppURL());
                                updatedProj.setLastUpdatedTimestamp(DateUtil.getNow());
                                updatedProj.setErrorMessage(null);
                            }
                            downstreamCtxt.commit();
                        }
                    });
                } catch (Exception e) {
                    String parseFailureMsg = "Failed to parse response from the Assisted Redaction engine for redaction project " + project.getVideoId();
                    LOG.error(e, parseFailureMsg);
                    project.setErrorMessage(parseFailureMsg);
                    updateProjectStatusInDbIfChanged(project, ANALYSIS_ERROR);
                }
            }
        });
    }

    public void getAllExportsForProject(String projectId, ResultHandler<List<ExportUpdate>> handler) {
        // Without an HTTP service the handler receives a failed result immediately; otherwise the
        // remote list or failure is passed through unchanged.
        if (httpService == null) {
            LOG.error("Calipsa redaction service is unavailable");
            handler.handle(failedResult(
                           new CalipsaServiceUnavailableException("Failed to get all exports for project : " + projectId)));
            return;
        }

        httpService.getExports(projectId, result -> {
            if (result.failed()) {
                LOG.warn("Failed to get exports for %s", projectId);
                handler.handle(failedResult(result.cause()));
            } else {
                handler.handle(succeededResult(result.result()));
            }
        });
    }

    public void getExport(RedactionProject project, String exportId, ResultHandler<ExportUpdate> result) {
        // Same pattern for a single export: an immediate failure without a service, otherwise the
        // remote outcome is relayed.
        if (httpService == null) {
            LOG.error("Calipsa redaction service is unavailable");
            result.handle(failedResult(
                            new CalipsaServiceUnavailableException("Failed to get export for project : " + project.getVideoId())));
            return;
        }

        httpService.getExport(project.getProjectId(), exportId, res -> {
            if (res.failed()) {
                LOG.warn("Failed to get export %s for redaction project %s", exportId, project.getVideoId());
                result.handle(failedResult(res.cause()));
                return;
            }

            result.handle(succeededResult(res.result()));
        });
    }

    public void getDownstreamProjectStatus(String projectId, ResultHandler<CalipsaProject> result) {
        // Besides relaying the result, this lookup also detects projects that no longer exist
        // downstream.
        if (httpService == null) {
            LOG.error("Calipsa redaction service is unavailable");
            result.handle(failedResult(
                            new CalipsaServiceUnavailableException("Failed to get project status for project : " + projectId)));
            return;
        }

        httpService.getProject(projectId, res -> {
            if (res.failed()) {
                // Only an exception whose class is exactly the not-found exception counts;
                // subclasses do not. The project is then handled as deleted downstream, and the
                // caller still receives the failure.
                boolean projectNotFoundDownstream = res.cause().getClass().equals(CalipsaNotFoundException.class);

                if (projectNotFoundDownstream) {
                    getProjectFromDb(projectId).ifPresent(this::handleDeletionOfProjectOnDownstreamServer);
                }

                LOG.warn("Failed to get project %s", projectId);

                result.handle(failedResult(res.cause()));
                return;
            }
            result.handle(succeededResult(res.result()));
        });
    }
    //endregion

    //region Clip dependencies
    public void copyForNewClip(Incident newIncident, ClipToRenderMapping info) {
        // Called with a mapping from mapClipToClipRelationship when clips are copied into another
        // incident. The source project must still exist, have at least one render, and be REDACTED
        // or REDACTED_CLONED; otherwise the link is dropped with a log entry.
        RedactionProject originalRedaction;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            originalRedaction = ctxt.db.redactionProjects.getInitialized(info.redactionProjectId);
        }

        if (originalRedaction == null || originalRedaction.getRedactedClips().isEmpty()) {
            LOG.error("Unable to identify project and/or render for %s, so cannot clone for clips", info);
            return;
        }

        if (!originalRedaction.getProjectStatus().equals(REDACTED) &&
            !originalRedaction.getProjectStatus().equals(REDACTED_CLONED)) {
            LOG.warn("Will not maintain project reference for %s as not in REDACTED / REDACTED_CLONED state, is %s",
                     info, originalRedaction.getProjectStatus());
            return;
        }

        // Only the project's latest render is copied, whichever render the mapping named.
        createCopiedProjectsForClipsInNewIncident(newIncident, info.original, info.composed, info.rendered,
                                                  originalRedaction, originalRedaction.getLatestRender());
    }

    private void createCopiedProjectsForClipsInNewIncident(Incident clonedIncident,
                                                           IncidentVideoClip clonedOriginalClip,
                                                           IncidentVideoClip clonedComposedClip,
                                                           IncidentVideoClip clonedRenderedClip,
                                                           RedactionProject originalRedactionToCloneAndUpdate,
                                                           RedactionProjectRender originalRenderToCloneAndUpdate) {

        // These assertions only run when the JVM enables assertions; the callers' checks are what
        // hold these conditions in normal runs.
        assert originalRedactionToCloneAndUpdate.getProjectStatus().equals(REDACTED) ||
               originalRedactionToCloneAndUpdate.getProjectStatus().equals(REDACTED_CLONED);
        assert nonNull(clonedOriginalClip);
        assert nonNull(clonedComposedClip);
        assert nonNull(clonedRenderedClip);
        assert nonNull(originalRenderToCloneAndUpdate);

        // The copy, its render record and the updated render list are written in one transaction,
        // so the copy never exists without its render.
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            RedactionProject newRedaction = RedactionProject.copy(originalRedactionToCloneAndUpdate);
            newRedaction.setIncident(clonedIncident);
            newRedaction.setOriginalClip(clonedOriginalClip);
            newRedaction.setComposedClip(clonedComposedClip);
            // REDACTED_CLONED marks the copy as sharing the remote project, so finalizeDeletion
            // never deletes the remote project when the copy is deleted.
            newRedaction.setProjectStatus(REDACTED_CLONED);

            ctxt.db.redactionProjects.save(newRedaction);

            // Create redacted clip database record for render associated with the new cloned media clip
            RedactionProjectRender newRedactionRender =
                    new RedactionProjectRender(newRedaction,
                                               generateUUExportIDForCopy(originalRenderToCloneAndUpdate),
                                               originalRenderToCloneAndUpdate.getExportName(),
                                               clonedRenderedClip,
                                               originalRenderToCloneAndUpdate.getRedactedTimestamp());

            newRedaction.addRedactedClip(newRedactionRender);

            ctxt.db.redactionProjectRenders.save(newRedactionRender);
            ctxt.db.redactionProjects.update(newRedaction);
            ctxt.commit();
            LOG.info(
                "Copied the redaction project %s (%s) and render %s in order to link cloned original (ID %s) and " +
                "rendered (ID %s) clips;\nThe cloned project ID is %s and the cloned project render ID is %s",
                originalRedactionToCloneAndUpdate.getProjectId(),
                originalRedactionToCloneAndUpdate.getProjectName(),
                originalRenderToCloneAndUpdate.getExportId(),
                clonedOriginalClip.getId(),
                clonedRenderedClip.getId(),
                newRedaction.getProjectId(),
                newRedactionRender.getExportId());
        }
    }

    private String generateUUExportIDForCopy(RedactionProjectRender originalRender) {
        assert originalRender.getExportId() != null;

        // Strip any earlier copy suffix so copies of copies get a single suffix
        String originalId = originalRender.getExportId();
        final String id = originalId.contains("_copy_") ?
                          originalId.substring(0, originalId.indexOf("_copy_")) : originalId;
        // Example: export "exp1" becomes "exp1_copy_" plus a new UUID, and copying that copy again
        // keeps "exp1" as the stem with a fresh UUID.
        return id + "_copy_" + UUID.randomUUID();
    }

    public List<ClipToRenderMapping> mapClipToClipRelationship(Incident incident) {
        // Produces the ClipToRenderMapping records that copyForNewClip consumes, one per render
        // that is still in the same incident as its original clip.
        ArrayList<ClipToRenderMapping> listOfClipToRenderMappings = new ArrayList<>();

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            incident.getClips().stream()
                   .filter(clip -> nonNull(clip.getId()))
                   .forEach(clip -> insertAnyRenderingMappingsIntoList(incident,
                                                                       listOfClipToRenderMappings,
                                                                       ctxt, clip));
        }

        return listOfClipToRenderMappings;
    }

    private void insertAnyRenderingMappingsIntoList(Incident incident,
                                                    ArrayList<ClipToRenderMapping> list,
                                                    PssHibernateThreadContext ctxt,
                                                    IncidentVideoClip originalClip) {
        // The project is looked up by the candidate original clip's id; clips without a project
        // are skipped.
        RedactionProject project = ctxt.db.redactionProjects.findForClip(originalClip.getId());
        if (isNull(project)) {
            return;
        }

        ctxt.db.redactionProjectRenders.findByRedactionProjectId(project.getId()).stream()
            .filter(render -> incident.getClips().contains(render.getRedactedClip()))
            .map(render -> new ClipToRenderMapping(project.getId(), originalClip, project.getComposedClip(), render.getId(), render.getRedactedClip()))
            .forEach(list::add);
    }

    public void deleteProjectsFor(Incident incident, AuditSession auditSession) {
        List<RedactionProject> toDelete;

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // The result is copied into a new list before the session closes, and each project is
            // then deleted locally and downstream.
            toDelete = new LinkedList<>(ctxt.db.redactionProjects.findForIncident(incident.getId()));
        }

        toDelete.forEach(project -> deleteProject(project, true, auditSession, false));
    }

    public ResultHandler<Void> deletionHandler(RedactionProject project, Incident incident,
                                               AuditSession auditSession) {
        // Builds the callback that audits a downstream deletion. The outcome decides the event
        // type and message, and the incident is re-read by id when the audit is written.
        return res -> {
            AuditEntry.EventType type = res.succeeded() ? AuditEntry.EventType.REDACTION_PROJECT_DELETE :
                                        AuditEntry.EventType.REDACTION_PROJECT_DELETE_FAILED;
            String details = String.format("%s (%s)", project.getProjectName(), project.getProjectId());
            String msg;
            if (res.succeeded()) {
                msg = "Deleted redaction project " + details + " on redaction server";
            } else {
                msg = "Failed to delete project " + details  + " on redaction server:" + res.cause();
            }

            LOG.info("Audit logging %s : %s", type, msg);

            Incident inc = logic.getIncident(incident.getId());
            getLogic().log(AuditLog.incidentEvent(type, auditSession, inc, msg));
        };
    }

    public void deleteProject(RedactionProject redactionProject, boolean deleteDownstream,
                              AuditSession auditSession, boolean asCancelled) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // Works on a locked copy. When the row is already gone, only an error is logged.
            RedactionProject project = ctxt.db.redactionProjects.getLocked(redactionProject);
            if (project != null) {

                Incident incident = ctxt.db.incidents.getLocked(redactionProject.getIncident().getId());

                // The composed clip is removed from the incident and deleted only when it is a
                // separate clip; when it is the original clip itself, it stays with the incident.
                if (Objects.nonNull(project.getComposedClip()) &&
                    !ObjectUtil.areEqual(project.getOriginalClip(), project.getComposedClip())) {
                    incident.getClips().remove(project.getComposedClip());
                    ctxt.db.incidentVideoClips.delete(project.getComposedClip());
                }

                ctxt.db.redactionProjects.delete(project);

                // Render records are deleted in the same transaction as the project.
                ctxt.db.redactionProjectRenders.findByRedactionProjectId(project.getId())
                    .forEach(ctxt.db.redactionProjectRenders::delete);

                ctxt.onCommit(() -> {
                    listeners.fireUpdateRedactionProjectStatus(project);
                    listeners.fireUpdateRedactionNotificationCount(project);
                });

                // Runs before the status change below, so finalizeDeletion still sees
                // REDACTED_CLONED on clones. Listeners fire at commit and see CANCELLED or
                // DELETED.
                finalizeDeletion(auditSession, project, deleteDownstream);

                project.setProjectStatus(asCancelled ? CANCELLED : DELETED);

                ctxt.commit();

                if (getInitSettings().getCalipsaRedactionRequestDebugEnabled()) {
                    LOG.info("Deleted redaction project " + redactionProject.getProjectId() + "::" +
                             redactionProject.getProjectName());
                }
            } else {
                LOG.error("Project already appears to be deleted : %s ( %s / %s )", redactionProject.getProjectName(),
                        redactionProject.getId(), redactionProject.getProjectId());
            }
        }
    }

    private void finalizeDeletion(AuditSession auditSession, RedactionProject project, boolean deleteDownstream) {
        // Clones share the remote project with their source, so they never trigger downstream
        // deletion and their local deletion is not audited.
        boolean isClone = project.getProjectStatus().equals(REDACTED_CLONED);
        boolean tryDeleteDownstream = deleteDownstream && !isClone;

        // Three outcomes. A configured deletion with a remote id is sent downstream asynchronously
        // and audited when it finishes. Without configuration, a failed deletion is audited.
        // Otherwise, including projects that never got a remote id, only the local deletion is
        // audited.
        if (tryDeleteDownstream && this.isConfigured() && Objects.nonNull(project.getProjectId())) {
            // Submitted on executorService before the caller commits, so the remote call can start
            // before the local deletion is committed.
            executorService.submit(() -> deleteFromDownstream(project.getProjectId(), deletionHandler(project, project.getIncident(), auditSession)));
        } else if (tryDeleteDownstream && !this.isConfigured() && Objects.nonNull(project.getProjectId())) {
            getLogic().log(AuditLog.incidentEvent(AuditEntry.EventType.REDACTION_PROJECT_DELETE_FAILED, auditSession, project.getIncident(), "Failed to delete downstream project " + project.getProjectName() + " as Calipsa server details not configured"));
        } else if (!isClone) {
            getLogic().log(AuditLog.incidentEvent(AuditEntry.EventType.REDACTION_PROJECT_DELETE, auditSession, project.getIncident(),  "Deleted project " + project.getProjectName() + " on local VM"));
        }
    }

    private void deleteFromDownstream(String id, ResultHandler<Void> result) {
        // Relays the remote deletion outcome as an empty success or the original failure.
        if (httpService == null) {
            LOG.error("Calipsa redaction service is unavailable");
            result.handle(failedResult(
                            new CalipsaServiceUnavailableException("Failed to delete project : " + id)));
            return;
        }

        httpService.deleteProject(id, res -> result.handle(res.failed() ?
                                                           failedResult(res.cause()) :
                                                           succeededResult()));
    }

    public Optional<RedactionProject> getProjectFromDb(String projectId) {
        // Looks up by remote project id and returns an empty Optional when no row matches, such as
        // for a project deleted locally.
        Optional<RedactionProject> project;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            project = Optional.ofNullable(ctxt.db.redactionProjects.findByProjectId(projectId));
        }
        return project;
    }
    //endregion

    //region Render
    public void getExportVideoSize(URI uri, ResultHandler<Long> result) {
        // Relays the remote size of the export video at this URI, or fails immediately when there
        // is no HTTP service.
        if (httpService == null) {
            LOG.error("Calipsa redaction service is unavailable");
            result.handle(failedResult(
                            new CalipsaServiceUnavailableException("Failed to get video size for export : " + uri)));
            return;
        }

        httpService.getExportVideoSize(uri, res -> {
            if (res.failed()) {
                LOG.warn("Failed to get video size for export %s", uri);
                result.handle(failedResult(res.cause()));
                return;
            }
            result.handle(succeededResult(res.result()));
        });
    }

    public void downloadExportVideo(URI uri, OutputStream outputstream, ResultHandler<Void> result) {
        // The remote video is written into the caller's stream; the handler receives an empty
        // success or the remote failure.
        if (httpService == null) {
            LOG.error("Calipsa redaction service is unavailable");
            result.handle(failedResult(
                            new CalipsaServiceUnavailableException("Failed to download video for export : " + uri)));
            return;
        }

        httpService.downloadExportVideo(uri, outputstream, res -> {
            if (res.failed()) {
                LOG.warn("Failed to download video for export %s", uri);
                result.handle(failedResult(res.cause()));
                return;
            }
            result.handle(succeededResult(null));
        });
    }
    //endregion

    //region util

    synchronized void maybeInitiateDownload(RedactionProject project, ExportUpdate export) {
        // Synchronised, so two concurrent COMPLETE notices cannot both pass the isDownloading
        // check and queue two downloaders for one project.
        if (!downloadScheduler.isDownloading(project)) {
            Downloader downloader = new Downloader(logic, listeners, project, export.getExportID());
            downloadScheduler.addDownload(downloader);
        }
    }

    public String buildCalipsaProjectUrl(String webAppUrl, CalipsaVisit calipsaVisit) {
        try {
            // Returns null for a missing web app URL or a missing visit rather than building a
            // partial link.
            if (StringUtil.isEmpty(webAppUrl)) {
                return null;
            }

            if (calipsaVisit == null) {
                LOG.warn("Invalid session.");
                return null;
            }

            // Appends to an existing query when the URL already has one. For example, ".../p?id=5"
            // gets "&access_token=..." and ".../p" gets "?access_token=...".
            String separator = webAppUrl.contains("?") ? "&" : "?";

            // Each value is URL-encoded as UTF-8. Missing tokens become the text "null" and a
            // missing language becomes "en". Malformed or relative URLs make URI.create or toURL
            // throw, and that is logged and turns into null.
            return URI.create(webAppUrl +
                    separator + "access_token=" + URLEncoder.encode(Objects.toString(calipsaVisit.accessToken(), "null"), StandardCharsets.UTF_8) +
                    "&refresh_token=" + URLEncoder.encode(Objects.toString(calipsaVisit.refreshToken(), "null"), StandardCharsets.UTF_8) +
                    "&language=" + URLEncoder.encode(Objects.toString(calipsaVisit.languageTag(), "en"), StandardCharsets.UTF_8))
                    .toURL().toString();
        } catch (IllegalArgumentException | MalformedURLException e) {
            LOG.warn("Cannot get redaction project URL. Invalid base URL: %s", e.getMessage());
            return null;
        }
    }

    public void addVisit(PssVisit visit) {
        // Visit bookkeeping is skipped when initialise did not get far enough to create the token
        // service.
        if (calipsaTokenService != null) {
            calipsaTokenService.addVisit(visit);
        }
    }

    public CalipsaVisit getCalipsaVisit(PssVisit visit) {
        // Returns null when the token service was never created.
        if (calipsaTokenService == null) {
            return null;
        }

        CalipsaVisit calipsaVisit = calipsaTokenService.getCalipsaVisit(visit);

        // When no token pair exists for a visit that is still logged in and not timed out, a new
        // pair is issued and its visit returned; timed-out visits get null.
        return calipsaVisit == null && visit.isLoggedIn() && !visit.hasTimedOut()
                ? refreshedCalipsaVisitFor(visit)
                : calipsaVisit;
    }

    private CalipsaVisit refreshedCalipsaVisitFor(PssVisit visit) {
        return calipsaTokenService.getVisit(calipsaTokenService.refreshVisit(visit).getAccessToken());
    }

    /**
     * Crude estimate of the redaction time: half the total duration of the given clips, in milliseconds.
     */
    public double estimateRedactionTimeInMsFor(IncidentVideoClip... clips) {
        // Worked example: clips of 60 and 30 seconds give 90 / 2 = 45 seconds, returned as
        // 45000.0. No clips give 0.
        return (Arrays.stream(clips).mapToDouble(IncidentVideoClip::getDurationInSeconds).sum() / 2) * 1000;
    }

    public void clearVisit(PssVisit visit) {
        if (calipsaTokenService != null) {
            calipsaTokenService.removeVisitIfExists(visit);
        }
    }

    public void removeClipFromProject(PssHibernateThreadContext ctxt, IncidentVideoClip clip, AuditSession auditSession) {
        // Uses the caller's context and does not commit, so these deletions take effect with the
        // caller's transaction.
        RedactionProject project = ctxt.db.redactionProjects.findForClipInRedactedClips(clip.getId());
        if (project != null) {
            List<RedactionProjectRender> clipsToRemove = new ArrayList<>();
            for (RedactionProjectRender redactedClip : project.getRedactedClips()) {
                // Renders are matched by clip id, and all matching render records are deleted, not
                // only the first.
                if (ObjectUtil.areEqual(clip.getId(), redactedClip.getRedactedClip().getId())) {
                    clipsToRemove.add(redactedClip);
                    ctxt.db.redactionProjectRenders.delete(redactedClip);
                }
            }
            project.getRedactedClips().removeAll(clipsToRemove);

            // When the removed clip is the project's original clip, the whole project is deleted
            // locally and downstream through its own context; otherwise the trimmed project is
            // updated in the caller's context.
            if (ObjectUtil.areEqual(clip, project.getOriginalClip())) {
                deleteProject(project, true, auditSession, false);
            } else {
                ctxt.db.redactionProjects.update(project);
            }
        }
    }

    public RedactionProject getRedactionProjectById(long id) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            return ctxt.db.redactionProjects.getInitialized(id);
        }
    }

    public boolean projectExists(long projectId) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            return ctxt.db.redactionProjects.exists(projectId);
        }
    }

    public List<RedactionProject> getProjectsForIncident(long incidentId) {
        List<RedactionProject> found;
        // The result is copied into a new list before the read-only session closes.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            found = new LinkedList<>(ctxt.db.redactionProjects.findProjectsForIncident(incidentId));
        }
        return found;
    }

    public Optional<RedactionProject> getProjectForOriginalVideoClip(long incidentId, IncidentVideoClip clip) {
        Optional<RedactionProject> project;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            project = ctxt.db.redactionProjects.findProjectForOriginalIncidentClip(incidentId, clip.getId());
        }
        return project;
    }

    public void shutdown() {
        // Clearing configured makes the next isConfigured read the settings again, for example
        // after a restart with changed settings.
        configured = null;
        if (downloadScheduler != null) {
            downloadScheduler.shutdown();
        }

        if (clientExecutor != null) {
            // shutdownNow discards pending create-project retries and interrupts running client
            // requests.
            clientExecutor.shutdownNow();
        }

        if (statusPoller != null) {
            statusPoller.shutdown(true);
        }
    }

    void createCompositionJob(RedactionProject project, AuditSession auditSession, PssUserOrGroup owner) {
        // A missing composition profile throws an Error, which composeRedactionProject's catch
        // turns into ANALYSIS_ERROR.
        try (PssHibernateThreadContext ctxt = getOuterContext()) {
            ExportProfile profile = ctxt.db.exportProfiles.getForType(ExportProfileType.REDACTION_COMPOSITION);
            if (profile == null) {
                throw new Error("ExportProfile " + ExportProfileType.REDACTION_COMPOSITION + " unavailable");
            }

            RedactionProject proj = ctxt.db.redactionProjects.getLocked(project);
            // The job is automatic, high priority and tied to the project's incident.
            ExportJob job = new ExportJob(profile, null, String.format("Redaction composition : %s - %s",
                                                                       proj.getIncident().getId(),
                                                                       proj.getProjectName()),
                                          "", null, owner);
            job.setPriority(ExportJob.ExportJobPriority.HIGH);
            job.setIncident(proj.getIncident());
            job.setAutomatic(true);
            job = logic.exportLogic().addExportJob(job, auditSession);
            // Storing the job id links the project to its composition. exportJobDeleted,
            // cancelProjectAnalysis and tryToRestartCalipsaProjectWithoutProjectId find the job or
            // project through it.
            proj.setExportJobId(job.getId());

            ctxt.commit();
        }
    }

    public void fireComposedClipCreated(RedactionProject project) {
        // Announces the composed clip and then creates the downstream project, all on
        // executorService so the caller is not blocked by the HTTP request.
        executorService.submit(() -> {
            listeners.fireUpdateRedactionProjectStatus(project);
            listeners.fireUpdateRedactionNotificationCount(project);
            createCalipsaProject(project);
        });
    }

    public void fireUpdateRedactionProjectProgress(RedactionProject redactionProject, CalipsaRedactionProgressStage stage, int stageProgress) {
        listeners.fireUpdateRedactionProjectProgress(redactionProject, stage, stageProgress);
    }

    @Override
    public void updateRedactionProjectProgress(RedactionProject redactionProject, CalipsaRedactionProgressStage stage, int stageProgress) {
        // The cache may not exist yet, because this listener is registered in the constructor
        // before initialise.
        initActiveRedactionProgressCache();
        // The stage turns its own percentage into an overall percentage for the whole redaction.
        int progress = stage.getOverallProgress(stageProgress);
        // Broadcast only when the value differs from the last value broadcast for any project. Two
        // events with overall value 40 in a row send one status update, although both reach the
        // per-project cache only once, on the first.
        if (redactionProgress != progress) {
            activeRedactionProgress.put(redactionProject.getId(), progress);

            redactionProject.setProgress(progress);
            listeners.fireUpdateRedactionProjectStatus(redactionProject);
            redactionProgress = progress;
        }
    }

    public void tryToRestartCalipsaProjectWithoutProjectId(RedactionProject project) {
        // Decides how to resume a project with no remote id. Without a composed clip, composition
        // restarts when there is no job id or the job is gone, a FAILED job is retried, a running
        // job is waited on, and a finished job leads straight to creating the downstream project.
        // With a composed clip, the project moves to PROCESSING and the downstream project is
        // created.
        if (project.getComposedClip() == null) {
            if (project.getExportJobId() == null) {
                composeRedactionProject(project, AuditSession.SYSTEM, project.getOwner());
            } else {
                ExportJob exportJob;
                try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                    exportJob = ctxt.db.exportJobs.findWithJoins(project.getExportJobId());
                }

                if (exportJob == null) {
                    composeRedactionProject(project, AuditSession.SYSTEM, project.getOwner());
                    return;
                }

                if (exportJob.getState() == ExportJob.ExportJobState.FAILED) {
                    LOG.info("Redaction project '%s' composition job '%s', retrying after failure.", project.getProjectName(), exportJob.getSignature());

                    updateProjectStatusInDbIfChanged(project, ProjectStatus.COMPOSING);
                    logic.exportLogic().retryExportJob(exportJob, AuditSession.SYSTEM, false);
                } else if (!Set.of(ExportJob.ExportJobState.SUCCEEDED, ExportJob.ExportJobState.CANCELLED, ExportJob.ExportJobState.DELETED)
                           .contains(exportJob.getState())) {
                    LOG.info("Redaction project '%s' composition job '%s' still appears to be running. Resetting project state.", project.getProjectName(), exportJob.getSignature());

                    updateProjectStatusInDbIfChanged(project, ProjectStatus.COMPOSING);
                } else {
                    // SUCCEEDED, CANCELLED or DELETED jobs lead straight to creating the
                    // downstream project.
                    createCalipsaProject(project);
                }
            }
        } else {
            updateProjectStatusInDbIfChanged(project, ProjectStatus.PROCESSING);
            createCalipsaProject(project);
        }
    }

    @Override
    public void exportJobAdded(ExportJob job) {
        // Nothing to do.
    }

    @Override
    public void exportJobUpdated(ExportJob job) {
        // Nothing to do.
    }

    @Override
    public void exportJobDeleted(ExportJob job) {
        // Deleting a composition job cancels its project. The project is removed locally only,
        // marked CANCELLED, and errors are logged rather than passed back to the listener set.
        try {
            RedactionProject project;
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                project = ctxt.db.redactionProjects.findByExportJobId(job.getId());
            }

            if (project != null) {
                LOG.info("Deleting project '%s' as the composition job '%s' has been deleted", project.getProjectName(), job.getSignature());
                deleteProject(project, false, AuditSession.SYSTEM, true);
            }
        } catch (Throwable e) {
            LOG.error(e, "Error handling redaction project for export job deletion : %s", job.getSignature());
        }
    }

    @Override
    public void exportAnonymousAccessLinkUpdated(ExportJob job) {
        // Nothing to do.
    }

    /**
     * Returns null when no progress has been recorded for the project in the last hour of access.
     */
    public Integer getActiveRedactionProgress(RedactionProject redactionProject) {
        // The cache may have expired or been cleared
        return activeRedactionProgress.getIfPresent(redactionProject.getId());
    }

    public void cancelProjectAnalysis(RedactionProject project, AuditSession auditSession) {
        try {
            LOG.info("Cancellation of project analysis requested for '%s' ( %s / %s ) at state %s",
                    project.getProjectName(), project.getId(), project.getProjectId(), project.getProjectStatus());

            // For a composing project, the status becomes CANCELLING and only the composition job
            // is deleted; exportJobDeleted is the path here that deletes a project whose job is
            // deleted. Without a job, the project is deleted directly.
            if (project.getProjectStatus() == ProjectStatus.COMPOSING) {
                updateProjectStatusInDbIfChanged(project, ProjectStatus.CANCELLING);
                ExportJob job;
                try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                    job = ctxt.db.exportJobs.findWithJoins(project.getExportJobId());
                }
                if (job != null) {
                    try {
                        logic.exportLogic().deleteExportJob(job, auditSession);
                    } catch (Throwable e) {
                        LOG.error(e, "Failed to delete export job %s for redaction project %s ( %s )",
                                job.getId(), project.getProjectName(), project.getProjectId());
                    }
                } else {
                    deleteProjectAndAssociatedClips(project, auditSession);
                }
            } else if (project.getProjectStatus() == ProjectStatus.PROCESSING ||
                       project.getProjectStatus() == ProjectStatus.ANALYSIS_ERROR) {
                // Marking CANCELLING first matters because deleteProjectAndAssociatedClips
                // re-reads the row, and analysisState accepts CANCELLING, so the composed clip is
                // still removed from the incident.
                updateProjectStatusInDbIfChanged(project, ProjectStatus.CANCELLING);
                deleteProjectAndAssociatedClips(project, auditSession);
            } else {
                // Rendering, downloading, redacted and deleted projects cannot be cancelled here;
                // the request is only logged.
                LOG.info("Project in incompatible state for cancellation : %s ( %s ) -> %s",
                        project.getProjectName(), project.getProjectId(), project.getProjectStatus());
            }
        } catch (Throwable e) {
            LOG.error(e, "Error cancelling project analysis for '%s' ( %s )",
                    project.getProjectName(), project.getProjectId());
        }
    }

    public void deleteExport(RedactionProject project, String exportId) {
        try {
            // The outcome is audited asynchronously by handleDeleteExportResult; exceptions thrown
            // while starting the call are only logged.
            httpService.deleteExport(project.getProjectId(), exportId,
                                     res -> handleDeleteExportResult(project, exportId, res));
        } catch (Throwable e) {
            LOG.error(e, "Error deleting export %s for project %s", exportId, project.getProjectId());
        }
    }

    private void handleDeleteExportResult(RedactionProject project, String exportId, AsyncResult<Void> res) {
        // The template text is formatted with the same values as the audit entry so the log line
        // matches what was audited; failures add the cause as an extra value.
        String details = String.format("%s (%s)", project.getProjectName(), project.getProjectId());
        Incident inc = logic.getIncident(project.getIncident().getId());
        AuditTemplateType type;
        String msg;
        if (res.succeeded()) {
            type = AuditTemplateType.REDACTION_PROJECT_EXPORT_DELETE;
            msg = String.format(type.getTemplateText(), exportId, details);
            getLogic().auditLogic().logAudit(
                    AuditEntryBuilder.createWithSystemSession().withAffectedIncident(inc),
                    type, exportId, details);
        } else {
            type = AuditTemplateType.REDACTION_PROJECT_EXPORT_DELETE_FAILED;
            msg = String.format(type.getTemplateText(), exportId, details, res.cause());
            getLogic().auditLogic().logAudit(
                    AuditEntryBuilder.createWithSystemSession().withAffectedIncident(inc),
                    type, exportId, details, res.cause());
        }

        LOG.info("Audit logging %s : %s", type.getEventType(), msg);
    }

    public void cancelProjectRender(RedactionProject project) {
        LOG.info("Cancellation of project render requested for '%s' ( %s )",
                project.getProjectName(), project.getProjectId());

        // While downloading, only the local download is cancelled. In every case the project is
        // reset to READY or REDACTED in a finally block, even when cancellation throws.
        if (project.getProjectStatus() == ProjectStatus.DOWNLOAD) {
            try {
                if (downloadScheduler.isDownloading(project)) {
                    LOG.info("Cancelling download of rendered media for project %s", project.getProjectId());
                    downloadScheduler.cancelDownload(project);
                } else {
                    LOG.info("No active downloads found for project %s", project.getProjectId());
                }
            } finally {
                updateProjectStatusInDbIfChanged(project, project.getRedactedClips().isEmpty() ? READY : REDACTED);
            }
        } else {
            // In other states, active renders are found by listing the project's exports, and only
            // QUEUED or WORKING exports are cancelled.
            getAllExportsForProject(project.getProjectId(), res -> {
                try {
                    if (res.failed()) {
                        LOG.error("Failed to get renders for project %s", project.getProjectId());
                        return;
                    }

                    List<ExportUpdate> activeExports = res.result().stream()
                            .filter(e -> e.getStatus() == CalipsaExportStatus.QUEUED || e.getStatus() == CalipsaExportStatus.WORKING)
                            .toList();

                    if (!activeExports.isEmpty()) {
                        LOG.info("Found %s active renders for project %s", activeExports.size(), project.getProjectId());

                        for (ExportUpdate export : activeExports) {
                            // The export is recorded as cancelled before its deletion is
                            // requested, so any notice for it that arrives afterwards is already
                            // ignored by updateProjectFromExport.
                            cancelledRendersCache.put(export.getExportID(), export.getProjectID());
                            deleteExport(project, export.getExportID());
                        }
                    } else {
                        LOG.info("No active renders found for project %s", project.getProjectId());
                    }
                } finally {
                    // The reset runs even when the export list cannot be fetched.
                    updateProjectStatusInDbIfChanged(project, project.getRedactedClips().isEmpty() ? READY : REDACTED);
                }
            });
        }
    }

    public void deleteProjectAndAssociatedClips(RedactionProject project, AuditSession auditSession) {
        try {
            LOG.info("Deletion of project and associated clips requested for '%s' ( %s )",
                    project.getProjectName(), project.getProjectId());

            RedactionProject projectToDelete;
            // Re-reads the row so the status set just before, such as CANCELLING, is the one
            // checked below.
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                projectToDelete = ctxt.db.redactionProjects.get(project);
            }

            // Deletes locally and downstream and marks the project CANCELLED. deleteProject
            // changes its own locked copy, so projectToDelete keeps the status read above.
            deleteProject(projectToDelete, true, auditSession, true);

            // A project still in analysis with a separate composed clip also has that clip removed
            // from the incident through updateIncident, which records the given audit session.
            if (projectToDelete != null &&
                    analysisState(projectToDelete) && originalAndComposedDiffer(projectToDelete)) {
                Incident incident = logic.getIncident(projectToDelete.getIncident().getId());
                incident.getClips().remove(projectToDelete.getComposedClip());
                logic.updateIncident(incident, null, auditSession, null, null, null);
            }
        } catch (Throwable e) {
            LOG.error(e, "Error deleting redaction project '%s' ( %s )",
                    project.getProjectName(), project.getProjectId());
        }
    }

    private boolean analysisState(RedactionProject projectToDelete) {
        // True for states reached before any render exists: COMPOSING, PROCESSING, ANALYSIS_ERROR
        // and CANCELLING.
        return projectToDelete.getProjectStatus() == ProjectStatus.PROCESSING ||
                projectToDelete.getProjectStatus() == ProjectStatus.ANALYSIS_ERROR ||
                projectToDelete.getProjectStatus() == ProjectStatus.COMPOSING ||
                projectToDelete.getProjectStatus() == ProjectStatus.CANCELLING;
    }

    private boolean originalAndComposedDiffer(RedactionProject projectToDelete) {
        // A missing composed clip, or one equal to the original, does not count as a separate
        // clip.
        return projectToDelete.getComposedClip() != null &&
               !ObjectUtil.areEqual(projectToDelete.getOriginalClip(), projectToDelete.getComposedClip());
    }

    /**
     * Links an original clip, its composed clip and a rendered clip in one incident to the project
     * and render ids, so copyForNewClip can rebuild the same link for copied clips.
     */
    public record ClipToRenderMapping(long redactionProjectId,
                                      IncidentVideoClip original,
                                      IncidentVideoClip composed,
                                      long redactionRenderId,
                                      IncidentVideoClip rendered) {
        @Override
        public String toString() {
            // Reads the ids of all three clips, so each clip must be non-null when the mapping is
            // printed.
            return String.format("Rendered clip %s redacts original clip %s (composed %s); render ID=%s, project ID=%s",
                                 rendered.getId(), original.getId(), composed.getId(), redactionRenderId, redactionProjectId);
        }
    }

    public void updateProjectLastAccessedTimestamp(RedactionProject project) {
        // Stamps and updates the caller's object directly rather than re-reading it under lock.
        try (PssHibernateThreadContext ctxt = getContext()) {
            project.setLastAccessedTimestamp(DateUtil.getNow());
            ctxt.db.redactionProjects.update(project);
            ctxt.commit();
        }
    }
    //endregion
}
