package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.logic.device.download.DownloadFileData;
import com.albenex.pss.manager.logic.device.download.DownloadFileDataStore;
import com.albenex.pss.manager.logic.device.download.DownloadMediaRecordUpdater;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadBatchStatus;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadSignatureRetrievalResult;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.ExternalAgentDownloadFileFetchInitiator;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.FileDownloadMode;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.model.monitor.DeviceDownloadFailWarning;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WifiDownloadPolicyMetadata;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

/**
 * The download part of an external agent device's state machine: it turns the files the agent
 * reports into {@link DownloadFileData} entries, decides for each whether to download, ignore or
 * delete it, runs the downloads as one {@link DownloadBatch} per device, and deletes files from
 * the device once they (and their recording) are safely held.
 * <p>
 * All methods except {@link #findDownloadForVideoFile}, {@link #hasPendingMedia} and
 * {@link #forceOffload} run on the controller's executor, like the rest of the state machine, so
 * the file store needs no locking. Download callbacks arrive on the download threads and are
 * handed to the controller's executor before they touch any state.
 * <p>
 * Each kick step returns true when it started a piece of work (a command, a slow action, or a
 * running batch) and the kick must end there.
 */
public class ExternalAgentDownloadStateMachine {

    private static final Log LOG = Log.makeLog();

    /**
     * Bandwidth a device's batch asks the scheduler for; the dock controller's own limit caps it,
     * and any spare capacity admits a batch whatever it asks for.
     */
    static final long BATCH_BANDWIDTH_REQUIRED_BPS = 20_000_000L;

    /** Deletion reasons after which the device may treat the file as downloaded. */
    private static final Set<String> DOWNLOADED_DELETION_REASONS =
            Set.of("download complete", "duplicate", "file already downloaded");

    private final ExternalAgentDeviceStateMachine sm;
    private final ExternalAgentDeviceController controller;
    private final Logic logic;

    /**
     * Touched from other threads only by forceOffload; everything else runs on the controller's
     * executor.
     */
    private final DownloadFileDataStore store = new DownloadFileDataStore();

    /** The running batch, or null; read from other threads by findDownloadForVideoFile. */
    private volatile DownloadBatch batch;
    /** The batch has been told to abandon everything and cleanup waits for it to empty. */
    private boolean abandoningBatch;
    /** Status of the last batch that finished with errors; cleared by retry, abandon or reconnect. */
    private DownloadBatchStatus failedStatus;
    /** The download mode the file dispositions were last set for. */
    private FileDownloadMode downloadMode;
    /** Restart downloads of volatile files at the next file update (new connection or controller). */
    private boolean restartVolatileDownloads = true;
    /** Set at the end of each file update; read from other threads. */
    private volatile boolean pendingMedia;

    /**
     * At most one expiry kick is scheduled; its time tells whether it must be replaced.
     */
    private ScheduledFuture<?> recordingExpiryKick;
    private Instant recordingExpiryKickTime;

    public ExternalAgentDownloadStateMachine(ExternalAgentDeviceStateMachine sm,
            ExternalAgentDeviceController controller, Logic logic) {
        this.sm = sm;
        this.controller = controller;
        this.logic = logic;
    }

    // ---- life cycle ---------------------------------------------------------------------------

    /** A new connection: earlier failures are forgotten and volatile files are fetched afresh. */
    void connected() {
        restartVolatileDownloads = true;
        retryDownloadsRequested(true);
    }

    /** A device controller has been attached; files found so far are looked at again. */
    void attachedController() {
        restartVolatileDownloads = true;
    }

    void shutdown() {
        cancelRecordingExpiryKick();
        // Read once into a local, as the volatile field may change between checks.
        DownloadBatch b = batch;
        if (b != null) {
            b.abandonAll(DownloadStatus.AbandonCause.ConnectionTerminated);
        }
        store.apply(DownloadFileData::shutdown);
        // Cleared so other threads see no waiting media once shut down.
        pendingMedia = false;
    }

