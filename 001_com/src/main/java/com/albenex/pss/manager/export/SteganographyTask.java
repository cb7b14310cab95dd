/*
 * Export step that rewrites one temporary export file in place with a steganographic message tied
 * to the job owner. It writes the result to a UUID-named file in the same directory, then deletes
 * the original and moves the result onto the original path, so the file keeps its path.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.steganography.SteganographyLogic;
import com.albenex.pss.manager.logic.steganography.SteganographyOnExportMessageProvider;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.UUID;

public class SteganographyTask extends ExportTask {

    private static final Log LOG = Log.makeLog();

    private final ExportTempFileReadableReference ref;

    public SteganographyTask(ExportTaskHelper helper, ExportTempFile file) {
        super(helper);
        this.ref = getReadableRef(file);
    }

    @Override
    protected void doRun() throws InterruptedException, IOException {
        LOG.info("Starting steganography task.");
        Path inputFile = Paths.get(ref.getFile().getDirectAccessFile().getPath());
        Path outputFile = inputFile.getParent().resolve(UUID.randomUUID().toString());

        String currentUser = helper.getJob().getOwner().getUsername();
        var messageProvider = new SteganographyOnExportMessageProvider(Clock.systemDefaultZone());
        SteganographyLogic steganographyLogic = helper.getLogic().steganographyLogic();
        Path tempOutputFile = steganographyLogic.performSteganography(
            helper.getJob().getSignature(), inputFile, outputFile, currentUser, messageProvider);
        // The original is deleted first because Files.move without REPLACE_EXISTING fails when the
        // target already exists.
        Files.delete(inputFile);
        Files.move(tempOutputFile, inputFile);
    }

}
