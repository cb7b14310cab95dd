/*
 * Uploads one local file into an existing Justizbox transfer and blocks the calling thread until
 * the upload ends. uploadFile stores the upload, then addFileAndUpload hashes the file and
 * registers its metadata with the transfer. In that callback, processUploadJob hands an UploadJob
 * to the chunk scheduler, and the scheduler's callback completes the shared uploadFuture. Each
 * failure on that asynchronous path completes the future exceptionally, and uploadFile rethrows it
 * as an Error.
 */
package com.albenex.pss.manager.logic.justizbox;

import com.albenex.pss.manager.logic.justizbox.chunker.JustizboxChunkUploadScheduler;
import com.albenex.pss.manager.logic.justizbox.chunker.UploadJob;
import com.albenex.pss.manager.logic.justizbox.dto.FileMetadataDto;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.util.MimeTypesUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.concurrent.CompletableFuture;

public class JustizboxFileUploader {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final JustizboxChunkUploadScheduler chunkUploader;
    private final JustizboxSession session;

    /**
     * The callbacks complete this future and nothing resets it, so one instance serves a single
     * upload.
     */
    private final CompletableFuture<Void> uploadFuture = new CompletableFuture<>();

    private JustizboxUpload upload;

    public JustizboxFileUploader(Logic logic, JustizboxChunkUploadScheduler chunkUploader, JustizboxSession session) {
        this.logic = logic;
        this.chunkUploader = chunkUploader;
        this.session = session;
    }

    public void uploadFile(JustizboxUpload upload) {
        this.upload = upload;

        Throwable error = null;
        try {
            addFileAndUpload();
            // Blocks until a callback completes the future. A failure arrives as
            // ExecutionException and is caught by the Throwable branch.
            uploadFuture.get();
        } catch (InterruptedException e) {
            LOG.error("Interrupted while waiting for file upload to complete");
            error = e;
        } catch (Throwable e) {
            LOG.error("Failed to upload file: %s", e.getMessage());
            error = e;
        }
        if (error != null) {
            // Callers see every failure, including an interruption, as an unchecked Error that
            // carries the original cause.
            throw new Error("Failed to upload file: " + error.getMessage(), error);
        }
    }

    void addFileAndUpload() {
        try {
            // MD5 over the whole file, hex-encoded. Only the first entry of the returned digest
            // list is used.
            String hash = StringUtil.toHex(DigestController.createDigestData(upload.getFile(), Digest.DigestType.MD5).get(0).digest);
            FileMetadataDto metadata = new FileMetadataDto(upload.getTargetFileName(), MimeTypesUtil.standardFileUploadMimeTypes().getContentType(upload.getTargetFileName()), upload.getSize(), hash);
            // The reply supplies the file id and the chunk size, and both go into
            // processUploadJob.
            logic.justizboxLogic().addFileToTransfer(session, metadata, 0, res -> {
                if (res.failed()) {
                    uploadFuture.completeExceptionally(res.cause());
                } else {
                    try {
                        processUploadJob(res.result().fileId, res.result().chunkSize);
                    } catch (Throwable e) {
                        uploadFuture.completeExceptionally(e);
                    }
                }
            });
        } catch (Throwable e) {
            // An error while hashing or building the metadata still ends the wait in uploadFile
            // instead of leaving it blocked.
            uploadFuture.completeExceptionally(e);
        }
    }

    void processUploadJob(String fileId, long chunkSize) throws Throwable {
        // The server-chosen chunk size is stored on the upload before the upload is wrapped in the
        // UploadJob, so it travels with the job.
        upload.setChunkSize(chunkSize);
        UploadJob uploadJob = new UploadJob(session, session.getTransferId(), fileId, upload);
        chunkUploader.processUploadJob(uploadJob, res -> {
            if (res.failed()) {
                LOG.error("Failed to upload file: " + res.cause().getMessage());
                uploadFuture.completeExceptionally(res.cause());
            } else
                uploadFuture.complete(null);
        });
    }

}
