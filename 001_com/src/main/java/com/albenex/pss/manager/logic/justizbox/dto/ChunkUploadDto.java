/*
 * Request data for one chunk upload. It pairs the precomputed hash with the chunk's ids, index and
 * size, all read through the chunk at call time.
 */
package com.albenex.pss.manager.logic.justizbox.dto;

import com.albenex.pss.manager.logic.justizbox.chunker.Chunk;

public class ChunkUploadDto {

    private String md5;
    private Chunk chunk;

    public ChunkUploadDto(Chunk chunk, String md5) {
        this.chunk = chunk;
        this.md5 = md5;
    }

    public String getTransferId() {
        return chunk.getTransferId();
    }

    public String getFileId() {
        return chunk.getFileId();
    }

    public int getChunkId() {
        return chunk.getIndex();
    }

    public long getSize() {
        return chunk.getSize();
    }

    public String getMd5() {
        return md5;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
