/*
 * Base for one chunk of a device push upload. Constructing a chunk creates a pipe controller,
 * starts a download to get a request id, and resolves the URL the device should upload to. The
 * controller then reports back through the listener callbacks. Completion is passed to the
 * subclass's uploadComplete, a pause raises an Error, and stop and progress are only logged.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.grid.HandlerRequirement;
import com.albenex.pss.manager.model.CorePipeController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeControllerListener;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.util.Log;

public abstract class PushUploadChunk implements PipeControllerListener {
    private static final Log LOG = Log.makeLog();
    private final String id;
    private final DownloadTaskDto task;
    private final CorePipeController pipeController;
    private final String url;
    private final String requestId;
    private final long offset;

    PushUploadChunk(Logic logic, String id, DownloadTaskDto task) {
        this.id = id;
        this.task = task;
        // The controller runs on the download manager's executor and reports its events back to
        // this chunk.
        this.pipeController = new CorePipeController(logic, logic.getDownloadManager().getExecutor(), task, this);
        // The request id must exist before handler selection, because the upload URL is built from
        // it.
        this.requestId = pipeController.initiateDownload();
        this.url = pipeController.selectUploadHandler(HandlerRequirement.GRID_URL).getResourceUri(requestId);
        // Chunks built here always begin at offset zero, which is what getOffset reports.
        offset = 0;
    }

    /**
     * Stops the pipe first, then reports the upload request closed with the given reason, and only
     * then cancels the request.
     */
    public void tearDown(String reason, boolean willBeReplaced) {
        pipeController.stop(DownloadStatus.AbandonCause.ConnectionTerminated);
        pipeController.uploadRequestClosed(requestId, reason);
        pipeController.cancelRequest();
    }

    @Override
    public void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause) {
        // Throws Error rather than an Exception, so a catch of Exception around the controller
        // will not intercept it.
        throw new Error(String.format("Unexpected pause for autonomous pipe for %s. PauseCause = %s",
                task.getLocalFilename(), cause));
    }

    @Override
    public void downloadPipeStopped(DownloadStatus.AbandonCause cause) {
        LOG.info("Download pipe stopped for %s. AbandonCause = %s",
            task.getLocalFilename(),
            cause
        );
    }

    @Override
    public void downloadPipeCompleted(DownloadPipeState completedState) {
        uploadComplete(completedState);
    }

    @Override
    public void downloadPipeProgress(long bytesReadFromStream) {
        LOG.info("Download pipe progress for %s. bytesReadFromStream = %s",
            task.getLocalFilename(),
            bytesReadFromStream
        );

    }

    /**
     * Subclasses decide what finishing a chunk means, typically by handing it back to the owning
     * upload.
     */
    protected abstract void uploadComplete(DownloadPipeState state);

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * A chunk's size is the full length of its download task.
     */
    public long getSize() {
        return task.getLength();
    }

}
