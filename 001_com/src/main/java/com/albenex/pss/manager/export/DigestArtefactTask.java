package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.filesystem.DigestController;

import java.io.IOException;

public class DigestArtefactTask extends ExportTask {
    private static final int DIGEST_RATE = 80000000; // bytes/s
    private ExportTempFileReadableReference ref;
    private String fileName;

    /**
     * @param file The export temp file to digest
     * @param fileName The name of the file that is being digested.
     */
    public DigestArtefactTask(ExportTaskHelper helper, ExportTempFile file, String fileName) {
        super(helper);
        // The readable reference is taken at construction time, before the task runs.
        this.ref = getReadableRef(file);
        this.fileName = fileName;
        // The step weight is the estimated seconds to digest, scaled by 1000; for example a
        // 160,000,000 byte estimate gives 2 seconds, weight 2000.
        addProgressStep("Computing digest", file.getEstimatedSize() * 1000.0 / DIGEST_RATE);
    }

    @Override
    protected void doRun() throws InterruptedException, IOException {
        Digest digest = DigestController.createExportDigest(ref.getFile());
        // The digest is recorded against the given display name, not the temp file's path.
        helper.auditDigest(fileName, digest);
    }
}
