/*
 * Tracks one file that a device agent reports, through its download lifecycle. It wraps the
 * agent's ExternalAgentFileAdto record and a DownloadFileState that the transition methods move
 * from state to state. The usual path is NEW, then AWAITING_DOWNLOAD, then DOWNLOAD_IN_QUEUE once
 * downloadCreated attaches a batch entry, then DOWNLOAD_IN_QUEUE_PENDING_UPLOAD while a
 * FileReadRequest waits for its upload command, and on completion AWAITING_DELETION and DELETING.
 * A request to ignore, delete or restart during a running download moves the file into an
 * IN_QUEUE_IGNORING, IN_QUEUE_DELETE or IN_QUEUE_RESTART state and abandons the download;
 * downloadAbandoned or downloadCompleted later settles that state.
 */
package com.albenex.pss.manager.logic.device.download;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.FileReadRequest;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.SyntheticPhotoDownloadSpec;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PostRecordingBookmarkAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DownloadFileData {

    private final static Log LOG = Log.makeLog();

    public final String deviceFileName;
    /**
     * When the agent sends an empty import name, this holds the device name instead, so the file
     * type and local name below come from whichever name is actually used.
     */
    public final String importFileName;
    private String localFileName;
    private final PssFileType fileType;
    private ExternalAgentFileAdto fileRecord;
    private final boolean isVolatile;
    private boolean bookmarkSaved;
    private final boolean prerecord;
    private final UUID recordingUuid;
    private final int fileIndex;
    /**
     * Holds the bookmark array last seen on the record; updatePostBookmarksIfChanged compares it
     * by reference, so only a new array instance counts as a change.
     */
    private PostRecordingBookmarkAdto[] postBookmarksSrc;
    /**
     * Milliseconds from the record's start timestamp to its first post-recording bookmark, or null
     * when either timestamp is missing or there are no bookmarks.
     */
    private Long postBookmarkOffset;
    private String deletionReason;

    /**
     * Holds the size accepted for the current download; it can differ from fileRecord.size once a
     * newer record arrives, until acceptNewFileSizeChange copies it across.
     */
    private long size;

    private final boolean multiFile;

    private SyntheticPhotoDownloadSpec syntheticPhotoSpec;
    private DownloadFileData syntheticSourceData; // Synthetic photo file derives from this

    private final boolean routineRecording;

    /**
     * Package-private and assigned from outside the constructor; shouldPrioritiseFileGroup and
     * getDownloadAfter dereference it, so it must be set before either is called.
     */
    DownloadVideoFileGroup fileGroup;

    private DownloadFileState state;
    private DownloadBatch.DownloadBatchEntry download;
    /**
     * Holds at most one pending read request; maybeAcceptDownloadRequest closes any earlier one
     * before replacing it.
     */
    private FileReadRequest downloadRequest;
    private String forceOffloadTriggeredByUsername;

    /*
        This is set to the audit session of a user if they request cancellation.
        Currently, only one user can request delete, which means effectively - multiple concurrent requests will not work.
     */
    private AuditSession cancelAuditSession;

    /**
     * Date(1000L) is one second after the epoch; start timestamps that are not later than this are
     * reported as absent by the time getters.
     */
    private static final Date MIN_VALID_FILE_TIME = new Date(1000L);

    /**
     * Takes every final field from this first record; later records passed to setFileRecord update
     * only what the getters read from fileRecord, not the type, flags-derived volatility, UUID or
     * index.
     */
    DownloadFileData(ExternalAgentFileAdto adto) {
        deviceFileName = adto.deviceFile;
        importFileName = StringUtil.defaultIfEmpty(adto.importFile, adto.deviceFile);
        state = DownloadFileState.NEW;
        size = adto.size;
        // A record with an elements array, even an empty one, counts as a multi-file entry, and
        // that also affects the file type derived on the next lines.
        multiFile = adto.elements != null;
        fileRecord = adto;
        fileType = PssFileType.fromFileName(importFileName, multiFile);
        isVolatile = (adto.flags & 0x10) != 0; // 0x10 flag marks the file as volatile
        prerecord = adto.preRecording != null && adto.preRecording;
        recordingUuid = adto.getRecordingUuid();
        fileIndex = adto.fileIndex != null ? adto.fileIndex : 0;
        routineRecording = adto.isRoutineRecording();
        // Must come after importFileName is assigned, because the local name is built from it.
        regenerateLocalFileName();
    }

    @Override
    public String toString() {
        return deviceFileName + " " + state;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public PssFileType getFileType() {
        return fileType;
    }

    public ExternalAgentFileAdto getFileRecord() {
        return fileRecord;
    }

    /**
     * Replaces the record that the timestamp, bookmark and size checks read; the accepted size and
     * bookmark array are not touched here, which lets the comparison methods spot the change.
     */
    void setFileRecord(ExternalAgentFileAdto fileRecord) {
        this.fileRecord = fileRecord;
    }

    public Date getStartTimestamp() {
        // A null timestamp or one at or before MIN_VALID_FILE_TIME both yield null, so callers see
        // one absent value either way.
        if (fileRecord.startTimestamp != null && DateUtil.isAfter(fileRecord.startTimestamp, MIN_VALID_FILE_TIME)) {
            return fileRecord.startTimestamp;
        }
        return null;
    }

    public Instant getEndTime() {
        // Integer division drops sub-millisecond ticks; for example 900,045 ticks / 90 gives
        // 10,000 ms, so a start at 1,000,000 ms gives an end at 1,010,000 ms.
        if (fileRecord.startTimestamp != null && DateUtil.isAfter(fileRecord.startTimestamp, MIN_VALID_FILE_TIME) && fileRecord.durationInTicks != null) {
            // Duration is in 90 kHz ticks
            return Instant.ofEpochMilli(fileRecord.startTimestamp.getTime() + fileRecord.durationInTicks / 90L);
        }
        return null;
    }

    public long getSize() {
        return size;
    }

    public UUID getRecordingUuid() {
        return recordingUuid;
    }

    public int getIndexInRecording() {
        return fileIndex;
    }

    public boolean isPrerecording() {
        return prerecord;
    }

    public boolean isMultiFile() {
        return multiFile;
    }

    public DownloadVideoFileGroup getVideoFileGroup() {
        return fileGroup;
    }

    public boolean getPreferExistingStartTimeFromAgent() {
        // Reads bit value 8 of the current record's flags, so a later record can change the
        // answer.
        return (fileRecord.flags & 8) > 0;
    }

    public boolean isCancellationRequested() {
        return cancelAuditSession != null;
    }

    public AuditSession getCancelAuditSession() {
        return cancelAuditSession;
    }

    public String getDeletionReason() {
        return deletionReason;
    }

    public boolean isMedia() {
        return fileType.isMedia();
    }

    public boolean isNew() {
        return state == DownloadFileState.NEW;
    }

    DownloadFileState getState() {
        return state;
    }

    public DownloadBatch.DownloadBatchEntry getDownloadEntry() {
        return download;
    }

    public Long getPostBookmarkOffset() {
        return postBookmarkOffset;
    }

    /**
     * Turns this entry into a photo derived from a frame of another video; getSourceDeviceFileName
     * then reports the source video's device name.
     */
    public void setupSyntheticPhoto(long bookmarkOffsetMs, VideoFile videoFile, DownloadFileData sourceVideoFileData) {
        syntheticPhotoSpec = new SyntheticPhotoDownloadSpec(videoFile, bookmarkOffsetMs);
        syntheticSourceData = sourceVideoFileData;
    }

    public String getSourceDeviceFileName() {
        if (syntheticSourceData != null) {
            return syntheticSourceData.deviceFileName;
        }

        return deviceFileName;
    }

    public SyntheticPhotoDownloadSpec getSyntheticPhotoSpec() {
        return syntheticPhotoSpec;
    }

    public void setAwaitingDownload() {
        this.state = DownloadFileState.AWAITING_DOWNLOAD;
    }

    public void setAwaitingDeletion(String deletionReason) {
        this.state = DownloadFileState.AWAITING_DELETION;
        this.deletionReason = deletionReason;
    }

    public boolean isAwaitingDeletion() {
        return this.state == DownloadFileState.AWAITING_DELETION;
    }

    public void setIgnored() {
        this.state = DownloadFileState.IGNORED;
    }

    public void setDownloaded() {
        this.state = DownloadFileState.DOWNLOADED;
    }

    public void setBookmarkSaved() {
        this.bookmarkSaved = true;
    }

    /**
     * Has an effect only in AWAITING_DOWNLOAD; a file already in the queue or in another state
     * keeps its state and deletion reason.
     */
    public void setFileAlreadyDownloaded() {
        if (state == DownloadFileState.AWAITING_DOWNLOAD) {
            state = DownloadFileState.AWAITING_DELETION;
            deletionReason = "file already downloaded";
        }
    }

    public void startDeleting() {
        state = DownloadFileState.DELETING;
    }

    public boolean isDeleting() {
        return state == DownloadFileState.DELETING;
    }

    public boolean hasFileSizeChanged() {
        return size != fileRecord.size;
    }

    /**
     * Since && binds tighter than ||, a changed size restarts on its own, while volatility
     * restarts only when restartVolatileDownloads is also true.
     */
    public boolean isDownloadRestartRequired(boolean restartVolatileDownloads) {
        return hasFileSizeChanged() || restartVolatileDownloads && isVolatile;
    }

    public void acceptNewFileSizeChange() {
        size = fileRecord.size;
    }

    /**
     * Returns true only when a different array instance arrives; the offset uses just the first
     * bookmark, e.g. a start of 1,000,000 ms and a bookmark at 1,005,000 ms give an offset of
     * 5000.
     */
    public boolean updatePostBookmarksIfChanged() {
        if (postBookmarksSrc != fileRecord.postRecordingBookmarks) {
            postBookmarksSrc = fileRecord.postRecordingBookmarks;

            if (fileRecord.postRecordingBookmarks != null && fileRecord.postRecordingBookmarks.length > 0) {
                if (fileRecord.postRecordingBookmarks[0].timestamp != null && fileRecord.startTimestamp != null) {
                    postBookmarkOffset = fileRecord.postRecordingBookmarks[0].timestamp.getTime() - fileRecord.startTimestamp.getTime();
                }
                else {
                    postBookmarkOffset = null;
                }
            }
            else {
                postBookmarkOffset = null;
            }

            return true;
        }

        return false;
    }

    public boolean shouldPrioritiseFileGroup() {
            // True only when the group is not already prioritised and bookmarked and one of three
            // sources shows a bookmark: a post-recording offset, the record's containsBookmarks
            // flag, or a recording that is itself prioritised and bookmarked.
            return  !fileGroup.isPrioritisedAndBookmarked() &&
                            (postBookmarkOffset != null || Boolean.TRUE.equals(fileRecord.containsBookmarks) ||
                            fileGroup.getRecording() != null && fileGroup.getRecording().isPrioritisedAndBookmarked());
    }

    /**
     * Accepted only while queued or already pending; a second request replaces the first after
     * closing it, and the state stays pending until recordIssuingUploadCommand moves it back to
     * DOWNLOAD_IN_QUEUE.
     */
    public boolean maybeAcceptDownloadRequest(FileReadRequest downloadRequest) {
        if (state == DownloadFileState.DOWNLOAD_IN_QUEUE || state == DownloadFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD) {
            if (this.downloadRequest != null) {
                this.downloadRequest.close(null);
            }

            this.downloadRequest = downloadRequest;
            state = DownloadFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD;

            return true; // Caller must issue upload command for this request
        }

        return false;
    }

    /**
     * These three states mean an abandon has been issued and the file is waiting for the download
     * to report back through downloadAbandoned or downloadCompleted.
     */
    public boolean isAwaitingDownloadAbandonment() {
        return state == DownloadFileState.DOWNLOAD_IN_QUEUE_IGNORING || state == DownloadFileState.DOWNLOAD_IN_QUEUE_RESTART || state == DownloadFileState.DOWNLOAD_IN_QUEUE_DELETE;
    }

    /**
     * Detaches the batch entry and closes any pending request without changing state, so the
     * caller must also set the next state.
     */
    public void downloadFinished() {
        if (downloadRequest != null) {
            downloadRequest.close("Download abandoned");
            downloadRequest = null;
        }

        download = null;
    }

    public boolean isDownloadActive() {
        return state == DownloadFileState.DOWNLOAD_IN_QUEUE || state == DownloadFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD;
    }

    /**
     * Returns a file from pending-upload to plain queued and releases its request; queued files
     * without a pending request are left as they are.
     */
    public void abandonPendingUpload() {
        if (state == DownloadFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD) {
            if (downloadRequest != null) {
                downloadRequest.close(null);
                downloadRequest = null;
            }
            state = DownloadFileState.DOWNLOAD_IN_QUEUE;
        }
    }

    /**
     * Settles whichever pending intent caused the abandon: ignoring becomes IGNORED, delete
     * becomes AWAITING_DELETION with the reason set earlier, restart becomes NEW, and an unplanned
     * abandon becomes ABANDONED, which retry or userAbandoned later resolve. The cause argument is
     * not consulted.
     */
    public void downloadAbandoned(DownloadStatus.AbandonCause abandonCause) {
        switch (state) {
        case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
        case DOWNLOAD_IN_QUEUE:
            abandonPendingUpload();
            state = DownloadFileState.ABANDONED;
            break;

        case DOWNLOAD_IN_QUEUE_IGNORING:
            state = DownloadFileState.IGNORED;
            break;
        case DOWNLOAD_IN_QUEUE_DELETE:
            state = DownloadFileState.AWAITING_DELETION;
            break;
        case DOWNLOAD_IN_QUEUE_RESTART:
            state = DownloadFileState.NEW;
            break;
        default:
            break;
        }
    }

    /**
     * A finished download outranks a pending delete, so IN_QUEUE_DELETE also ends in
     * AWAITING_DELETION, with the reason taken from the outcome; a completion that arrives during
     * an ignore or restart goes back to NEW.
     */
    public void downloadCompleted(String did, DownloadState downloadState) {
        switch (state) {
            case DOWNLOAD_IN_QUEUE:
            case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
            case DOWNLOAD_IN_QUEUE_DELETE:
                state = DownloadFileState.AWAITING_DELETION;
                switch (downloadState) {
                    case sDone:
                        setAwaitingDeletion("download complete");
                        break;
                    case sDeletedDuplicate:
                        setAwaitingDeletion("duplicate");
                        break;
                    case sCancelled:
                        setAwaitingDeletion("download cancelled");
                        break;
                    default:
                        setAwaitingDeletion("unknown");
                        break;
                }
                break;
            case DOWNLOAD_IN_QUEUE_IGNORING:
            case DOWNLOAD_IN_QUEUE_RESTART:
                DownloadFileDataStore.LOG.info("DEV %s will restart download %s", did, deviceFileName);
                state = DownloadFileState.NEW;
                break;

            default:
                DownloadFileDataStore.LOG.info("DEV %s ignoring unexpected download completion %s %s", did, deviceFileName, state);
        }
    }

    /**
     * Only ABANDONED files are requeued; other states pass through unchanged.
     */
    public void retry() {
        switch (state) {
            case ABANDONED:
                state = DownloadFileState.AWAITING_DOWNLOAD;
        }
    }

    public void userAbandoned() {
        switch (state) {
            case ABANDONED:
                state = DownloadFileState.IGNORED;
        }
    }

    /**
     * Acts only before or after a failed download. Log and incident types are dropped to IGNORED,
     * while every other type goes back to AWAITING_DOWNLOAD carrying the requesting session, which
     * isCancellationRequested then reports.
     */
    public void cancel(AuditSession auditSession) {
        switch (state) {
        case AWAITING_DOWNLOAD:
        case ABANDONED:
            switch (fileType) {
                case PSS_EVENT_LOG:
                case EXTERNAL_LOG:
                case MOBILE_APP_INCIDENT:
                    state = DownloadFileState.IGNORED;
                    break;

                default:
                    cancelAuditSession = auditSession;
                    state = DownloadFileState.AWAITING_DOWNLOAD;
                    break;
            }
            break;
        }
    }

    /**
     * DELETING counts as ready too, so a delete that is already under way is still offered to the
     * deletion pass.
     */
    public boolean isReadyForDeletion() {
        switch (state) {
            case AWAITING_DELETION:
            case DOWNLOADED:
            case DELETING:
                return true;
        }

        return false;
    }
    
    public void shutdown() {
        downloadFinished();
        state = DownloadFileState.IGNORED;
    }

    /**
     * Lists the group's non-media and prerecord files that should follow this main media file; the
     * file itself is never in the list because it is media and not prerecord, and a single-file
     * group gives an empty list.
     */
    public List<DownloadFileData> getDownloadAfter() {
        List<DownloadFileData> result = new ArrayList<>();
        if (fileType.isMedia() && !prerecord && fileGroup.getFiles().size() > 1) {
            fileGroup.getFiles().stream()
                    .filter(f -> !f.fileType.isMedia() || f.prerecord)
                    .forEach(result::add);
        }

        return result;
    }

    /**
     * Besides answering, this moves DELETING back to DOWNLOADED; files in any queued or
     * in-queue-abandoning state return false.
     */
    public boolean canRemoveWhileDownloadInProgress() {
        switch (state) {
            case DELETING:
                state = DownloadFileState.DOWNLOADED;
                return true;

            case AWAITING_DOWNLOAD:
            case NEW:
            case IGNORED:
            case DOWNLOADED:
            case AWAITING_DELETION:
            case ABANDONED:
                return true;
        }

        return false;
    }

    public void downloadCreated(DownloadBatch.DownloadBatchEntry download) {
        this.download = download;
        this.state = DownloadFileState.DOWNLOAD_IN_QUEUE;
    }

    /**
     * Returns true while the caller must wait for an abandon to land. Finished or failed files go
     * straight to NEW; queued ones are abandoned with RestartVolatile when a download is active,
     * or reset to NEW when there is nothing to abandon; AWAITING_DOWNLOAD restarts only on a size
     * change.
     */
    public boolean restartDownload(boolean fileSizeChanged, boolean downloadActive) {
        switch (state) {
            case DELETING:
            case ABANDONED:
            case DOWNLOADED:
            case AWAITING_DELETION:
                DownloadFileDataStore.LOG.info("Restarting download for %s in state %s", deviceFileName, state);
                state = DownloadFileState.NEW;
                break;

            case DOWNLOAD_IN_QUEUE:
            case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
                // Releases any pending request first, so the state is plain DOWNLOAD_IN_QUEUE
                // before the abandon is issued.
                abandonPendingUpload();

                if (downloadActive && download != null) {
                    DownloadFileDataStore.LOG.info("Abandoning download of %s (restart)", deviceFileName);
                    state = DownloadFileState.DOWNLOAD_IN_QUEUE_RESTART;
                    // The state is set before abandon is called so that a callback arriving during
                    // the call sees the restart intent.
                    download.getDownload().abandon(DownloadStatus.AbandonCause.RestartVolatile);
                    return true; // Wait for download to abandon
                } else {
                    DownloadFileDataStore.LOG.info("Error abandoning download of %s (state is %s %s, but not downloading)", deviceFileName, state, downloadActive);
                    state = DownloadFileState.NEW;
                }
                break;

            case DOWNLOAD_IN_QUEUE_RESTART:
                if (downloadActive) {
                    return true;
                } else {
                    DownloadFileDataStore.LOG.info("Error abandoning download of %s (state is %s, but not downloading)", deviceFileName, state);
                    state = DownloadFileState.NEW;
                }
                break;

            case AWAITING_DOWNLOAD:
                if (fileSizeChanged) {
                    DownloadFileDataStore.LOG.info("Restarting download for %s in state %s for size change", deviceFileName, state);
                    state = DownloadFileState.NEW;
                }
                break;
        }

        return false;
    }

    /**
     * Reopens only files that were ignored; other states are unaffected by a DOWNLOAD disposition.
     */
    public void maybeInitiateIgnoredDownload(DownloadModeFileDisposition downloadDisposition) {
        if (state == DownloadFileState.IGNORED && downloadDisposition == DownloadModeFileDisposition.DOWNLOAD) {
            state = DownloadFileState.NEW;
        }
    }

    /**
     * Returns true once, the first time the file has moved past NEW, ABANDONED and IGNORED, so the
     * caller updates bookmark state a single time per file.
     */
    public boolean maybeUpdateBookmarkedRecordingState() {
        if (!bookmarkSaved && state != DownloadFileState.NEW && state != DownloadFileState.ABANDONED && state != DownloadFileState.IGNORED) {
            bookmarkSaved = true;
            return true;
        }

        return false;
    }

    /**
     * Returns the request accepted earlier, which may be null if none was accepted, and drops the
     * pending-upload marker.
     */
    public FileReadRequest recordIssuingUploadCommand() {
        state = DownloadFileState.DOWNLOAD_IN_QUEUE;
        return downloadRequest;
    }

    public boolean isCurrentUploadRequest(FileReadRequest request) {
        return downloadRequest == request;
    }

    /**
     * Precondition: a request must be held, as it is dereferenced without a check.
     */
    public void uploadRequestComplete(String error) {
        downloadRequest.close(error);
        downloadRequest = null;
    }

    /**
     * Returns true only for DOWNLOAD while an ignore or delete abandon is still in flight. For
     * IGNORE or DELETE, a queued file whose download is not active or has no entry keeps its
     * state, while already-abandoning files just switch their pending intent.
     */
    boolean downloadDispositionChanged(DownloadModeFileDisposition newDisposition, boolean downloading) {
        switch (newDisposition) {
            case DOWNLOAD:
                switch (state) {
                    case IGNORED:
                        state = DownloadFileState.NEW;
                        break;

                    case DOWNLOAD_IN_QUEUE_IGNORING:
                    case DOWNLOAD_IN_QUEUE_DELETE:
                        return true; // Wait for download to abandon
                }
                break;

            case IGNORE:
                switch (state) {
                    case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
                    case DOWNLOAD_IN_QUEUE:
                        if (downloading && download != null) {
                            LOG.info("Abandoning download of %s", deviceFileName);
                            state = DownloadFileState.DOWNLOAD_IN_QUEUE_IGNORING;
                            download.getDownload().abandon(DownloadStatus.AbandonCause.Deferred);
                        }
                        break;

                    case DOWNLOAD_IN_QUEUE_IGNORING:
                    case DOWNLOAD_IN_QUEUE_DELETE:
                    case DOWNLOAD_IN_QUEUE_RESTART:
                        state = DownloadFileState.DOWNLOAD_IN_QUEUE_IGNORING;
                        break;

                    case ABANDONED:
                    case AWAITING_DOWNLOAD:
                    case AWAITING_DELETION:
                    case IGNORED:
                        // Any pending deletion is dropped here, though the earlier deletionReason
                        // is kept.
                        state = DownloadFileState.IGNORED;
                        break;
                }
                break;

            case DELETE:
                switch (state) {
                    case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
                    case DOWNLOAD_IN_QUEUE:
                        if (downloading && download != null) {
                            LOG.info("Abandoning download of %s", deviceFileName);
                            state = DownloadFileState.DOWNLOAD_IN_QUEUE_DELETE;
                            deletionReason = "device configured for streaming only";
                            download.getDownload().abandon(DownloadStatus.AbandonCause.Deferred);
                        }
                        break;

                    case DOWNLOAD_IN_QUEUE_IGNORING:
                    case DOWNLOAD_IN_QUEUE_DELETE:
                    case DOWNLOAD_IN_QUEUE_RESTART:
                        state = DownloadFileState.DOWNLOAD_IN_QUEUE_DELETE;
                        deletionReason = "device configured for streaming only";
                        break;

                    case ABANDONED:
                    case AWAITING_DOWNLOAD:
                    case AWAITING_DELETION:
                    case IGNORED:
                        state = DownloadFileState.AWAITING_DELETION;
                        deletionReason = "device configured for streaming only";
                        break;
                }
                break;

            default:
                // Error rather than Exception, so an unexpected enum value escapes ordinary catch
                // (Exception) handlers.
                throw new Error("Unknown download disposition: " + newDisposition);
        }

        return false;
    }

    /**
     * Public, so the local name can be rebuilt from the same import name whenever it is called.
     */
    public void regenerateLocalFileName() {
        String sanitizedFileName = FileUtil.sanitizeFilename(importFileName);
        localFileName = DownloadFileName.fromDeviceFileName(sanitizedFileName);
    }

    public boolean isRoutineRecording() {
        return routineRecording;
    }

    public boolean isForceOffloadRequested() {
        return forceOffloadTriggeredByUsername != null;
    }

    public String getForceOffloadTriggeredByUsername() {
        return forceOffloadTriggeredByUsername;
    }

    public void setForceOffloadTriggeredByUsername(String forceOffloadRequestedByUsername) {
        this.forceOffloadTriggeredByUsername = forceOffloadRequestedByUsername;
    }
}
