/*
 * Contract for runners that execute or cancel export jobs and report category, preference and
 * current load.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.model.ExportJob;

public interface ExportJobRunner {
  public ExportJobCategory getCategory();

  public boolean isPreferred();

  public void runJob(ExportJob job, ExportJobRunProgressListener listener);

  public void cancelJob();

  public void shutdown();

  public int getLoad();

}
