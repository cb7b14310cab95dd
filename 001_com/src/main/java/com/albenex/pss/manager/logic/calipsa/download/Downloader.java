/*
 * Downloads one rendered redaction export from the remote service into local storage and records
 * it as a new redacted clip on the incident. run submits a task that starts an asynchronous chain:
 * export status check, then video size, then byte download into a temp file, then local
 * processing. The task then blocks on a one-count latch until a step in that chain finishes or
 * fails. Each step either reschedules itself on retryRunner, hands off to the next step, or ends
 * by resetting the project status and counting the latch down. Processing revives or creates a
 * VideoFile, streams the temp file through a DownloadPipe, checks the checksum, updates metadata,
 * replaces earlier redacted clips and marks the project REDACTED.
 */
package com.albenex.pss.manager.logic.calipsa.download;

import com.albenex.pss.importer.FileProbeCapability;
import com.albenex.pss.importer.FileProbeHandler;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.calipsa.CalipsaConnectException;
import com.albenex.pss.manager.logic.calipsa.CalipsaNotFoundException;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionProgressStage;
import com.albenex.pss.manager.logic.calipsa.CalipsaTimedOutException;
import com.albenex.pss.manager.logic.calipsa.download.error.DownloadError;
import com.albenex.pss.manager.logic.calipsa.download.error.UnrecoverableDownloadError;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaExportStatus;
import com.albenex.pss.manager.logic.calipsa.model.ExportUpdate;
import com.albenex.pss.manager.logic.download.DownloadPipe;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.manager.util.FunctionUtil;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Hex;
import org.hibernate.Hibernate;

/**
 * One instance serves one project and export id, and owns both executors: shutdown stops them. As
 * a ProgressListener it receives byte counts from the ProgressOutputStream it builds around the
 * temp file.
 */
public class Downloader implements ProgressListener {

    private static final Log LOG = Log.makeLog();
    /**
     * Caps two retry loops. Status polling and status timeouts retry while retryCount is below 4,
     * so up to 4 retries. Download timeouts retry only while retryCount is below 3. Connect
     * failures are rescheduled without consulting this value.
     */
    public static final int RETRY_MAX = 4;

    private final Logic logic;
    private final RedactionProject project;
    private final String exportId;

    private final ExecutorService runner;
    private final ScheduledExecutorService retryRunner;

    /**
     * Counted down by whichever path ends the chain, success or failure. That releases the runner
     * thread waiting in run so cleanup can happen.
     */
    private final CountDownLatchWithShutdown latch = new CountDownLatchWithShutdown(1);
    /**
     * Last whole percentage reported by onProgressChanged, used to fire an event only when the
     * value changes.
     */
    private int progress;
    /**
     * Set before the executors are interrupted, so the interrupted await in run can tell a
     * requested cancel from an unexpected interruption.
     */
    private boolean shutdown;
    /**
     * Both are supplied by run and released or detached in cleanup. They stay null if run was
     * never called, which is why cleanup checks them.
     */
    private Semaphore downloadSemaphore;
    private DownloadScheduler scheduler;
    /**
     * Moves through DOWNLOADING and then DOWNLOADED, FAILED or CANCELLED. Paths that only reset
     * the project with an error leave it at DOWNLOADING.
     */
    private DownloadStatus status = DownloadStatus.QUEUED;

    private final PssServerListenerSet listeners;

    /**
     * Uses two separate executors because the runner's task sits in latch.await for the whole
     * download. Retries, scheduled polls and post-download processing therefore have to run on
     * retryRunner.
     */
    public Downloader(Logic logic, PssServerListenerSet listeners, RedactionProject project, String exportId) {
        this(logic, listeners, project, exportId,
            ThreadUtil.newSingleThreadScheduledExecutor("redaction-downloader", 0, true, false),
            ThreadUtil.newSingleThreadScheduledExecutor("redaction-downloader-r", 0, true, false)
        );
    }

    /**
     * Lets callers inject the executors, for example to run callbacks synchronously. shutdown
     * still calls shutdownNow on whatever is passed in.
     */
    public Downloader(
        Logic logic, PssServerListenerSet listeners, RedactionProject project, String exportId,
        ExecutorService runner, ScheduledExecutorService retryRunner
    ) {
        this.logic = logic;
        this.listeners = listeners;
        this.project = project;
        this.exportId = exportId;
        this.runner = runner;
        this.retryRunner = retryRunner;
    }

    public RedactionProject getProject() {
        return this.project;
    }

    public DownloadStatus getStatus() {
        return this.status;
    }

    public int getProgress() {
        return progress;
    }

