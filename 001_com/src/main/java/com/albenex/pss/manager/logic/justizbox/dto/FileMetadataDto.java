/*
 * Describes one file by name, content type, size and MD5. It appears in transfer requests and in
 * per-file status responses, and has public fields and a no-argument constructor.
 */
package com.albenex.pss.manager.logic.justizbox.dto;

public class FileMetadataDto {
    public String fileName;
    public String contentType;
    public long fileSize;
    public String md5;

    public FileMetadataDto() {
    }

    public FileMetadataDto(String fileName, String contentType, long fileSize, String md5) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.fileSize = fileSize;
        this.md5 = md5;
    }

    public FileMetadataDto(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The MD5 value is left out of this text form.
     */
    @Override
    public String toString() {
        return "FileMetadataDto{" +
            "fileName='" + fileName + '\'' +
            ", contentType='" + contentType + '\'' +
            ", fileSize=" + fileSize +
            '}';
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMd5() {
        return md5;
    }
}