    String getStateString() {
        DownloadBatch b = batch;
        return "downloads[mode=" + downloadMode
                + (b != null ? (b.isFinished() ? " batch=finished" : " batch=running") : "")
                + (abandoningBatch ? " abandoning" : "")
                + (failedStatus != null ? " failed=" + failedStatus : "")
                + "]";
    }

    boolean isFailed() {
        return failedStatus != null;
    }

    // ---- kick steps ---------------------------------------------------------------------------

    /** Drops entries for files the agent no longer reports. */
    void garbageFileRecords() {
        // Passes whether a batch is running; cleanupDownloads passes false once the batch is gone.
        store.garbageFileRecords(controller.getFiles(), isDownloading());
    }

    /**
     * Used while the agent is not usable (disconnected, unconfigured, error): any running batch
     * is abandoned, and true is returned until it has emptied, so the caller keeps the lock and
     * the controller until then.
     */
    boolean cleanupDownloads() {
        DownloadBatch b = batch;
        if (b != null) {
            if (!b.isFinished()) {
                // abandonAll is called only once per batch; later kicks just wait for it to empty.
                if (!abandoningBatch) {
                    LOG.info("DEV %s abandoning downloads (%s)", controller.getDid(), controller.getAgentStatus());
                    abandoningBatch = true;
                    b.abandonAll(DownloadStatus.AbandonCause.ConnectionTerminated);
                }
                return true;
            }
            // The batch has emptied: it is dropped before the files it used are tidied.
            batch = null;
            abandoningBatch = false;
        }
        store.apply(DownloadFileData::abandonPendingUpload);
        store.garbageFileRecords(controller.getFiles(), false);
        cancelRecordingExpiryKick();
        // Recomputed, as files may still await download after an abandon.
        pendingMedia = hasAwaitingMedia();
        return false;
    }

    /**
     * Brings the file store up to date with the agent's file list and decides what happens to
     * new files. Database records for new media are written as one slow action.
     */
    boolean createMediaFileRecordsIfRequired() {
        FileDownloadMode newMode = computeDownloadMode();
        if (newMode != downloadMode) {
            // downloadMode is null only before the first update, which needs no change handling.
            if (downloadMode != null && store.downloadModeChanged(isDownloading(), downloadMode, newMode)) {
                // A running download has to abandon first; its termination kicks again.
                return true;
            }
            // Reached only when the store accepted the change; otherwise the old mode stays and
            // the next kick tries again.
            downloadMode = newMode;
        }

        // Boolean.TRUE.equals treats an unknown (null) recording state as not recording.
        store.updateFileDataFromAgentRecords(controller.getFiles(), isLaxRecordingUuidMode(),
                Boolean.TRUE.equals(controller.isRecording()), controller.isDocked());

        DownloadFileDataStore.FileDataUpdateResult result =
                store.checkForDownloadRestartsAndBookmarkChanges(restartVolatileDownloads, isDownloading(), downloadMode);
        // Cleared after one use, so volatile files restart once per connection or controller
        // attach.
        restartVolatileDownloads = false;

        DownloadBatch b = batch;
        // downloadsToPrioritise is null when nothing needs moving up.
        if (b != null && result.downloadsToPrioritise != null) {
            b.prioritiseDownloads(result.downloadsToPrioritise);
        }

        DownloadMediaRecordUpdater updater = new DownloadMediaRecordUpdater(logic, controller,
                null, sm::executeSlowAction);
        updater.saveFileNamesAsBookmarked(result.fileNamesToSaveAsBookmarked);
        updater.processNewMediaRecords(store, downloadMode);
        updater.complete();

        pendingMedia = hasAwaitingMedia();

        // Ends the kick while record writes run as a slow action, or while a download must abandon
        // before restarting.
        return sm.isRunningSlowActions() || result.awaitingDownloadRestart;
    }

