/*
 * Drives one site export job through its lifecycle: creating, retrying or cancelling it at the
 * remote site, receiving uploaded files from the site, running post-upload processing and
 * recording every state change on the persisted VdsSiteExport. Most public entry points take the
 * controller's mutex, read the export state and then act or reject with a VdsResponseException.
 * Long-running work (a site request, a file copy, post-processing) runs inside an
 * AsyncActionMutexUnlock scope, which records the action so that concurrent callers can see it,
 * refuse or abort it. When that scope closes, any cancellation requested meanwhile is scheduled.
 * Upload integrity rests on CRC32 digests whose checkpoints are cached per file in a static map
 * shared by all controllers, and disk use is reported through overridable reserve, unreserve and
 * record hooks.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteTaskState;
import com.albenex.pss.manager.webserver.vds.VdsExportHandler;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.util.CRC32Checkpoints;
import com.albenex.pss.util.CloneableCRC32;
import com.albenex.pss.util.CrcComputingInputStream;
import com.albenex.pss.util.CrcComputingOutputStream;
import com.albenex.pss.util.DataUtil;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Mutex;
import com.albenex.pss.util.Progress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.commons.io.output.NullOutputStream;
import org.eclipse.jetty.server.JettyServletUtil;

/**
 * Subclasses supply the upload folder, the site request that creates the export, and the
 * offline-creation and wait-for-upload policies. They may also override the space-accounting
 * hooks, post-processing and resurrection rules.
 */
public abstract class VdsExportController {

    /**
     * Callback run by performSiteInteraction after each pass, whether or not the pass did
     * anything. It is called after the controller mutex is released.
     */
    public interface SiteInteractionListener {

        public void siteInteractionComplete();
    }

    /**
     * Thrown when an async action is requested while another one is still recorded.
     * performSiteInteraction and uploadExportFile turn it into an export failure or an error
     * response.
     */
    private class AsyncActionAlreadyInProgress extends Exception {

        private static final long serialVersionUID = 1L;

        public AsyncActionAlreadyInProgress(String message) {
            super(message);
        }
    }

    /**
     * Scope object for one async action. Opening it fails if any action is already recorded.
     * Otherwise it records the action, its input stream and its thread, and obtains a handle from
     * mutex.tempUnlock that close() closes before clearing the record.
     */
    private class AsyncActionMutexUnlock implements AutoCloseable {

        private Mutex.MutexUnlock unlock;

        /**
         * Throws before changing any field, so a refused action leaves the existing record intact
         * and there is nothing to undo.
         */
        public AsyncActionMutexUnlock(AsyncAction action, InputStream inputStream) throws AsyncActionAlreadyInProgress {
            if (actionInProgress != AsyncAction.NONE) {
                throw new AsyncActionAlreadyInProgress("Another action is in progress: " + actionInProgress);
            }
            actionInProgress = action;
            actionInProgressInputStream = inputStream;
            actionInProgressThread = Thread.currentThread();
            unlock = mutex.tempUnlock();
        }

        /**
         * The record is cleared only after the unlock handle is closed. The cancellation check
         * runs last, so a delete requested during the action is still picked up.
         */
        @Override
        public void close() {
            unlock.close();
            if (actionInProgress == AsyncAction.UPLOADING) {
                // Thread.interrupted() clears this thread's interrupt flag.
                // checkStateForFileUpload may have set it to abort this upload, and the thread
                // should not carry it into later work.
                Thread.interrupted();
            }
            actionInProgress = AsyncAction.NONE;
            actionInProgressInputStream = null;
            actionInProgressThread = null;
            checkForCancellationDuringAsyncAction();
        }
    }

    /**
     * NONE means no async action is recorded. Only UPLOADING can be aborted from outside, by
     * dropping its connection and interrupting its thread.
     */
    private enum AsyncAction {

        NONE,
        UPLOADING,
        SITE_INTERACTION,
        POSTPROCESSING
    }
    private static final Log LOG = Log.makeLog();
    /**
     * An eviction happens only when the map already holds more than this many files, so the map
     * holds at most 101 entries.
     */
    private static final int MAX_CACHED_CHECKPOINTS = 100;
    /**
     * The third constructor argument makes the map access-ordered, so its first key is the least
     * recently used file. It is static and shared by every controller, and all access synchronizes
     * on the map itself.
     */
    private static LinkedHashMap<File, CRC32Checkpoints> crcCheckpoints = new LinkedHashMap<>(64, 0.75f, true);

    /**
     * Timeout passed to every retry, delete and cancel request sent to the site client session.
     */
    protected static final int SITE_REQUEST_TIMEOUT_MS = 5000;

    /**
     * Guards the export's state and the async-action fields across the public entry points.
     */
    protected Mutex mutex = new Mutex();
    protected VdsSiteExport export;
    protected Logic logic;
    protected VdsSiteExportManager siteExportManager;
    protected VdsResponse response;
    /**
     * Audit session from the last initiateNewExport or requestRetry call. It is used as the user
     * for the site retry request.
     */
    private AuditSession createRetryUser;
    /**
     * Audit session from the last accepted requestDelete call. It is passed to the site when the
     * export deletion is reported.
     */
    private AuditSession cancelUser;
    /**
     * Never null. It is NONE when idle and is set and cleared only by AsyncActionMutexUnlock.
     */
    private AsyncAction actionInProgress;
    /**
     * One Progress object is reused for every file copy. requestDelete pauses it and
     * uploadExportFile restarts it before each copy.
     */
    private Progress cancelUploadProgressObject;
    /**
     * Request stream of the current upload, kept so that checkStateForFileUpload can drop that
     * connection. It is null for other actions.
     */
    private InputStream actionInProgressInputStream;
    private Thread actionInProgressThread;
    /**
     * Guarded by synchronizing on the list itself in add and remove.
     */
    private ArrayList<SiteInteractionListener> listeners = new ArrayList<>();

    /**
     * The assertions require a non-null export, logic and manager. The controller starts with no
     * async action recorded.
     */
    protected VdsExportController(final VdsSiteExport export, Logic logic, VdsSiteExportManager siteExportManager) {
        assert export != null;
        assert logic != null;
        assert siteExportManager != null;
        this.export = export;
        this.logic = logic;
        this.siteExportManager = siteExportManager;
        this.actionInProgress = AsyncAction.NONE;
        this.cancelUploadProgressObject = createProgress();
    }

    /**
     * For footage uploads, the monitor forwards only the bytes added since its last report to
     * siteExportManager. For example, reports of 4096 and then 10240 done bytes forward 4096 and
     * then 6144. Other profile types get a Progress with no monitor.
     */
    private Progress createProgress() {
        switch (export.getExportProfileType()) {
            case FOOTAGE_UPLOAD:
                return new Progress(new Progress.Monitor() {

                    // Done-byte count at the previous report, used to turn cumulative progress
                    // into deltas.
                    private long bytes = 0;

                    @Override
                    public void progress(Progress progress) {
                        siteExportManager.bytesReceived(export.getSite(), progress.getDone() - bytes);
                        bytes = progress.getDone();
                    }
                });
            default:
                return new Progress();
        }
    }

    @Override
    public String toString() {
        return export.getLoggableId();
    }

    /**
     * Overridable check on the export type. When it returns false, site interaction fails the
     * export and synchronizeWithSiteStatus skips the job.
     */
    public boolean isValid() {
        return true;
    }

    public ExportProfileType getExportProfileType() {
        return export.getExportProfileType();
    }

