package com.albenex.pss.importer.task;

/**
 * Listens for completion of an import task.
 */
public interface ImportTaskListener {

    /**
     * Called exactly once per runTask, from the runner's thread, whether the task succeeded,
     * failed or was interrupted.
     */
    void taskComplete();

}