    /**
     * Runs, in order: the batch in progress (new files join it), deletions of files that are
     * held, the failed state, and a new batch for the files awaiting download.
     */
    boolean downloadIfRequired() {
        // Without upload rights nothing is downloaded or deleted, and the kick goes on to later
        // steps.
        if (!controller.isCapabilityAllowed(ExternalAgentCapability.upload_file)) {
            return false;
        }

        DownloadBatch b = batch;
        if (b != null) {
            if (!b.isFinished()) {
                // New files join the running batch rather than waiting for it to finish.
                addAwaitingFilesToBatch(b);
                issuePendingUploadCommands();
                return true;
            }
            // Drops the batch and records any failure, which the failed check below then acts on.
            batchFinished(b);
        }

        // Deletions go ahead even in the failed state, as that check comes after.
        if (deleteNextFileIfRequired()) {
            return true;
        }

        // While failed, no new batch starts until retry, abandon or reconnect clears failedStatus;
        // the error status is set again on each kick.
        if (failedStatus != null) {
            DeviceController dc = controller.getController();
            if (dc != null) {
                dc.getStatus().setSessionStatus(failedStatus.getSessionErrorStatus(), false);
            }
            return true;
        }

        List<DownloadFileData> files = filesToDownload();
        if (files.isEmpty()) {
            return false;
        }

        DeviceController dc = controller.getController();
        DownloadBatch newBatch = new DownloadBatch(dc, logic.getDownloadManager(), this::batchStateChanged);
        batch = newBatch;
        abandoningBatch = false;
        LOG.info("DEV %s starting batch of %s downloads", controller.getDid(), files.size());
        addToBatch(newBatch, files);
        newBatch.setup(BATCH_BANDWIDTH_REQUIRED_BPS, dc.getBandwidthManager());
        newBatch.start(false);
        return true;
    }

    /**
     * While the current recording may still grow, the files of it that are held cannot yet be
     * deleted: the device stays out of idle and a kick is scheduled for when the recording stops
     * being current.
     */
    boolean checkIfAwaitingRecordingCompletionBeforeGoingIdle() {
        DownloadFileDataStore.FilesReadyForDeletion ready = store.getFilesReadyForDeletion();
        // The device waits only when nothing is ready to delete and a recording expiry is known.
        if (ready == null || ready.filesToDelete != null || ready.recordingExpiryTime == null) {
            cancelRecordingExpiryKick();
            return false;
        }
        // Rescheduled only when the expiry time changes, so repeated kicks don't pile up timers.
        if (!ready.recordingExpiryTime.equals(recordingExpiryKickTime)) {
            cancelRecordingExpiryKick();
            // 100 ms past the expiry; e.g. expiry 5,000 ms away gives 5,100 ms, and an expiry
            // already past gives 100 ms.
            long delayMs = Math.max(0, ready.recordingExpiryTime.toEpochMilli() - DateUtil.getInstant().toEpochMilli()) + 100;
            recordingExpiryKickTime = ready.recordingExpiryTime;
            recordingExpiryKick = sm.executeLater("recording-expiry", () -> {
                // Cleared first so the kick below can schedule a fresh timer.
                recordingExpiryKick = null;
                recordingExpiryKickTime = null;
                sm.kick("recording expired");
            }, delayMs);
        }
        return true;
    }

    // ---- requests from users ------------------------------------------------------------------

    void prioritiseDownloadRequested(DownloadImpl download) {
        DownloadBatch b = batch;
        if (b != null) {
            DownloadBatch.DownloadBatchEntry entry = b.findEntry(download);
            // The download may have no entry in this batch; then nothing happens.
            if (entry != null) {
                b.prioritiseDownloads(List.of(entry));
            }
        }
    }

    void cancelDownloadRequested(DownloadImpl download, AuditSession auditSession) {
        download.cancel(auditSession);
        sm.kick("cancel download");
    }

    /** Cancels the running downloads and every file not yet queued. */
    void cancelDownloadsRequested(AuditSession auditSession) {
        DownloadBatch b = batch;
        if (b != null) {
            b.cancelAllDownloads(auditSession);
        }
        store.apply(fd -> fd.cancel(auditSession));
        sm.kick("cancel downloads");
    }

