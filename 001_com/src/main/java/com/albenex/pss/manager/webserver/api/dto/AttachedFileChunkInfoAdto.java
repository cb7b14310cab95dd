package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.attachment.AttachmentChunk;

/**
 * Reference to an attachment upload stored separately. Contains a unique identifier for this
 * attachment and an offset from the start of the file for where this chunk data belongs.
 *
 */
public class AttachedFileChunkInfoAdto {
    public String chunkId;

    /**
     * Byte position of this chunk within the whole file; with size it gives the range, e.g. offset
     * 1048576 and size 524288 cover bytes 1048576 to 1572863.
     */
    public long offset;

    public long size;

    /**
     * Protected so instances come from from() or deserialization only.
     */
    protected AttachedFileChunkInfoAdto() {
    }

    public static AttachedFileChunkInfoAdto from(AttachmentChunk chunk) {
        AttachedFileChunkInfoAdto cAdto = new AttachedFileChunkInfoAdto();
        cAdto.chunkId = chunk.getChunkId();
        cAdto.offset = chunk.getOffset();
        cAdto.size = chunk.getSize();
        return cAdto;
    }
}