    /**
     * Listeners are notified by performSiteInteraction from a copy of this list taken under the
     * mutex.
     */
    public void addListener(SiteInteractionListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(SiteInteractionListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Does nothing unless the export is still NEW, so repeated calls register and schedule the job
     * only once.
     */
    public void initiateNewExport(AuditSession auditSession) {
        try (Mutex.MutexLock lock = mutex.lock()) {
            if (getState() == VdsSiteExport.VdsSiteExportState.NEW) {
                LOG.info("%s.initiateNewExport()", this);
                // Registers the export with the site manager before scheduling, so that the
                // scheduled interaction works on a known export.
                logic.vdsLogic().getSiteManager().addNewExport(export);
                createRetryUser = auditSession;
                siteExportManager.scheduleSiteInteraction(this);
            }
        }
    }

    /**
     * Returns true only when the export was reset to RETRYING and a site interaction was
     * scheduled. Any state other than FAILED or CANCELLED is logged and ignored.
     */
    public boolean requestRetry(AuditSession auditSession, VdsSiteAccount siteAccount) {
        boolean retried = false;
        try (Mutex.MutexLock lock = mutex.lock()) {
            if (getState() == VdsSiteExport.VdsSiteExportState.FAILED ||
                getState() == VdsSiteExport.VdsSiteExportState.CANCELLED) {
                LOG.info("%s.requestRetry()", this);

                // if a retry account was passed in then use that
                if (siteAccount == null && export.getSite() != null) {
                    siteAccount = logic.getVdsSiteAccountForVdsSiteExportRetry(export);
                }
                // Each rejection below records the export as FAILED with NO_SITE_ACCOUNT, even
                // when it was CANCELLED before. It then returns false.
                if (siteAccount == null) {
                    LOG.info("%s.requestRetry() - site account not found", this);
                    recordExportFailed(ExportFailReason.NO_SITE_ACCOUNT, "Site account not found");
                } else if (siteAccount.isDisabled()) {
                    recordExportFailed(ExportFailReason.NO_SITE_ACCOUNT,
                            "Site " + siteAccount.getName() + " account disabled");
                } else if (siteAccount.isDeleted()) {
                    recordExportFailed(ExportFailReason.NO_SITE_ACCOUNT,
                            "Site " + siteAccount.getName() + " account deleted");
                } else {
                    // Resets progress, failure code and completion time, and binds the chosen
                    // account before saving, so that the scheduled interaction retries against
                    // that site.
                    createRetryUser = auditSession;
                    export.setSite(siteAccount);
                    export.setState(VdsSiteExport.VdsSiteExportState.RETRYING);
                    export.setPercentProcessed(0);
                    export.setStatusMessage("Retrying");
                    export.setExportFailCode(null);
                    export.setCompletionTimeStamp(null);
                    saveExport();
                    siteExportManager.scheduleSiteInteraction(this);
                    retried = true;
                }

            } else {
                LOG.info("%s.requestRetry() - ignored in state %s", this, getState());
            }
        }
        return retried;
    }

    /**
     * Returns true when a cancellation was started. A job that is already CANCELLING or CANCELLED
     * is left unchanged and returns false.
     */
    public boolean requestDelete(AuditSession user) {
        boolean cancelling = false;
        try (Mutex.MutexLock lock = mutex.lock()) {
            if (getState() != VdsSiteExport.VdsSiteExportState.CANCELLING &&
                getState() != VdsSiteExport.VdsSiteExportState.CANCELLED) {
                LOG.info("%s.requestDelete() - delete initiated in state %s", this, getState());
                cancelUser = user;
                export.setState(VdsSiteExport.VdsSiteExportState.CANCELLING);
                saveExport();
                // With no async action, the cancel is scheduled now. Otherwise
                // AsyncActionMutexUnlock.close sees the CANCELLING state and schedules it when the
                // action ends.
                if (actionInProgress == AsyncAction.NONE) {
                    siteExportManager.scheduleSiteInteraction(this);
                } else {
                    // if action is in progress - nuke it in case it is an upload
                    cancelUploadProgressObject.pause();
                }
                cancelling = true;
            } else {
                LOG.info("%s.requestDelete() - ignored in state %s", this, getState());
            }
        }
        return cancelling;
    }

    /**
     * Terminal jobs keep their state. Every other job takes the account's new state on its site
     * and is recorded as cancelled locally, without contacting the site.
     */
    public void accountDisabledOrDeleted(VdsSiteAccount.VdsSiteState state) {
        try (Mutex.MutexLock lock = mutex.lock()) {
            switch (getState()) {
                case CANCELLED:
                case COMPLETE:
                case FAILED:
                    LOG.info("%s.accountDisabledOrDeleted(%s) - ignored in state %s",
                            this, state, getState());
                    break;
                default:
                    LOG.info("%s.accountDisabledOrDeleted(%s) - cancelled job in state %s",
                            this, state, getState());
                    export.getSite().setState(state);
                    recordExportCancelled();
            }
        }
    }

    /**
     * Runs one scheduled interaction. NEW and RETRYING send a create or retry to the site,
     * CANCELLING sends a cancel, and every other state returns at once. Offline and refusal
     * outcomes are mapped to deferral, failure or local cancellation.
     */
    void performSiteInteraction() {
        String action;
        // Filled under the mutex and used in the finally block, so listeners are called without
        // holding the lock. They are also called when the state needs no interaction.
        ArrayList<SiteInteractionListener> listeners = null;
        try {
            try (Mutex.MutexLock lock = mutex.lock()) {
                VdsClientSession session;

                LOG.info("%s.performSiteInteraction() - initiated in state %s", this, getState());
                if (this.listeners.size() > 0) {
                    listeners = new ArrayList<>(this.listeners);
                }

                switch (getState()) {
                    case NEW:
                        action = "create";
                        break;
                    case RETRYING:
                        action = "retry";
                        break;
                    case CANCELLING:
                        action = "cancel";
                        break;
                    default:
                        return;
                }

                Long siteId = getSiteId();
                String siteName = getSiteName();
                // The site call runs with the mutex released, so another caller may change the
                // state meanwhile. Comparing against this snapshot prevents a late site outcome
                // from overwriting that change.
                VdsSiteExport.VdsSiteExportState initialState = getState();
                try {
                    if (!isValid()) {
                        throw new VdsCannotExportException("Invalid export type " + export.getExportProfileType());
                    }
                    session = logic.vdsLogic().getSiteManager().getValidClientSession(siteId, true);
                    if (session == null) {
                        throw new VdsClientOfflineException("Cannot " + action + " export " + this + ": client is offline");
                    }
                    switch (getState()) {
                        case NEW:
                        case RETRYING:
                            performSiteCreateOrRetry(session);
                            break;
                        case CANCELLING:
                            performSiteCancel(session);
                            break;
                    }
                } catch (VdsClientOfflineException e) {
                    // For example, if requestDelete moved RETRYING to CANCELLING during the call,
                    // the offline result is dropped. The cancel was already scheduled when the
                    // async action closed.
                    if (initialState != getState()) {
                        return;
                    }
                    if (getState() == VdsSiteExport.VdsSiteExportState.CANCELLING) {
                        LOG.info("%s.performSiteInteraction() - cannot notify site %s of cancellation as it is offline - cancel anyway", this, action, siteName);
                        recordExportCancelled();
                    } else {
                        LOG.error(e.getMessage());
                        // A NEW export fails at once when the subclass cannot create offline.
                        // Retries, and creations that support offline mode, stay in their state
                        // until the next interaction.
                        if (getState() == VdsSiteExport.VdsSiteExportState.NEW &&
                                !supportsOfflineCreation()) {
                            LOG.info("%s.performSiteInteraction() - job failed as site %s is offline", this, siteName);
                            LOG.error(e.getMessage());
                            recordExportFailed(ExportFailReason.OTHER, e.getMessage());
                        } else {
                            LOG.info("%s.performSiteInteraction() - deferred %s as site %s is offline", this, action, siteName);
                        }
                    }
                } catch (VdsCannotExportException | AsyncActionAlreadyInProgress e) {
                    // Refusals and busy-action errors fail the export only if nothing else moved
                    // its state during the site call.
                    if (initialState == getState()) {
                        LOG.info("%s.performSiteInteraction() - error from site %s: %s", this, siteName, e.getMessage());
                        recordExportFailed(ExportFailReason.OTHER, e.getMessage());
                    }
                }
            }
        } finally {
            // Runs on every exit path, including the early returns inside the locked block.
            if (listeners != null) {
                for (SiteInteractionListener listener : listeners) {
                    listener.siteInteractionComplete();
                }
            }
        }
    }

    /**
     * Uses the stored site signature to ask the site to retry. If no signature exists, or the
     * retry is refused and offline creation is supported, it submits a fresh create request. An
     * offline site raises VdsClientOfflineException, and any other refusal raises
     * VdsCannotExportException.
     */
    private void performSiteCreateOrRetry(VdsClientSession session) throws AsyncActionAlreadyInProgress, VdsCannotExportException {
        VdsClientEventResponse siteResult;
        VdsClientJobExportResult createResult = null;
        boolean retried = false;

        // Without a stored signature there is nothing for the site to retry, so a RETRYING job
        // goes straight to a new create.
        boolean requestSiteRetry = (getState() == VdsSiteExport.VdsSiteExportState.RETRYING &&
                export.getSiteExportSignature() != null);
        boolean requestSiteCreate = !requestSiteRetry;
        AuditSession user = createRetryUser;

        // Both site requests run inside this scope. The results are acted on only after it closes,
        // so the state changes below happen outside the async-action window.
        try (AsyncActionMutexUnlock aau = new AsyncActionMutexUnlock(AsyncAction.SITE_INTERACTION, null)) {
            // if we are in retry state, first try using the existing signature
            if (requestSiteRetry) {
                siteResult = session.retryClientExport(export, user, SITE_REQUEST_TIMEOUT_MS);
                if (siteResult.isOk()) {
                    retried = true;
                } else if (siteResult.getResult() == VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE) {
                    throw new VdsClientOfflineException("client is offline");
                } else if (!supportsOfflineCreation()) {
                    throw new VdsCannotExportException(siteResult.getResultMessage());
                } else {
                    LOG.info("Failed to retry VdsSiteExport %s - will attempt to recreate", this);
                    requestSiteCreate = true;
                }
            }
            if (requestSiteCreate) {
                siteResult = submitVdsClientRequest(session);
                if (siteResult.isOk()) {
                    createResult = (VdsClientJobExportResult)siteResult;
                } else if (siteResult.getResult() == VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE) {
                    throw new VdsClientOfflineException("client is offline");
                } else {
                    throw new VdsCannotExportException(siteResult.getResultMessage());
                }
            }
        }
        // createResult is set only by a successful create, and retried only by a successful retry.
        // A create takes precedence.
        if (createResult != null) {
            try {
                // Subclasses that do not wait for an upload from the site complete the job as soon
                // as the site accepts it. Otherwise the job moves to QUEUED with the site
                // signature recorded.
                if (!shouldWaitForSiteUpload()) {
                    recordExportProcessingComplete();
                    LOG.info("%s.performSiteCreateOrRetry() - completing immediately", this);
                } else {
                    recordSiteExportCreated(createResult);
                    LOG.info("%s.performSiteCreateOrRetry() - created export", this);
                }
            } catch (IOException e) {
                LOG.info("%s.performSiteCreateOrRetry() - created export, but cannot create temp dir %s", this, e.getMessage());
                throw new VdsCannotExportException("Cannot create temp dir: " + e.getMessage());
            }
        } else if (retried) {
            LOG.info("%s.performSiteCreateOrRetry() - retried export", this);
            recordSiteExportRetried();
        }
    }

    /**
     * Reports the deletion to the site. Any answer other than offline leads to a local cancel, and
     * an offline site propagates so that performSiteInteraction can cancel anyway.
     */
    private void performSiteCancel(VdsClientSession session) throws AsyncActionAlreadyInProgress, VdsClientOfflineException {
        VdsClientEventResponse siteResult;

        try (AsyncActionMutexUnlock aau = new AsyncActionMutexUnlock(AsyncAction.SITE_INTERACTION, null)) {
            siteResult = session.clientExportDeleted(export, cancelUser, SITE_REQUEST_TIMEOUT_MS);
            if (siteResult.isOk()) {
                LOG.info("%s.performSiteCancel() - deleted export", this);
            } else if (siteResult.getResult() == VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE) {
                throw new VdsClientOfflineException("client is offline");
            } else {
                // log failure to delete; ignore and go ahead with marking export as deleted
                LOG.info("%s.performSiteCancel() - failed to delete export at site: %s", export.getLoggableId(), siteResult);
            }
        }
        // Reached on success and on a non-offline site failure. The export is marked CANCELLED and
        // its upload and temp folders are cleaned up.
        recordExportCancelled();
    }

    /**
     * Must be called with the mutex held. It either returns, leaving the export ready to receive
     * file data, or throws a VdsResponseException that tells the site whether to stop, retry or
     * give up.
     */
    private void checkStateForFileUpload(String method) throws VdsResponseException {
        switch (getState()) {
            case CANCELLED:
            case CANCELLING:
                // tell user the job was cancelled
                LOG.info("%s.%s - rejected in cancelled state %s", this, method, getState());
                throw new VdsResponseException(VdsResponse.cancelled("Job was cancelled by user"));

            case COMPLETE:
            case UPLOADED:
            case PROCESSING:
                // tell the user if already complete
                LOG.info("%s.%s - rejected in uploaded state %s", this, method, getState());
                throw new VdsResponseException(VdsResponse.alreadyComplete("Upload is already complete"));

            case FAILED:
            case QUEUED:
            case EXPORTING:
            case UPLOADING:
                // A FAILED, QUEUED or EXPORTING job is moved into UPLOADING at 0% by the first
                // file request, which makes a failed job live again.
                if (getState() != VdsSiteExport.VdsSiteExportState.UPLOADING) {
                    if (getState() == VdsSiteExport.VdsSiteExportState.FAILED) {
                        LOG.info("%s.%s - resurrecting failed job to UPLOADING state", this, method);
                    } else {
                        LOG.info("%s.%s - entering UPLOADING state <- %s", this, method, getState());
                    }
                    recordRunningJobState(VdsSiteExport.VdsSiteExportState.UPLOADING, 0);
                }
                if (actionInProgress == AsyncAction.UPLOADING) {
                    LOG.info("%s.%s - rejected whilst UPLOADING; terminating current upload", this, method);

                    // currently uploading - nuke it and ask the site to retry
                    JettyServletUtil.nukeConnectionAssociatedWithServletRequestInputStream(actionInProgressInputStream);
                    // The connection is dropped before the thread is interrupted. The new request
                    // is told to retry, so it can resume once the aborted upload has ended.
                    actionInProgressThread.interrupt();
                    throw new VdsResponseException(VdsResponse.retry("Shutting down aborted upload"));

                } else if (actionInProgress != AsyncAction.NONE) {
                    // currently processing - tell the user the job is busy
                    LOG.info("%s.%s - rejected whilst %s", this, method, actionInProgress);
                    throw new VdsResponseException(
                            VdsResponse.error("Cannot receive file whilst " + actionInProgress));
                }
                break;

            case NEW:
            case RETRYING:
                // While the create or retry request is still in flight, file requests are told to
                // retry later. With no action in flight they are accepted in NEW or RETRYING.
                if (actionInProgress == AsyncAction.SITE_INTERACTION) {
                    LOG.info("%s.%s - asked site to retry in state %s", this, method, getState());
                    // currently attempting to tell the site to retry/create
                    throw new VdsResponseException(
                            VdsResponse.retry("Response to " + getState() + " request not received yet"));
                }
                break;

            // Covers any state that is not listed above. Such requests are refused with a fail
            // response.
            default:
                LOG.info("%s.%s - rejected in state %s", this, method, getState());
                throw new VdsResponseException(VdsResponse.fail(
                        "Cannot receive files while in state " + getState()));
        }
    }

    /**
     * Lets the site resume an upload. It returns the current on-disk length of the file, or 0 if
     * the file does not exist yet.
     */
    public long getExportBytesUploaded(String relativePath) throws VdsResponseException {
        try (Mutex.MutexLock lock = mutex.lock()) {

            checkStateForFileUpload("getExportBytesUploaded");

            File folder = prepareUploadFolder("getExportBytesUploaded");
            File file = resolveUploadFile(folder, relativePath);
            // This length is the offset the site should use in its next uploadExportFile or
            // uploadExportBytes call.
            long length = file.exists() ? file.length() : 0;
            LOG.info("%s.getExportBytesUploaded(%s) - returned %d", this, relativePath, length);

            return length;
        }
    }

    /**
     * Returns the existing length of each listed file, 0 for files not yet present. Every file in
     * the upload folder not named here, or empty, is deleted, and free space is confirmed for the
     * remainder of totalFileSize.
     */
    public long[] setExportUploadManifest(String[] relativePaths, long totalFileSize) throws VdsResponseException {
        try (Mutex.MutexLock lock = mutex.lock()) {

            checkStateForFileUpload("setExportUploadManifest");

            File folder = prepareUploadFolder("setExportUploadManifest");
            LOG.info("%s.setExportUploadManifest(%d files, %d)", this, relativePaths.length, totalFileSize);

            HashSet<File> validFiles = new HashSet<>();
            long result[] = new long[relativePaths.length];
            // Only files that exist are added to validFiles. Listed paths with no file keep 0 in
            // the result.
            for (int i = 0; i < relativePaths.length; i++) {
                File file = resolveUploadFile(folder, relativePaths[i]);
                if (file.exists()) {
                    result[i] = file.length();
                    validFiles.add(file);
                }
            }
            // Besides summing, this deletes stray and empty files and empty directories.
            long currentUploadedSize = getTotalFileSizeWithCleanup(folder, validFiles);

            // For example, with 6000 bytes present and a 10000-byte manifest, 4000 bytes are
            // reserved and then released. A reserve override that cannot satisfy the request
            // throws before the release is reached.
            if (currentUploadedSize < totalFileSize) {
                long extraSpaceRequired = totalFileSize - currentUploadedSize;

                // reserve and unreserve to check if enough space is available
                reserveUploadSpace(extraSpaceRequired);
                unreserveUploadSpace(extraSpaceRequired);
                LOG.info("%s.setExportUploadManifest() - confirmed space for %d + %d bytes", this, currentUploadedSize, extraSpaceRequired);
            }

            return result;
        }
    }

    /**
     * Recursively sums the sizes of kept files under folder and deletes everything else. For
     * example, with validFiles holding a 500-byte a.mp4, a folder containing a.mp4, a 200-byte
     * b.tmp and an empty subfolder returns 500. b.tmp is deleted with recordUploadSpaceUsed(-200),
     * and the subfolder is removed.
     */
    private long getTotalFileSizeWithCleanup(File folder, HashSet<File> validFiles) throws VdsResponseException {
        long totalSize = 0;
        long dirSize;

        // find the total size of all files in this tree, and delete extraneous files and directories
        for (File file : IoUtil.listDir(folder)) {
            if (file.isDirectory()) {
                // A subdirectory whose kept total is 0 is deleted whole after its own cleanup
                // pass.
                if ((dirSize = getTotalFileSizeWithCleanup(file, validFiles)) > 0) {
                    totalSize += dirSize;
                } else {
                    // no data in dir - delete it
                    LOG.info("%s.cleanupUnusedFilesAndSubdirs() - deleting dir %s", this, file);
                    IoUtil.deleteDir(file);
                }
            } else {
                long fileSize = file.length();
                // A listed file of length 0 is treated as stray and deleted.
                if (validFiles.contains(file) && fileSize >  0) {
                    // file has data - add to totals
                    totalSize += fileSize;
                } else {
                    // not a valid file - delete it
                    LOG.info("%s.cleanupUnusedFilesAndSubdirs() - deleting file %s", this, file);
                    if (!IoUtil.deleteFile(file)) {
                        throw new VdsResponseException(VdsResponse.error(VdsExportHandler.VdsResponseCode.ERR, "Cannot delete vdsVideo file"));
                    }
                    // The deleted file's bytes are reported as negative usage, so the space
                    // accounting shrinks with the folder.
                    recordUploadSpaceUsed(-fileSize);
                }
            }
        }
        return totalSize;
    }

    /**
     * Appends one block of bytes to a file. The given offset must equal the file's current length,
     * so blocks must arrive in order with no gaps or overlaps.
     */
    public void uploadExportBytes(String relativePath, long offset, byte[] bytes) throws VdsResponseException {
        try (Mutex.MutexLock lock = mutex.lock()) {

            checkStateForFileUpload("uploadExportBytes");

            File folder = prepareUploadFolder("uploadExportBytes");
            File file = resolveUploadFile(folder, relativePath);

            // check offset vs existing length, optionally start from scratch
            long length = file.exists() ? file.length() : 0;
            // For example, a 2048-byte file accepts a block only at offset 2048. Any other offset
            // is refused with a fail response.
            if (length != offset) {
                throw new VdsResponseException(VdsResponse.fail(VdsExportHandler.VdsResponseCode.ERR,
                        "Existing file length (" + length + ") does not match given offset (" + offset + ")"));
            }

            if (offset == 0 && length > 0) {
                if (!IoUtil.deleteFile(file)) {
                    throw new VdsResponseException(VdsResponse.fail(VdsExportHandler.VdsResponseCode.ERR, "Cannot delete vdsVideo file"));
                }
                recordUploadSpaceUsed(-length);
            }
            LOG.info("%s.uploadExportBytes() - %d bytes of %s, length so far=%d", this, bytes.length, file.getPath(), length);

            // reserve upload space
            reserveUploadSpace(bytes.length);
            // The space for the block is reserved for the duration of the write and released in
            // the finally block. Usage is recorded only after the write succeeds.
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file, true);
                fos.write(bytes);
                recordUploadSpaceUsed(bytes.length);
            } catch (IOException iox) {
                throw new VdsResponseException(VdsResponse.error(VdsExportHandler.VdsResponseCode.ERR, "Append failed"));
            } finally {
                // Runs after a failed write too, so the reservation is always released once it has
                // been made.
                IoUtil.close(fos);

                // restore upload space
                unreserveUploadSpace(bytes.length);
            }
        }
    }

