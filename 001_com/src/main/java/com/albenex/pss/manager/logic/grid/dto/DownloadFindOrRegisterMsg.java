/*
 * Request to find or register a download, by request id and pipe id.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class DownloadFindOrRegisterMsg {
	public String requestId;
	public long pipeId;
}
