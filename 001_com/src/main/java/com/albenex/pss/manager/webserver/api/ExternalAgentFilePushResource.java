/*
 * Lets an external agent run a push upload through create, add-asset, tags, bookmarks, complete
 * and cancel, each as a POST on a device-authenticated sub-resource. Every handler first finds the
 * agent's session by agentId through the external-agent device manager and answers bad request if
 * there is none. The upload is then looked up inside that session by file ID, so all upload state
 * lives in the session, not in this resource. Asset, tag and bookmark calls need the upload to be
 * a multi-file video upload. Completion is handed to the push upload manager, and cancel removes
 * the upload from the session itself.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.device.ExternalAgentDeviceManager;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.device.PushUploadFile;
import com.albenex.pss.manager.logic.device.PushUploadMultiFileChunk;
import com.albenex.pss.manager.logic.device.PushUploadMultiFileVideoFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushAddAssetRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushAddAssetResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushAddBookmarksRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushAddTagsRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushBaseRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushChunkUploadAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushCompleteResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushCreateRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushCreateResponseAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;

/**
 * Handles file push uploads from an External Agent.
 */
@PssPermissionRequired(type = ApiAuthType.DEVICE)
public class ExternalAgentFilePushResource extends PssSubResource
{
    /**
     * The parent ExternalAgentResource is passed on as context, and getLogic() and
     * getAuditSession() work through it.
     */
    protected ExternalAgentFilePushResource(ExternalAgentResource resourceContext)
    {
        super(resourceContext);
    }

