/*
 * Turns a DVD directory produced by an earlier task into an ISO image by running mkisofs. The
 * constructor sizes the output at 5% above the input estimate and registers one progress step.
 * doRun first runs mkisofs with -version and no filters, then runs the build and feeds its output
 * lines through a regex progress matcher, and finally requires the ISO file to exist.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.util.process.ProcessCommand;

import java.io.File;
import java.io.IOException;

/**
 * This task creates an ISO file from a file structure directory.
 * 
 */
public class CreateIsoFileSystemTask extends ExportTask {

    private static final double MKISOFS_BUILD_RATE = 5e8;
    
    private ExportTempFileLocalReference dvdFileStructure;
    private ExportTempFile isoFile;
    
    public CreateIsoFileSystemTask(ExportTaskHelper helper, ExportTempFile dvdFileStructure) {
        super(helper);
        this.dvdFileStructure = getLocalRef(dvdFileStructure);
        // Integer arithmetic: an estimate of 1,000,000 gives 1,050,000.
        isoFile = new ExportTempFile(this, false, "dvd-iso", dvdFileStructure.getEstimatedSize() * 21 / 20, true);
        addProgressStep("Creating DVD image", 100, 
            Math.round(dvdFileStructure.getEstimatedSize() * 8.0 * 1000.0 / MKISOFS_BUILD_RATE));
    }

    public ExportTempFile getOutput() {
        return isoFile;
    }

    @Override
    protected void doRun() throws InterruptedException, IOException {
        runMkIsoFs(dvdFileStructure.getLocalFile(), isoFile.getTargetFile("fs", ".iso"));
    }

    private void runMkIsoFs(
        File dvdFileStructure, 
        File isoFile) throws InterruptedException, IOException {
        ProcessCommand app = ProcessCommand.noArgs(
                helper.getInitSettings().getMkisofsCommand()).setDescription("mkisofs");
        // copy keeps the argument-free base command reusable for the build run below.
        ProcessCommand fullApp = app.copy().
                add("-version");
        // The version call has no filters or progress monitor attached.
        run(fullApp,
            null,
            null,
            null);
        fullApp = app.copy().
            add("-d").
            add("-v"). // verbose
            add("-dvd-video"). // DVD-Video image
            add("-o", isoFile.getPath()). // output file
            add(dvdFileStructure.getPath()); // directory to create iso out of
        run(fullApp,
            filterFactories(null),
            filterFactories(RegexProgressMatcher.createFactory(makeProgressMonitor(), 
                "^ *([0-9]+)\\.[0-9]+% done.*")), // progress lines such as " 12.34% done"
            null);
        // The image must exist after mkisofs has run, otherwise the task fails here.
        checkOutputFile(isoFile);
    }

}