    /**
     * Puts abandoned files back in the queue and leaves the failed state. From a new connection
     * (quiet) no kick is made, as the connection kicks anyway.
     */
    void retryDownloadsRequested(boolean quiet) {
        // Cleared first, so the kick that follows may start a new batch.
        failedStatus = null;
        store.apply(DownloadFileData::retry);
        DeviceController dc = controller.getController();
        if (dc != null) {
            dc.clearCannotDownloadWarning();
        }
        if (!quiet) {
            sm.kick("retry downloads");
        }
    }

    /** Gives up on files whose download failed; the device can then go idle. */
    void abandonFailedDownloadsRequested() {
        failedStatus = null;
        store.apply(DownloadFileData::userAbandoned);
        DeviceController dc = controller.getController();
        if (dc != null) {
            dc.clearCannotDownloadWarning();
        }
        sm.kick("abandon failed downloads");
    }

    /** Lets files of an unverified device be downloaded, on a user's say-so. Any thread. */
    void forceOffload(String triggeredByUsername) {
        // The store is updated on the caller's thread; only the kick is handed to the executor.
        store.requestForceOffloadForData(triggeredByUsername);
        sm.execute("force-offload", () -> sm.kick("force offload"));
    }

    /**
     * True while downloads own the device's session status (a batch is running, or the last one
     * failed), so other parts of the state machine leave the status alone.
     */
    boolean isControllingDeviceStatus() {
        return isDownloading() || failedStatus != null;
    }

    /** True while any file waits for download or is being downloaded. */
    boolean hasFilesForDownload() {
        return isDownloading() || !store.getFilesAwaitingDownload().isEmpty();
    }

    // ---- queries from other threads -----------------------------------------------------------

    DownloadImpl findDownloadForVideoFile(VideoFile vf) {
        DownloadBatch b = batch;
        return b != null ? b.findDownloadForVideoFile(vf) : null;
    }

    /** True while media files wait for download, e.g. on a device not verified by security. */
    boolean hasPendingMedia() {
        return pendingMedia;
    }

    // ---- internals ----------------------------------------------------------------------------

    private boolean isDownloading() {
        DownloadBatch b = batch;
        return b != null && !b.isFinished();
    }

    private boolean hasAwaitingMedia() {
        return store.getFilesAwaitingDownload().stream().anyMatch(DownloadFileData::isMedia);
    }

    /** An unverified device only gives up the files a user forced off it. */
    private List<DownloadFileData> filesToDownload() {
        // True while the device is not trusted, limiting the list to forced files.
        return store.getFilesAwaitingDownload(!controller.isTrustedBySecurity());
    }

    /**
     * Docked devices give up everything; in the field the Wi-Fi policy for the power state applies.
     * A streaming-only profile (footage deleted, no charging rule) applies everywhere.
     */
    FileDownloadMode computeDownloadMode() {
        DeviceConfigurationMetadata metadata = controller.getConfigMetadata();
        WifiDownloadPolicyMetadata policy = metadata != null ? metadata.download : null;
        // Checked before docking, so a streaming-only profile applies even in the dock.
        if (policy != null && policy.charging == null && policy.battery == FileDownloadMode.DELETE_FOOTAGE) {
            return FileDownloadMode.DELETE_FOOTAGE;
        }
        if (controller.isDocked()) {
            return FileDownloadMode.ALL;
        }
        // No policy in the field means nothing is downloaded.
        if (policy == null) {
            return FileDownloadMode.NONE;
        }
        BatteryStatus battery = controller.getBatteryStatus();
        // An unknown battery state counts as on battery; a null mode for the power state falls
        // back to NONE.
        FileDownloadMode mode = battery != null && battery.isChargerPresent() ? policy.charging : policy.battery;
        return mode != null ? mode : FileDownloadMode.NONE;
    }

    /**
     * Body-worn cameras of our own families give one recording UUID per recording; for other
     * agents files are joined into recordings by UUID and consecutive index.
     */
    private boolean isLaxRecordingUuidMode() {
        AgentDeviceType type = controller.getDeviceType();
        // An unknown device type gets the lax joining.
        if (type == null) {
            return true;
        }
        switch (type) {
            case pss:
            case pss3:
            case pss4:
            case hipss:
            case hipss2:
                return false;
            default:
                return true;
        }
    }

