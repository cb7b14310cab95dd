/*
 * Result of an import task from a worker; WorkerProxyImportRunner treats a non-null errorMessage
 * as failure and otherwise passes the message to the task.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.importer.task.ImportTaskCategory;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;

public class ImportResultMsg {
	public ImportTaskCategory category;
	public int runnerIndex;
	public String errorMessage;
	public DownloadPipeState state;
	public MediaFileConversionInfo conversionInfo;
}
