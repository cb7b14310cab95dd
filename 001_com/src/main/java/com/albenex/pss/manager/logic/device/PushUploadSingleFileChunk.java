/*
 * Wraps one download task as an upload chunk and, when the pipe reports completion, passes itself
 * to the callback given at construction.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.util.Log;

import java.util.function.Consumer;

public class PushUploadSingleFileChunk extends PushUploadChunk  {
    private final static Log LOG = Log.makeLog();

    private final Consumer<PushUploadChunk> completionCallback;

    public PushUploadSingleFileChunk(
        Logic logic,
        String id,
        DownloadTaskDto task,
        Consumer<PushUploadChunk> completionCallback
    ) {
        super(logic, id, task);
        this.completionCallback = completionCallback;

        LOG.info("Creating upload chunk : %s", task.getLocalFilename());
    }

    @Override
    protected void uploadComplete(DownloadPipeState state) {
        // The pipe state is ignored; the callback fires for whatever state is passed.
        completionCallback.accept(this);
    }

}