    private void addAwaitingFilesToBatch(DownloadBatch b) {
        List<DownloadFileData> files = filesToDownload();
        if (!files.isEmpty()) {
            LOG.info("DEV %s adding %s downloads to batch", controller.getDid(), files.size());
            addToBatch(b, files);
        }
    }

    private void addToBatch(DownloadBatch b, List<DownloadFileData> files) {
        List<DownloadFileData> added = new ArrayList<>();
        // All adds and dependencies go in one update, closed by try-with-resources even if an add
        // throws.
        try (DownloadBatch.BatchUpdate update = b.startUpdate()) {
            for (DownloadFileData data : files) {
                DownloadImpl download = createDownload(data, b);
                // Forced files and files of prioritised, bookmarked groups are added as
                // prioritised.
                boolean prioritised = data.isForceOffloadRequested()
                        || (data.getVideoFileGroup() != null && data.getVideoFileGroup().isPrioritisedAndBookmarked());
                DownloadBatch.DownloadBatchEntry entry = update.addDownload(download, prioritised);
                // Entry stored on the file before dependencies are wired, as the second loop reads
                // it.
                data.downloadCreated(entry);
                added.add(data);
                // Added and then cancelled at once, so a cancel made before queuing still takes
                // effect with its audit session.
                if (data.isCancellationRequested()) {
                    download.cancel(data.getCancelAuditSession());
                }
            }
            // Side-car and pre-record files of a group download before the group's main video.
            for (DownloadFileData data : added) {
                for (DownloadFileData before : data.getDownloadAfter()) {
                    // Both ends need an entry; files without one are left unlinked.
                    if (before.getDownloadEntry() != null && data.getDownloadEntry() != null) {
                        update.addDownloadDependency(before.getDownloadEntry(), data.getDownloadEntry());
                    }
                }
            }
        }
    }

    private DownloadImpl createDownload(DownloadFileData data, DownloadBatch b) {
        DeviceController dc = controller.getController();
        FileDownloadListener listener = new FileDownloadListener(data);
        // The element list is passed only for multi-file records; a single file passes null.
        DownloadImpl download = new DownloadImpl(logic,
                dc,
                true,
                data.getFileType(),
                data.getLocalFileName(),
                data.deviceFileName,
                data.isMultiFile() ? data.getFileRecord().elements : null,
                data.getSize(),
                data.getStartTimestamp(),
                null,
                listener,
                null,
                new ExternalAgentDownloadFileFetchInitiator(listener,
                        logic.deviceLogic().getBlacklistedGridDeviceNames(), dc),
                store.getTimeRangeFilter(),
                b,
                null,
                null,
                null,
                data.getPreferExistingStartTimeFromAgent(),
                data.getSyntheticPhotoSpec(),
                data.isRoutineRecording(),
                data.getForceOffloadTriggeredByUsername());
        // Post-bookmark offset and companion metadata file are optional; unset ones leave the
        // download's defaults.
        if (data.getPostBookmarkOffset() != null) {
            download.setPostBookmark(data.getPostBookmarkOffset());
        }
        if (data.isMedia() && data.getVideoFileGroup() != null) {
            String metadataFile = data.getVideoFileGroup().findCompanionAppMetadataFilename();
            if (metadataFile != null) {
                download.setCompanionAppMetadataFileName(metadataFile);
            }
        }
        return download;
    }

    /** Called by the batch (on the download executor) once it has emptied. */
    private void batchStateChanged() {
        // Called on a download thread; the kick is handed to the executor like every other state
        // change.
        sm.execute("download-batch-changed", () -> sm.kick("download batch changed"));
    }

    private void batchFinished(DownloadBatch b) {
        batch = null;
        abandoningBatch = false;
        DownloadBatchStatus status = b.getDownloadBatchStatus();
        LOG.info("DEV %s download batch finished: %s", controller.getDid(), status);
        DeviceController dc = controller.getController();
        if (status.getHasErrors()) {
            failedStatus = status;
            if (dc != null) {
                DeviceDownloadFailWarning warning = status.createWarning(dc);
                // The warning is added only when the status produces one.
                if (warning != null) {
                    dc.addCannotDownloadWarning(warning);
                }
            }
        } else if (dc != null) {
            // A clean batch clears any warning left by an earlier failure.
            dc.clearCannotDownloadWarning();
        }
    }

