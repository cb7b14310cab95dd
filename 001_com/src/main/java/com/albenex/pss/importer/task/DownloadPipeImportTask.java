package com.albenex.pss.importer.task;

import com.albenex.pss.importer.DownloadPipeHandler;
import com.albenex.pss.importer.PssRecoveryMetadataAdto;
import com.albenex.pss.importer.RecoveryImportProcessor;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.logic.grid.dto.ImportTaskMsg;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.file.Paths;

/**
 * Import task that runs one resource through the download pipe, or through recovery import when
 * recovery metadata is present.
 */
public class DownloadPipeImportTask implements ImportTask {

    private static final Log LOG = Log.makeLog();

    private final long id;
    private final ImportJob importJob;
    private final AuditSession auditSession;
    private final ResultHandler<DownloadPipeState> resultHandler;
    private final DownloadPipeResourceDetailsAdto details;
    /**
     * Set by run once the pipe has finished, whether it succeeded or failed.
     */
    private boolean finished;

    /**
     * Constructor.
     *
     * @param id            task id
     * @param importJob     the import job this task belongs to
     * @param auditSession  the audit session for this task
     * @param details       task details
     * @param resultHandler handler for result of this task
     */
    public DownloadPipeImportTask(long id, ImportJob importJob, AuditSession auditSession,
                                  DownloadPipeResourceDetailsAdto details,
                                  ResultHandler<DownloadPipeState> resultHandler) {
        this.id = id;
        this.importJob = importJob;
        this.auditSession = auditSession;
        this.details = details;
        this.resultHandler = resultHandler;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public ImportTaskCategory getCategory() {
        return ImportTaskCategory.PIPE;
    }

    @Override
    public ImportJob getJob() {
        return importJob;
    }

    @Override
    public ResultHandler<DownloadPipeState> getHandler() {
        return resultHandler;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    public String getDeviceId() {
        return details.deviceId;
    }

    public long getDeviceFileId() {
        return details.deviceFileId;
    }

    public PssFileType getFileType() {
        return details.fileType;
    }

    public MediaFileConversionInfo getConversionInfo() {
        return details.conversionInfo;
    }

    public long getSize() {
        return details.size;
    }

    public String getPath() {
        return details.path;
    }

    public String getFilename() {
        return details.filename;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    @Override
    public boolean isInZip() {
        return details.inZip;
    }

    @Override
    public String getZipPath() {
        return details.zipPath;
    }

    @Override
    public String getZipFilename() {
        return details.zipFilename;
    }

    public boolean isOriginal() {
        return details.original;
    }

    public boolean isRecovery() {
        return details.recoveryMetadata != null;
    }

    public PssRecoveryMetadataAdto getRecoveryMetadata() {
        return details.recoveryMetadata;
    }

    public AuditSession getAuditSession() {
        return auditSession;
    }

    public DownloadPipeResourceDetailsAdto getDetails() {
        return details;
    }

    /**
     * Is this task about a pointer to a file rather than an actual file?
     *
     * @return <code>true</code> it this is about a reference rather than a file itself
     */
    public boolean isReference() {
        return details.isReference;
    }

    /**
     * Is this task about an asset which might be made of multiple files?
     *
     * @return <code>true</code> if the asset could be associated with multiple files
     */
    public boolean isMultiFileAsset() {
        return details.isMultiFileAsset;
    }

    /**
     * If resource is a reference this is the path we're trying to recover from (if this has
     * been calculated).
     *
     * @return path to use for recovered file, or <code>null</code> if not yet set
     */
    public String getReferenceRecoveryPath() {
        // Normalises an empty path to null so callers test for null alone.
        return StringUtil.isEmpty(details.referenceRecoveryPath) ? null : details.referenceRecoveryPath;
    }

    /**
     * If resource is a reference this is the signature of the import job that this
     * may get recovered from (if this has been calculated).
     *
     * @return signature of job that contains recovered file, or <code>null</code> if not yet set
     */
    public String getReferenceRecoveryImportJobSignature() {
        return details.referenceRecoveryImportJobSignature;
    }

    /**
     * If resource is a reference this is the path of the file it is trying to recover.
     *
     * @return source path for recovery, or <code>null</code>
     */
    public String getReferenceSourcePath() {
        // Normalises an empty path to null so callers test for null alone.
        return StringUtil.isEmpty(details.referenceSourcePath) ? null : details.referenceSourcePath;
    }

    @Override
    public String toString() {
        return String.format("PIPE:{job=%s,id=%s,name=%s}", importJob.getSignature(), id, getFilename());
    }

    /**
     * Sends only the job id and the serialisable details to the grid worker; the job, handler and
     * audit session objects are not sent.
     */
    @Override
    public void sendStartMessage(GridWorkerController worker, int index) {
        ImportTaskMsg msg = new ImportTaskMsg();
        msg.category = ImportTaskCategory.PIPE;
        msg.runnerIndex = index;
        msg.jobId = getJob().getId();
        msg.pipeDetails = getDetails();
        worker.startImport(msg);
    }

    /**
     * Passes the remote worker's result state to the handler as a success; a remote failure must
     * already be carried in that state.
     */
    @Override
    public void handleTaskFinishedMessage(ImportResultMsg msg) {
        resultHandler.handle(AsyncResult.succeededResult(msg.state));
    }

    @Override
    public void run(Logic logic) {
        // Recovery tasks hand the result handler to the recovery processor, and this path never
        // sets the finished flag.
        if (isRecovery()) {
            RecoveryImportProcessor.process(logic, getJob(), getAuditSession(), getRecoveryMetadata(), Paths.get(getPath()), getFilename(), getHandler());
        } else {
            DownloadPipeHandler pipeHandler = logic.importLogic().newDownloadPipeHandler(this);
            try {
                DownloadPipeState state = pipeHandler.importMediaFile();
                // Finished is set before the handler runs, so the handler already sees the task as
                // finished.
                setFinished(true);
                resultHandler.handle(AsyncResult.succeededResult(state));
            } catch (Throwable e) {
                setFinished(true);
                resultHandler.handle(AsyncResult.failedResult(e));
            }
        }
    }

    /**
     * Returns true when nothing is left to clean up: there is no device file record, the stored
     * file is gone, or the delete worked. Returns false when the delete fails or throws.
     */
    @Override
    public boolean tryCleanupAbandonedTask(Logic logic) {
        DeviceFile file = logic.importLogic().getDeviceFile(isOriginal(), getDeviceFileId());
        if (file != null) {
            // The exclusive handle is closed by try-with-resources even when the delete throws.
            try (ExclusiveFileStoreFile fileStoreFile = logic.getExclusiveFileStoreFile(file)) {
                if (!fileStoreFile.exists() || fileStoreFile.tryDelete()) {
                    return true;
                }
                return false;
            } catch (Throwable e) {
                LOG.info("Unable to delete abandoned task file %s : %s", file.getName(), e.getMessage());
                return false;
            }

        }
        return true;
    }

    @Override
    public void interrupt(boolean shutdown) {
        // Nothing to do.
    }

}
