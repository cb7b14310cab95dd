/*
 * Receives progress updates and completion for a running job.
 */
package com.albenex.pss.manager.logic.computeranalysis;

import com.albenex.pss.manager.model.JobProgress;

public interface JobRunProgressListener {

  void jobProgress(JobProgress status);
  void jobComplete();
}
