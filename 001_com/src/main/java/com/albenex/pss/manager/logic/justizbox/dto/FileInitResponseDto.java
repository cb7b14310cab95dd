/*
 * One file's entry in a transfer initialisation response, holding the assigned file id, the name
 * and the chunk size.
 */
package com.albenex.pss.manager.logic.justizbox.dto;

public class FileInitResponseDto {
    public String fileId;
    public String fileName;
    public long chunkSize;

    public FileInitResponseDto() {
    }

    public FileInitResponseDto(String fileId) {
        this.fileId = fileId;
    }
}