    public String getExportId() {
        return exportId;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    /**
     * The flag is written before shutdownNow interrupts the runner. The catch in run checks it to
     * choose CANCELLED over FAILED.
     */
    public void shutdown() {
        this.shutdown = true;
        setStatus(DownloadStatus.CANCELLED);
        runner.shutdownNow();
        retryRunner.shutdownNow();
    }

    /**
     * Only starts the chain and returns at once; the work happens on runner.
     */
    public void run(Semaphore downloadSemaphore, DownloadScheduler scheduler) {
        this.downloadSemaphore = downloadSemaphore;
        this.scheduler = scheduler;

        runner.submit(() -> {

            setStatus(DownloadStatus.DOWNLOADING);

            LOG.info("Starting download for project %s -> %s", project.getId(), exportId);

            try {
                // Returns as soon as the first async request is issued. Later failures arrive
                // through callbacks and end at latch.countDown, not in this catch.
                doGetExport(0);
            } catch (Throwable e) {
                LOG.error(
                    e,
                    "Unexpected error while initialising download for project %s -> %s",
                    project.getProjectId(),
                    exportId
                );
                // This path returns before the second try, so its finally never runs; cleanup is
                // called explicitly here to free the semaphore and scheduler slot.
                resetProject(e.getMessage());
                setStatus(DownloadStatus.FAILED);
                cleanup();
                return;
            }

            try {
                // Blocks until one terminal path counts down, which keeps the semaphore permit
                // held for the whole download and processing.
                latch.await();
            } catch (InterruptedException e) {
                if (!shutdown) {
                    LOG.error(
                        e,
                        "Unexpected interruption while waiting for download for project %s -> %s",
                        project.getProjectId(),
                        exportId
                    );
                    setStatus(DownloadStatus.FAILED);
                } else {
                    LOG.info(
                        "Shutting down download for project %s -> %s",
                        project.getProjectId(),
                        exportId
                    );
                    setStatus(DownloadStatus.CANCELLED);
                }
                // Restores the interrupt flag, which catching InterruptedException cleared, so the
                // executor's shutdown still sees it.
                Thread.currentThread().interrupt();
            } finally {
                // Runs on success, failure and interruption alike, so the semaphore is released
                // after the latch opens or the wait is cut short.
                cleanup();
            }
        });
    }

    /**
     * Undoes the registrations made in run. It is called once per run task, either from the
     * early-failure branch or the finally block.
     */
    void cleanup() {
        if (scheduler != null) {
            scheduler.remove(this);
        }
        if (downloadSemaphore != null) {
            downloadSemaphore.release();
        }
    }

    /**
     * First step of the chain. retryCount counts earlier attempts so the polling and timeout
     * branches can stop after RETRY_MAX retries.
     */
    void doGetExport(int retryCount) {

        try {

            logic.calipsaRedactionLogic().getExport(
                project,
                exportId,
                res -> {
                    if (res.failed()) {
                        // A failed lookup goes to the error handler, which decides between
                        // retrying and ending the chain.
                        handleGetExportError(res.cause(), retryCount);
                        return;
                    }

                    try {
                        checkExportState(retryCount, res.result());
                    } catch (Throwable e) {
                        // Any error from checkExportState, including UnrecoverableDownloadError,
                        // resets the project with failToError false, so it returns to READY or
                        // REDACTED rather than EXPORT_ERROR.
                        resetProject(e.getMessage());
                        latch.countDown();
                    }
                }
            );
        } catch (Throwable e) {
            // Catches exceptions thrown synchronously by getExport itself, before any callback
            // runs.
            resetProject("Unexpected error retrieving export info : " + e.getMessage());
            latch.countDown();
        }
    }

    /**
     * Carries on to the size request only for a COMPLETE export with a non-empty video URL. A
     * malformed URL throws URISyntaxException to the caller's catch.
     */
    void checkExportState(int retryCount, ExportUpdate export) throws DownloadError, URISyntaxException {

        LOG.info("Retrieved export info for project %s -> %s", project.getProjectId(), exportId);

        if (export.getStatus() != CalipsaExportStatus.COMPLETE) {

            LOG.warn(
                "Export (%s -> %s ) is in an unexpected state : %s",
                project.getProjectId(), exportId,
                export.getStatus()
            );

            switch (export.getStatus()) {
                case QUEUED, WORKING: {
                    // Polls every 30 seconds. With retryCount starting at 0, a still-running
                    // export gets 4 more checks, about two minutes, before timing out.
                    if (retryCount < RETRY_MAX) {
                        LOG.info(
                            "Waiting for export update for project %s -> %s",
                            project.getProjectId(),
                            exportId
                        );
                        retryRunner.schedule(
                            () -> doGetExport(retryCount + 1),
                            30, TimeUnit.SECONDS
                        );
                        return;
                    }

                    LOG.info(
                        "Export retrieval timeout after %s retries for project %s -> %s",
                        retryCount,
                        project.getProjectId(),
                        exportId
                    );
                    throw new UnrecoverableDownloadError("Export retrieval timeout");
                }

                case DELETED, ERROR: {
                    LOG.info(
                        "Unable to continue due to export status for project %s -> %s : %s",
                        project.getProjectId(),
                        exportId,
                        export.getStatus()
                    );

                    // Deleted or errored exports cannot be recovered, so no retry is scheduled.
                    throw new UnrecoverableDownloadError("Export in terminal state : " + export.getStatus());
                }

                default: {
                    LOG.error(
                        "Unexpected export status for project %s -> %s : %s",
                        project.getProjectId(),
                        exportId,
                        export.getStatus()
                    );
                    throw new UnrecoverableDownloadError("Export in unexpected state : " + export.getStatus());
                }
            }
        }

        // The URL is parsed into a URI once and then reused by the size request and the download.
        String videoUrl = export.getVideoURL();

        if (StringUtil.isEmpty(videoUrl)) {
            LOG.error(
                "No video URL for project %s -> %s",
                project.getProjectId(),
                exportId
            );
            throw new UnrecoverableDownloadError("Export is missing video URL");
        }

        var uri = new URI(videoUrl);
        doExportVideoSize(uri, export, 0);
    }

    /**
     * Timeouts keep the RETRY_MAX cap. Connect failures always retry. Any other cause, or a
     * timeout past the cap, resets the project and opens the latch.
     */
    void handleGetExportError(Throwable cause, int retryCount) {
        if (cause instanceof CalipsaTimedOutException) {
            if (retryCount < RETRY_MAX) {
                LOG.info(
                    "Retrieval timed out for project %s -> %s",
                    project.getProjectId(),
                    exportId
                );
                retryRunner.schedule(() -> doGetExport(retryCount + 1), 30, TimeUnit.SECONDS);
                return;
            }

        } else if (cause instanceof CalipsaConnectException) {
            // Delay is 10 × retryCount seconds, clamped to 10..120. A first failure (0) gives 10s
            // and a retryCount of 5 would give 50s. The retry passes 1, so every later connect
            // failure also waits 10s.
            var nextRun = Math.min(120L, Math.max(10 * retryCount, 10));
            LOG.info(
                "Retrieval failed for project. Retrying in %ss. %s -> %s",
                nextRun,
                project.getProjectId(),
                exportId
            );
            // The retry restarts with count 1, so a connect failure also resets any timeout count
            // collected earlier.
            retryRunner.schedule(() -> doGetExport(1), nextRun, TimeUnit.SECONDS);
            return;
        }

        // Falls through here for unknown causes and for timeouts after 4 retries. failToError is
        // false, so the project returns to READY or REDACTED with the message.
        resetProject(cause.getMessage());
        latch.countDown();
    }

    /**
     * Second step: learns the byte length so progress can be computed. It then creates the temp
     * file and starts the download.
     */
    void doExportVideoSize(URI uri, ExportUpdate export, int retryCount) {
        try {
            logic.calipsaRedactionLogic().getExportVideoSize(
                uri,
                res -> {
                    try {

                        if (res.failed()) {
                            handleExportVideoSizeError(uri, export, retryCount, res.cause());
                            return;
                        }

                        var videoSize = res.result();

                        // A zero or negative size would make the progress division meaningless, so
                        // it is treated as a permanent export error.
                        if (videoSize <= 0) {
                            LOG.error(
                                "Invalid video size for project %s -> %s : %d",
                                project.getProjectId(),
                                exportId,
                                videoSize
                            );
                            resetProject("Unexpected video length", true);
                            latch.countDown();
                            return;
                        }

                        var downloadDir = logic.getDownloadTempDir();
                        // A random UUID name keeps concurrent downloads in the shared temp
                        // directory apart.
                        var downloadFile = new File(downloadDir, UUID.randomUUID().toString());

                        var fileOutputStream = new FileOutputStream(downloadFile);
                        // The same stream, and therefore the same open file, is passed to every
                        // retry of doDownloadExportVideo. videoSize is its total for
                        // onProgressChanged.
                        var progressOutputStream = new ProgressOutputStream(fileOutputStream, this, videoSize);

                        LOG.info(
                            "Starting download of export video for project %s -> %s",
                            project.getProjectId(),
                            exportId
                        );

                        doDownloadExportVideo(uri, export, progressOutputStream, downloadFile, videoSize, 0);

                    } catch (Throwable e) {
                        // Any error while preparing the temp file or starting the download marks
                        // the project EXPORT_ERROR.
                        resetProject(e.getMessage(), true);
                        latch.countDown();
                    }
                }
            );

        } catch (Throwable e) {
            resetProject(
                "Unexpected error calculating download size : " + e.getMessage(),
                true
            );
            latch.countDown();
        }
    }

    /**
     * Not-found is permanent and becomes EXPORT_ERROR. Connect and timeout errors retry on the
     * same 10–120 second schedule as handleGetExportError, without a cap. Other causes reset with
     * failToError false.
     */
    void handleExportVideoSizeError(URI uri, ExportUpdate export, int retryCount, Throwable cause) {
        if (cause instanceof CalipsaNotFoundException) {
            resetProject("Failed to find resource : " + cause.getMessage(), true);
            latch.countDown();
            return;
        }

        if (cause instanceof CalipsaConnectException || cause instanceof CalipsaTimedOutException) {
            var nextRun = Math.min(120L, Math.max(10 * retryCount, 10));
            LOG.info(
                "Size retrieval failed for project. Retrying in %ss. %s -> %s",
                nextRun,
                project.getProjectId(),
                exportId
            );
            // Retries pass 1 as the count, so with the clamp above each repeat waits 10 seconds.
            retryRunner.schedule(() -> doExportVideoSize(uri, export, 1), nextRun, TimeUnit.SECONDS);
            return;
        }

        resetProject(cause.getMessage());
        latch.countDown();
    }

    void doDownloadExportVideo(
        URI uri, ExportUpdate export, ProgressOutputStream progressOutputStream,
        File downloadFile, Long videoSize, int retryCount
    ) {
        // Third step: writes the bytes through progressOutputStream, which drives
        // onProgressChanged as data arrives.
        logic.calipsaRedactionLogic().downloadExportVideo(
            uri,
            progressOutputStream,
            res -> {

                if (res.failed()) {
                    handleDownloadExportVideoError(
                        uri,
                        export,
                        progressOutputStream,
                        downloadFile,
                        videoSize,
                        retryCount,
                        res.cause()
                    );
                    return;
                }

                // On success, processing is handed to retryRunner instead of running inside the
                // download callback.
                retryRunner.submit(() -> processDownloadedFile(downloadFile, videoSize, export));
            }
        );
    }

    void handleDownloadExportVideoError(
        URI uri, ExportUpdate export, ProgressOutputStream progressOutputStream, File downloadFile,
        Long videoSize, int retryCount, Throwable cause
    ) {
        // Retries immediately for retryCount 0, 1 and 2, giving at most 4 download attempts, all
        // writing to the same stream and temp file.
        if (cause instanceof CalipsaTimedOutException && retryCount < RETRY_MAX - 1) {
            LOG.info(
                "Download timed out for project %s -> %s",
                project.getProjectId(),
                exportId
            );
            // no delay - Asynch op
            retryRunner.submit(
                () -> doDownloadExportVideo(
                    uri,
                    export,
                    progressOutputStream,
                    downloadFile,
                    videoSize,
                    retryCount + 1
                )
            );
            return;
        }

        // The temp file is only removed once no further retry will use it.
        downloadFile.delete();

        // Missing remote content is permanent, so the project goes to EXPORT_ERROR. Other errors
        // reset with failToError false.
        if (cause instanceof CalipsaNotFoundException) {
            resetProject("Failed to find resource for download : " + cause.getMessage(), true);
            latch.countDown();
            return;
        }

        resetProject(cause.getMessage());
        latch.countDown();
    }

    /**
     * Final step, run on retryRunner after the bytes are local. Its order matters: the VideoFile
     * must exist before space is reserved and the pipe can open its store file. The clip is
     * created only after metadata and checksum succeed. The project is marked REDACTED only after
     * the clip exists.
     */
    void processDownloadedFile(File downloadFile, Long videoSize, ExportUpdate export) {

        LOG.info(
            "Downloaded for project %s -> %s : %s",
            project.getProjectId(), exportId,
            downloadFile.getAbsolutePath()
        );

        // The device named in the init settings becomes the owner device of both the new VideoFile
        // and the new clip.
        var source = logic.deviceLogic().getSource(
            logic.getInitSettings().getCalipsaRedactionDefaultDevice()
        );

        // filename is built from project and export ids
        var filename = project.getProjectId() + "_" + exportId + ".mp4";

        // Tracks whether the VideoFile is already referenced by a new clip. After that point a
        // failure must not delete the file.
        boolean clipCreated = false;
        VideoFile videoFile = null;

        try {

            // create video file first
            videoFile = createOrUpdateVideoFile(source, filename, export);

            reserveFileSpace(videoSize, videoFile);

            // process download
            LOG.info(
                "Processing download for project %s -> %s",
                project.getProjectId(),
                exportId
            );

            var conversionInfo = determineMediaConversionInfo(
                filename,
                downloadFile
            );

            var incident = logic.getIncident(
                project.getIncident().getId()
            );
            // Matches the project's original clip against the freshly loaded incident with
            // ObjectUtil.areEqual. It supplies the time range and annotations for everything that
            // follows.
            var original = incident.getClips().stream()
                .filter(c -> ObjectUtil.areEqual(c, project.getOriginalClip()))
                .findFirst().orElse(null);

            if (original == null) {
                throw new UnrecoverableDownloadError(
                    "Original clip does not appear to be part of the incident."
                );
            }

            LOG.info(
                "Pushing download to storage for project %s -> %s",
                project.getProjectId(),
                exportId
            );

            var state = runDownloadPipeOnDownloadedMediaFile(
                downloadFile.toPath(),
                videoSize,
                videoFile,
                conversionInfo,
                original,
                source,
                filename
            );

            // A null state is treated as a permanent failure, so the outer catch deletes the
            // VideoFile and marks the project EXPORT_ERROR.
            if (state == null) {
                throw new UnrecoverableDownloadError(
                    "Failed to process rendered media. No state."
                );
            }

            LOG.info("%s bytes written to storage for %s",
                state.getBytesWrittenToStorage(),
                videoFile
            );
            // end download

            var info = state.getVideoInfo();

            Digest sha1Digest = null;
            // The remote checksum is compared as hex, ignoring case, with a SHA-1 of the temp
            // file. This happens after the pipe has already written to storage, so a mismatch
            // relies on the catch below to remove the stored file.
            if (StringUtil.isNotEmpty(export.getVideoChecksum())) {
                sha1Digest = DigestController.createDigestData(downloadFile, Digest.DigestType.SHA_1).get(0);
                if (!StringUtil.areEqualIgnoringCase(export.getVideoChecksum(), Hex.encodeHexString(sha1Digest.digest))) {
                    throw new UnrecoverableDownloadError("Checksum mismatch for rendered media.");
                }
                LOG.info(
                    "Checksum verified for export %s -> %s",
                    project.getProjectId(),
                    exportId
                );
            } else {
                LOG.warn(
                    "No checksum provided for export %s -> %s",
                    project.getProjectId(),
                    exportId
                );
            }

            // update video file metadata
            LOG.info(
                "Updating video metadata for project %s -> %s",
                project.getProjectId(),
                exportId
            );
            // Keeps the refreshed entity returned by updateVideoMetadata in place of the instance
            // created earlier.
            videoFile = updateVideoMetadata(videoFile, info, original, export, sha1Digest);

            // Collects clips from earlier renders. The new clip replaces them in the incident, and
            // the first one supplies annotations in mergeClipMetadata.
            var existingRedactedClips = project.getRedactedClips().stream()
                .map(RedactionProjectRender::getRedactedClip)
                .toList();

            // create new clip and update incident
            LOG.info(
                "Creating new redacted clip for project %s -> %s",
                project.getProjectId(),
                exportId
            );
            // Reloaded because earlier steps changed stored data, so the clip list passed on
            // reflects the current incident.
            incident = logic.getIncident(project.getIncident().getId());
            var clip = createNewClipAndUpdateIncident(
                source,
                original,
                videoFile,
                incident,
                existingRedactedClips,
                export
            );
            clipCreated = true;

            // mark project complete and update
            incident = logic.getIncident(project.getIncident().getId());
            try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
                // attach existing incident and find clip
                final var c = clip;

                var redactionClip = incident.getClips().stream()
                    .filter(z -> ObjectUtil.areEqual(z, c))
                    .findFirst().orElse(null);

                // Loads the project into this context so its changes are committed here, rather
                // than changing the instance held by the downloader.
                var proj = ctxt.db.redactionProjects.get(project);

                // A render record is added only when the new clip is found in the reloaded
                // incident. The project is marked REDACTED either way.
                if (redactionClip != null) {
                    var render = logic.calipsaRedactionLogic().createRedactedClip(proj, clip, export);
                    proj.getRedactedClips().add(render);
                }

                // update status and insert
                proj.setProjectStatus(ProjectStatus.REDACTED);
                proj.setLastUpdatedTimestamp(DateUtil.getNow());
                proj.setRedactedTimestamp(DateUtil.getNow());
                proj.setErrorMessage(null);

                // Listeners are notified only after the commit succeeds, so they never see a
                // status that was rolled back.
                ctxt.onCommit(() -> {
                    listeners.fireUpdateRedactionProjectStatus(proj);
                    listeners.fireUpdateRedactionNotificationCount(proj);
                });

                ctxt.commit();
            }

            // delete export
            try {
                // Cleanup of the remote export is best effort. A failure is only logged and does
                // not undo the completed download.
                logic.calipsaRedactionLogic().deleteExport(project, exportId);

            } catch (Throwable e) {
                LOG.warn(
                    "Attempt to delete export after successful download. %s -> %s",
                    project.getProjectId(),
                    exportId
                );
            }

            LOG.info(
                "Download complete for project %s -> %s",
                project.getProjectId(),
                exportId
            );

            setStatus(DownloadStatus.DOWNLOADED);
            latch.countDown();

        } catch (Throwable e) {
            // Before the clip exists, the half-made VideoFile and its stored content are deleted.
            // Afterwards they are kept because the incident refers to them.
            if (!clipCreated) {
                cleanupVideoFile(videoFile);
            }

            // Appends the cause's message when present. Only UnrecoverableDownloadError sets
            // EXPORT_ERROR. The RuntimeException from determineMediaConversionInfo resets to READY
            // or REDACTED.
            resetProject(
                e.getMessage() + (e.getCause() != null ? " : " + e.getCause().getMessage() : ""),
                (e instanceof UnrecoverableDownloadError)
            );
            latch.countDown();
        } finally {
            // The temp file is removed on every outcome, after the checksum has been read from it.
            downloadFile.delete();
        }
    }

