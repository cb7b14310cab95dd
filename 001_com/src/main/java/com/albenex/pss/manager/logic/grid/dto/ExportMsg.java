/*
 * Export message for one runner slot: the job id, progress text and percentage, or the final
 * metrics.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.export.ExportJobMetrics;

public class ExportMsg {
	public int runnerIndex;
	public Long exportId;
	public String message; // status message or error message.
	public int progress;
	public ExportJobMetrics metrics; 
}
