package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.util.Log;

/**
 * A background task, intended for running from within a DeletionThread, which performs evacuation of a filespace, via
 * relocation of files/file records to a destination filespace.
 */
public class EvacuationBackgroundTask implements DeletionThread.BackgroundPurgeTask {
    private static final Log LOG = Log.makeLog();

    private Logic logic;
    private FileRelocator relocator;
    private FileSpaceObjectIterator fsObjIterator;
    private EvacuationController evacController;
    private boolean stop;
    private boolean ignoreWrongSizeOrMissingIncomplete;

    /**
     * Constructor
     * @param logic The logic instance
     * @param evacController Controller embodying the evacuation to which this task is working
     * @param ignoreWrongSizeOrMissingIncomplete true if wrong-size or missing files which are incomplete should be
     * forced to relocate as incomplete, otherwise false to indicate evacuation is to stop with this error
     */
    public EvacuationBackgroundTask(Logic logic, EvacuationController evacController,
                                    boolean ignoreWrongSizeOrMissingIncomplete) {
        this.logic = logic;
        this.relocator = new FileRelocator(logic);
        this.evacController = evacController;
        this.fsObjIterator = new FileSpaceObjectIterator(logic, evacController.getFileSpace());
        this.ignoreWrongSizeOrMissingIncomplete = ignoreWrongSizeOrMissingIncomplete;
    }

    /**
     * Tell the background task to stop before the next file
     */
    public void stop() {
        this.stop = true;
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.model.DeletionThread.BackgroundPurgeTask#purge(long)
     */
    @Override
    public boolean purge(long timeLimit) throws InterruptedException {

        // A stop request takes effect only between files, never partway through a relocation.
        if (stop) {
            return finished(false, "Evacuation cancelled");
        }

        final FileSpaceObject fileToEvacuate = fsObjIterator.getNext();
        if (fileToEvacuate == null) {

            // An Import Temp filespace that still holds data after iteration is a fatal error, and
            // it ends the run as incomplete.
            if (evacController.getFileSpace().getCategory() == Filesystem.FileSpaceCategory.IMPORT_TEMP) {

                if (!logic.fileStorageLogic().isFileSpaceEmpty(evacController.getFileSpace())) {
                    evacController.recordRelocationResult(this, null, new FileRelocator.FileRelocationResult(FileRelocator.FileRelocationResultCode.ERR_TEMP_IN_USE,
                            "Import Temp currently in use"));
                    return finished(false, "Fatal error encountered");
                }
            }

            // Directory cleanup runs only when no pending deletion is still in use. Otherwise the
            // in-use count is reported and the run still counts as complete.
            int inUseCount = logic.fileStorageLogic().cleanupPendingDeletions(evacController.getFileSpace());
            if (inUseCount > 0) {
                evacController.recordStillInUseCount(this, inUseCount);
            } else {
                logic.fileStorageLogic().cleanupEmptyDirectories(evacController.getFileSpace());
            }
            return finished(true, "Evacuation run complete");
        }

        LOG.trace("Relocating %s", fileToEvacuate);
        // The callback decides whether an error can be ignored. A wrong length is ignored only if
        // the flag is set. A missing source is ignored only if the flag is set and the file is
        // incomplete. Every other error is never ignored.
        final FileRelocator.FileRelocationResult result = relocator.relocateFile(fileToEvacuate, null, 
                err -> err == FileRelocator.FileRelocationResultCode.ERR_WRONG_LENGTH ? ignoreWrongSizeOrMissingIncomplete 
                        : err == FileRelocator.FileRelocationResultCode.ERR_SRC_MISSING ?
                                ignoreWrongSizeOrMissingIncomplete && !fileToEvacuate.isFileSpaceObjectComplete()
                                    : false );
        LOG.trace("Relocate result for %s: %s", fileToEvacuate, result);
        
        evacController.recordRelocationResult(this, fileToEvacuate, result);

        if (result.result.isFatalToRun()) {
            return finished(false, "Fatal error encountered");
        }

        // Relocator has failed to move some data from the source to the destination filespace, so when we iterate, need to prevent the 
        // iterator from immediately returning the same one.
        if (result.result.isFileStillInFilespace()) {
            fsObjIterator.addExcludedObject(fileToEvacuate.getId());
        }

        // Returning false asks to be called again for the next file. Returning true, through
        // finished, ends the task.
        return false;
    }

    /**
     * Mark the evacuation as finished
     * @param runComplete true if all files have been relocated, otherwise false
     * @param message the status message
     */
    private boolean finished(boolean runComplete, String message) {
        evacController.evacuatorStopped(this, runComplete, message);
        // The iterator is closed on every finishing path, so the task must not be called again
        // after returning true.
        fsObjIterator.close();
        return true;
    }

}
