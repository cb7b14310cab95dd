/*
 * Callbacks through which a download pipe reports pause, stop, completion and progress.
 * PipeController hands one to its local pipe and calls one supplied by its owner.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;

public interface PipeControllerListener {
    public void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause);
    public void downloadPipeStopped(DownloadStatus.AbandonCause cause);
    public void downloadPipeCompleted(DownloadPipeState state);
    public void downloadPipeProgress(long bytesReadFromStream);
}
