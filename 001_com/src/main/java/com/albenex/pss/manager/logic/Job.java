package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.model.JobProgress;

/**
 * Generic job progress indicator for different kinds of item processing operations.
 */
public interface Job {

    /**
     * Provide the unique ID of this job
     */
    Long getId();

    /**
     * @return the progress made on this particular job
     */
    JobProgress getProgress();

}
