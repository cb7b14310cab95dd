/*
 * Callbacks for progress messages with a percentage, then final job metrics.
 */
package com.albenex.pss.manager.logic.export;

public interface ExportJobRunProgressListener {
  void jobProgress(String message, int percent);
  void jobComplete(ExportJobMetrics metrics);
}
