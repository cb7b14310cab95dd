/*
 * Downloads one file from a device and records it, driven by a state machine held in `state`. The
 * constructor picks a record handler and a content downloader: multi-file video, single-file
 * video, device auxiliary file, or synthesized photo. Every public request (startAsync, pause,
 * cancel, abandon) and every callback from the content downloader or the mothball release is
 * wrapped as a DownloadEvent and queued through addEvent. The events run one at a time on the
 * executor given to setup, so state changes happen on one thread at a time. When a drain moves the
 * state into a terminal or suspended state, dispatchEvents cleans up and notifies the terminated
 * and completion listeners, and each change of DownloadStatus can be pushed to the device
 * controller.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadStatus.AbandonCause;
import com.albenex.pss.manager.logic.download.DownloadStatus.PauseCause;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.GeoFixEntry.GeoLocationSource;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileElementAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StopWatch;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Acts as the Progress monitor for its own progress, so each change of done bytes calls
 * progress(p) here, and as the content downloader's listener for paused, abandoned, complete and
 * byte-count callbacks.
 */
public class DownloadImpl implements Progress.Monitor, DownloaderSingleFileContentDownloader.ContentDownloadListener {

    /**
     * A unit of work queued by addEvent and run by dispatchEvents; a thrown SocketTimeoutException
     * or DeviceIOException becomes a ConnectionFailed abandon, and anything else becomes an Error
     * abandon.
     */
    public static interface DownloadEvent { void handle() throws IOException, FileDeletedException; }
	/**
	 * Called from dispatchEvents when a drain moves the state into a terminal state; returning
	 * true from wantNeverEndingDownload makes completeAndCleanup restart from the beginning
	 * instead of finishing, provided the content downloader can reset.
	 */
	public static interface DownloadTerminatedListener {
        void downloadTerminated(DownloadImpl download);
        default boolean wantNeverEndingDownload() { return false; }
    }
	/**
	 * Invoked only through doDelete; a null Deleter makes deletion a no-op.
	 */
	public static interface Deleter { void deleteDownloadedFile(DownloadImpl download); }
	/**
	 * jobDone is true when the download reached a terminal state and false when it was only
	 * suspended; the listener is dropped after the terminal call.
	 */
	public static interface DownloadCompletionListener { void downloadStopped(DownloadImpl download, boolean jobDone); }
	/**
	 * Receives the increase in bytes since the last report, not the running total.
	 */
	public static interface DownloadByteReceivedListener {
	    void downloadBytesReceived(AuditLocation location, long bytesDownloaded);
	}

	private final static Log LOG = Log.makeLog();

    /**
     * IDLE means no drain task exists, SCHEDULED means one is submitted, RUNNING means it is
     * draining, and RUNNING_RUN_AGAIN means an event arrived mid-drain, so the drain loop must run
     * once more.
     */
    private enum RunState { IDLE, SCHEDULED, RUNNING, RUNNING_RUN_AGAIN }

    /**
     * Thrown for device I/O failures; dispatchEvents treats it like a socket timeout and abandons
     * with ConnectionFailed.
     */
    protected static class DeviceIOException extends IOException {
        private static final long serialVersionUID = 1L;
        public DeviceIOException(String msg, Throwable cause)
            { super(msg, cause); }
    }

    private   final Device device;
    private   final DeviceController deviceController;
    private   final boolean updateDeviceControllerStatus;
    private   final long fileSize;
    private   final String remoteFilename;
    private   final PssFileType fileType;
    private    final String localFilename;
    private   final AuditSession auditSession;
    private   final boolean routineRecording;
    private   final boolean metadata;
    /**
     * Guarded by this object's monitor: addEvent adds under synchronization and dispatchEvents
     * polls under it.
     */
    private final Queue<DownloadEvent> pendingEvents = new LinkedList<DownloadEvent>();
    private   final Logic logic;
    private   final Progress totalProgress;
    private   final DownloadTerminatedListener terminatedListener;
    private   final DownloadBatch downloadBatch;
    private   final Deleter deleter;
    private   final String forcedByUsername;
    private final DownloaderFileContentDownloader contentDownloader;
    private final DownloaderFileRecordHandler recordHandler;
    /**
     * Set by setup when the mothball manager holds a record for this device and local filename;
     * cleared once the record is restored, released or handed back to the manager.
     */
    private MothballedDownload mothballedDownload;
    private DownloadState state = DownloadState.sWaiting;
    /**
     * Read and written only under synchronization, in addEvent, executeEvents and setup.
     */
    private RunState runState = RunState.IDLE;

    private Executor executorService;
    private Executor analysisExecutor;
    private Progress progress;
    private DownloadStatus status;
    private AbandonCause abandonCause;
    private PauseCause pauseCause;
    /**
     * Started at construction; resumeMothballed replaces it with the saved stopwatch so elapsed
     * time spans the earlier session.
     */
    private StopWatch elapsedTime = StopWatch.createStarted();
    /**
     * Set by startAsync unless the state is terminal, and cleared in dispatchEvents on a terminal
     * or suspended transition; isQueued reads it.
     */
    private boolean running;
    private boolean analysing;
    /**
     * Held true while complete() or done() writes the database, so the status snapshots taken
     * during that work report it.
     */
    private boolean updatingDatabase;
    private DownloadByteReceivedListener onBytesReceived;
    private DownloadCompletionListener onStopped;
    private MothballedDownloadManager mothballer;