    /**
     * Streams data into the file so that it grows from offset to size, and returns a CRC32 digest
     * of the whole file. An optional digest of the first offset bytes is checked against the file
     * on disk, and a mismatch deletes the file and asks the site to retry from scratch.
     */
    public Digest uploadExportFile(String relativePath, long offset, long size, Digest digestSoFar, InputStream data) throws VdsResponseException {
        try (Mutex.MutexLock lock = mutex.lock()) {

            checkStateForFileUpload("uploadExportFile");

            // Stays 0 until the reservation succeeds. The finally block uses it to decide whether
            // to account for the write and release space.
            long reservedSpace = 0;

            FileOutputStream fs = null;
            CrcComputingOutputStream os = null;
            File file = null;

            // Tracks the file length that usage has already been recorded for, so the finally
            // block records only growth beyond it.
            long currentLengthOnDisk = 0;
            CloneableCRC32 startingCrc = null;
            try {
                File folder = prepareUploadFolder("uploadExportFile");
                file = resolveUploadFile(folder, relativePath);

                // check offset vs existing length, optionally start from scratch
                currentLengthOnDisk = file.exists() ? file.length() : 0;
                // A file shorter than the offset means earlier data never arrived. The site is
                // told to retry, presumably from a lower offset.
                if (currentLengthOnDisk < offset) {
                    // we haven't received enough data from site yet
                    throw new VdsResponseException(VdsResponse.retry("Existing file length (" + currentLengthOnDisk
                            + ") does not match given offset (" + offset + ")"));
                }
                LOG.info("%s.uploadExportFile() - %d bytes of %s, length so far=%d%s (local %d)", this, size - offset, file.getPath(), offset, digestSoFar == null ? "" : "(+crc)", currentLengthOnDisk);

                // The checkpoints persist across calls, so a resumed upload can reuse the CRC
                // computed for its prefix.
                CRC32Checkpoints crcCheckpoints = getCachedChecksumsForFile(file);
                if (offset > 0) {
                    // scan existing file to get starting crc value
                    startingCrc = crcCheckpoints.getCachedCrc(offset);
                    // On a cache miss, the first offset bytes are read through a
                    // CrcComputingInputStream tied to the same checkpoints. This is expected to
                    // store the CRC at offset, which the assert checks.
                    if (startingCrc == null) {
                        try (CrcComputingInputStream cis = new CrcComputingInputStream(new FileInputStream(file), crcCheckpoints)) {
                            cis.skip(offset);
                        }
                        startingCrc = crcCheckpoints.getCachedCrc(offset);
                        assert startingCrc != null;
                    }

                    // check existing digest matches
                    if (digestSoFar != null) {
                        // The site's digest holds the CRC32 as an unsigned 32-bit integer in the
                        // first four bytes of its digest array.
                        long computedCrc = startingCrc.getValue();
                        long expectedCrc = DataUtil.getUnsignedInt(digestSoFar.digest, 0);
                        if (expectedCrc != computedCrc) {
                            // change to incorrect digest; start again from scratch

                            LOG.info("Incorrect checksum for first %d bytes of %s, computed %08x, client sent %08x.  Deleting file.",
                                    offset, file.getPath(), computedCrc, expectedCrc);
                            // The checkpoints describe the contents being deleted, so they are
                            // dropped together with the file.
                            crcCheckpoints.clear();
                            IoUtil.deleteFile(file);
                            throw new VdsResponseException(VdsResponse.retry("Incorrect checksum for file " + file.getPath()));
                        }
                    }
                }

                // The write is skipped only when a prefix CRC is known and the file is already
                // exactly size bytes. For example, offset = size = disk length = 4000 leaves os
                // null, drains the request, and returns the cached CRC.
                if (startingCrc == null || offset != size || offset != currentLengthOnDisk) {
                    // not already complete and checksum'd - need to write out full file
                    try {
                        os = new CrcComputingOutputStream(fs = new FileOutputStream(file, true),
                                startingCrc, offset, crcCheckpoints);
                    } catch (IOException iox) {
                        LOG.info("Failed to open VdsSiteExport %s: %s", file, iox.getMessage());
                        throw new VdsResponseException(VdsResponse.error("Cannot open vdsVideo file"));
                    }
                    // If the file is longer than offset, for example 1500 bytes on disk at offset
                    // 1000, it is cut back to 1000. Usage is reduced by 500, and the tracked
                    // length becomes 1000.
                    if (offset != currentLengthOnDisk) {
                        // discard data after offset
                        FileChannel channel = fs.getChannel();
                        try {
                            channel.truncate(offset);
                            // assume the worst - file has been truncated to new length (client has to guarantee this)
                            recordUploadSpaceUsed(offset - currentLengthOnDisk);
                            currentLengthOnDisk = offset;
                        } catch (IOException e) {
                            LOG.info("Failed to truncate VdsSiteExport %s: %s", file, e.getMessage());
                            throw new VdsResponseException(VdsResponse.error("Cannot truncate vdsVideo file"));
                        }
                    }
                }

                // reserve upload space
                reserveUploadSpace(size - offset);
                // For example, offset 1000 and size 4000 reserve 3000 bytes. The finally block
                // releases them whatever the outcome.
                reservedSpace = size - offset;

                // Resets the shared progress before the copy, presumably clearing any pause left
                // by an earlier requestDelete.
                cancelUploadProgressObject.restart();

                // The copy runs as an UPLOADING action. This lets checkStateForFileUpload abort it
                // through the recorded stream and thread, and lets requestDelete pause its
                // progress.
                try (AsyncActionMutexUnlock aau = new AsyncActionMutexUnlock(AsyncAction.UPLOADING, data)) {
                    // do actual copy from request to file.
                    IoUtil.copyInputStreamToOutputStream(data,
                            os == null ? NullOutputStream.INSTANCE : os, 4096, cancelUploadProgressObject);

                    // check we have the whole file
                    long newLengthOnDisk = file.exists() ? file.length() : 0;
                    // After the copy, the file must be exactly the declared size. Otherwise the
                    // site is told to retry, and the next call resumes from the file's actual
                    // length.
                    if (newLengthOnDisk != size) {
                        LOG.error("Wrong file length after upload; expected length %d; actual length %d", size, newLengthOnDisk);
                        throw new VdsResponseException(VdsResponse.retry("Length check failed after upload"));
                    }

                    // generate digest for the complete file, ready to return
                    long fullFileCrc = os != null ? os.getCrc() : startingCrc.getValue();
                    // The digest is the 32-bit CRC written as four bytes, in the same layout that
                    // is read from digestSoFar.
                    return new Digest(Digest.DigestType.CRC32, DataUtil.writeUnsignedInt(fullFileCrc));
                }

            } catch (IOException | AsyncActionAlreadyInProgress iox) {
                LOG.error("Error writing uploaded file %s: %s", file, iox.getMessage());
                throw new VdsResponseException(VdsResponse.error("Write uploaded file failed"));
            } finally {
                // The output stream is closed before the final length is measured, so buffered
                // bytes are counted.
                IoUtil.close(os);
                // Partial growth is recorded even when the upload failed, so usage matches what is
                // on disk.
                if (reservedSpace > 0) {
                    long newLengthOnDisk = file.exists() ? file.length() : 0;
                    if (newLengthOnDisk > currentLengthOnDisk) {
                        recordUploadSpaceUsed(newLengthOnDisk - currentLengthOnDisk);
                    }

                    // restore upload space
                    if (reservedSpace > 0) {
                        unreserveUploadSpace(reservedSpace);
                    }
                }
            }
        }
    }

