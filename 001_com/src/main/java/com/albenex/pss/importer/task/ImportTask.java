package com.albenex.pss.importer.task;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * An ImportTask represents an import-related activity - either a probe or a pipe. The scheduler decides which task to run and on which
 * runner.
 */
public interface ImportTask {

    /**
     * Must stay unique across categories, since cancellation and running-state lookups use it
     * alone.
     */
    public long getId();

    public ImportTaskCategory getCategory();

    public ImportJob getJob();

    public boolean isFinished();

    public ResultHandler<?> getHandler();

    public boolean isInZip();

    public String getZipPath();

    public String getZipFilename();

    /**
     * Called when the task's runner has gone away; returning false makes the scheduler retry later
     * unless the task is already finished.
     */
    public boolean tryCleanupAbandonedTask( Logic logic );

    public void handleTaskFinishedMessage( ImportResultMsg msg );

    public void sendStartMessage( GridWorkerController worker, int index );

    /**
     * Runs synchronously on the calling thread and returns when the task is done.
     */
    public void run( Logic logic );

    /**
     * The flag is true when the runner is being shut down rather than cancelling the task.
     */
    public void interrupt( boolean suspend );

}
