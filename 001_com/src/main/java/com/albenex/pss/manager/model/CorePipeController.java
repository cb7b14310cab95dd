/*
 * Controls one core pipe download and ties incoming upload requests to it through the core
 * download request registry. initiateDownload works only from PAUSED: it makes a fresh random
 * request ID, resumes the pipe with it and registers that ID against this controller.
 * uploadRequestClosed acts only on closes carrying the current ID, and cancelRequest drops the
 * registration and clears the ID. The upload handler, once chosen, is cached and reused across
 * requests.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.grid.HandlerRequirement;
import com.albenex.pss.manager.logic.grid.RequestHandler;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.util.StringUtil;

import java.util.concurrent.Executor;

/**
 * Controller for a core pipe
 */
public class CorePipeController extends PipeController
{
    /**
     * ID of the current request, set by initiateDownload from PAUSED and cleared by cancelRequest;
     * a close that carries any other ID is ignored.
     */
    private String requestId;
    private CoreDownloadRequestRegistry registry;
    private RequestHandler handler;
    
    public CorePipeController (Logic logic, Executor callbackExecutor, DownloadTaskDto dto, PipeControllerListener listener)
    {
        super(logic, callbackExecutor, dto, listener);
        registry = logic.getDownloadManager().getCoreDownloadRequestRegistry();
    }
    
    /**
     * Reuses the cached handler unless none has been chosen yet, or the caller needs relative
     * public URLs while the cached handler gives absolute URIs; only in those cases is the grid
     * logic asked for a new one.
     */
    public RequestHandler selectUploadHandler (HandlerRequirement handlerRequirement)
    {
        if ((handler == null) ||
            ((handlerRequirement == HandlerRequirement.PUBLIC_URL_RELATIVE) &&
             (handler.areUrisAbsolute())))
        {
            handler = logic.gridLogic().getDownloadRequestHandler().selectHandler(handlerRequirement);
        }
        return handler;
    }

    /**
     * Each resume gets a new 20-character random ID, so a late close from the previous request no
     * longer matches. The ID is registered only after resume has been called with it.
     */
    public synchronized String initiateDownload ()
    {
        switch (state)
        {
        case ACTIVE:
        case PAUSING:
        case STOPPING:
            throw new Error("Attempting to start new request while " + state);
        case PAUSED:
            // Ensure that the old request ID is no longer valid.
            String requestId = StringUtil.generateSecureRandom(20);
            this.requestId = requestId;
            resume(requestId);
            
            // Associate the request ID with this object.
            registry.registerRequest(requestId, this);
            return requestId;
        // Any state not named above returns null and registers nothing, so callers must handle a
        // null ID.
        default:
            return null;
        }
    }

    /**
     * Changes state only for the current request while ACTIVE. A fatal error stops the pipe;
     * otherwise a managed pipe pauses, and a pipe in any other mode is left as it is.
     */
    public synchronized void uploadRequestClosed (String requestId, String fatalError)
    {
        if (!StringUtil.areEqual(requestId, this.requestId))
        {
            // Ignore closes of superseded requests.
            return;
        }
        switch (state)
        {
        case ACTIVE:
            if (fatalError != null)
            {
                // A fatal error abandons the transfer.
                stop(DownloadStatus.AbandonCause.ConnectionFailed);
            }
            else if (getTask().getPipeOperationMode() == PipeOperationMode.MANAGED)
            {
                // Only a managed pipe pauses when its request closes early.
                pause(DownloadStatus.PauseCause.PrematureClose);
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void cancelRequest ()
    {
        if (requestId != null)
        {
            // Removing the mapping before clearing the field keeps the registry from holding an ID
            // that this controller no longer answers to.
            registry.removeRequest(requestId);
            requestId = null;
        }
    }
}