    /**
     * Resolves the file type and local filename when they are not given, then sets up the
     * collaborators. A non-null multiFileElements selects the multi-file video path. Otherwise a
     * media type gets a single-file video handler and any other type gets an auxiliary handler. A
     * non-null syntheticPhotoDownloadSpec swaps in the synthesized photo content downloader. The
     * Progress is created last, with fileSize as its total.
     */
    public DownloadImpl(Logic logic,
                 DeviceController deviceController,
                 boolean updateDeviceControllerStatus,
                 PssFileType fileTypeIn,
                 String localFilenameIn,
                 String remoteFilenameIn,
                 List<ExternalAgentFileElementAdto> multiFileElements,
                 long size,
                 Date mtime,
                 Progress totalProgress,
                 DownloadTerminatedListener terminatedListener,
                 Deleter deleter,
                 DownloaderFileFetchInitiator fetchInitiator,
                 TimeRangeFilter segmentFilter,
                 DownloadBatch downloadBatch,
                 GeoLocation importLocation,
                 GeoLocationSource locationSource,
                 AuditSession auditSession,
                 boolean preferExistingVideoStartTime,
                 SyntheticPhotoDownloadSpec syntheticPhotoDownloadSpec,
                 boolean routineRecording,
                 String forcedByUsername)
    {
        // A multi-file element list is only valid together with an explicit media file type.
        assert multiFileElements == null || (fileTypeIn != null && fileTypeIn.isMedia());

        // For example, with fileTypeIn null and localFilenameIn null, the type is inferred from
        // the remote filename.
        PssFileType fileType = fileTypeIn != null ?
            fileTypeIn :
            PssFileType.fromFileName(localFilenameIn != null ? localFilenameIn : remoteFilenameIn);

        this.logic = logic;
        this.device = deviceController.getDevice();
        this.deviceController = deviceController;
        this.updateDeviceControllerStatus = updateDeviceControllerStatus;
        this.remoteFilename = remoteFilenameIn;
        this.totalProgress = totalProgress;
        // Substituting a no-op listener lets dispatchEvents and completeAndCleanup call it without
        // null checks.
        this.terminatedListener = terminatedListener != null ? terminatedListener : new NoopDownloadTerminatedListener();
        this.deleter = deleter;
        this.metadata = fileType.isMetadata();
        // Downloads started without a session are audited under the system session.
        this.auditSession = auditSession != null ? auditSession : AuditSession.SYSTEM;
        this.routineRecording = routineRecording;

        // With no local name given, it is derived from the device filename.
        String localFilename = localFilenameIn == null ? DownloadFileName.fromDeviceFileName(remoteFilenameIn) : localFilenameIn;
        this.fileType = fileType;
        this.localFilename = localFilename;
        this.downloadBatch = downloadBatch;
        this.forcedByUsername = forcedByUsername;

        GeoLocationSource source = locationSource != null ? locationSource : GeoLocationSource.EMBEDDED;

        if (multiFileElements != null) {
            // The total size is the sum of the element sizes; elements of 100 and 250 bytes give a
            // fileSize of 350.
            this.fileSize = multiFileElements.stream().mapToLong(e -> e.size).sum();

            DownloaderMultiFileRecordHandler recordHandler =
                new DownloaderMultiFileVideoRecordHandler(
                    logic,
                    deviceController,
                    localFilename,
                    remoteFilenameIn,
                    fileSize,
                    mtime,
                    fileType,
                    source,
                    segmentFilter,
                    preferExistingVideoStartTime,
                    importLocation);
            this.recordHandler = recordHandler;

            // this::addEvent is handed to the content downloader so that its notifications are
            // serialized with every other event on this download.
            this.contentDownloader =
                new DownloaderMultiFileContentDownloader(
                    logic,
                    remoteFilenameIn,
                    multiFileElements,
                    this::addEvent,
                    recordHandler,
                    fetchInitiator,
                    MultiFileAnalysers.create(fileType, logic, null));
        } else {
            this.fileSize = size;

            DownloaderSingleFileRecordHandler recordHandler =
                fileType.isMedia() ?
                    new DownloaderSingleFileVideoRecordHandler(
                        logic,
                        deviceController,
                        localFilename,
                        remoteFilenameIn,
                        fileSize,
                        mtime,
                        fileType,
                        source,
                        segmentFilter,
                        preferExistingVideoStartTime,
                        importLocation) :
                    new DownloaderDeviceAuxFileRecordHandler(
                        logic,
                        deviceController,
                        localFilename,
                        remoteFilenameIn,
                        fileSize,
                        mtime,
                        fileType,
                        source,
                        segmentFilter);
            this.recordHandler = recordHandler;

            this.contentDownloader =
                syntheticPhotoDownloadSpec == null ?
                    new DownloaderSingleFileContentDownloader(
                        logic,
                        remoteFilenameIn,
                        null,
                        fileSize,
                        fileType.isMedia(),
                        this::addEvent,
                        recordHandler::getDownloadTask,
                        fetchInitiator) :
                    new SynthesizedPhotoContentDownloader(
                        logic,
                        syntheticPhotoDownloadSpec,
                        localFilename != null ? localFilename : remoteFilenameIn,
                        recordHandler::getDownloadTask);
        }

        // Registering this object as the monitor means every incrementDone or resetDone on
        // progress feeds back into progress(p) and the status update.
        this.progress = new Progress(fileSize, totalProgress, this);
    }

    public void setCompanionAppMetadataFileName(String companionAppMetadataFilename) {
        this.recordHandler.setCompanionAppMetadataFileName(companionAppMetadataFilename);
    }

    /** Supplies executors and listeners after construction, and picks up any mothballed download. */
    public void setup(
        Executor executorService,
        Executor analysisExecutor,
        DownloadCompletionListener onStopped,
        DownloadByteReceivedListener onBytesReceived,
        MothballedDownloadManager mothballer)
    {
        this.executorService = executorService;
        this.analysisExecutor = analysisExecutor;
        this.onStopped = onStopped;
        this.onBytesReceived = onBytesReceived;
        this.mothballer = mothballer;
        // A stored mothball for this device and local filename puts the download into
        // sWaitingMothballed, so the next startAsync resumes it instead of starting fresh.
        if (mothballer != null) {
            mothballedDownload = mothballer.retrieveDownload(device, localFilename);
            if (mothballedDownload != null) {
                state = DownloadState.sWaitingMothballed;
            }
        }

        // Events added before setup leave runState at SCHEDULED without submitting a task, because
        // executorService was null, so the drain is submitted here.
        if (!this.pendingEvents.isEmpty()) {
            this.runState = RunState.SCHEDULED;
            executorService.execute(this::executeEvents);
        }
    }

