/*
 * Carries the count and total size of videos still awaiting upload.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class PushUploadStatusAdto {
    public Integer videosAwaitingUploadCount;
    public Long videosAwaitingUploadSize;
}
