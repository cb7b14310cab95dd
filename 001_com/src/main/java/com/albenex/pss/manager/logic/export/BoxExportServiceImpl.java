/*
 * Connects the offsite export service interface to the shared Box export logic. init opens a
 * BoxSession and keeps its authenticated client; every copy and delete call passes that client,
 * with the job, to the Box logic. The session stays open until close or shutdown, which stop token
 * refreshing and revoke the token through BoxSession.close.
 */
package com.albenex.pss.manager.logic.export;

import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of {@link OffsiteExportService} for exporting to Box.
 */
public class BoxExportServiceImpl implements OffsiteExportService {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final ExportJob job;

    /**
     * Both stay null until init runs.
     */
    private BoxSession boxSession;
    private BoxDeveloperEditionAPIConnection boxClient;

    public BoxExportServiceImpl(Logic logic, ExportJob job) throws IOException {
        this.logic = logic;
        this.job = job;
    }

    @Override
    public void init() throws IOException {
        // Open a Box session for this export, which will be kept alive
        // until the export completes.
        boxSession = new BoxSession(logic);
        boxClient = boxSession.startSession(job.getProfile().asBoxConfig());
    }


    @Override
    public boolean supportsNestedFolders() {
        // Box supports a folder structure for exports
        return true;
    }

    @Override
    public void copyFileToExportDir(ExportJob job, File f, String targetFileName, ExportArtefactMetadata metadata) throws IOException, InterruptedException {
        // The Box logic hashes the file with SHA-1 and passes its length, so files of 50 MiB or
        // more use the large-file upload.
        logic.boxExportLogic().copyFileToExportDir(boxClient, job, f, targetFileName);
    }

    @Override
    public void copyStreamToExportDir(ExportJob job, InputStream stream, String targetFileName, String fileHash, long size, ExportArtefactMetadata metadata) throws IOException, InterruptedException {
        // The overload without a size is called, so the Box logic always uses its regular upload
        // for streams whatever their size.
        logic.boxExportLogic().copyStreamToExportDir(boxClient, job, stream, targetFileName, fileHash);
    }

    @Override
    public void deleteTargetFile(ExportJob job, String targetFileName) throws IOException {
        logic.boxExportLogic().deleteTargetFile(boxClient, job, targetFileName);
    }

    @Override
    public void close() throws IOException {
        // Allows close before init; if startSession failed, the session exists without a client
        // and its close handles that.
        if (boxSession != null) {
            boxSession.close();
        }
    }

    @Override
    public void finalise() {
        // Nothing to do after the export is complete
    }

    @Override
    public void shutdown() throws IOException {
        LOG.info("Shutting down Box session for export %s", job.getSignature());
        close();
    }
}
