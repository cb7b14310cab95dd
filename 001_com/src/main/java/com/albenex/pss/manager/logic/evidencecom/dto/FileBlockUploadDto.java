/*
 * Describes one block of a file upload by index, byte size and hash; ChunkUploadDto carries it
 * alongside the block bytes.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class FileBlockUploadDto {

    public int index;
    public long size;
    public BlockHashDto blockHash;

    public FileBlockUploadDto() {

    }

    /**
     * Labels the hash SHA256 and stores sha256Hash exactly as given.
     */
    public FileBlockUploadDto(int index, long size, String sha256Hash) {
        this.index = index;
        this.size = size;
        this.blockHash = new BlockHashDto(
            "SHA256", sha256Hash
        );
    }
}