    /**
     * Runs from startAsync in sWaitingMothballed. A successful tryRestore rebuilds both the record
     * handler and the content downloader from the saved records, carries over the elapsed time,
     * aligns progress with the restored offset and resumes downloading. A failed restore abandons
     * with RestartVolatile.
     */
    private void resumeMothballed() throws FileDeletedException, IOException {
        if (this.mothballedDownload.tryRestore(fileSize)) {
            this.recordHandler.restoreFromMothball(this.mothballedDownload.getFileRecord());
            long bytesRead = this.contentDownloader.restoreFromMothball(
                this.mothballedDownload.getContentRecord());
            this.elapsedTime = this.mothballedDownload.getElapsedTime();
            this.mothballedDownload = null;
            // Increments by the difference so that done equals bytesRead; with done 0 and
            // bytesRead 4096, done becomes 4096.
            this.progress.incrementDone(bytesRead - this.progress.getDone());

            if (!localFilename.equals(remoteFilename)) {
                LOG.info(
                    "Reconnected normal download: remoteFile=%s, localFile=%s, size=%s, type=%s, offset=%s",
                    remoteFilename, localFilename, fileSize, fileType, bytesRead);
            } else {
                LOG.info(
                    "Reconnected normal download: file=%s, size=%s, type=%s, offset=%s",
                    remoteFilename, fileSize, fileType, bytesRead);
            }

            this.download();
        } else {
            // The state is still sWaitingMothballed here, so doAbandon either hands the record
            // back to the mothballer or releases it.
            this.doAbandon(AbandonCause.RestartVolatile);
        }
    }

    /**
     * Prepares to start a download.
     */
    private void initDownload() throws IOException, FileDeletedException {
        // Asks the record handler how to proceed. An already-downloaded file counts as fully done
        // and goes through duplicate deletion. An oversized file is abandoned. Otherwise space is
        // reserved and the transfer starts.
        long size = this.progress.getTotal();
        switch(this.recordHandler.initDownload()) {
            case ALREADY_DOWNLOADED:
                // Marking all bytes done makes the status show completion before the duplicate is
                // deleted.
                this.progress.incrementDone(size);
                this.state = DownloadState.sDeletingDuplicate;
                this.delete();
                break;
            case FILE_TOO_LARGE:
                // The state is still sWaiting, so doAbandon takes its default branch and calls
                // abandoned() directly.
                this.doAbandon(AbandonCause.FileTooLarge);
                break;
            case READY_FOR_DOWNLOAD:
                // Storage failures here are raised while the state is sReservingSpace, so each
                // doAbandon below also reaches abandoned() directly, with the matching cause.
                try {
                    this.logic.checkNotFrozen();
                    this.reserveSpace();
                    this.download();
                } catch (FileStoreUnavailableException e) {
                    LOG.error("One or more filespaces are broken");
                    this.doAbandon(AbandonCause.FileSpaceError);
                } catch (FilesystemFull e) {
                    LOG.error("Filesystem is full");
                    this.doAbandon(AbandonCause.NoDiskSpace);
                } catch (FileStoreLockException e) {
                    LOG.error("Couldn't acquire lock on file");
                    this.doAbandon(AbandonCause.CouldntAcquireLock);
                }
        }
    }

    /**
     * Builds the completion audit. The parameters are the remote filename, bytes stored, download
     * time, elapsed time and speed in bits per second, computed as bytes × 8000 / ms. For example,
     * 1,000,000 bytes in 2000 ms gives 4,000,000 bps. A forced download appends the username and
     * uses the forced template.
     */
    protected LogAuditComponents getLogAuditComponents(long bytesWrittenToStorage) {

        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(this.auditSession)
            .withSafeAffectedDevice(this.device)
            .withLocation(getAuditLocation());

        ArrayList<Object> logParameters =
            new ArrayList<Object>(List.of(
                this.remoteFilename,
                bytesWrittenToStorage,
                this.contentDownloader.getDownloadTime(),
                this.elapsedTime,
                Math.round(bytesWrittenToStorage * 8000l / Math.max(1, this.contentDownloader.getDownloadTime().getMs()))
            ));

        if (this.forcedByUsername == null) {
            return new LogAuditComponents(auditEntryBuilder, AuditTemplateType.DOWNLOAD_FILE_DOWNLOADED, logParameters.toArray());
        } else {
            logParameters.add(this.forcedByUsername);
            return new LogAuditComponents(auditEntryBuilder, AuditTemplateType.DOWNLOAD_FILE_DOWNLOADED_FORCED, logParameters.toArray());
        }
    }

    /**
     * Uses the batch's latest location when the download belongs to a batch, otherwise null.
     */
    protected AuditLocation getAuditLocation() {
        if (this.downloadBatch != null)
            return this.downloadBatch.getLatestLocation();
        return null;
    }

    /**
     * Returns null, meaning no audit, when fewer than 10000 bytes were transferred or the cause is
     * OthersFailed; abandoned() logs only a non-null entry.
     */
    protected AuditEntry getAbandonAuditEntry(AbandonCause cause) {
        return progress.getDone() < 10000 || cause == AbandonCause.OthersFailed ? null :
            makeAbandonAuditEntry(remoteFilename, cause.toString(), progress.getDone(), fileSize,
                                  device, contentDownloader.getDownloadTime(), elapsedTime, getAuditLocation());
    }

    public AuditLocation getDownloadLocation() {
        return this.deviceController.getLastKnownDeviceLocation();
    }

    /**
     * Returns 0 once progress is null, which completeAndCleanup sets after a successful finish.
     */
    public long getBytesRemaining() {
        Progress p = this.progress;
        return (p == null) ? 0 : (p.getTotal() - p.getDone());
    }

    public void doDelete() {
        if (deleter != null) {
            deleter.deleteDownloadedFile(this);
        }
    }

