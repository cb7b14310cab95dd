/*
 * Serves chunked attachment uploads: creation and lookup go straight to the chunk upload
 * controller, while chunk cleanup runs as a background task. The executor behind that task exists
 * only between initialise and shutdown, so cleanupAttachedFileChunks needs initialise to have run
 * first. A cleanup request goes from the controller's cleanupChunkedFile to this class, and back
 * to the controller's removeFile once the task ends.
 */
package com.albenex.pss.manager.logic.attachment;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AttachmentUploadLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    private final AttachedFileChunkUploadController chunkUploadController;
    private ScheduledExecutorService scheduledExecutorService;

    public AttachmentUploadLogic(Logic logic, PssServerListenerSet listeners) {
        // The default controller takes its maximum chunk size from the init settings.
        this(logic, listeners, new AttachedFileChunkUploadController(logic,
                logic.getInitSettings().getAssetImportChunkUploadMaxChunkSize()));
    }

    public AttachmentUploadLogic(Logic logic, PssServerListenerSet listeners, AttachedFileChunkUploadController chunkUploadController) {
        super(logic, listeners);
        this.chunkUploadController = chunkUploadController;
    }

    public void shutdown() {
        if (scheduledExecutorService != null) {
            // shutdownNow interrupts running cleanup tasks and drops queued ones, and nulling the
            // field makes a repeated call do nothing.
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
    }

    void initExecutors() {
        // Two daemon threads, so pending cleanup does not keep the JVM alive.
        this.scheduledExecutorService = Executors.newScheduledThreadPool(2, r -> {
            Thread thread = new Thread(r, "attachment-chunker");
            thread.setDaemon(true);
            return thread;
        });
    }

    public ChunkedAttachmentUploadFile createFile(String checksum, long size, AttachedFile attachedFile) throws IOException {
        return chunkUploadController.createFile(checksum, size, attachedFile);
    }

    public ChunkedAttachmentUploadFile getFile(String fileId) {
        return chunkUploadController.getFile(fileId);
    }

    public void cleanupChunkedFile(ChunkedAttachmentUploadFile uploadFile) {
        chunkUploadController.cleanupChunkedFile(uploadFile);
    }

    public void cleanupAttachedFileChunks(ChunkedAttachmentUploadFile uploadFile) {
        scheduledExecutorService.submit(() -> {
            List<AttachedFile> chunks = uploadFile.getChunks().stream()
                    .map(AttachmentChunk::getChunkAttachedFile).toList();
            LOG.info("Cleaning up %d chunks for attachment %s (%s)", chunks.size(), uploadFile.getFileId(),
                    uploadFile.getAttachedFile().getIdentifier());
            try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
                for (AttachedFile af : chunks) {
                    // Each chunk is loaded again through this context's database access before its
                    // store file is locked.
                    AttachedFile daf = ctxt.db.attachedFiles.get(af);
                    try (LockedFileStoreFile path = logic.fileStorageLogic().getLockedStoreFile(daf, true)) {
                        // Deletion, space release and commit happen per chunk, so a failure is
                        // logged, leaves only that chunk, and the loop goes on with the next one.
                        path.deleteEventually();
                        logic.reservationHelper().doUnreserveSpace(ctxt, daf, true);
                        ctxt.commit();
                    } catch (Throwable t) {
                        LOG.error("Exception deleting %s: %s", daf, t.getMessage());
                    }
                    // Clearing the session after each chunk keeps entities loaded for earlier
                    // chunks from piling up in it.
                    ctxt.getSession(true).clear();
                }
                ctxt.commit();
            } finally {
                // Runs even if the context or its final commit throws, so the upload leaves the
                // controller's map once the task gets this far.
                chunkUploadController.removeFile(uploadFile);
            }
        });
    }

    public void initialise() {
        initExecutors();
    }

}
