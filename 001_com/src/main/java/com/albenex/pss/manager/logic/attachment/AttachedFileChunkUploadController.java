/*
 * Tracks chunked uploads that are in progress by file id and creates the storage record each chunk
 * needs. createFile has ChunkedAttachmentUploadFile split the file, which calls back into
 * createChunkAttachment once per chunk. The result then goes into a concurrent map so getFile can
 * find it on later calls. Cleanup is handed to the upload logic, which calls removeFile to drop
 * the entry once its task ends.
 */
package com.albenex.pss.manager.logic.attachment;

import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachedFileChunkUploadController {
    private final Logic logic;
    private final long maxChunkSize;
    /**
     * Keyed by file id, and entries stay until removeFile, so getFile returns null for an unknown
     * or cleaned-up id.
     */
    private final Map<String, ChunkedAttachmentUploadFile> uploadFiles = new ConcurrentHashMap<>();

    public AttachedFileChunkUploadController(Logic logic, long maxChunkSize) {
        this.logic = logic;
        this.maxChunkSize = maxChunkSize;
    }

    public ChunkedAttachmentUploadFile createFile(String checksum, long size, AttachedFile attachedFile) throws IOException {
        ChunkedAttachmentUploadFile file = ChunkedAttachmentUploadFile.createFile(checksum, size,
                maxChunkSize, attachedFile, this);
        uploadFiles.put(file.getFileId(), file);
        return file;
    }

    public ChunkedAttachmentUploadFile getFile(String fileId) {
        return uploadFiles.get(fileId);
    }

    /**
     * The chunk record is saved and committed before its space is reserved, and any failure,
     * including one from the reservation, surfaces as an IOException.
     */
    public AttachedFile createChunkAttachment(String chunkId, long size) throws IOException {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            AttachedFile file = new AttachedFile("chunk-" + chunkId, AttachedFile.AttachmentType.FILE_CHUNK);
            ctxt.db.attachedFiles.save(file);
            ctxt.commit();
            logic.reserveSpaceForAttachment(file, size);
            return file;
        } catch (Throwable e) {
            throw new IOException("Failed to create chunk attachment", e);
        }
    }

    public void cleanupChunkedFile(ChunkedAttachmentUploadFile uploadFile) {
        logic.attachmentUploadLogic().cleanupAttachedFileChunks(uploadFile);
    }

    public void removeFile(ChunkedAttachmentUploadFile uploadFile) {
        uploadFiles.remove(uploadFile.getFileId());
    }

}
