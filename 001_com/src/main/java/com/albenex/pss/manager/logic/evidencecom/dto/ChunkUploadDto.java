/*
 * Bundles one block's bytes with its FileBlockUploadDto metadata and the id of the file the block
 * belongs to; toString reports the block index and byte count rather than the bytes themselves.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class ChunkUploadDto {

    public String fileId;
    public FileBlockUploadDto metadata;
    public byte[] data;

    public ChunkUploadDto() {

    }

    public ChunkUploadDto(String fileId, FileBlockUploadDto metadata, byte[] data) {
        this.fileId = fileId;
        this.metadata = metadata;
        this.data = data;
    }

    @Override
    public String toString() {
        return "ChunkUploadDto{" +
                "fileId='" + fileId + '\'' +
                ", index=" + metadata.index +
                ", data=" + data.length + '}';
    }
}
