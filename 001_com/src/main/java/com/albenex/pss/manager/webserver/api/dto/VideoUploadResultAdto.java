/*
 * Reports the result of a video upload: the video file id and whether the file was uploaded and
 * expunged.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "VideoUploadResultAdto")
public class VideoUploadResultAdto {

    @Schema(description = "Video file unique identifier")
    public long videoFileId;
    @Schema(description = "Has the video been uploaded")
    public boolean uploaded;
    @Schema(description = "Has the video been expunged")
    public boolean expunged;

    /**
     * No-argument constructor so JAXB can create the object before filling its fields.
     */
    protected VideoUploadResultAdto() {
    }

    public VideoUploadResultAdto(long videoFileId, boolean uploaded, boolean expunged) {
        this.videoFileId = videoFileId;
        this.uploaded = uploaded;
        this.expunged = expunged;
    }
}