    /** Deletes one held file from the device; the command blocks further kicks until answered. */
    private boolean deleteNextFileIfRequired() {
        // Without delete rights files stay on the device, and downloads go on.
        if (!controller.isCapabilityAllowed(ExternalAgentCapability.delete_file)) {
            return false;
        }
        DownloadFileDataStore.FilesReadyForDeletion ready = store.getFilesReadyForDeletion();
        if (ready == null || ready.filesToDelete == null || ready.filesToDelete.isEmpty()) {
            return false;
        }
        // One file per kick: the blocking command holds kicks until answered, then the next kick
        // deletes the next file.
        DownloadFileData data = ready.filesToDelete.get(0);
        // Tells the agent whether the file counts as downloaded, e.g. true for reason "duplicate",
        // false for any reason outside the set.
        boolean downloaded = data.getDeletionReason() != null && DOWNLOADED_DELETION_REASONS.contains(data.getDeletionReason());
        LOG.info("DEV %s deleting %s (%s)", controller.getDid(), data.deviceFileName, data.getDeletionReason());
        data.startDeleting();
        sm.sendCommand(ExternalAgentCommandAdto.Delete(controller.getDid(), data.deviceFileName, downloaded), false,
                new ExternalAgentStateMachine.CommandResponseHandler() {
                    @Override
                    public void handleResponse(ExternalAgentCommandResponseAdto response) {
                        if (response == null || !response.success) {
                            // Not retried on this connection; the file stays on the device.
                            LOG.warn("DEV %s failed to delete %s", controller.getDid(), data.deviceFileName);
                            data.setDownloaded();
                        }
                    }

                    @Override
                    public void handleAbandoned() {
                        // An abandoned command puts the file back up for deletion with the same
                        // reason.
                        data.setAwaitingDeletion(data.getDeletionReason());
                    }
                });
        return true;
    }

    /** Sends the upload commands for file reads the downloads have asked for. */
    private void issuePendingUploadCommands() {
        // Upload commands go out only while connected; pending requests wait for a later call.
        if (controller.getAgentStatus() != ExternalAgentDeviceStatus.CONNECTED) {
            return;
        }
        for (DownloadFileData data : store.getFilesWithPendingUploadCommands()) {
            sendUploadCommand(data);
        }
    }

