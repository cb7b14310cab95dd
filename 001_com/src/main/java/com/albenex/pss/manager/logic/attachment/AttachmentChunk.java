/*
 * Holds one slice of a chunked upload: its byte offset and size within the whole file, the
 * attachment record that stores its bytes, and an upload status.
 */
package com.albenex.pss.manager.logic.attachment;

import com.albenex.pss.importer.chunked.UploadStatus;
import com.albenex.pss.manager.model.AttachedFile;

public class AttachmentChunk {
    private final String chunkId;
    private final long offset;
    private final long size;
    /**
     * Starts as Queued, and only Complete counts for isComplete, which the owning upload file
     * checks to decide whether the whole file is uploaded.
     */
    private UploadStatus status;
    private final AttachedFile chunkAttachedFile;

    public AttachmentChunk(long offset, long chunkSize, String chunkId, AttachedFile chunkAttachedFile) {
        this.offset = offset;
        this.size = chunkSize;
        this.chunkId = chunkId;
        this.status = UploadStatus.Queued;
        this.chunkAttachedFile = chunkAttachedFile;
    }

    public String getChunkId() {
        return chunkId;
    }

    public long getOffset() {
        return offset;
    }

    public long getSize() {
        return size;
    }

    public UploadStatus getStatus() {
        return status;
    }

    public void setStatus(UploadStatus status) {
        this.status = status;
    }

    public AttachedFile getChunkAttachedFile() {
        return chunkAttachedFile;
    }

    public boolean isComplete() {
        return status == UploadStatus.Complete;
    }
}
