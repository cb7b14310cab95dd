/*
 * Returns the outcome of a video import as a status, with the stored file path and video file id
 * when there are any.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DemsImportVideoResponseAdto {
    /**
     * Names every import outcome: the two success forms and the reasons an import is refused.
     */
    public enum DemsImportStatus {
        SUCCESS,
        SUCCESS_EXISTING_RECORD,
        ALREADY_IMPORTED,
        NO_OPERATOR,
        OPERATOR_DOES_NOT_EXIST,
        FILESPACE_DOES_NOT_EXIST,
        FILESPACE_FULL,
        IN_WRONG_FILESPACE,
        FILESPACE_ENCRYPTED,
        UNKNOWN_CODEC,
        NEGATIVE_DURATION,
        VIDEO_DELETED,
        FILESPACE_EVACUATING
    }

    public DemsImportStatus status;
    public String filePath;
    public Long videoFileId;

    public DemsImportVideoResponseAdto(DemsImportStatus status, String filePath, Long videoFileId) {
        this.status = status;
        this.filePath = filePath;
        this.videoFileId = videoFileId;
    }

    /**
     * For outcomes without a file, leaving the path and id null.
     */
    public DemsImportVideoResponseAdto(DemsImportStatus status) {
        this(status, null, null);
    }
}
