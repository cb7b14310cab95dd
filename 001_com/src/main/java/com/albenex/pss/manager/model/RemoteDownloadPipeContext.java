/*
 * Implements the download pipe controls by forwarding resume, pause and stop to a
 * GridWorkerController. Each call carries the pipe id fixed at construction, and the same worker
 * also supplies the grid download server URI.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.model.download.DownloadPipeContext;

public class RemoteDownloadPipeContext implements DownloadPipeContext {

    private GridWorkerController worker;
    private long pipeId;

    public RemoteDownloadPipeContext(GridWorkerController worker, long pipeId) {
        this.worker = worker;
        this.pipeId = pipeId;
    }

    @Override
    public void resume(String requestId) {
        this.worker.downloadPipeResume(this.pipeId, requestId);
    }

    @Override
    public void pause(DownloadStatus.PauseCause cause) {
        this.worker.downloadPipePause(this.pipeId, cause);
    }

    @Override
    public void stop(DownloadStatus.AbandonCause cause) {
        this.worker.downloadPipeStop(this.pipeId, cause);
    }

    public GridWorkerController getWorker() {
        return this.worker;
    }

    public long getPipeId() {
        return this.pipeId;
    }

    /**
     * Asks the worker for its grid download server URI on each call instead of storing the value
     * here.
     */
    public String getGridWorkerWebUploadUrl() {
        return this.worker.getGridDownloadServerUri();
    }

}
