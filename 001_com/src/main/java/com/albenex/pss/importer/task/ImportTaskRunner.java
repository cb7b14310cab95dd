package com.albenex.pss.importer.task;

/**
 * ImportTaskRunners run import tasks of a single category.
 */
public interface ImportTaskRunner {

    public ImportTaskCategory getCategory();

    /**
     * While any preferred runner of a category is registered, non-preferred runners of that
     * category get no tasks.
     */
    public boolean isPreferred();

    public void runTask( ImportTask task, ImportTaskListener listener );

    public void cancelTask();

    public void shutdown();

    /**
     * Lower values are chosen first.
     */
    public int getLoad();

}
