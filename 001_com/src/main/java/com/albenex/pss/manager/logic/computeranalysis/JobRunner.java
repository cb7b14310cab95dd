/*
 * Runs, cancels and shuts down analysis jobs for the scheduler.
 */
package com.albenex.pss.manager.logic.computeranalysis;

import com.albenex.pss.manager.model.ComputerAnalysisJob;

public interface JobRunner {

  void runJob(ComputerAnalysisJob job, JobRunProgressListener listener);

  void cancelJob();

  void shutdown();
}
