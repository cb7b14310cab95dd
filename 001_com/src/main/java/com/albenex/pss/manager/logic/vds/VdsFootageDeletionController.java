/*
 * Export controller whose request asks the client session to delete footage rather than upload it.
 * It has no upload folder, can be created offline and does not wait for a site upload.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsSiteExport;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class VdsFootageDeletionController extends VdsExportController
{
    protected VdsFootageDeletionController(VdsSiteExport export, Logic logic, VdsSiteExportManager siteExportManager)
    {
        super(export, logic, siteExportManager);
    }

    @Override
    protected File getUploadFolder() throws VdsResponseException
    {
        return null;
    }

    @Override
    protected boolean supportsOfflineCreation()
    {
        return true;
    }

    @Override
    protected boolean shouldWaitForSiteUpload()
    {
        return false;
    }

    public static class VdsFootageDeletionRequest
    {
        public List<String> videoUrns;
    }

    @Override
    protected VdsClientEventResponse submitVdsClientRequest(VdsClientSession session)
    {
        VdsFootageDeletionRequest request = new VdsFootageDeletionRequest();
        // The request names exactly one video, the export's own file, and uses the inherited site
        // request timeout.
        request.videoUrns = Collections.singletonList(export.getVideoFile().getUrn());

        return session.requestClientDeletion(request, SITE_REQUEST_TIMEOUT_MS);
    }
}
