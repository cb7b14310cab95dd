/*
 * Tracks one pushed file from setup through chunk uploads to post-processing, and reports its
 * progress to the device's external agent state machine. Subclasses supply how existing progress
 * is measured, how chunks are scheduled, when the file is ready and what post-processing does.
 * initialiseDownload asks the record handler whether to proceed; on any setup failure it tears the
 * file down and throws a setup exception that carries a reason. Finished chunks leave the uploads
 * map through uploadComplete. Once the map is empty and the subclass agrees, completeIfReady moves
 * the state from UPLOAD_PENDING to POST_PROCESSING, and it reports the file as done once the state
 * is PROCESSED.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.download.DownloaderFileRecordHandler;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Base for push upload file implementations.
 */
public abstract class PushUploadFile {

    private static final Log LOG = Log.makeLog();

    protected final Logic logic;
    protected final DeviceController deviceController;
    /**
     * Chunks still in flight, keyed by chunk id. uploadComplete removes entries and tearDown
     * clears them, and the map must be empty before completeIfReady will start post-processing.
     */
    protected final HashMap<String, PushUploadChunk> uploads = new HashMap<>();
    /**
     * Starts pending. initialiseDownload sets PROCESSED for an already-downloaded file, and
     * completeIfReady sets POST_PROCESSING.
     */
    protected PushUploadState state = PushUploadState.UPLOAD_PENDING;
    protected DownloaderFileRecordHandler recordHandler;
    
    protected final String identifier;
    
    /**
     * Declared total size of the pushed file, used here only when reporting the start to the
     * agent.
     */
    private final long size;
    
    
    protected PushUploadFile(Logic logic, DeviceController deviceController, DownloaderFileRecordHandler recordHandler, String identifier, long size) {
        this.logic = logic;
        this.deviceController = deviceController;
        this.recordHandler = recordHandler;
        this.identifier = identifier;
        this.size = size;
    }
    
    
    /**
     * Subclass hooks. startPostProcessing is called from completeIfReady while this object's
     * monitor is held, after the state has already been set to POST_PROCESSING.
     */
    abstract protected long getExistingProgress();
    abstract protected void scheduleUploadsIfRequired();
    abstract protected boolean readyToComplete();
    abstract protected void startPostProcessing(Runnable completeCallback, AuditSession auditSession);
    
    
    /**
     * The record handler's init result picks the path: start the upload, mark the file processed,
     * or fail. Store and filesystem errors from the handler are mapped to setup exceptions below.
     */
    protected void initialiseDownload() throws PushUploadSetupException {
        try {
            DownloaderFileRecordHandler.InitDownloadResult result = recordHandler.initDownload();
            switch (result) {
                case READY_FOR_DOWNLOAD:
                    
                    // Space is reserved and the file locked before any chunk is scheduled. This
                    // call can throw the lock, full-filesystem, deleted-file or unavailable-store
                    // exceptions caught below.
                    recordHandler.reserveSpaceAndLockFile();
                    scheduleUploadsIfRequired();
                    // Existing progress is sent with the start event, so the agent counts bytes
                    // already held, not just bytes received from now on.
                    updateFilePushState(s -> s.videoStarted(this.identifier, size, getExistingProgress()));
                    break;
                
                case ALREADY_DOWNLOADED:
                    LOG.info("Not starting push upload for already downloaded file %s", this.identifier);
                    // No teardown and no exception here, so the next completeIfReady call returns
                    // true at once.
                    this.state = PushUploadState.PROCESSED;
                    break;
                    
                case FILE_TOO_LARGE:
                    LOG.error("Not starting push upload for file which is too large %s", this.identifier);
                    // Teardown runs before the throw so that chunks and the record handler are
                    // cleaned up and the agent sees the error state.
                    tearDown("file is too large", DeviceStatus.Session.DownloadsFailedSelfService);
                    throw new PushUploadSetupException(
                        PushUploadSetupException.PushUploadSetupExceptionReason.FILE_TOO_LARGE, 
                        "Pushed file " + this.identifier + " is too large"
                    );
                    
            }
        } catch (FileStoreLockException e) {
            // Each catch tears down with a matching device status and rethrows with its own
            // reason. Only a full filesystem reports OutOfSpaceSelfService, and only an
            // unavailable store reports BrokenFileSpace.
            tearDown("error locking file", DeviceStatus.Session.DownloadsFailedSelfService);
            throw new PushUploadSetupException(
                PushUploadSetupException.PushUploadSetupExceptionReason.FILE_STORE_LOCK_ERROR, 
                e, "Failed to lock download file"
            );
        } catch (FilesystemFull e) {
            tearDown("filesystem full", DeviceStatus.Session.OutOfSpaceSelfService);
            throw new PushUploadSetupException(
                PushUploadSetupException.PushUploadSetupExceptionReason.FILESYSTEM_FULL,
                e, "Failed to reserve space for download file, filesystem full"
            );
        } catch (FileDeletedException e) {
            tearDown("file has been deleted", DeviceStatus.Session.DownloadsFailedSelfService);
            throw new PushUploadSetupException(
                PushUploadSetupException.PushUploadSetupExceptionReason.FILE_DELETED,
                e, "Failed to reserve space for download file, file is already deleted"
            );
        } catch (FileStoreUnavailableException e) {
            tearDown("file store is unavailable", DeviceStatus.Session.BrokenFileSpace);
            throw new PushUploadSetupException(
                PushUploadSetupException.PushUploadSetupExceptionReason.FILE_STORE_UNAVAILABLE,
                e, "Failed to reserve space for download file, file store is unavailable"
            );
        }
    }
    
    
    /**
     * Adds the finished chunk's size to the agent's received-byte count, then drops the chunk from
     * the map, which may let a later completeIfReady proceed.
     */
    protected synchronized void uploadComplete(PushUploadChunk upload) {
        updateFilePushState(s -> s.receivedBytes(upload.getSize()));
        uploads.remove(upload.getId());
    }