    /**
     * Deletes under the system audit session. deleteDeviceFiles reports failures in a list rather
     * than throwing, and only the first one is logged.
     */
    private void cleanupVideoFile(VideoFile videoFile) {
        if (videoFile == null) {
            return;
        }
        var failures = logic.deleteDeviceFiles(List.of(videoFile), AuditSession.SYSTEM, false);
        if (!failures.isEmpty()) {
            LOG.error("Failed to delete rendered media after error : %s : %s", videoFile.getId(), failures.get(0).error);
        }
    }

    /**
     * Any failure is rethrown unchecked, so the caller's error handling resets the project and
     * counts down the latch exactly once.
     */
    MediaFileConversionInfo determineMediaConversionInfo(
        String filename,
        File downloadFile
    ) {
        // Probes the temp file with the configured ffprobe tool under the original-style .mp4
        // filename. Box search is limited to the SHORT depth.
        try {
            var conversionInfo = FileProbeHandler.probeFileType(
                logic.getInitSettings().getFfprobeTool(),
                filename,
                downloadFile.getAbsolutePath(),
                new FileProbeCapability(
                    null, null, null, null,
                    Integer.valueOf(Mp4FileVideoSource.Mp4BoxSearchDepth.SHORT.maxReads)
                )
            );

            // A null result means the probe could not identify the media, and continuing would
            // give the pipe no conversion info.
            if (conversionInfo == null) {
                throw new UnrecoverableDownloadError(
                     "Failed to determine media info for downloaded file."
                );
            }

            return conversionInfo;

        } catch (Throwable e) {
            // Restores the interrupt flag before wrapping, since the wrapper would otherwise hide
            // the interruption from the thread.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException("Failed to determine media info for downloaded file", e);
        }
    }

