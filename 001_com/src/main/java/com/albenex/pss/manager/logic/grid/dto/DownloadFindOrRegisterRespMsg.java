/*
 * Reply matched to its request by requestId; the boxed pipeId may be null.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.download.DownloadTaskDto;

public class DownloadFindOrRegisterRespMsg {
	public String requestId;
	public DownloadTaskDto task;
	public Long pipeId;
	public String workerUrl;
}