    public void setPostBookmark(Long postBookmarkOffset) {
    	recordHandler.setPostBookmark(postBookmarkOffset);
    }

    /**
     * True for a download in sDownloading whose start has not been processed yet or that was
     * suspended, as running is then false.
     */
    public boolean isQueued() {
    	return state == DownloadState.sDownloading && ! running;
    }

    /** Active downloads include those in progress and those waiting */
    public boolean isActive() {
    	return state == DownloadState.sDownloading;
    }

    public boolean isMetadata() {
        return metadata;
    }

    public boolean isRoutineRecording() {
        return routineRecording;
    }

    public boolean shouldDownloadAfterVideos() {
    	return fileType == PssFileType.MOBILE_APP_INCIDENT
            || fileType == PssFileType.CSX_BOOKMARKS;
    }

    public DownloaderFileFetchInitiator getFetchInitiator() {
    	return contentDownloader.getFetchInitiator();
    }

    /**
     * Requires the content downloader to hold a completed pipe state and a signature result. The
     * bytes actually written to storage, rather than fileSize, go into the saved record and the
     * audit components. The progress(progress) calls push the updatingDatabase flag into the
     * status before and after the save.
     */
    private void complete() throws Throwable {
        DownloadPipeState completedPipeState = this.contentDownloader.getCompletedPipeState();
        DownloadSignatureRetrievalResult signatureResult = this.contentDownloader.getSignatureResult();
        VideoFileTrustedTimestamp trustedTimestamp = this.contentDownloader.getTrustedTimestamp();
        assert completedPipeState != null;
        assert signatureResult != null;

        updatingDatabase = true; progress(progress);
        long bytesWrittenToStorage = completedPipeState.getBytesWrittenToStorage();
        recordHandler.saveCompletedRecord(
            completedPipeState.getVideoInfo(),
            bytesWrittenToStorage,
            signatureResult,
            trustedTimestamp,
            getLogAuditComponents(bytesWrittenToStorage),
            getAuditLocation());
        updatingDatabase = false; progress(progress);
    }


    /**
     * Sets sDownloading before starting the content downloader, so a FileStoreUnavailableException
     * is handled by doAbandon's active branch, which may mothball instead of abandoning.
     */
    private void download() throws IOException {
    	state = DownloadState.sDownloading;
        progress(progress);

        try {
            this.contentDownloader.startOrResumeDownload(executorService, analysisExecutor, this);
        } catch (FileStoreUnavailableException fsx) {
            LOG.error(fsx, "One or more filespaces are broken");
            doAbandon(AbandonCause.FileSpaceError);
        }
    }

    /**
     * Callable from any thread. The event is queued, and the runState transition decides whether a
     * new drain task is needed (IDLE), whether the current drain must loop again (RUNNING), or
     * whether nothing more is needed (SCHEDULED or RUNNING_RUN_AGAIN).
     */
    private synchronized void addEvent(DownloadEvent r) {
    	pendingEvents.add(r);
        switch (runState) {
            case IDLE:
                runState = RunState.SCHEDULED;
                if (executorService != null) {
                    this.executorService.execute(this::executeEvents);
                }
                break;
            case RUNNING:
                runState = RunState.RUNNING_RUN_AGAIN;
                break;
            default:
                // already scheduled
        }
    }

