package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.CorePipeController;
import com.albenex.pss.manager.model.PipeControllerListener;
import com.albenex.pss.util.StopWatch;

/**
 * Represents an object that has started a download. This object can be persisted and restored later to resume the
 * download.
 */
public class DownloaderMothballedContentRecord {
    /**
     * Null once the pipe has completed. Non-null means the stored bytes are still held by a live,
     * paused pipe.
     */
    final CorePipeController pipeController;
    /**
     * Number of bytes already written, from which the download resumes. It must be positive while
     * the download is unfinished.
     */
    final long resumePoint;
    int noProgressCount;
    final int noSignatureCount;
    StopWatch downloadTime;
    DownloadPipeState completedPipeState;
    DownloadSignatureRetrievalResult signatureResult;

    public DownloaderMothballedContentRecord(CorePipeController pipeController, long resumePoint, int noProgressCount, int noSignatureCount,
            StopWatch downloadTime, DownloadPipeState completedPipeState, DownloadSignatureRetrievalResult signatureResult) {
        // The invariant is exclusive: either the download has completed with no pipe, or a pipe
        // remains with a positive resume point. The assertions run only when Java assertions are
        // enabled.
        if (completedPipeState != null) {
            assert pipeController == null;
        }
        else { // download has not completed
            assert pipeController != null;
            assert resumePoint > 0;
        }

        this.pipeController = pipeController;
        this.resumePoint = resumePoint;
        this.noProgressCount = noProgressCount;
        this.noSignatureCount = noSignatureCount;
        this.downloadTime = downloadTime;
        this.completedPipeState = completedPipeState;
        this.signatureResult = signatureResult;
    }

    /**
     * @return number of bytes stored in the storage node
     */
    public long getSpaceConsumed() {
        // A completed record reports 0 even if resumePoint is set, because the space then belongs
        // to the finished file rather than the pending download.
        return pipeController != null ? resumePoint : 0;
    }

    /**
     * Replaces the pipe controller's listener with one which calls a method when the pipe is stopped.
     *
     * @param onPipeStopped action to be performed when the pipe stops
     */
    public void setOnPipeStoppedListener(Runnable onPipeStopped) {
        if (pipeController != null) {
            // A mothballed pipe is expected to be paused, so only a stop is a legal event.
            // Completion or another pause is treated as a broken state and raises Error.
            pipeController.replaceListener(new PipeControllerListener() {
                @Override
                public void downloadPipeProgress(long bytesReadFromStream) {
                    /* no action */
                }

                @Override
                public void downloadPipeCompleted(DownloadPipeState state) {
                    throw new Error("Pipe cannot complete while paused");
                }

                @Override
                public void downloadPipeStopped(DownloadStatus.AbandonCause cause) {
                    onPipeStopped.run();
                }

                @Override
                public void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause) {
                    throw new Error("Pipe should already be paused");
                }
            });
        }
    }

    /**
     * Stops the pipe if there is one, returning true.
     *
     * @return true if there was a pipe and it has been stopped, false otherwise.
     */
    public boolean stopIfRequired() {
        if (pipeController != null) {
            // Stopping is reported as ConnectionFailed regardless of the real reason, so the
            // listener above runs its stop action.
            pipeController.stop(DownloadStatus.AbandonCause.ConnectionFailed);
            return true;
        }
        return false;
    }
}
