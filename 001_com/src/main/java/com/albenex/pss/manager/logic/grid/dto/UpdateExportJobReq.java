package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.ExportJob;

import java.util.List;

/**
 * Sent to core to move an export job to a new state; boxed completionTimestamp may be null when
 * the job has not completed.
 */
public class UpdateExportJobReq extends GridMsgWithId {

	/**
	 * Used for core to find the actual export job record to update
	 */
	public long exportId;

	/**
	 * State to update the export job to
	 */
	public ExportJob.ExportJobState state;

	/**
	 * Timestamp export completed
	 */
	public Long completionTimestamp;
	/**
	 * If set, then ALL existing exports files should be removed from the upload.
	 */
	public boolean clearUploadFiles;
	/**
	 * Files to add to the upload list
	 */
	public List<String> exportFiles;
	/**
	 * Optional export file public/shareable url
	 */
	public String url;

	/**
	 * If error state, additional details
	 */
	public String errorMessage;
	/**
	 * If error state, additional details
	 */
	public String errorStack;

	/**
	 * If set, this is the name for core to use for any non-filespace media and export file operations.
	 */
	public String nonFilespaceDirName;
}
