/*
 * Represents one request to inspect a single media file and report its conversion info to a result
 * handler. The task can run in two ways. run() probes in-process with FileProbeResourceHandler.
 * sendStartMessage() sends the probe details to a grid worker, and handleTaskFinishedMessage()
 * later passes on that worker's result. Either way the handler receives the outcome, and run()
 * marks the task finished first so the scheduler's abandoned-task cleanup sees it as done. The zip
 * and path accessors read straight from the details object given at construction.
 */
package com.albenex.pss.importer.task;

import com.albenex.pss.importer.FileProbeResourceHandler;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.logic.grid.dto.ImportTaskMsg;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * A media file probe import task, used to determine the conversion info of a media file.
 */
public class FileProbeImportTask implements ImportTask {

    private final long id;
    private final ImportJob importJob;
    private final ResultHandler<MediaFileConversionInfo> resultHandler;
    private final ProbeResourceDetailsAdto details;
    /**
     * Within this class it becomes true only in run(). handleTaskFinishedMessage() leaves it
     * unchanged, so a task finished by a grid worker still reports false unless setFinished is
     * called.
     */
    private boolean finished;

    public FileProbeImportTask( long id, ImportJob importJob, ProbeResourceDetailsAdto details, ResultHandler<MediaFileConversionInfo> resultHandler ) {
        this.id = id;
        this.importJob = importJob;
        this.details = details;
        this.resultHandler = resultHandler;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public ImportTaskCategory getCategory() {
        return ImportTaskCategory.PROBE;
    }

    @Override
    public ImportJob getJob() {
        return this.importJob;
    }

    @Override
    public ResultHandler<MediaFileConversionInfo> getHandler() {
        return resultHandler;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    public void setFinished( boolean finished ) {
        this.finished = finished;
    }

    @Override
    public boolean isInZip() {
        return this.details.inZip;
    }

    @Override
    public String getZipPath() {
        return this.details.zipPath;
    }

    @Override
    public String getZipFilename() {
        return this.details.zipFilename;
    }

    @Override
    public boolean tryCleanupAbandonedTask( Logic logic ) {
        // Returning true ends the scheduler's retry loop at once. The scheduler then requeues this
        // task unless isFinished() is true.
        return true;
    }

    public String getPath() {
        return details.path;
    }

    public ImportProfile getImportProfile() {
        return importJob.getProfile();
    }

    public PssFileType getFileType() {
        return details.fileType;
    }

    public String getFilename() {
        return details.filename;
    }

    @Override
    public String toString() {
        return String.format( "PROBE:{job=%s,id=%s,name=%s}", this.importJob.getSignature(), this.id, getFilename() );
    }

    public ProbeResourceDetailsAdto getDetails() {
        return this.details;
    }

    @Override
    public void handleTaskFinishedMessage( ImportResultMsg msg ) {
        // The worker's conversion info is always passed on as a success here. Any failure must
        // already be reflected in the message's contents.
        this.resultHandler.handle( AsyncResult.succeededResult( msg.conversionInfo ) );
    }

    @Override
    public void sendStartMessage( GridWorkerController worker, int index ) {
        ImportTaskMsg msg = new ImportTaskMsg();
        msg.category = ImportTaskCategory.PROBE;
        msg.runnerIndex = index;
        msg.jobId = getJob().getId();
        // The worker receives the same details object that local probing would read through
        // getDetails().
        msg.probeDetails = getDetails();
        worker.startImport( msg );
    }

    /**
     * Deliberately empty: a local probe is stopped only by the thread interrupt the runner issues,
     * and run() turns that into a failed result.
     */
    @Override
    public void interrupt( boolean suspend ) {
        // no-op
    }

    @Override
    public void run( Logic logic ) {
        FileProbeResourceHandler prober = new FileProbeResourceHandler( logic );
        try {
            MediaFileConversionInfo conversion = prober.probeFileType( logic.getInitSettings(), this );
            // The task is marked finished before the handler runs, so code reached from the
            // handler already sees it as done.
            setFinished( true );
            this.resultHandler.handle( AsyncResult.succeededResult( conversion ) );
        } catch( Throwable e ) {
            // Every throwable, including interruption from a cancel, is reported to the handler as
            // a failed result instead of escaping to the runner thread.
            setFinished( true );
            this.resultHandler.handle( AsyncResult.failedResult( e ) );
            // Catching InterruptedException clears the thread's interrupt flag, so the flag is set
            // again for code further up the runner thread.
            if( e instanceof InterruptedException ) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
