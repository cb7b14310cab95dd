/*
 * Holds a fixed list of local export runners built at construction, normal runners first and
 * evidence-upload runners after them, so a runner index from the core selects a position in that
 * order. handleStartExport loads the job in a read-only context and starts it on the indexed
 * runner, relaying progress and completion messages tagged with that index. handleCancelExport
 * cancels whatever job occupies the same slot, and shutdown stops every runner.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.export.ExportJobCategory;
import com.albenex.pss.manager.logic.export.ExportJobMetrics;
import com.albenex.pss.manager.logic.export.ExportJobRunProgressListener;
import com.albenex.pss.manager.logic.export.LocalExportJobRunner;
import com.albenex.pss.manager.logic.grid.dto.ExportMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.ArrayList;

/**
 * Runs export jobs on local runners of a worker and reports their progress over the websocket.
 */
public class WorkerExportRunnerManager
{
    /**
     * Index order example: with exportRunners 2 and ccUploadRunners 1, indices 0 and 1 are NORMAL
     * and index 2 is EVIDENCE_UPLOAD.
     */
    private ArrayList<LocalExportJobRunner> runners = new ArrayList<>();
    private Logic logic;
    private GridWorkerWebSocket workerWebSocket;
    
    public WorkerExportRunnerManager(Logic logic,
                                     GridWorkerWebSocket workerWebSocket,
                                     int exportRunners,
                                     int ccUploadRunners)
    {
        this.logic = logic;
        this.workerWebSocket = workerWebSocket;
        for (int i=0; i<exportRunners; ++i)
            runners.add(new LocalExportJobRunner(logic, ExportJobCategory.NORMAL, false));
        for (int i=0; i<ccUploadRunners; ++i)
            runners.add(new LocalExportJobRunner(logic, ExportJobCategory.EVIDENCE_UPLOAD, false));
    }

    /**
     * Counts both kinds of runner together.
     */
    public int getRunnerCount()
    {
        return runners.size();
    }

    public void shutdown()
    {
        for (LocalExportJobRunner runner : runners)
            runner.shutdown();
    }

    public void handleStartExport(ExportMsg msg)
    {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            // The job is loaded and runJob is called inside the read-only context, which is closed
            // when the try block exits; a missing job is a fatal Error.
            ExportJob job = ctxt.db.exportJobs.findForExecution(msg.exportId);
            if (job == null)
                throw new Error("Start export request for non-existent export " + msg.exportId);
            // Kept in a local so both listener callbacks report the slot the job was started on.
            int runnerIndex = msg.runnerIndex;
            // An index outside the list makes runners.get throw IndexOutOfBoundsException.
            runners.get(runnerIndex).runJob(job, new ExportJobRunProgressListener()
            {
                @Override
                public void jobProgress(String statusMessage, int progress)
                {
                    ExportMsg progressMsg = new ExportMsg();
                    progressMsg.runnerIndex = runnerIndex;
                    progressMsg.message = statusMessage;
                    progressMsg.progress = progress;
                    workerWebSocket.sendJson(GridMessageType.EXPORT_PROGRESS, progressMsg);
                }

                @Override
                public void jobComplete(ExportJobMetrics metrics)
                {
                    ExportMsg progressMsg = new ExportMsg();
                    progressMsg.runnerIndex = runnerIndex;
                    progressMsg.metrics = metrics;
                    // The finish message carries metrics only, with no status text or progress
                    // value.
                    workerWebSocket.sendJson(GridMessageType.EXPORT_FINISHED, progressMsg);
                }
            }); 
        }
    }

    /**
     * Apply a cancel request to the local runner given by the message's runner index.
     * 
     * @param msg
     */
    public void handleCancelExport(ExportMsg msg)
    {
        // Cancellation targets a slot rather than a job id, so it acts on whatever job that runner
        // currently holds.
        runners.get(msg.runnerIndex).cancelJob();
    }
}