    /**
     * Runs on the executor as the single drain task. The thread name gets the device id appended
     * for the duration, and the original name is restored in finally.
     */
    private void executeEvents() {
        final Thread currentThread = Thread.currentThread();
        final String threadName = currentThread.getName();
        currentThread.setName(threadName + "-" + device.getLongId());
        try {
            for (;;) {
                // Entering RUNNING before draining means any addEvent during the drain flips the
                // state to RUNNING_RUN_AGAIN.
                synchronized(this) { runState = RunState.RUNNING; }
                try {
                    dispatchEvents();
                } finally {
                    synchronized(this) {
                        // Still RUNNING means no event arrived since the last poll, so the task
                        // goes idle and exits; otherwise the outer loop drains again, which picks
                        // up an event added between the final empty poll and this check.
                        if (runState == RunState.RUNNING) {
                            runState = RunState.IDLE;
                            return;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOG.error(t, "Uncaught exception in download");
        } finally {
            currentThread.setName(threadName);
        }
    }

    /**
     * Snapshots whether the state was already terminal or suspended, then drains the queue until
     * it is empty. Any exception aborts the drain and is turned into a fatal abandon. In finally,
     * a newly entered terminal or suspended state triggers the notifications.
     */
    private void dispatchEvents() {
        boolean terminated;
        boolean suspended;
        boolean wasTerminated = this.state.isTerminal();
        boolean wasSuspended = this.state.isSuspended();
        try {
            for (;;) {
                DownloadEvent r = null;
                synchronized(this) { r = pendingEvents.poll(); }
                if (r == null) break;
                r.handle();
            }
        } catch (SocketTimeoutException e) {
            LOG.error(e, "SocketTimeout during download - assuming connection has disappeared");
            fatalError(AbandonCause.ConnectionFailed);
        } catch (DeviceIOException e) {
            LOG.error(e, "DeviceIOException during download - assuming connection has disappeared");
            fatalError(AbandonCause.ConnectionFailed);
        } catch (Throwable e) {
            if (!this.logic.isShuttingDown()) {
                ExceptionUtil.sanitiseAndPrintStackTrace(e);
            }
            fatalError(AbandonCause.Error);
        } finally {
            // Only transitions made during this drain count, so a download that was already
            // terminal is not cleaned up or reported twice.
            terminated = this.state.isTerminal() && !wasTerminated;
            suspended = this.state.isSuspended() && !wasSuspended;
            if (terminated || suspended) {
                boolean wasRunning = this.running;
                this.running = false;
                this.progress(this.progress);
                if (terminated) {
                    // The terminated listener is called even if cleanup throws.
                    try {
                        this.cleanupDownload();
                    } finally {
                        this.terminatedListener.downloadTerminated(this);
                    }
                }
                // A suspension is reported only if the download had been running. The cause is
                // added to the log only for sAbandoned or sMothballed. Clearing onStopped after a
                // terminal report prevents a second final report.
                if (this.onStopped != null && (wasRunning || terminated)) {
                    LOG.info("Download %s: state=%s, file=%s" +
                             (this.state == DownloadState.sAbandoned
                              || this.state == DownloadState.sMothballed ?
                              ", cause=%s" : ""),
                             terminated ? "finished" : "suspended",
                             this.state, this.localFilename, this.abandonCause);
                    this.onStopped.downloadStopped(this, terminated);
                    if(terminated) this.onStopped = null;
                }
            }
        }
    }

    /**
     * Releases the content downloader's and record handler's resources, and for sDone runs done()
     * to register the finished file. Errors are logged and swallowed so the terminated listener
     * still runs.
     */
    private void cleanupDownload() {
        try {
            this.contentDownloader.cleanupDownload();
            this.recordHandler.cleanupDownload();
            if (this.state == DownloadState.sDone) {
                this.done();
            }
        } catch (Throwable rx) {
            LOG.error(rx, "Unexpected error while cleaning up device file reservation");
        }
    }

    private void mediaFileDeleted() throws IOException {
        this.cleanupDownload();
        this.recordHandler.mediaFileDeleted();
    }

    /**
     * Only queues the request; the state change happens later on the drain thread in doAbandon.
     */
    public void abandon(AbandonCause cause) {
        addEvent(() -> { doAbandon(cause); });
    }

    /**
     * Picks the abandon route by state. An active download is mothballed if that is suitable.
     * Otherwise it moves to sAbandoning and the content downloader is told to abandon; its
     * contentDownloadAbandoned callback then finishes through abandoned(). States already stopping
     * or finished ignore the request, and states with nothing running finish at once.
     */
    private void doAbandon(AbandonCause cause) {
        LOG.info("doAbandon: state=%s, cause=%s, file=%s", state, cause, remoteFilename);
        switch (state) {
            case sDownloading:
            case sPausing:
            case sPaused:
                this.abandonCause = cause;
                // false is passed because an active pipe's downloaded offset is not yet known.
                if (isSuitableForMothballing(cause, false)) {
                    switch (state) {
                        case sDownloading:
                            state = DownloadState.sMothballing;
                            // A running pipe is first paused; the later contentDownloadPaused
                            // event in sMothballing does the mothballing.
                            this.contentDownloader.pause(PauseCause.Mothballing);
                            break;
                        // A pause is already in flight, so switching to sMothballing is enough for
                        // the pending paused callback to mothball.
                        case sPausing:
                            state = DownloadState.sMothballing;
                            break;
                        case sPaused:
                            mothballOrAbandonPausedDownload();
                            break;
                        default:
                    }
                    break;
                }
                state = DownloadState.sAbandoning;
                this.contentDownloader.abandon(cause);
                break;
            // A cancellation in progress is converted to an abandon, so the content downloader's
            // abandoned callback will call abandoned() instead of delete().
            case sCancelling:
                state = DownloadState.sAbandoning;
                break;
            case sAbandoning:
                LOG.info("Ignoring abandon(%s) as already abandoning", cause);
                break;
            case sMothballing:
                LOG.info("Ignoring abandon(%s) as already mothballing", cause);
                break;
            case sDone:
            case sAbandoned:
            case sMothballed:
            case sDeletedDuplicate:
            case sCancelled:
                // ignore it
                break;
            case sWaitingMothballed:
                this.abandonCause = cause;
                mothballOrAbandonMothballedDownload();
                break;
            default:
                // Covers sWaiting, sReservingSpace and any other state with no pipe to stop,
                // finishing the abandon immediately.
                this.abandoned(cause);
        }
    }

    /**
     * Logs an abandon audit for media files and a cause that qualifies. A restartable cause resets
     * progress, returns to sWaiting and queues a fresh start. Any other cause ends in sAbandoned
     * with the cause recorded.
     */
    private void abandoned(AbandonCause cause) {
        if(this.fileType.isMedia()) {
            AuditEntry ae = getAbandonAuditEntry(cause);
            if(ae != null) try { logic.log(ae); } catch (Throwable t) { LOG.error(t, "Abandon audit failed"); }
        }
        if (cause.canRestart()) {
            LOG.info("abandoned download due to %s attempting to restart", cause);
            progress.resetDone();
            state = DownloadState.sWaiting;
            cleanupDownload();
            // startAsync only queues an event; it runs later in the same drain and finds sWaiting,
            // so initDownload starts the file over.
            startAsync(false);
        } else {
            state = DownloadState.sAbandoned;
            this.abandonCause = cause;
            cleanupDownload();
            updateStatus(progress);
        }
    }

    /**
     * Mothballing needs an enabled manager and a cause that allows it, or no cause. A fresh
     * download also needs a file type with unique names and the content downloader's agreement for
     * the given offset knowledge. A download that already has a mothball record needs that record
     * to be restorable.
     */
    private boolean isSuitableForMothballing(
        AbandonCause abandonCause, boolean downloadedOffsetKnown)
    {
        if (this.mothballer == null) return false;
        if (!this.mothballer.isEnabled()) return false;
        if (abandonCause != null && ! abandonCause.canMothball()) return false;
        if (mothballedDownload == null) {
            if (!fileType.hasUniqueFileName()) return false;
            if (!contentDownloader.isSuitableForMothballing(downloadedOffsetKnown))
                return false;
        } else {
            if (!mothballedDownload.isRestorable()) return false;
        }

        return true;
    }

    /**
     * Called once the pipe is paused, so the offset is known. If mothballing is still suitable,
     * the record and content states are packed with the elapsed time into a MothballedDownload,
     * handed to the manager, and the state becomes sMothballed; otherwise the download is
     * abandoned through the content downloader.
     */
    private void mothballOrAbandonPausedDownload() {
        if (!isSuitableForMothballing(this.abandonCause, true)) {
            this.state = DownloadState.sAbandoning;
            this.contentDownloader.abandon(this.abandonCause);
        } else {
            MothballedDownload mothball =
                new MothballedDownload(this.logic,
                                       device,
                                       this.localFilename,
                                       this.remoteFilename,
                                       this.fileSize,
                                       recordHandler.mothball(),
                                       contentDownloader.mothball(),
                                       elapsedTime);

            this.mothballer.mothballDownload(mothball);
            this.state = DownloadState.sMothballed;
            updateStatus(progress);
        }
    }

    /**
     * Handles a mothball record that was never restored: a suitable one is handed straight back to
     * the manager, otherwise it is released, and mothballedDownloadReleased in sAbandoning
     * finishes the abandon.
     */
    private void mothballOrAbandonMothballedDownload() {
        if (!isSuitableForMothballing(this.abandonCause, true)) {
            this.state = DownloadState.sAbandoning;
            this.startReleaseMothballedDownload(this.abandonCause);
        } else {
            this.mothballer.mothballDownload(mothballedDownload);
            this.mothballedDownload = null;
            this.state = DownloadState.sMothballed;
            updateStatus(progress);
        }
    }

    /**
     * Pushes a status with sReservingSpace before the reservation and again after it.
     */
    private void reserveSpace()
    throws FileStoreUnavailableException, FilesystemFull,
           FileDeletedException, FileStoreLockException {
        state = DownloadState.sReservingSpace;
        progress(progress);
        recordHandler.reserveSpaceAndLockFile();
        progress(progress);
    }

    /**
     * Queues a cancellation. An active download is audited, set to sCancelling, and its pipe is
     * abandoned; the pipe's abandoned callback then deletes. A waiting mothball restores its
     * device file record and releases, and the release callback deletes. A fresh waiting download
     * runs the record handler's initDownload, ignoring its result, then deletes and becomes
     * sCancelled at once.
     */
    public void cancel(final AuditSession auditSession) {
        addEvent(() -> {
            LOG.info("cancel: state=%s, file=%s", state, remoteFilename);
            switch (state) {
                case sDownloading:
                case sPausing:
                case sPaused:
                    beginCancellation(auditSession);
                    this.contentDownloader.abandon(AbandonCause.Cancelling);
                    updateStatus(progress);
                    break;
                case sCancelling:
                    LOG.info("Ignoring cancel for cancelling download: %s", this);
                    break;
                case sAbandoning:
                    LOG.info("Ignoring cancel for abandoning download: %s", this);
                    break;
                case sMothballing:
                    LOG.info("Ignoring cancel for mothballing download: %s", this);
                    break;
                case sDone:
                case sAbandoned:
                case sMothballed:
                case sDeletedDuplicate:
                case sCancelled:
                    LOG.info("Ignoring cancel for terminated download: %s", this);
                    break;
                case sWaitingMothballed:
                    this.recordHandler.restoreDeviceFileFromMothball(this.mothballedDownload.getFileRecord());
                    beginCancellation(auditSession);
                    startReleaseMothballedDownload(AbandonCause.Cancelling);
                    updateStatus(progress);
                    break;
                case sWaiting:
                    recordHandler.initDownload();
                    beginCancellation(auditSession);
                    delete();
                    updateStatus(progress);
                    break;
            }
        });
    }

    /**
     * Release runs asynchronously, and its completion comes back as a queued event through
     * mothballedDownloadReleased.
     */
    private void startReleaseMothballedDownload(AbandonCause cause) {
        mothballedDownload.releaseAsync(
            cause.toString(),
            () -> mothballedDownloadReleased(cause)
        );
    }

    /**
     * Writes a cancel audit under the caller's session and sets sCancelling, which delete()
     * requires in order to reach sCancelled.
     */
    private void beginCancellation(AuditSession auditSession) {
        logic.log(AuditLog.videoEvent(new Date(),
                                      AuditEntry.EventType.DOWNLOAD_CANCEL,
                                      auditSession,
                                      getMediaFile(),
                                      null,
                                      device,
                                      "Cancelling download",
                                      null,
                                      this.deviceController.getAuditLocation()));
        LOG.info("Cancelling download of %s [%s]", remoteFilename, state);
        abandonCause = AbandonCause.Cancelling;
        state = DownloadState.sCancelling;
    }

    /**
     * Only sCancelling, sDeleting and sDeletingDuplicate are accepted; any other state throws an
     * Error. A duplicate is audited as a duplicate deletion, the Deleter runs, and the state moves
     * to sCancelled, sDeletedDuplicate or sDone respectively.
     */
    private void delete() throws IOException {
        progress(progress);
        switch (state) {
            case sCancelling:
            case sDeleting:
                break;
            case sDeletingDuplicate:
                logic.auditLogic().logAudit(
                    AuditEntryBuilder.createWithSystemSession()
                    .withAffectedVideo(getMediaFile())
                    .withSafeAffectedDevice(device)
                    .withLocation(this.deviceController.getAuditLocation()),
                    AuditTemplateType.FOOTAGE_DELETE_DUPLICATE
                );
                break;
            default:
                throw new Error("Invalid state for deleting file " + state);
        }
        doDelete();
        switch (state) {
            case sCancelling:
                // For media, a cancelled download also releases its resources and tells the record
                // handler the file was deleted.
                if (fileType.isMedia()) {
                    mediaFileDeleted();
                }
                state = DownloadState.sCancelled;
                break;
            case sDeletingDuplicate:
                // duplicate downloads only jump into this step
                // from the initDownload() stage, so nothing to cleanup
                state = DownloadState.sDeletedDuplicate;
                break;
            case sDeleting:
                state = DownloadState.sDone;
                LOG.info("Download process complete for %s", remoteFilename);
                break;
        }
    }

    public boolean requiresBandwidthToRun() {
        return state.getRequiresBandwidthToRun();
    }

    /**
     * Hands the finished download to Logic and, when it yields a VideoFile, tells the device
     * controller a video was added; updatingDatabase is reset in finally even if that throws.
     */
    private void done() {
        this.updatingDatabase = true;
        this.progress(this.progress);
        try {
            VideoFile videoFile = logic.downloadCompleted(this);
            if(videoFile != null)
                deviceController.videoAdded(videoFile);
        } finally {
            this.updatingDatabase = false;
        }
    }

    /**
     * Rebuilds the status and pushes it to the device controller only when it changed and this
     * download is set to update controller status.
     */
    @Override
    @Deprecated
	public void progress(Progress p) {
        if (updateStatus(p) && updateDeviceControllerStatus)
            deviceController.setDownloadStatus(status);
    }

	/**
	 * Unlike progress(p), pushes the status to the controller whether or not it changed.
	 */
	public void updateDeviceStatus() {
        updateStatus(this.progress);
        if (updateDeviceControllerStatus)
            this.deviceController.setDownloadStatus(this.status);
    }

    /**
     * Builds a new status snapshot, keeps it as current, and returns whether it differs enough
     * from the previous one by updateRequired; a null progress yields a null percentage.
     */
    private boolean updateStatus(Progress p)
    {
        Integer currentPercentDone = p == null ? null : p.getPercentDone();
        Integer totalPercentDone =
            totalProgress == null ? null : totalProgress.getPercentDone();

    	DownloadStatus status = new DownloadStatus(
            state, remoteFilename, isQueued(), currentPercentDone,
            analysing, updatingDatabase, abandonCause, pauseCause,
            totalPercentDone);

    	boolean update = status.updateRequired(this.status);
    	this.status = status;
    	return update;
    }

    /**
     * In sAbandoning, doAbandon would only log and ignore the request, so abandoned() is called
     * directly to reach a final state.
     */
    private void fatalError(AbandonCause abandonCause) {
        if (state != DownloadState.sAbandoning) {
            doAbandon(abandonCause);
        } else {
            this.abandoned(abandonCause);
        }
    }

	public Device getDevice() {
		return this.device;
	}

    public DeviceController getDeviceController() {
        return this.deviceController;
    }

	@Override
	public String toString() {
        return String.format("Download: [%s] - %s", state, localFilename);
	}

    public boolean isMedia() { return fileType.isMedia(); }

    /**
     * Returns null when the record handler has no device file or that file is not a VideoFile.
     */
    public VideoFile getMediaFile() {
        DeviceFile deviceFile = this.recordHandler.getDeviceFile();
        return deviceFile instanceof VideoFile ? (VideoFile) deviceFile : null;
    }

    public AuditLocation getLocation() {
        return this.deviceController.getAuditLocation();
    }

	/**
	 * Lazily builds the first snapshot when no status exists yet.
	 */
	public DownloadStatus getStatus() {
        if (status == null) {
            // this can happen if getStatus() is called before startAsync()
            // has had a chance to run
            updateStatus(progress);
        }
        return status;
    }

	public String getRemoteFilename() {
	    return this.remoteFilename;
	}

    public AbandonCause getAbandonCause() {
        return abandonCause;
    }

    /**
     * True only for a download that ended abandoned or mothballed because the connection failed.
     */
    public boolean isConnectionFailed() {
        return (state == DownloadState.sAbandoned || state == DownloadState.sMothballed)
            && abandonCause == AbandonCause.ConnectionFailed;
    }

    public DownloadState getState() { return state; }

    public boolean isTerminated() { return state.isTerminal(); }

    /**
     * Queues a pause. Only sDownloading moves to sPausing and asks the pipe to pause;
     * contentDownloadPaused later sets sPaused and records the cause. Stopping or stopped states
     * ignore the request, and other states log a warning.
     */
    public void pause(PauseCause cause) {
        addEvent(() -> {
            LOG.info("pause: state=%s, file=%s", state, remoteFilename);
            switch (state) {
                case sDownloading:
                    state = DownloadState.sPausing;
                    contentDownloader.pause(cause);
                    break;
                case sCancelling:
                case sAbandoning:
                case sMothballing:
                case sAbandoned:
                case sMothballed:
                case sCancelled:
                    // ignore requests to pause
                    break;
                default:
                    LOG.warn("Unexpected pause(): state=%s, file=%s", state, remoteFilename);
            }
        });
    }

    /**
     * Queues a start. A non-terminal state marks the download running; then a paused download
     * resumes, a waiting mothball is restored, and a waiting download is initialised.
     * deviceHasFailedDownloads only changes the log message.
     */
    public void startAsync(final boolean deviceHasFailedDownloads) {
        addEvent(() -> {
            LOG.info("startAsync%s: state=%s, file=%s",
                     deviceHasFailedDownloads ? " after failure" : "",
                     state, remoteFilename);
            if(! state.isTerminal()) running = true;
            switch (state) {
                case sPaused:
                    download();
                    break;
                case sCancelling:
                case sAbandoning:
                case sMothballing:
                case sCancelled:
                    // prevent eg cancelled videos from being restarted
                    // - mothballed downloads, however, come back to life
                    break;
                case sWaitingMothballed:
                    resumeMothballed();
                    break;
                case sWaiting:
                    initDownload();
                    break;
                default:
                    LOG.warn("Unexpected startAsync(): state=%s, file=%s", state, remoteFilename);
            }
        });
    }

    /**
     * Re-queues the pipe's notification so it is handled on the drain thread. In sPausing it
     * completes the pause, and in sMothballing the now-stopped pipe is mothballed.
     */
    @Override
    public synchronized void contentDownloadPaused(PauseCause cause) {
        addEvent(() -> {
            LOG.info("contentDownloadPaused: state=%s, cause=%s, file=%s",
                     state, cause, remoteFilename);
            switch (state) {
                case sPausing:
                    state = DownloadState.sPaused;
                    pauseCause = cause;
                    break;
                case sCancelling:
                case sAbandoning:
                    // don't mind if the cancellation or abandon got in first
                    break;
                case sMothballing:
                    mothballOrAbandonPausedDownload();
                    break;
                default:
                    LOG.warn("Unexpected downloadPipePaused() in state %s", state);

            }
        });
    }

    /**
     * Finishes an abandon in any active or stopping state through abandoned(). In sCancelling the
     * cancelled file is deleted instead, and an already mothballed download ignores the callback.
     */
    @Override
    public synchronized void contentDownloadAbandoned(AbandonCause cause) {
        addEvent(() -> {
            LOG.info("downloadPipeAbandoned: state=%s, cause=%s, file=%s",
                     state, cause, remoteFilename);
            switch (state) {
                case sDownloading:
                case sPausing:
                case sPaused:
                case sAbandoning:
                case sMothballing:
                    abandoned(cause);
                    break;
                case sCancelling:
                    LOG.info("DownloadPipe cancelled");
                    delete();
                    break;
                case sMothballed:
                    break;
                default:
                    LOG.warn("Unexpected downloadPipeAbandoned(): state=%s, file=%s", state, remoteFilename);
                    break;
            }
        });
    }

    /**
     * Clears the record reference in every case. A cancellation then deletes and an abandon
     * completes, while sWaitingMothballed returns to sWaiting so the next start is a fresh
     * download.
     */
    private synchronized void mothballedDownloadReleased(AbandonCause cause) {
        addEvent(() -> {
            LOG.info("mothballed released: state=%s, file=%s", state, remoteFilename);
            mothballedDownload = null;
            switch (state) {
                case sCancelling:
                    LOG.info("Mothballed download cancelled");
                    delete();
                    break;
                case sAbandoning:
                    abandoned(cause);
                    break;
                case sWaitingMothballed:
                    state = DownloadState.sWaiting;
                    break;
                default:
                    LOG.warn("Unexpected mothballedDownloadReleased(): state=%s, file=%s", state, remoteFilename);
            }
        });
    }

    /**
     * Completion is honoured even in sCancelling, sAbandoning or sMothballing, so a finished
     * transfer is kept rather than discarded.
     */
    @Override
    public synchronized void contentDownloadComplete() {
        addEvent(() -> {
            LOG.info("downloadPipeCompleted: state=%s, file=%s", state, remoteFilename);
            switch (state) {
                case sDownloading:
                case sPausing:
                case sCancelling:
                case sAbandoning:
                case sMothballing:
                    // Reports the remaining bytes as the last delta; with fileSize 1000 and 900
                    // done, the listener receives 100.
                    recordBytesReceived(fileSize - progress.getDone());
                    completeAndCleanup();
                    break;
                default:
                    LOG.warn("Unexpected downloadPipeCompleted(): state=%s, file=%s", state, remoteFilename);
                    break;
            }
        });
    }

    /**
     * For a never-ending download that can reset, the transfer restarts instead of finishing.
     * Otherwise the record is saved, a save error abandons with Error, and success goes through
     * sDeleting to sDone; progress is then nulled, so getBytesRemaining reports 0.
     */
    private void completeAndCleanup() throws IOException {
        if (terminatedListener.wantNeverEndingDownload()
            && contentDownloader.canResetDownloadToBeginning())
        {
            restartDownloadFromBeginning();
            return;
        }
        try {
            this.complete();
        } catch (Throwable t) {
            LOG.error(t, "Error completing download; abandoning: file=%s", remoteFilename);
            this.abandoned(AbandonCause.Error);
            return;
        }
        state = DownloadState.sDeleting;
        this.delete();
        this.progress = null;
    }

    /**
     * Mirrors the restartable branch of abandoned() but also rewinds the content downloader before
     * queueing the new start.
     */
    private void restartDownloadFromBeginning() {
        progress.resetDone();
        state = DownloadState.sWaiting;
        cleanupDownload();
        contentDownloader.resetDownloadToBeginning();
        LOG.info("Restart never ending download");
        startAsync(false);
    }

    /**
     * Converts the pipe's running total into a delta; with 4096 done and a total of 6144, both the
     * byte listener and progress receive 2048.
     */
    @Override
    public void contentDownloadBytesReceived(long totalDownloaded) {
        addEvent(() -> {
            switch (state) {
                case sDownloading:
                case sPausing:
                case sCancelling:
                case sAbandoning:
                case sMothballing:
                    long bytesDelta = totalDownloaded - progress.getDone();
                    recordBytesReceived(bytesDelta);
                    progress.incrementDone(bytesDelta);
                    break;
                default:
                    LOG.warn("Unexpected downloadPipeProgress(): state=%s, file=%s", state, remoteFilename);
                    break;
            }
        });
    }

    /**
     * Attributes the bytes to the device controller's last known location.
     */
    private void recordBytesReceived(long bytesDownloaded) {
        if (onBytesReceived != null)
            onBytesReceived.downloadBytesReceived(
                getDownloadLocation(),
                bytesDownloaded
            );
    }

    /**
     * Percentage is position × 100 / size and speed is position × 8000 / ms; for example, 500,000
     * of 1,000,000 bytes in 1000 ms gives 50% and 4,000,000 bps.
     */
    static AuditEntry makeAbandonAuditEntry(String remoteFilename, String cause, long position, long size,
			                                Device device, StopWatch downloadTime, StopWatch elapsedTime,
			                                AuditLocation location) {
        String message = String.format("Video download abandoned: %s (cause: %s, transferred: %s (%s%%), time: %s, elapsed: %s, speed: %sbps)",
                                       remoteFilename, cause, position, (position * 100) / size,
                                       downloadTime, elapsedTime,
                                       Math.round(position * 8000l / downloadTime.getMs()));
        return AuditLog.videoEvent(AuditEntry.EventType.DOWNLOAD_ABANDONED, AuditSession.SYSTEM, null, device, message, null, location);
	}

    public PipeController unitTest_getPipeController() {
        return this.contentDownloader.unitTest_getCurrentPipeController();
    }

}