    @Path("create")
    @POST
    public ExternalAgentFilePushCreateResponseAdto create(ExternalAgentFilePushCreateRequestAdto createAdto)
    {
        ExternalAgentSession session = getLogic().deviceLogic().getExternalAgentDeviceManager()
                .getAgentSession(createAdto.agentId);
        // A missing session means the agentId is unknown or not connected, and the request is
        // rejected before anything is touched.
        if (session == null)
            throw badRequest("No agent session found for agent " + createAdto.agentId);

        try
        {
            // Both the device file and the whole file DTO are passed, together with the metadata,
            // and the new upload becomes reachable later by its file ID through the session.
            PushUploadFile uploadSet = session.createPushUpload(createAdto.did, createAdto.file.deviceFile,
                    createAdto.file, createAdto.metadata);
            return new ExternalAgentFilePushCreateResponseAdto(uploadSet);
        }
        catch (PushUploadFile.PushUploadSetupException e)
        {
            // Unlike the update handlers below, a setup failure is reported as a 500 rather than a
            // 400.
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Path("add-asset")
    @POST
    public ExternalAgentFilePushAddAssetResponseAdto addAsset(ExternalAgentFilePushAddAssetRequestAdto addAdto)
    {
        ExternalAgentDeviceManager deviceManager = getLogic().deviceLogic().getExternalAgentDeviceManager();

        ExternalAgentSession session = deviceManager.getAgentSession(addAdto.agentId);
        if (session == null)
            throw badRequest("No agent session found for agent " + addAdto.agentId);

        // Throws a 400 both when no upload exists for the file ID and when the upload is not a
        // video upload.
        PushUploadMultiFileVideoFile pushUpload = fetchPushUploadVideoFile(session, addAdto.fileId);

        try
        {
            // Each asset produces exactly one chunk, so the response always lists a single chunk.
            PushUploadMultiFileChunk chunk = pushUpload.addAsset(addAdto.asset, addAdto.digest);
            ExternalAgentFilePushChunkUploadAdto chunkAdto = new ExternalAgentFilePushChunkUploadAdto(chunk);

            ExternalAgentFilePushAddAssetResponseAdto response = new ExternalAgentFilePushAddAssetResponseAdto();
            response.chunks = List.of(chunkAdto);

            return response;
        }
        catch (PushUploadFile.PushUploadUpdateException e)
        {
            throw new WebApplicationException("Error while adding asset to push upload", e, Response.Status.BAD_REQUEST);
        }
    }

    @Path("tags")
    @POST
    public void addTags(ExternalAgentFilePushAddTagsRequestAdto tagsAdto)
    {
        // The action text is spliced into the error message, giving for example "Error while
        // adding tags to push upload".
        updatePushUpload(tagsAdto.agentId, tagsAdto.fileId, "adding tags to",
                (pushUpload) -> pushUpload.addTags(tagsAdto.tags));
    }

    @Path("bookmarks")
    @POST
    public void addBookmarks(ExternalAgentFilePushAddBookmarksRequestAdto bookmarksAdto)
    {
        updatePushUpload(bookmarksAdto.agentId, bookmarksAdto.fileId, "adding bookmarks to",
                (pushUpload) -> pushUpload.setBookmarks(bookmarksAdto.bookmarks));
    }

    /**
     * Shared path for the tag and bookmark updates: find the session, find the video upload, run
     * the updater, and turn any PushUploadUpdateException into a 400.
     */
    private void updatePushUpload(String agentId, String fileId, String action, PushUploadUpdater updater)
    {
        ExternalAgentDeviceManager deviceManager = getLogic().deviceLogic().getExternalAgentDeviceManager();

        ExternalAgentSession session = deviceManager.getAgentSession(agentId);
        if (session == null)
            throw badRequest("No agent session found for agent " + agentId);

        PushUploadMultiFileVideoFile pushUpload = fetchPushUploadVideoFile(session, fileId);

        try
        {
            updater.update(pushUpload);
        }
        catch (PushUploadFile.PushUploadUpdateException e)
        {
            throw new WebApplicationException("Error while " + action + " push upload", e, Response.Status.BAD_REQUEST);
        }
    }

    @Path("complete")
    @POST
    public ExternalAgentFilePushCompleteResponseAdto complete(ExternalAgentFilePushBaseRequestAdto completeAdto)
    {
        ExternalAgentDeviceManager deviceManager = getLogic().deviceLogic().getExternalAgentDeviceManager();

        ExternalAgentSession session = deviceManager.getAgentSession(completeAdto.agentId);
        if (session == null)
            throw badRequest("No agent session found for agent " + completeAdto.agentId);

        // A missing upload may mean it was already completed, because a successful completion
        // removes it from the session through the callback below.
        PushUploadFile pushUpload = session.getPushUpload(completeAdto.fileId);
        if (pushUpload == null)
        {
            // The file ID is used as the video name under the device did. If that video exists
            // with content okay, a repeated complete still reports done.
            VideoFile completedVideo = getLogic().videoLogic().getVideoFileFromDeviceAndName(completeAdto.did, completeAdto.fileId);
            if (completedVideo != null && completedVideo.isContentOkay())
                return ExternalAgentFilePushCompleteResponseAdto.create(true);

            throw badRequest("Unknown file ID " + completeAdto.fileId);
        }

        // The manager receives a callback that removes the upload from the session, and its
        // boolean result is returned as-is. When it returns false the upload stays in the session.
        boolean done = deviceManager.getPushUploadManager().tryCompletePushUpload(session, getAuditSession(),
                pushUpload, completeAdto.did, completeAdto.fileId,
                () -> session.removePushUpload(completeAdto.fileId));

        return ExternalAgentFilePushCompleteResponseAdto.create(done);
    }

    @Path("cancel")
    @POST
    public void cancel(ExternalAgentFilePushBaseRequestAdto cancelAdto)
    {
        ExternalAgentDeviceManager deviceManager = getLogic().deviceLogic().getExternalAgentDeviceManager();

        ExternalAgentSession session = deviceManager.getAgentSession(cancelAdto.agentId);
        if (session == null)
            throw badRequest("No agent session found for agent " + cancelAdto.agentId);

        // Unlike the update handlers, cancel accepts an upload of any type.
        PushUploadFile pushUpload = fetchPushUpload(session, cancelAdto.fileId);

        // The upload is taken out of the session before teardown, with "device request" given as
        // the teardown reason.
        session.removePushUpload(cancelAdto.fileId);
        pushUpload.tearDown("device request", null);
    }

    private PushUploadFile fetchPushUpload(ExternalAgentSession session, String fileId)
    {
        PushUploadFile pushUpload = session.getPushUpload(fileId);
        if (pushUpload == null)
            throw badRequest("No ongoing file upload for file " + fileId);

        return pushUpload;
    }

    /**
     * The two failure cases give different 400 messages, so the agent can tell an unknown file ID
     * from a non-video upload.
     */
    private PushUploadMultiFileVideoFile fetchPushUploadVideoFile(ExternalAgentSession session, String fileId)
    {
        PushUploadFile pushUpload = session.getPushUpload(fileId);
        if (pushUpload == null)
            throw badRequest("No ongoing file upload for file " + fileId);

        if (!(pushUpload instanceof PushUploadMultiFileVideoFile))
            throw badRequest("Ongoing file upload " + fileId + " is not for a video file");

        return (PushUploadMultiFileVideoFile)pushUpload;
    }

    /**
     * This custom interface exists because java.util.function.Consumer cannot throw the checked
     * PushUploadUpdateException that the tag and bookmark lambdas need.
     */
    private interface PushUploadUpdater
    {
        void update(PushUploadMultiFileVideoFile pushUpload)
                throws PushUploadFile.PushUploadUpdateException;
    }
}
