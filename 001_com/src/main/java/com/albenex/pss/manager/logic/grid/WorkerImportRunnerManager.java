/*
 * Keeps lists of local import runners for each task category, creating probe and pipe runners at
 * construction. handleStartTask dispatches on the category; each start method loads the job, and
 * for pipes the audit user, in a read-only context, builds the task with a result callback, and
 * runs it on the runner at the message's index within that category. The callback sends one
 * IMPORT_TASK_RESULT message carrying the category, the runner index and either an error text or
 * the result.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.task.DownloadPipeImportTask;
import com.albenex.pss.importer.task.FileProbeImportTask;
import com.albenex.pss.importer.task.ImportTaskCategory;
import com.albenex.pss.importer.task.LocalImportTaskRunner;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.logic.grid.dto.ImportTaskMsg;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs import tasks on local runners of a worker, grouped by task category, and reports results over the websocket.
 */
public class WorkerImportRunnerManager
{
    /**
     * Each list position is the runner index the core uses for that category.
     */
    private final HashMap<ImportTaskCategory, List<LocalImportTaskRunner>> runners = new HashMap<>();
    private final Logic logic;
    private final GridWorkerWebSocket workerWebSocket;

    public WorkerImportRunnerManager(Logic logic,
                                     GridWorkerWebSocket workerWebSocket,
                                     int importProbeRunners,
                                     int importPipeRunners)
    {
        this.logic = logic;
        this.workerWebSocket = workerWebSocket;
        createRunners(ImportTaskCategory.PROBE, importProbeRunners);
        createRunners(ImportTaskCategory.PIPE, importPipeRunners);
    }
    
    /**
     * Putting a new list replaces any runners already created for the category.
     */
    void createRunners(ImportTaskCategory category, int runnersCount)
    {
        runners.put(category, new ArrayList<>());
        for (var i=0; i<runnersCount; ++i)
        {
            runners.get(category).add(new LocalImportTaskRunner(logic, category, false));
        }
    }

    public int getRunnerCount()
    {
        return runners.size();
    }

    public void shutdown()
    {
        // Walks the enum values and stops every runner in each category's list.
        for (var category : ImportTaskCategory.values())
        {
            for (var runner : runners.get(category))
                 runner.shutdown();
        }
    }

    public void handleStartTask(ImportTaskMsg msg)
    {
        switch (msg.category)
        {
        case PROBE: startProbe(msg); break;
        case PIPE: startPipe(msg); break;
        // A category with no start method here is rejected with IllegalStateException.
        default:
            throw new IllegalStateException("Unknown category : " + msg.category);
        }
    }

    public void startProbe(ImportTaskMsg msg)
    {
        // Held in a final local so the result callback reports the slot the task was started on.
        final int runnerIndex = msg.runnerIndex;
        ImportJob job;
        // The job is loaded and the context closed before the task runs, so the task works with
        // the entity after its session has ended.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            job = ctxt.db.importJobs.get(msg.jobId);
        }
        FileProbeImportTask task = new FileProbeImportTask(0L, job, msg.probeDetails, res -> {
                ImportResultMsg resultMsg = new ImportResultMsg();
                resultMsg.category = ImportTaskCategory.PROBE;
                resultMsg.runnerIndex = runnerIndex;
                if (res.failed())
                    resultMsg.errorMessage = res.cause().getMessage() != null ? res.cause().getMessage() : res.cause().toString();
                else
                    resultMsg.conversionInfo = res.result();
                workerWebSocket.sendJson(GridMessageType.IMPORT_TASK_RESULT, resultMsg);
        });
        // An empty runnable is passed as the second argument; an index outside the list throws
        // IndexOutOfBoundsException.
        runners.get(ImportTaskCategory.PROBE).get(runnerIndex).runTask(task, () -> {});
    }

    public void startPipe(ImportTaskMsg msg) 
    {
        final int runnerIndex = msg.runnerIndex;
        ImportJob job;
        AuditSession auditSession;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            job = ctxt.db.importJobs.get(msg.jobId);
            // The audit user is found or created from the message's metadata, and the session
            // pairs it with the client details sent by the core.
            AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(msg.pipeDetails.auditSession.auditUserMetadata);
            auditSession = new AuditSession(auditUser, msg.pipeDetails.auditSession.client);
        }
        DownloadPipeImportTask task = new DownloadPipeImportTask(0L, job, auditSession, msg.pipeDetails, res -> {
                ImportResultMsg resultMsg = new ImportResultMsg();
                resultMsg.category = ImportTaskCategory.PIPE;
                resultMsg.runnerIndex = runnerIndex;
                if (res.failed())
                    resultMsg.errorMessage = res.cause().getMessage() != null ? res.cause().getMessage() : res.cause().toString();
                else
                    resultMsg.state = res.result();
                workerWebSocket.sendJson(GridMessageType.IMPORT_TASK_RESULT, resultMsg);
        });
        runners.get(ImportTaskCategory.PIPE).get(runnerIndex).runTask(task, () -> {});
    }
}