    /**
     * Any failure becomes UnrecoverableDownloadError, so processDownloadedFile deletes the
     * VideoFile and marks the project EXPORT_ERROR.
     */
    void reserveFileSpace(Long videoSize, VideoFile videoFile) throws DownloadError {
        try {
            logic.reserveSpaceForDeviceFile(videoFile, videoSize, null);

        } catch (Throwable e) {
            throw new UnrecoverableDownloadError(
                "Failed to reserve space for video file",
                e
            );
        }
    }

    /**
     * Replays the finished temp file through a DownloadPipe as if it were arriving from a device,
     * so conversion, storage writing and video info extraction follow the usual download path.
     */
    DownloadPipeState runDownloadPipeOnDownloadedMediaFile(
        Path downloadFile,
        Long videoSize,
        VideoFile videoFile,
        MediaFileConversionInfo conversionInfo,
        IncidentVideoClip original,
        Device source,
        String filename
    ) throws DownloadError {

        try {
            DownloadPipeState st;
            // The exclusive store file stays open until the pipe has been shut down and its state
            // read, then try-with-resources closes it.
            try (ExclusiveFileStoreFile file = logic.getExclusiveFileStoreFile(videoFile)) {

                DownloadPipe downloadPipe = createDownloadPipe(
                    videoSize, conversionInfo, original, source, filename, file
                );

                try (InputStream in = Files.newInputStream(downloadFile)) {
                    FunctionUtil.applyToStream(
                        in,
                        buffer -> {
                            // feed throws checked exceptions that the buffer callback cannot
                            // declare. They are wrapped in an Error, which the outer catch turns
                            // into UnrecoverableDownloadError.
                            try {
                                downloadPipe.feed(buffer);
                                return true;
                            } catch (Exception e) {
                                throw new Error("Download error", e);
                            }
                        }
                    );
                    // Marks the end of input once the stream is drained, so the pipe can finish
                    // its work before the state is read.
                    downloadPipe.bytesExhausted();

                } finally {
                    // Runs even when feeding fails, so the pipe is always shut down before the
                    // store file is closed.
                    downloadPipe.shutdown();
                }

                // Captured before the store file closes. getVideoInfo(true) supplies the data
                // later written by updateVideoMetadata.
                st = new DownloadPipeState(
                    downloadPipe.getBytesWrittenToStorage(),
                    downloadPipe.getVideoInfo(true)
                );
            }
            return st;

        } catch (Throwable e) {
            throw new UnrecoverableDownloadError(
                "Failed to process downloaded media file",
                e
            );
        }
    }

