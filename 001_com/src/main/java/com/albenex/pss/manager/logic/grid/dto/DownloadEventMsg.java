/*
 * Download pipe event: the byte count read so far, the pipe state, and the pause or abandon cause.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;

public class DownloadEventMsg {
	public long pipeId;
	public long bytesReadFromStream;
	public DownloadStatus.PauseCause pauseCause;
	public DownloadStatus.AbandonCause abandonCause;
	public DownloadPipeState state;
}
