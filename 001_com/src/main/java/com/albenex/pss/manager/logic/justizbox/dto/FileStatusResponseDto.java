/*
 * Status of one file in a transfer status response: the file id, its metadata, and an error object
 * that the two-argument constructor leaves null.
 */
package com.albenex.pss.manager.logic.justizbox.dto;

public class FileStatusResponseDto {
    public String fileId;
    public FileMetadataDto metadata;
    public JustizboxErrorDto error;

    public FileStatusResponseDto() {
    }

    public FileStatusResponseDto(String fileId, FileMetadataDto metadata) {
        this.fileId = fileId;
        this.metadata = metadata;
    }

    public FileMetadataDto getMetadata() {
        return metadata;
    }

    public String getFileId() {
        return fileId;
    }

    public JustizboxErrorDto getError() {
        return error;
    }
}
