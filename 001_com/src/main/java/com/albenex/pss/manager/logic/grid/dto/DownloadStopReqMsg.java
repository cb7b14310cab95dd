/*
 * Asks for the download on a pipe to stop, with the abandon cause.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.download.DownloadStatus;

public class DownloadStopReqMsg {
	public long pipeId;
	public DownloadStatus.AbandonCause cause;
}
