/*
 * Copies an ExportJob's state into an update request and sends it to the core, blocking until the
 * core answers through the base helper.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobReq;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobResp;
import com.albenex.pss.manager.model.ExportJob;

import java.util.stream.Collectors;

import org.hibernate.Hibernate;

/**
 * A worker can start an export in response to a core's request but it can't
 * update the database so it asks the core to do it. This class handles
 * that messaging.
 */

public class WorkerExportJobUpdater extends BaseBlockingWorkerHelper<UpdateExportJobResp>
{
    public WorkerExportJobUpdater(GridWorkerWebSocket clientSocket)
    {
        super(clientSocket);
    }

    public void updateExportJobOnCore(ExportJob job)
    {
        UpdateExportJobReq req = new UpdateExportJobReq();
        req.exportId = job.getId();
        req.state = job.getState();
        // The completion time is sent as its getTime() millisecond value, or null when it is
        // unset.
        req.completionTimestamp = (job.getJobCompletionTimeStamp() == null) ?
                null : job.getJobCompletionTimeStamp().getTime();
        // Upload files are cleared only when the job requires upload and its upload-file
        // collection is loaded and empty; isInitialized keeps an unloaded Hibernate collection
        // from being read here.
        req.clearUploadFiles = job.getRequiresUpload() && Hibernate.isInitialized(job.getUploadFiles()) && job.getUploadFiles().isEmpty();
        // A null list means the collection was not loaded, which differs from an empty list of
        // files.
        req.exportFiles = Hibernate.isInitialized(job.getExportFiles()) ?
                job.getExportFiles().stream().map(f -> f.getRelativePath()).collect(Collectors.toList()) :
                null;
        req.nonFilespaceDirName = job.getNonFilespaceDirName();
        req.errorMessage = job.getErrorMessage();
        req.errorStack = job.getErrorStack();
        req.url = job.getUrl();
        try
        {
            sendAndWaitForResponse(GridMessageType.UPDATE_EXPORT_REQ, req);
        }
        catch (BlockingRequestInterrupted e)
        {
            // An interrupt is turned into an Error, so callers of this method never handle a
            // checked exception.
            throw new Error("Unexpected interrupt while updating export job", e);
        }
    }
}