    DownloadPipe createDownloadPipe(
        Long videoSize,
        MediaFileConversionInfo conversionInfo,
        IncidentVideoClip original,
        Device source, String filename,
        ExclusiveFileStoreFile file
    ) throws IOException {
        // Starts at -1 so the first callback, even at 0%, fires an event. Later events fire only
        // when the whole percentage changes.
        var lastPctReported = new AtomicInteger(-1);
        return DownloadPipe.create(
            PssFileType.MP4,
            conversionInfo,
            true,
            bytesWritten -> {
                // For videoSize 2,000,000 and 500,000 bytes written this gives 25. The double math
                // avoids overflow of bytesWritten * 100 and the cast truncates.
                int currentPct = (int) ((bytesWritten * 100.0) / videoSize);
                if (currentPct != lastPctReported.get()) {
                    logic.calipsaRedactionLogic().fireUpdateRedactionProjectProgress(
                        project,
                        CalipsaRedactionProgressStage.DOWNLOADED_RENDERED_PIPE,
                        currentPct
                    );
                    lastPctReported.set(currentPct);
                }
            },
            count -> logic.getLiveStatsTracker().trackFootageBytesWritten(count),
            file,
            videoSize,
            original.getStartTimeStamp(),
            original.getEndTimeStamp(),
            logic,
            source,
            filename,
            null,
            null,
            false
        );
    }