    private void sendUploadCommand(DownloadFileData data) {
        FileReadRequest request = data.recordIssuingUploadCommand();
        // Nothing to send when the file has no read request waiting.
        if (request == null) {
            return;
        }
        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.Upload(controller.getDid(), data.deviceFileName,
                request.getElement(), request.getUrl(), request.getOffset());
        // Not a blocking command: the file arrives over a separate upload connection while the
        // state machine goes on, and the response only tells the read is over.
        controller.sendCommand(new ExternalAgentCommand(controller, cmd) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                // A reply for an older request is ignored once the file has moved on to a newer
                // one.
                if (!data.isCurrentUploadRequest(request)) {
                    return;
                }
                switch (result) {
                    case SUCCESS:
                        data.uploadRequestComplete(null);
                        break;
                    case FAILED:
                        data.uploadRequestComplete(response != null && response.error != null
                                ? response.error.getDetailMessage() : "Upload failed");
                        break;
                    // Any other result, such as abandoned, also ends the read with an error.
                    default:
                        data.uploadRequestComplete("Upload abandoned");
                        break;
                }
            }
        });
    }

    private void retrieveSignature(DownloadFileData data, Consumer<DownloadSignatureRetrievalResult> consumer) {
        if (!controller.isCapabilityAllowed(ExternalAgentCapability.file_signing)) {
            // Without signing rights the download is told signing is unsupported, not that it
            // failed.
            consumer.accept(DownloadSignatureRetrievalResult.unsupported());
            return;
        }
        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.GetFileSignature(controller.getDid(), data.deviceFileName);
        controller.sendCommand(new ExternalAgentCommand(controller, cmd) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                consumer.accept(toSignatureResult(result, response));
            }
        });
    }

    static DownloadSignatureRetrievalResult toSignatureResult(ExternalAgentCommand.Result result,
            ExternalAgentCommandResponseAdto response) {
        // A successful reply without a signature means the file is unsigned, not an error.
        if (result == ExternalAgentCommand.Result.SUCCESS && response != null && response.success) {
            return response.fileSignature != null
                    ? DownloadSignatureRetrievalResult.success(response.fileSignature)
                    : DownloadSignatureRetrievalResult.noSignature();
        }
        // Abandoned commands are tried again, the same as a busy signer.
        if (result == ExternalAgentCommand.Result.ABANDONED) {
            DownloadSignatureRetrievalResult r = new DownloadSignatureRetrievalResult();
            r.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.TRY_AGAIN;
            return r;
        }
        String key = response != null && response.error != null ? response.error.errorKey : null;
        ExternalAgentFileSignatureFailureReason reason = null;
        if (key != null) {
            // Error keys must match enum names exactly; an unknown or missing key counts as a
            // plain error.
            for (ExternalAgentFileSignatureFailureReason r : ExternalAgentFileSignatureFailureReason.values()) {
                if (r.name().equals(key)) {
                    reason = r;
                }
            }
        }
        if (reason == null) {
            return DownloadSignatureRetrievalResult.error();
        }
        switch (reason) {
            case fileSigningEBUSY: {
                DownloadSignatureRetrievalResult r = new DownloadSignatureRetrievalResult();
                r.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.TRY_AGAIN;
                return r;
            }
            case fileSigningEOPNOTSUPP:
                return DownloadSignatureRetrievalResult.unsupported();
            case fileSigningENOENT:
                return DownloadSignatureRetrievalResult.noSignature();
            default:
                return DownloadSignatureRetrievalResult.error();
        }
    }

    private void cancelRecordingExpiryKick() {
        if (recordingExpiryKick != null) {
            // cancel(false) lets a kick already running finish.
            recordingExpiryKick.cancel(false);
            recordingExpiryKick = null;
        }
        // Time cleared too, so the next check schedules afresh even for the same expiry.
        recordingExpiryKickTime = null;
    }

    /**
     * The download of one file talks back through this listener: file reads become upload
     * commands, signatures are fetched from the agent, and termination settles the file's state.
     */
    private class FileDownloadListener implements ExternalAgentDownloadFileFetchInitiator.ExternalAgentDownloadListener {
        private final DownloadFileData data;

        FileDownloadListener(DownloadFileData data) {
            this.data = data;
        }

        @Override
        public void initiateFileRead(FileReadRequest request) {
            // On the executor; a request for a file no longer downloading is closed rather than
            // left open.
            sm.execute("file-read", () -> {
                if (!data.maybeAcceptDownloadRequest(request)) {
                    request.close("Download no longer active");
                } else {
                    issuePendingUploadCommands();
                }
            });
        }

        @Override
        public void retrieveSignature(Consumer<DownloadSignatureRetrievalResult> signatureConsumer) {
            sm.execute("file-signature", () -> ExternalAgentDownloadStateMachine.this.retrieveSignature(data, signatureConsumer));
        }

        @Override
        public void downloadTerminated(DownloadImpl download) {
            // State read on the download thread before handing over, so the executor sees it as it
            // was at termination.
            DownloadState state = download.getState();
            sm.execute("download-terminated", () -> {
                switch (state) {
                    // Done, duplicate and cancelled count as completed; anything else is abandoned
                    // with its cause.
                    case sDone:
                    case sDeletedDuplicate:
                    case sCancelled:
                        data.downloadCompleted(controller.getDid(), state);
                        break;
                    default:
                        data.downloadAbandoned(download.getAbandonCause());
                        break;
                }
                // The outcome is set first, then pendingMedia is refreshed before the kick reads
                // it.
                data.downloadFinished();
                pendingMedia = hasAwaitingMedia();
                sm.kick("download terminated " + data.deviceFileName);
            });
        }
    }
}
