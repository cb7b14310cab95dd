/*
 * Asks for the download on a pipe to resume, tagged with a request id.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class DownloadResumeReqMsg {
	public long pipeId;
	public String requestId;
}