    /**
     * Builds the replacement clip and swaps it into the incident. Export start and stop are
     * millisecond offsets from the original clip's start. Example: start 5000, stop 20000 on an
     * original starting at T gives T+5s to T+20s.
     */
    IncidentVideoClip createNewClipAndUpdateIncident(
        Device source,
        IncidentVideoClip original,
        VideoFile videoFile,
        Incident incident,
        List<IncidentVideoClip> toRemove,
        ExportUpdate export
    ) throws DownloadError {
        try {
            var startTime = original.getStartTimeStamp();
            var endTime = original.getEndTimeStamp();
            // When both offsets are 0, the original range is kept unchanged. A start offset with
            // stop 0 shifts only the start and keeps the original end.
            if (export.getStartTime() != 0 || export.getStopTime() != 0) {
                startTime = DateUtil.plusMillis(startTime, export.getStartTime());
                if (export.getStopTime() > 0) {
                    // The end is measured from the already shifted start, so the export length is
                    // stop minus start. With start 0 and stop 8000 the clip spans T to T+8s.
                    endTime = DateUtil.plusMillis(startTime, export.getStopTime() - export.getStartTime());
                }
            }

            final var clip = new IncidentVideoClip(
                source,
                startTime,
                endTime,
                List.of(videoFile),
                0,
                0
            );

            mergeClipMetadata(
                clip,
                original,
                toRemove.stream().findFirst().orElse(null)
            );
            // replace previously redacted clips with the new one
            List<IncidentVideoClip> clips = incident.getClips();
            // Each earlier redacted clip is removed from the incident's list before the new one is
            // added, so only the latest render remains.
            toRemove.forEach(clips::remove);
            clips.add(clip);

            logic.updateIncident(incident, null, null, null, null, null);

            // The audit entry is attributed to the export's username, not to the system session
            // used elsewhere.
            var auditSession = new AuditSession(
                logic.getAuditEntryUser(
                    PssUserOrGroup.user(Credentials.forAppUser(export.getUsername()), null),
                    null
                ),
                null
            );
            logic.log(AuditLog.incidentEvent(
                AuditEntry.EventType.REDACTION_PROJECT_RENDER,
                auditSession,
                incident,
                String.format(
                    "Created redacted clip for project %s : %s.%s",
                    project.getProjectName(),
                    project.getProjectId(),
                    export.getExportID()
                )
            ));

            return clip;

        } catch (Throwable e) {
            throw new UnrecoverableDownloadError(
                "Failed to create new clip and update incident",
                e
            );
        }
    }