    /**
     * Returns true only in PROCESSED. In UPLOAD_PENDING it may start post-processing but still
     * returns false, so callers must poll again after post-processing ends.
     */
    public synchronized boolean completeIfReady(Runnable completeCallback, AuditSession auditSession) {
        switch (state) {
            case UPLOAD_PENDING:
                if (uploads.isEmpty()) {
                    // If the subclass declines, the state stays pending and a later call tries
                    // again.
                    if (readyToComplete()) {
                        // The state is set before post-processing starts, so any later call sees
                        // POST_PROCESSING and cannot start it a second time.
                        state = PushUploadState.POST_PROCESSING;
                        startPostProcessing(completeCallback, auditSession);
                    }
                } else {
                    LOG.info("Push upload for %s is awaiting %s chunk uploads", this.identifier, uploads.size());
                    uploads.forEach((key, value) -> {
                        LOG.info("name: %s, size: %s", key, value.getSize());
                    });
                }
                return false;
            case POST_PROCESSING:
                LOG.info("Upload is currently post processing");
                return false;
            case PROCESSED:
                LOG.info("Upload has been processed, tearing down");
                return true;
        }
        // Reached only when the state holds a constant with no case above.
        LOG.error("Unknown file push state: %s", state);
        throw new Error("Unknown file push state");
    }

    /**
     * Chunks are torn down with willBeRedeclared false, then the record handler is cleaned up,
     * then the agent is told the error. A null errorState tears down without reporting an error.
     */
    public void tearDown(String reason, DeviceStatus.Session errorState) {
        LOG.info("Tearing down file push upload for %s: %s", this.identifier, reason);
        // Only the map work is done under the monitor; record cleanup and the agent update run
        // outside it.
        synchronized (this) {
            uploads.values().forEach(u -> u.tearDown(reason, false));
            uploads.clear();
        }
        if(recordHandler != null) {
            recordHandler.cleanupDownload();
        }
        if(errorState != null) {
            updateFilePushState(sm -> sm.error(errorState));
        }
    }
    
    
    protected LogAuditComponents getLogAuditComponents(
        long bytesWrittenToStorage, 
        AuditSession auditSession, 
        VideoFile vf, 
        AuditTemplateType auditTemplateType
    ) {
        // Uses the caller's audit session when there is one, otherwise a system session.
        AuditEntryBuilder auditEntryBuilder = (auditSession != null) ? 
            AuditEntryBuilder.create(auditSession) : AuditEntryBuilder.createWithSystemSession();
        return new LogAuditComponents(
            auditEntryBuilder
                .withAffectedVideo(vf)
                .withSafeAffectedDevice(this.deviceController.getDevice())
                .withLocation(this.deviceController.getAuditLocation()),
            auditTemplateType,
            this.identifier,
            bytesWrittenToStorage
        );
    }

