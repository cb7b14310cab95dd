/*
 * An export controller that always reports itself invalid: it supports offline creation, never
 * waits for a site upload, has no upload folder and fails every client request with a null
 * message.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsSiteExport;

import java.io.File;

public class VdsInvalidExportController extends VdsExportController {

    protected VdsInvalidExportController(VdsSiteExport export, Logic logic, VdsSiteExportManager siteExportManager) {
        super(export, logic, siteExportManager);
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean supportsOfflineCreation() {
        return true;
    }

    @Override
    protected boolean shouldWaitForSiteUpload() {
        return false;
    }

    @Override
    protected File getUploadFolder() throws VdsResponseException {
        return null;
    }

    @Override
    protected VdsClientEventResponse submitVdsClientRequest(VdsClientSession session) {
        return VdsClientEventResponse.failed(null);
    }
}