    /**
     * Copies time-based annotations onto the new clip, shifted to its start. Annotations from the
     * previous redacted clip win over those of the original. Does nothing if neither has a config.
     */
    void mergeClipMetadata(
        IncidentVideoClip clip, IncidentVideoClip original,
        IncidentVideoClip existing
    ) {
        AnnotationConfig annotationConfig;
        long startTimeMs;

        if (existing != null) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                // The previous clip is reloaded from the database so its latest saved annotation
                // config is read.
                existing = ctxt.db.incidentVideoClips.get(existing.getId());
            }
        }

        if (existing != null && existing.getAnnotationConfig() != null) {
            annotationConfig = AnnotationConfig.parse(existing.getAnnotationConfig());
            startTimeMs = existing.getStartTimeStamp().getTime();

        } else if (original.getAnnotationConfig() != null) {
            annotationConfig = AnnotationConfig.parse(original.getAnnotationConfig());
            startTimeMs = original.getStartTimeStamp().getTime();

        } else {
            return; // nothing to do
        }

        // Seconds from the annotation source's start to the new clip's start. With the source at
        // 10:00:00 and the clip at 10:00:05 this is 5.0.
        var startTimeOffsetSecs = (clip.getStartTimeStamp().getTime() - startTimeMs) / 1000.0;
        var duration = (clip.getEndTimeStamp().getTime() - clip.getStartTimeStamp().getTime()) / 1000.0;

        // Annotations are parsed fresh from JSON, so the keyframe times changed below alter only
        // this copy, not the stored config.
        var newAnnotations = Optional.ofNullable(annotationConfig.annotations)
            .stream()
            .flatMap(Arrays::stream)
            // keep only two-key-frame captions and metadata redactions
            .filter(
                a -> (a.type == AnnotationConfig.AnnotationType.CAPTION && a.keyFrames.length == 2)
                    || (
                        a.type == AnnotationConfig.AnnotationType.VIDEO_REDACTION
                            && a.redactionEffect == AnnotationConfig.RedactionEffect.METADATA
                    )
            )
            .map(a -> {
                if (a.type == AnnotationConfig.AnnotationType.VIDEO_REDACTION) {
                    // no time adjustment for this type of annotation
                    return a;
                }

                var first = a.keyFrames[0];
                var last = a.keyFrames[1];
                var newStart = first.time - startTimeOffsetSecs;
                var newEnd = last.time - startTimeOffsetSecs;

                // With offset 5 and duration 20, a caption 3..9 becomes -2..4, so it is clamped to
                // 0..4. A caption 2..5.05 ends at 0.05, at or under 0.1, and is dropped. A caption
                // 30..40 starts at 25, at or past 20, and is dropped.
                if (newStart < 0) {
                    if (newEnd <= 0.1) {
                        return null;
                    }
                    newStart = 0;
                } else if (newStart >= duration) {
                    return null;
                }

                if (newEnd > duration) {
                    newEnd = duration;
                }
                a.keyFrames[0].time = newStart;
                a.keyFrames[1].time = newEnd;
                return a;
            })
            .filter(Objects::nonNull)
            .toList();

        // Leaves the clip's annotation config untouched when nothing survives the filtering.
        if (newAnnotations.isEmpty()) {
            return;
        }

        var newConfig = new AnnotationConfig();
        newConfig.annotations = newAnnotations.toArray(new AnnotationConfig.Annotation[0]);
        clip.setAnnotationConfig(
            newConfig.toJson()
        );
    }

    /**
     * Fills the VideoFile with what the pipe learned and marks its content usable. It is reloaded
     * because the pipe and reserve step ran in other contexts and may have changed the row.
     */
    VideoFile updateVideoMetadata(
        VideoFile videoFile, VideoDownloadInfo info,
        IncidentVideoClip original, ExportUpdate export,
        Digest sha1Digest
    ) throws Throwable {
        // need to refetch video file to get latest info from download
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {

            var vf = ctxt.db.videoFiles.get(videoFile.getId());

            if (vf == null) {
                throw new UnrecoverableDownloadError(
                    String.format(
                        "Failed to retrieve video file %s, for project %s -> %s",
                        videoFile.getId(),
                        project.getProjectId(),
                        exportId
                    )
                );
            }

            // The end time defaults to the original clip's end. With a start time present and a
            // stop offset, it becomes start + (stop − start): start S, offsets 5000..20000 give
            // S+15s.
            Date endTime = original.getEndTimeStamp();
            if (vf.getStartTimeStamp() != null && export.getStopTime() != 0) {
                // update with trimmed time
                endTime = DateUtil.plusMillis(
                    vf.getStartTimeStamp(),
                    export.getStopTime() - export.getStartTime()
                );
            }

            // The start from the media info is used only when the file has none yet, keeping the
            // start that createOrUpdateVideoFile set.
            vf.updateTimes(
                original.getRecordingStartTimeStamp(),
                vf.getStartTimeStamp() == null ? info.getStartTime() : null,
                endTime,
                false,
                info.getDuration()
            );

            vf.update(
                null,
                null, info.getEndOfRecording(), null,
                null, info.getRecordingUuid(),
                null, DateUtil.getNow(),
                null,
                info.getFrameWidth(), info.getFrameHeight(), info.getVideoDar(),
                info.getTicksPerFrame(), info.getTransform(),
                info.getVideoCodec(), info.getAudioCodec(),
                info.getFrameRateResult(), info.getAudioCheckResult(),
                null,
                null,
                null,
                info.getPrerecordTransition(), null
            );

            // The SHA-1 from the checksum check is stored only when the pipe also produced its
            // default digest.
            if (info.getFileDigest() != null) {
                // uses default digest type
                vf.addDigest(
                    new FileDigest(
                        FileDigest.WhenCreated.DOWNLOAD,
                        DigestController.DEFAULT_DIGEST_TYPE,
                        info.getFileDigest()
                    )
                );

                if (sha1Digest != null) {
                    vf.addDigest(
                        new FileDigest(
                            FileDigest.WhenCreated.DOWNLOAD,
                            Digest.DigestType.SHA_1,
                            sha1Digest.digest
                        )
                    );
                }
            }

            // These flags were cleared in createOrUpdateVideoFile and are set only now, after
            // storage, checksum and metadata have succeeded.
            vf.setContentOkay(true);
            vf.setContentLocal(true);

            // Loads the lazy associations while the session is open, because vf is returned and
            // used by listeners after this context closes.
            Hibernate.initialize(vf.getShares());
            Hibernate.initialize(vf.getDevice());
            Hibernate.initialize(vf.getOperator());
            Hibernate.initialize(vf.getOwner());
            Hibernate.initialize(vf.getDownloadLocation());
            Hibernate.initialize(vf.getProperties());

            if (vf.getDownloadLocation() != null) {
                Hibernate.initialize(vf.getDownloadLocation().getBasestation());
            }

            ctxt.db.videoFiles.updateIncidentCounts(List.of(vf));

            // Replication and update events run only after a successful commit.
            ctxt.onCommit(() -> {
                // video file should be local, so no need to fire event to download & convert
                logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
                listeners.fireVideoFileUpdated(vf);
            });

            ctxt.commit();

            return vf;
        }
    }

    /**
     * Keeps bit 4 and turns bit 2 or bit 8 into bit 0x10; all other bits are cleared. Example:
     * 0x0E (2|4|8) gives 0x14, and 0x01 gives 0.
     */
    private byte computeBurnFlagsForDownloadedFile(byte burnFlags) {
        byte newBurnFlags = 0;
        if ((burnFlags & 4) != 0) {
            newBurnFlags |= 4;
        }
        if ((burnFlags & 2) != 0 || (burnFlags & 8) != 0) {
            newBurnFlags |= 0x10;
        }
        return newBurnFlags;
    }

    /**
     * Reuses a VideoFile with the same device and filename when it is deleted or incomplete, for
     * example from a failed earlier run. Otherwise it creates one. A complete, live file with that
     * name is refused.
     */
    VideoFile createOrUpdateVideoFile(Device source, String filename, ExportUpdate export) throws DownloadError {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            // Only the first video file of the composed clip is used as the template for times,
            // owner, operator and burn flags.
            var originalVideo = ctxt.db.videoFiles.get(project.getComposedClip().getVideoFiles().get(0));

            VideoFile videoFile = ctxt.db.videoFiles.find(
                source,
                filename,
                true,  // explicitly look for deleted files
                false
            );

            boolean newVideo = false;
            if (videoFile == null) {
                // The start timestamp is the template's start plus the export start offset, which
                // is what updateVideoMetadata later keeps.
                videoFile = new VideoFile(
                    source,
                    filename,
                    null,
                    DateUtil.plusMillis(originalVideo.getStartTimeStamp(), export.getStartTime()),
                    null,
                    null,
                    false,
                    null,
                    0,
                    0,
                    project.getOwner()
                );
                newVideo = true;
            } else if (videoFile.getDeletionTimeStamp() != null || !videoFile.isFileSpaceObjectComplete()) {
                // allow
            } else {
                throw new UnrecoverableDownloadError(
                    "Video file already exists, and is an incompatible state"
                );
            }

            // A revived file is undeleted. Content is marked not okay and not local until
            // updateVideoMetadata finishes, so a half-processed file is not treated as playable.
            videoFile.setDeletionTimeStamp(null);
            videoFile.setContentOkay(false);
            videoFile.setContentLocal(false);

            final byte burnFlags;
            List<VideoFile> sourceVideoFiles = originalVideo.getSourceVideoFiles();
            // Burn flags and source files are inherited from the template's own first source when
            // it has one. Otherwise the template itself becomes the single source.
            if (sourceVideoFiles != null && !sourceVideoFiles.isEmpty()) {
                var firstSourceFile = ctxt.db.videoFiles.get(sourceVideoFiles.get(0));
                burnFlags = computeBurnFlagsForDownloadedFile(firstSourceFile.getBurnFlags());
                videoFile.setSourceVideoFiles(new ArrayList<>(sourceVideoFiles));
            } else {
                burnFlags = computeBurnFlagsForDownloadedFile(originalVideo.getBurnFlags());
                videoFile.setSourceVideoFiles(List.of(originalVideo));
            }

            // When any source is multi-file, the original clip's video stream index is recorded in
            // the asset info.
            if (videoFile.getSourceVideoFiles().stream().anyMatch(VideoFile::isMultiFile)) {
                var assetInfo = new AssetInfo();
                assetInfo.sourceVideoStreamIndex = project.getOriginalClip().getVideoStreamIndex();
                videoFile.setAssetInfo(
                    assetInfo.toJson()
                );
            }

            var calipsaLocation = ctxt.db.auditLocation.findOrCreate(
                AuditLocation.calipsa(Basestation.LOCAL)
            );

            videoFile.update(
                originalVideo.getOperator(),
                calipsaLocation,
                null,
                burnFlags,
                null,
                originalVideo.getRecordingIdentifier(),
                null,
                DateUtil.getNow(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                originalVideo.getOwner(),
                null,
                null,
                null,
                null
            );

            // Only new entities need an explicit save. A reused one is already managed by this
            // context and is updated on commit.
            if (newVideo) {
                ctxt.db.videoFiles.save(videoFile);
            }

            ctxt.commit();
            return videoFile;

        } catch (Throwable e) {
            throw new UnrecoverableDownloadError(
                "Failed to create or update video file",
                e
            );
        }
    }

    /**
     * Resets without forcing EXPORT_ERROR, so the status depends only on whether earlier renders
     * exist.
     */
    void resetProject(String errorMessage) {
        resetProject(errorMessage, false);
    }

    /**
     * The status becomes REDACTED if the project already has renders, else READY. failToError
     * replaces either with EXPORT_ERROR, but only when a message is given. A null message clears
     * any stored error and logs nothing.
     */
    void resetProject(String errorMessage, boolean failToError) {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            var proj = ctxt.db.redactionProjects.get(project);
            if (!proj.getRedactedClips().isEmpty()) {
                proj.setProjectStatus(ProjectStatus.REDACTED);
            } else {
                proj.setProjectStatus(ProjectStatus.READY);
            }
            if (errorMessage != null) {
                if (failToError) {
                    proj.setProjectStatus(ProjectStatus.EXPORT_ERROR);
                }
                LOG.error(
                    "Download error for project %s -> %s : %s",
                    project.getProjectId(),
                    exportId,
                    errorMessage
                );
                proj.setErrorMessage(errorMessage);
            } else {
                proj.setErrorMessage(null);
            }

            proj.setLastUpdatedTimestamp(DateUtil.getNow());

            // Listeners are notified only after the reset commits, matching the success path.
            ctxt.onCommit(() -> {
                listeners.fireUpdateRedactionProjectStatus(proj);
                listeners.fireUpdateRedactionNotificationCount(proj);
            });
            ctxt.commit();
        }
    }

    /**
     * Called by the ProgressOutputStream as bytes are written. totalBytes is the videoSize already
     * checked to be positive.
     */
    @Override
    public void onProgressChanged(long bytesTransferred, long totalBytes) {
        var previous = progress;
        // Example: 250 of 1000 bytes gives 25. The percentage is truncated, so events fire at most
        // once per whole-percent change.
        progress = (int) ((bytesTransferred * 1.0 / totalBytes) * 100);
        if (progress != previous) {
            logic.calipsaRedactionLogic().fireUpdateRedactionProjectProgress(
                project,
                CalipsaRedactionProgressStage.DOWNLOADING_RENDERED_VIDEO,
                progress
            );
        }
    }
}