    /**
     * Resolves relativePath under folder and refuses any path whose canonical form falls outside
     * it. For example, under /u/x, "a/b.mp4" is accepted, while "../y" resolves to /u/y and is
     * refused.
     */
    private File resolveUploadFile(File folder, String relativePath) throws VdsResponseException {
        File file = new File(folder, relativePath);
        try {
            // The trailing separator stops a sibling such as /u/x2 from passing the prefix check
            // for /u/x.
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new VdsResponseException(VdsResponse.fail(VdsExportHandler.VdsResponseCode.ERR,
                        "Invalid upload file path"));
            }
        } catch (IOException e) {
            throw new VdsResponseException(VdsResponse.fail(VdsExportHandler.VdsResponseCode.ERR,
                    "Invalid upload file path"));
        }
        return file;
    }

    /**
     * Returns the CRC checkpoints for a file, creating them on the first request. When the shared
     * cache is over its limit, the least recently accessed file's checkpoints are evicted.
     */
    private CRC32Checkpoints getCachedChecksumsForFile(File file) {
        CRC32Checkpoints result;
        synchronized(crcCheckpoints) {
            CRC32Checkpoints checkpoints = crcCheckpoints.get(file);
            if (checkpoints == null) {
                // Because the map is access-ordered, the iterator's first key is the least
                // recently used file. Only one entry is removed per new file.
                if (crcCheckpoints.size() > MAX_CACHED_CHECKPOINTS) {
                    Iterator<File> iterator = crcCheckpoints.keySet().iterator();
                    if (iterator.hasNext()) {
                        File oldestReferencedFile = iterator.next();
                        crcCheckpoints.remove(oldestReferencedFile);
                    }
                }
                checkpoints = new CRC32Checkpoints();
                crcCheckpoints.put(file, checkpoints);
            }
            result = checkpoints;
        }
        return result;
    }

    /**
     * Applies a progress report from the site. A site PROCESSING report maps to EXPORTING and
     * UPLOADING maps to UPLOADING, and both record percentComplete. ERR and unknown site states
     * leave the job unchanged, and a cancelled job gets a cancelled response.
     */
    public void exportJobUpdated(VdsSiteTaskState state, int percentComplete, String siteExportSignature)
            throws VdsResponseException {
        try (Mutex.MutexLock lock = mutex.lock()) {

            switch (getState()) {
                case CANCELLED:
                case CANCELLING:
                    // tell user the job was cancelled
                    LOG.info("%s.exportJobUpdated(%s) - rejected in state %s ", this, state, getState());
                    throw new VdsResponseException(VdsResponse.cancelled("Job was cancelled by user"));
                case FAILED:
                case QUEUED:
                case EXPORTING:
                case UPLOADING:
                    VdsSiteExport.VdsSiteExportState newState;

                    // Only the first signature reported is kept. Later reports never replace it.
                    if (export.getSiteExportSignature() == null) {
                        export.setSiteExportSignature(siteExportSignature);
                    }
                    switch (state) {
                        case PROCESSING:
                            newState = VdsSiteExport.VdsSiteExportState.EXPORTING;
                            break;
                        case UPLOADING:
                            newState = VdsSiteExport.VdsSiteExportState.UPLOADING;
                            break;
                        case ERR:
                            LOG.info("%s.exportJobUpdated(%s) - ignoring site state in state %s", this, state, getState());
                            return;
                        default:
                            LOG.info("%s.exportJobUpdated(%s) - unknown site state in state %s", this, state, getState());
                            return;
                    }

                    // A FAILED job can change state only if tryResurrectFailedExport allows it.
                    // Otherwise the site is told that the job was cancelled.
                    if (getState() != newState) {
                        if (getState() == VdsSiteExport.VdsSiteExportState.FAILED) {
                            if (!tryResurrectFailedExport()) {
                                LOG.info("%s.exportJobUpdated(%s) - cannot resurrect job", this, state, getState());
                                throw new VdsResponseException(VdsResponse.cancelled("Job creation failed " + export.getStatusMessage()));
                            } else {
                                LOG.info("%s.exportJobUpdated(%s) - resurrecting FAILED job to state %s", this, state, newState);
                            }
                        } else {
                            LOG.info("%s.exportJobUpdated(%s) - state %s <- %s", this, state, newState, getState());
                        }
                    }
                    recordRunningJobState(newState, percentComplete);
                    break;
                default:
                    LOG.info("%s.exportJobUpdated(%s) - ignored in state %s ", this, state, getState());
                    return;
            }
        }
    }

    /**
     * Default policy for exportJobUpdated, which lets any FAILED job return to a running state.
     * Subclasses can refuse.
     */
    protected boolean tryResurrectFailedExport() {
        return true;
    }

    /**
     * Called when the site has finished sending data. EXPORTING and UPLOADING jobs go to
     * post-processing, or straight to COMPLETE when none is required. Completed or failed jobs
     * return normally, and other states throw.
     */
    public void exportUploadComplete() throws VdsResponseException {
        try (Mutex.MutexLock lock = mutex.lock()) {
            switch (getState()) {
                case CANCELLED:
                case CANCELLING:
                    // tell user the job was cancelled
                    LOG.info("%s.exportUploadComplete() - returning cancelled in state %s", this, getState());
                    throw new VdsResponseException(VdsResponse.cancelled("Job was cancelled by user"));
                // These states return normally, so repeated completion notices from the site are
                // harmless.
                case COMPLETE:
                case FAILED:
                case UPLOADED:
                case PROCESSING:
                    // tell site export is already complete
                    LOG.info("%s.exportUploadComplete() - ignoring message in state %s", this, getState());
                    break;
                case EXPORTING:
                case UPLOADING:
                    // check if currently processing
                    if (actionInProgress != AsyncAction.NONE) {
                        LOG.info("%s.exportUploadComplete() - cannot complete during action %s", this, actionInProgress);
                        throw new VdsResponseException(
                                VdsResponse.error("Cannot complete export while " + actionInProgress));
                    }

                    // enqueueForPostUploadProcessing marks the export UPLOADED and leaves the
                    // actual work to the scheduled performPostUploadProcessing.
                    if (requiresPostUploadProcessing()) {
                        enqueueForPostUploadProcessing();
                    } else {
                        recordExportProcessingComplete();
                    }
                    break;
                default:
                    LOG.info("%s.exportUploadComplete() - returning error in state %s", this, getState());
                    throw new VdsResponseException(VdsResponse.fail("Cannot complete upload while in state " + getState()));
            }
        }
    }

    /**
     * Records a failure unless the job is already in an end state, so a late failure cannot
     * overwrite a completed or cancelled job.
     */
    public void exportFailed(ExportFailReason failureCode, String errorMessage) {
        try (Mutex.MutexLock lock = mutex.lock()) {
            if (!getState().isEndState()) {
                // record failure
                LOG.info("%s.exportFailed() - failing in state %s: %s:%s",
                        this, getState(), failureCode, errorMessage);
                recordExportFailed(failureCode, errorMessage);
            } else {
                LOG.info("%s.exportFailed() - ignored failure in state %s: %s:%s",
                        this, getState(), failureCode, errorMessage);
            }
        }
    }

    /**
     * Only a FAILED job returns to QUEUED. Any other state ignores the notice.
     */
    public void exportRetried() {
        try (Mutex.MutexLock lock = mutex.lock()) {
            if (getState() == VdsSiteExport.VdsSiteExportState.FAILED) {
                LOG.info("%s.exportRetried() - retrying export in state %s", this, getState());
                recordSiteExportRetried();
            } else {
                LOG.info("%s.exportRetried() - ignoring retry in state %s", this, getState());
            }
        }
    }

    /**
     * Reconciles the local job with the status reported by the site. Depending on the pair of
     * states, it reschedules the pending site interaction, completes, fails, resurrects or ignores
     * the job.
     */
    public void synchronizeWithSiteStatus(VdsSiteController site, VdsSyncHandler.VdsExportSyncJobStatus statusRecord) {
        // The site account is updated before the validity check and outside the mutex, so even a
        // skipped job is rebound to the site's current account.
        export.setSite(site.getAccount());
        if (!isValid()) {
            LOG.info("Cannot synchronise export %s: unknown type %s", export.getLoggableId(), export.getExportProfileType());
            return;
        }
        // A missing status record is treated as the site having deleted the export.
        ExportJob.WebStreamStatus statusAtSite = statusRecord == null ? ExportJob.WebStreamStatus.DELETED : statusRecord.status;
        String siteSignature = statusRecord == null ? null : statusRecord.siteSignature;
        try (Mutex.MutexLock lock = mutex.lock()) {
            switch(statusAtSite) {
                case DELETED:
                    // A job still waiting to create, retry or cancel at the site is simply
                    // rescheduled. The pending interaction settles it.
                    if (getState() == VdsSiteExport.VdsSiteExportState.NEW ||
                        getState() == VdsSiteExport.VdsSiteExportState.RETRYING ||
                        getState() == VdsSiteExport.VdsSiteExportState.CANCELLING) {
                        LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - scheduling site interaction",
                                this, siteSignature, statusAtSite, getState());
                        siteExportManager.scheduleSiteInteraction(this);
                        break;
                    }
                    // The site has dropped a job it was running, so a running job fails with
                    // reason DELETED.
                    if (!getState().isEndState()) {
                        LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - killing export",
                                this, siteSignature, statusAtSite, getState());
                        exportFailed(ExportFailReason.DELETED, "Export cancelled at site");
                    } else {
                        LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - ignored as job is complete",
                                this, siteSignature, statusAtSite, getState());
                    }
                    break;
                case ERROR:
                    // A NEW job is not rescheduled on a site error, unlike with DELETED, so it
                    // fails below.
                    if (getState() == VdsSiteExport.VdsSiteExportState.RETRYING ||
                        getState() == VdsSiteExport.VdsSiteExportState.CANCELLING) {
                        LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - schedule site interaction",
                                this, siteSignature, statusAtSite, getState());
                        siteExportManager.scheduleSiteInteraction(this);
                        break;
                    }
                    if (!getState().isEndState()) {
                        LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - killing export",
                                this, siteSignature, statusAtSite, getState());
                        exportFailed(ExportFailReason.OTHER, "Export failed");
                    } else if (getState() != VdsSiteExport.VdsSiteExportState.FAILED) {
                        LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - ignored as job is complete",
                                this, siteSignature, statusAtSite, getState());
                    }
                    break;
                // A finished export at the site completes an UPLOADING job. In the other running
                // states, reaching READY means the two sides are out of step, and the job fails.
                case READY:
                    switch (getState()) {
                        // normal states
                        case UPLOADING:
                            LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - completing export job",
                                    this, siteSignature, statusAtSite, getState());
                            exportUploadComplete();
                            break;
                        case CANCELLING:
                            LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - initiating site interaction",
                                    this, siteSignature, statusAtSite, getState());
                            siteExportManager.scheduleSiteInteraction(this);
                            break;
                        // end states
                        case FAILED:
                        case CANCELLED:
                        case COMPLETE:
                        case PROCESSING:
                        case UPLOADED:
                            break;
                        // synchronisation error
                        default:
                            LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - synchronization error %s",
                                    this, siteSignature, statusAtSite, getState(), actionInProgress);
                            exportFailed(ExportFailReason.OTHER, "Synchronization error with site");
                            break;
                    }
                    break;
                // OTHER is treated as the site still running the export. For example, a NEW job
                // with this status is recorded as created, using the site's signature.
                case OTHER:
                    switch (getState()) {
                        case CANCELLING:
                            LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - initiating cancel at site",
                                    this, siteSignature, statusAtSite, getState());
                            siteExportManager.scheduleSiteInteraction(this);
                            break;
                        case RETRYING:
                            LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - retry worked",
                                    this, siteSignature, statusAtSite, getState());
                            recordSiteExportRetried();
                            break;
                        case NEW:
                            LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - marking job as created",
                                    this, siteSignature, statusAtSite, getState());
                            // Builds a create result holding only the site signature, the same
                            // data a successful create request would supply.
                            VdsClientJobExportResult result = new VdsClientJobExportResult();
                            result.exportSignature = siteSignature;
                            try {
                                recordSiteExportCreated(result);
                            } catch (IOException e) {
                                LOG.error("Export job %s: resync failed: %s", export.getLoggableId(), e.getMessage());
                                exportFailed(ExportFailReason.OTHER, e.getMessage());
                            }
                            break;
                        case FAILED:
                            LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - resurrect failed job",
                                    this, siteSignature, statusAtSite, getState());
                            // A FAILED job that the site still runs is resurrected to EXPORTING at
                            // 0% without consulting tryResurrectFailedExport.
                            recordRunningJobState(VdsSiteExport.VdsSiteExportState.EXPORTING, 0);
                            break;
                        default:
                            LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - ignoring running",
                                    this, siteSignature, statusAtSite, getState());
                            break;
                    }
                    break;
                default:
                    LOG.info("%s.synchronizeWithSiteStatus() - site export %s:%s in state %s - ignored unexpected state",
                            this, siteSignature, statusAtSite, getState());
                    break;
            }
        } catch (VdsResponseException e) {
            // The VdsResponseException that exportUploadComplete throws is logged only, because
            // there is no site request to answer during synchronization.
            LOG.info("Synchronisation for export %s failed: %s", export.getLoggableId(), e.getMessage());
        }
    }


    /**
     * Marks the export UPLOADED at 100% and schedules the post-processing pass. It saves through
     * logic directly rather than through saveExport.
     */
    private void enqueueForPostUploadProcessing() {
        LOG.info("%s.enqueueForPostUploadProcessing()", this);
        export.setState(VdsSiteExport.VdsSiteExportState.UPLOADED);
        export.setPercentProcessed(100);
        export.setExportFailCode(null);
        export.setStatusMessage(null);
        logic.updateVdsSiteExport(export);

        siteExportManager.schedulePostProcessing(this);
    }

    /**
     * Runs the scheduled post-processing. An UPLOADED job moves to PROCESSING, and an already
     * PROCESSING job is processed again. The subclass work runs with the mutex released, and the
     * job completes only if it is still PROCESSING afterwards.
     */
    void performPostUploadProcessing() {
        try (final Mutex.MutexLock lock = mutex.lock()) {
            LOG.info("%s.performPostUploadProcessing() - started post processing in state %s", this, getState());
            if (getState() == VdsSiteExport.VdsSiteExportState.UPLOADED) {
                export.setState(VdsSiteExport.VdsSiteExportState.PROCESSING);
                saveExport();
            }
            // Any other state here, such as a job cancelled before the pass began, abandons the
            // pass.
            if (getState() != VdsSiteExport.VdsSiteExportState.PROCESSING) {
                LOG.info("%s.performPostUploadProcessing() - abandoned post processing in state %s", this, getState());
                return;
            }
            try {
                // call override to do actual processing
                try (final AsyncActionMutexUnlock aau = new AsyncActionMutexUnlock(
                        AsyncAction.POSTPROCESSING, null)) {
                    doPostUploadProcessing();
                }
                LOG.info("%s.performPostUploadProcessing() - completed post processing in state %s", this, getState());
                // The state may have changed while the mutex was released, for example by a
                // cancel, so completion is recorded only if the job is still PROCESSING.
                if (getState() == VdsSiteExport.VdsSiteExportState.PROCESSING) {
                    recordExportProcessingComplete();
                }
            } catch (InterruptedException e) {
                // An interrupted pass leaves the job in PROCESSING, to be handled again later.
                return;
            } catch (Throwable e) {
                // During manager shutdown, errors are not recorded as failures. The job stays in
                // PROCESSING.
                if (!siteExportManager.isShutdown()) {
                    if (getState() == VdsSiteExport.VdsSiteExportState.PROCESSING) {
                        LOG.error(e, "Error post processing export %s: %s", export.getLoggableId(), e.getMessage());

                        ExportFailReason fail = ExportFailReason.ERROR_IN_PROCESS;
                        // Post-processing exceptions carry their own failure reason. Any other
                        // throwable is recorded as ERROR_IN_PROCESS.
                        if (e instanceof VdsExportPostProcessingException) {
                            fail = ((VdsExportPostProcessingException)e).getExportFail();
                        }
                        recordExportFailed(fail, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Hook with no default behavior. Nothing shown here calls it.
     */
    public void cleanUpIncompletePostUploadProcessing() {
        // override if required
    }

    /**
     * Runs with the controller mutex released. Throwing VdsExportPostProcessingException fails the
     * export with that exception's reason.
     */
    protected void doPostUploadProcessing() throws InterruptedException, VdsExportPostProcessingException {
        // override to do the actual processing
    }

    /**
     * May return null when no folder is allocated. prepareUploadFolder rejects that case, and
     * recordExportCancelled skips cleanup.
     */
    protected abstract File getUploadFolder() throws VdsResponseException;

    /**
     * Returns the upload folder only when it exists as a directory. Each failure mode produces a
     * different response: a missing folder or a file in its place gets a fail, and a missing
     * parent gets an error.
     */
    protected File prepareUploadFolder(String method) throws VdsResponseException {
        File dir = getUploadFolder();
        if (dir == null) {
            LOG.info("%s.%s - upload folder not allocated in state %s", this, method, getState());
            throw new VdsResponseException(VdsResponse.fail("No folder allocated for upload"));
        }
        if (!dir.isDirectory()) {
            if (!dir.exists()) {
                // A missing folder under an existing parent is reported as missing. A missing
                // parent as well is reported as inaccessible.
                if (dir.getParentFile().exists()) {
                    LOG.info("%s.%s - upload folder %s missing in state %s", this, method, dir, getState());
                    throw new VdsResponseException(
                            VdsResponse.fail("Upload folder '" + dir + "' is missing"));
                } else {
                    LOG.info("%s.%s - upload folder %s and parent missing in state %s", this, method, dir, getState());
                    throw new VdsResponseException(
                            VdsResponse.error("Upload folder '" + dir + "' and parent folder are inaccesible"));
                }
            } else if (dir.isFile()) {
                LOG.info("%s.%s - upload folder %s blocked by file in state %s", this, method, dir, getState());
                throw new VdsResponseException(
                        VdsResponse.fail("File blocking webstream folder '" + dir + "'"));
            } else {
                LOG.info("%s.%s - upload folder %s inaccessible by file in state %s", this, method, dir, getState());
                throw new VdsResponseException(
                        VdsResponse.fail("Cannot access upload folder '" + dir + "'"));
            }
        }
        return dir;
    }

    /**
     * Receives signed byte deltas: positive for data written, negative for data deleted or
     * truncated. The default does nothing.
     */
    protected void recordUploadSpaceUsed(long bytes) throws VdsResponseException {
        // override if necessary
    }

    /**
     * Called before data is written. An override can throw to refuse an upload that would not fit.
     * Every caller releases the amount again with unreserveUploadSpace.
     */
    protected void reserveUploadSpace(long bytes) throws VdsResponseException {
        // override if necessary
    }

    protected void unreserveUploadSpace(long bytes) throws VdsResponseException {
        // override if necessary
    }

    /**
     * When this returns false, exportUploadComplete completes the job at once instead of
     * scheduling post-processing.
     */
    protected boolean requiresPostUploadProcessing() {
        return true;
    }

    // override these following methods as necessary

    protected abstract VdsClientEventResponse submitVdsClientRequest(VdsClientSession session);

    /**
     * Decides whether a NEW job survives an offline site, and whether a failed site retry may fall
     * back to a fresh create.
     */
    protected abstract boolean supportsOfflineCreation();

    /**
     * When this returns false, a successful create completes the job immediately instead of moving
     * it to QUEUED.
     */
    protected abstract boolean shouldWaitForSiteUpload();

    /**
     * Returns null when no site account is bound. getValidClientSession then receives a null site
     * id.
     */
    protected Long getSiteId() {
        return export.getSite() == null ? null : export.getSite().getId();
    }

    protected String getSiteName() {
        return export.getSite() == null ? null : export.getSite().getName();
    }

    /**
     * Unlike getSiteId, this refuses with a fail response when no account is bound.
     */
    protected VdsSiteAccount getSiteAccount() throws VdsResponseException {
        if (export.getSite() == null) {
            throw new VdsResponseException(VdsResponse.fail(VdsExportHandler.VdsResponseCode.ERR, "No VdsSiteAccount for this export"));
        }
        return export.getSite();
    }

    /**
     * Returns null when there is no site or basestation. Otherwise it finds or creates the
     * location in its own database context and commits before returning.
     */
    protected AuditLocation getSiteAuditLocation() {
        VdsSiteAccount site = export.getSite();
        if (site == null) {
            return null;
        }
        Basestation basestation = site.getBasestation();
        if (basestation == null) {
            return null;
        }
        AuditLocation location = null;
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            location = ctxt.db.auditLocation.findOrCreate(basestation, AuditLocationType.Unknown, null, null);
            ctxt.commit();
        }
        return location;
    }

    /**
     * Never returns null for a bound site with a name: "?" without a site, the identifier when the
     * name is null, otherwise the name.
     */
    protected String safeGetSiteName() {
        if (export.getSite() == null) {
            return "?";
        } else if (export.getSite().getName() == null) {
            return export.getSite().getIdentifier();
        } else {
            return export.getSite().getName();
        }
    }

    /**
     * Creates the per-export temp directory on demand. mkdir creates only the last level, so the
     * temp root must already exist.
     */
    protected File getExportTempDir() throws IOException {
        File rootDir = getExportTempDirPath();
        if (!rootDir.exists() && !rootDir.mkdir()) {
            throw new IOException("Failed to create upload directory " + rootDir);
        }
        return rootDir;
    }

    /**
     * Called by every terminal record method, so the temp directory lives only while the job runs.
     */
    protected void deleteExportTempDirIfExists() {
        File rootDir = getExportTempDirPath();

        if (rootDir.exists()) {
            IoUtil.deleteDir(rootDir);
        }
    }

    /**
     * The directory is named after the export's signature, inside the temp root that logic
     * provides.
     */
    private File getExportTempDirPath() {
        return new File(logic.getVdsExportTempDir(), export.getSignature());
    }

    /**
     * Called at the end of every async action, so that a delete requested meanwhile, which could
     * not be scheduled then, is scheduled now.
     */
    private void checkForCancellationDuringAsyncAction() {
        if (getState() == VdsSiteExport.VdsSiteExportState.CANCELLING) {
            siteExportManager.scheduleSiteInteraction(this);
        }
    }

    /**
     * Stores the site's signature and moves the job to QUEUED. If logic.vdsSiteExportInitiated
     * throws, the previous state is restored before rethrowing, while the new signature stays set.
     */
    protected void recordSiteExportCreated(VdsClientJobExportResult exportResult) throws IOException {
        export.setSiteExportSignature(exportResult.exportSignature);
        VdsSiteExport.VdsSiteExportState oldState = export.getState();
        try {
            export.setState(VdsSiteExport.VdsSiteExportState.QUEUED);

            logic.vdsSiteExportInitiated(export);
        } catch (IOException e) {
            export.setState(oldState);
            throw e;
        }
    }

    /**
     * Used after a successful retry at the site. The job returns to QUEUED at 0% with its failure
     * details cleared.
     */
    private void recordSiteExportRetried() {
        export.setState(VdsSiteExport.VdsSiteExportState.QUEUED);
        export.setPercentProcessed(0);
        export.setExportFailCode(null);
        export.setStatusMessage(null);
        saveExport();
    }

    /**
     * Marks the job CANCELLED, then deletes its uploaded data. Cleaning with an empty set deletes
     * every file and reports the freed space, then the folder itself is removed.
     */
    private void recordExportCancelled() {
        export.setState(VdsSiteExport.VdsSiteExportState.CANCELLED);
        export.setPercentProcessed(100);
        export.setExportFailCode(null);
        export.setStatusMessage(null);
        export.setCompletionTimeStamp(new Date());
        saveExport();

        // try to delete any in-progress upload
        try {
            // A cleanup failure is ignored. The cancellation has already been saved, and the temp
            // directory is still removed below.
            File folder = getUploadFolder();
            if (folder != null && folder.exists() && folder.isDirectory()) {
                HashSet<File> validFiles = new HashSet<>();
                getTotalFileSizeWithCleanup(folder, validFiles);
                IoUtil.deleteDir(folder);
            }
        } catch (VdsResponseException e) {
            // ignore things we cannot delete
        }
        deleteExportTempDirIfExists();
    }

    /**
     * Terminal success: 100%, no failure details, completion time set, and temp directory removed.
     */
    private void recordExportProcessingComplete() {
        LOG.info("%s.recordExportProcessingComplete()", this);

        export.setState(VdsSiteExport.VdsSiteExportState.COMPLETE);
        export.setPercentProcessed(100);
        export.setExportFailCode(null);
        export.setStatusMessage(null);
        export.setCompletionTimeStamp(new Date());
        saveExport();
        deleteExportTempDirIfExists();
    }

    /**
     * Terminal failure: the reason and message are kept for display, the completion time is set,
     * and the temp directory is removed.
     */
    private void recordExportFailed(ExportFailReason failureCode, String errorMessage) {
        export.setState(VdsSiteExport.VdsSiteExportState.FAILED);
        export.setPercentProcessed(100);
        export.setExportFailCode(failureCode);
        export.setStatusMessage(errorMessage);
        export.setCompletionTimeStamp(new Date());
        saveExport();
        deleteExportTempDirIfExists();
    }

    /**
     * Used for every non-terminal transition. It clears any earlier failure code and message,
     * which is how a resurrected job loses its FAILED details.
     */
    private void recordRunningJobState(VdsSiteExport.VdsSiteExportState state, int progress) {
        export.setState(state);
        export.setPercentProcessed(progress);
        export.setExportFailCode(null);
        export.setStatusMessage(null);
        saveExport();
    }

    /**
     * Persists the export, then removes it from the site manager once its state is no longer of
     * interest. For example, a terminal state would drop it from tracking.
     */
    protected void saveExport() {
        logic.updateVdsSiteExport(export);
        if (!export.getState().isInterestingState()) {
            logic.vdsLogic().getSiteManager().removeExport(export);
        }
    }

    /**
     * The persisted export is the only holder of the job's state, and the controller keeps no
     * separate copy.
     */
    protected VdsSiteExport.VdsSiteExportState getState() {
        return export.getState();
    }
}
