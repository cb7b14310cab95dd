/*
 * Resolves streaming download contexts on a worker by asking the core over the websocket. A
 * request is parked in requestsById and a register message with a new pipe id is sent. The core's
 * reply arrives in handleRegisterResponse, which builds a local PipeController when a task is
 * supplied, reuses a known pipe, or forwards to another worker's URL, and then hands the context,
 * possibly null, to the stored callback. Pipe controllers stay in pipesById until they report a
 * stop or completion, and their events go back to the core tagged with the pipe id. Resume, pause
 * and stop commands from the core find pipes by id and ignore unknown ids.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.grid.dto.DownloadEventMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterRespMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadPauseReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadResumeReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadStopReqMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.PipeControllerListener;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.StreamingDownloadPipeContext;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class WorkerDownloadRequestRegistry extends DownloadRequestRegistry
{
    private static final Log LOG = Log.makeLog();

    /**
     * A pending lookup: the redirect flag decides whether the response may still be forwarded, and
     * cb receives the resolved context.
     */
    private class DownloadRequest
    {
        public boolean isRedirect;
        public Consumer<StreamingDownloadPipeContext> cb;
        public DownloadRequest(boolean isRedirect, Consumer<StreamingDownloadPipeContext> cb)
        {
            this.isRedirect = isRedirect;
            this.cb = cb;
        }
    }

    /**
     * Fetched from the download manager when the first pipe is created, then reused for every
     * later pipe.
     */
    private Executor executor;
    private GridWorkerWebSocket clientSocket;
    /**
     * Pipe ids proposed to the core start at 0 and rise by one per register request; later steps
     * use the pipe id echoed in the response.
     */
    private AtomicLong nextPipeId = new AtomicLong();
    /**
     * Both maps are wrapped with synchronizedMap, so each single put, get or remove is atomic;
     * requests are keyed by request id and pipes by pipe id.
     */
    private Map<String,DownloadRequest> requestsById = Collections.synchronizedMap(new HashMap<>());
    private Map<Long,PipeController> pipesById = Collections.synchronizedMap(new HashMap<>());

    public WorkerDownloadRequestRegistry(Logic logic, GridWorkerWebSocket clientSocket)
    {
        super(logic);
        this.clientSocket = clientSocket;
    }

    @Override
    public void retrieveStreamingDownloadContext(String requestId, boolean isRedirect, Consumer<StreamingDownloadPipeContext> cb)
    {
        // The callback is stored before the message is sent, so a reply that arrives at once can
        // find it; a repeated request id replaces the earlier callback.
        requestsById.put(requestId, new DownloadRequest(isRedirect, cb));
        DownloadFindOrRegisterMsg msg = new DownloadFindOrRegisterMsg();
        msg.requestId = requestId;
        msg.pipeId = nextPipeId.getAndIncrement();
        clientSocket.sendJson(GridMessageType.DOWNLOAD_REGISTER, msg);
    }

    public void handleRegisterResponse(DownloadFindOrRegisterRespMsg msg)
    {
        // Removing the entry lets each response answer one request only; a response with an
        // unknown id is treated as a fatal Error.
        DownloadRequest request = requestsById.remove(msg.requestId);
        if (request == null)
          throw new Error("No download request found for id " + msg.requestId);
        StreamingDownloadPipeContext context = null;
        try
        {
            if (msg.task != null)
            {
                // A task in the response means this worker runs the pipe: the controller is
                // resumed for this request and registered under the pipe id, so later requests and
                // core commands can reach it, before a local context is opened.
                PipeController controller = createPipeController(msg.pipeId, msg.task);
                controller.resume(msg.requestId);
                pipesById.put(msg.pipeId, controller);
                try
                {
                    context = controller.getLocalDownloadPipeContext(msg.requestId, true);
                }
                catch (IOException e)
                {
                    // If the local context cannot be opened, the pipe is stopped with
                    // FileSpaceError and context stays null, so the callback receives null.
                    controller.pipeStopped(DownloadStatus.AbandonCause.FileSpaceError);
                }
            }
            else
            {
                // A local pipe can serve several requests during its lifetime,
                // so look for an existing one by pipe id first.
                PipeController controller = pipesById.get(msg.pipeId);
                if (controller != null)
                    context = controller.getLocalDownloadPipeContext(msg.requestId, false);
                else
                {
                    // A request that already came through a redirect is not forwarded again, so
                    // each request is forwarded at most once; it gets a null context.
                    if (request.isRedirect)
                    {
                        LOG.warn("request %s has already been redirected once", msg.requestId);
                    }
                    else if (msg.workerUrl != null)
                    {
                        context = createForwardingContext(msg.workerUrl);
                    }
                    else
                    {
                        LOG.warn("unable to create pipe or redirect download " + msg.requestId);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Covers an IOException from reusing an existing pipe or from createForwardingContext;
            // the error is logged and context stays null.
            LOG.error(e, "failed to create local download pipe context " + msg.requestId);
        }
        // Reached after every branch and after a caught IOException, so the callback runs with
        // null whenever no context was obtained.
        request.cb.accept(context);
    }

    /**
     * The listener captures pipeId, so every event message sent to the core identifies the pipe it
     * concerns.
     */
    private PipeController createPipeController(long pipeId, DownloadTaskDto task)
    {
        if (executor == null)
            executor = logic.getDownloadManager().getExecutor();
        return new PipeController(logic, executor, task, new PipeControllerListener()
        {
            @Override
            public void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause)
            {
                DownloadEventMsg event = new DownloadEventMsg();
                event.pipeId = pipeId;
                event.bytesReadFromStream = bytesReadFromStream;
                event.pauseCause = cause;
                clientSocket.sendJson(GridMessageType.DOWNLOAD_PAUSED, event);
            }

            @Override
            public void downloadPipeStopped(DownloadStatus.AbandonCause cause)
            {
                DownloadEventMsg event = new DownloadEventMsg();
                event.pipeId = pipeId;
                event.abandonCause = cause;
                // Stop and completion remove the pipe from pipesById before the core is told, so
                // later requests and commands for this id no longer reach it; pause and progress
                // events leave it registered.
                pipesById.remove(pipeId);
                clientSocket.sendJson(GridMessageType.DOWNLOAD_ABANDONED, event);
            }

            @Override
            public void downloadPipeCompleted(DownloadPipeState state)
            {
                DownloadEventMsg event = new DownloadEventMsg();
                event.pipeId = pipeId;
                event.state = state;
                pipesById.remove(pipeId);
                clientSocket.sendJson(GridMessageType.DOWNLOAD_COMPLETED, event);
            }

            @Override
            public void downloadPipeProgress(long bytesReadFromStream)
            {
                DownloadEventMsg event = new DownloadEventMsg();
                event.pipeId = pipeId;
                event.bytesReadFromStream = bytesReadFromStream;
                clientSocket.sendJson(GridMessageType.DOWNLOAD_PROGRESS, event);
            }
        });
    }

    /**
     * Core-issued commands act only on pipes still in pipesById; an id that was never created here
     * or has already finished is ignored.
     */
    public void handleResumeRequest(DownloadResumeReqMsg msg)
    {
        PipeController pipe = pipesById.get(msg.pipeId);
        if (pipe != null)
            pipe.resume(msg.requestId);
    }

    public void handlePauseRequest(DownloadPauseReqMsg msg)
    {
        PipeController pipe = pipesById.get(msg.pipeId);
        if (pipe != null)
            pipe.pause(DownloadStatus.PauseCause.Requested);
    }

    public void handleStopRequest(DownloadStopReqMsg msg)
    {
        PipeController pipe = pipesById.get(msg.pipeId);
        if (pipe != null)
            pipe.stop(msg.cause);
    }
}
