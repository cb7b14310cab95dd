/*
 * Command to run an import task on one runner slot of a worker, naming the owner job and carrying
 * probe and download pipe resource details.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.importer.task.DownloadPipeResourceDetailsAdto;
import com.albenex.pss.importer.task.ImportTaskCategory;
import com.albenex.pss.importer.task.ProbeResourceDetailsAdto;

public class ImportTaskMsg {
	public ImportTaskCategory category;
	public int runnerIndex; // runner on receiver to process the task.
	public long jobId; // owner job.
	public ProbeResourceDetailsAdto probeDetails;
	public DownloadPipeResourceDetailsAdto pipeDetails;
}