    public PushUploadState getState() {
        return this.state;
    }

    /**
     * Returns the live map, not a copy; this class changes it under its own monitor.
     */
    public HashMap<String, PushUploadChunk> getUploads() {
        return this.uploads;
    }
    
    
    /**
     * Only tells the agent the video is complete; it does not change the state field.
     */
    protected void complete() {
        LOG.info("Upload complete : %s", this.identifier);
        updateFilePushState(ExternalAgentFilePushStateMachine::videoCompleted);
    }
    
    /**
     * Every agent update goes through here. When the device has no external agent controller, the
     * update is dropped with a warning instead of failing.
     */
    private void updateFilePushState(Consumer<ExternalAgentFilePushStateMachine> update) {
        ExternalAgentDeviceController externalAgentController = deviceController.getExternalAgentController();
        
        if(externalAgentController == null) {
            LOG.warn("No agent session for uploading device, not updating state");
            return;
        }
        
        externalAgentController.updateFilePushState(update);
    }
    
    /**
     * Thrown by initialiseDownload after teardown has already run; the reason says which setup
     * step failed.
     */
    public static class PushUploadSetupException extends Exception {
        private static final long serialVersionUID = 7938484480493022338L;

        public static enum PushUploadSetupExceptionReason {
            FILE_STORE_LOCK_ERROR,
            FILE_STORE_UNAVAILABLE,
            FILESYSTEM_FULL,
            FILE_DELETED,
            FILE_TOO_LARGE
        }

        private final PushUploadSetupExceptionReason reason;

        public PushUploadSetupException(PushUploadSetupExceptionReason reason, String message) {
            super(message);
            this.reason = reason;
        }

        public PushUploadSetupException(PushUploadSetupExceptionReason reason, Throwable cause, String message) {
            super(message, cause);
            this.reason = reason;
        }

        public PushUploadSetupExceptionReason getReason() {
            return this.reason;
        }
    }
    
    /**
     * Carries a reason for refusing an update to a file that is already post-processing or
     * complete.
     */
    public static class PushUploadUpdateException extends Exception {
        private static final long serialVersionUID = 7938484480493022338L;

        public static enum PushUploadUpdateExceptionReason {
            ALREADY_POST_PROCESSING,
            ALREADY_COMPLETE
        }

        private final PushUploadUpdateExceptionReason reason;

        public PushUploadUpdateException(PushUploadUpdateExceptionReason reason, String message) {
            super(message);
            this.reason = reason;
        }

        public PushUploadUpdateExceptionReason getReason() {
            return this.reason;
        }
    }
    
    /**
     * Carries the reason a snapshot step failed when a push upload completes.
     */
    public static class PushUploadCompleteException extends Exception {
        private static final long serialVersionUID = 7520507528390924450L;
        
        public static enum PushUploadCompleteExceptionReason {
            SNAPSHOT_FILE_TOO_LARGE,
            SNAPSHOT_FILE_STORE_LOCK_ERROR,
            SNAPSHOT_FILESYSTEM_FULL,
            SNAPSHOT_FILE_DELETED,
            SNAPSHOT_FILE_STORE_UNAVAILABLE,
            SNAPSHOT_FILE_STORE_MISSING,
            SNAPSHOT_FILE_COPY
        }
        
        private final PushUploadCompleteExceptionReason reason;
        
        public PushUploadCompleteException(PushUploadCompleteExceptionReason reason, String message) {
            super(message);
            this.reason = reason;
        }
        
        public PushUploadCompleteException(PushUploadCompleteExceptionReason reason, Throwable cause, String message) {
            super(message, cause);
            this.reason = reason;
        }
        
        public PushUploadCompleteExceptionReason getReason() {
            return this.reason;
        }
    }

}
