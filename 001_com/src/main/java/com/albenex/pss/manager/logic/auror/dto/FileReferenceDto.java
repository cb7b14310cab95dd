package com.albenex.pss.manager.logic.auror.dto;

/**
 * Evidence file reference used when the event is created.
 */
public class FileReferenceDto {
    /**
     * Mime type of the evidence file
     */
    public String mimeType;
    /**
     * Name of the evidence file
     */
    public String fileName;
    /**
     * Client side evidence file identifier
     */
    public String fileIdentifier;
    // the upload url
    public String uploadUrl;


    /**
     * No-argument constructor for deserialisation.
     */
    public FileReferenceDto() {
    }

    /**
     * The upload url is left null here.
     */
    public FileReferenceDto(String mimeType, String fileName, String fileIdentifier) {
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.fileIdentifier = fileIdentifier;
    }

    @Override
    public String toString() {
        // The upload url is not included in this text.
        return "FileReferenceDto{" +
                "mimeType='" + mimeType + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileIdentifier='" + fileIdentifier + '\'' +
                '}';
    }
}
