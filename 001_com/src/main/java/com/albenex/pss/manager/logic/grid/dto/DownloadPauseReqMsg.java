/*
 * Asks for the download on a pipe to pause, with its cause.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.download.DownloadStatus;

/**
 * From master to worker
 */
public class DownloadPauseReqMsg {
	public long pipeId;
	public DownloadStatus.PauseCause cause;
}
