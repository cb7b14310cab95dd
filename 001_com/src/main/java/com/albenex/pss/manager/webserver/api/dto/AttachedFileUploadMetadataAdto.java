/*
 * Carries the metadata a client sends to start an upload, either chunked or as a single file. With
 * XmlRootElement, JAXB can bind it to XML under that root name, and the Schema annotations
 * describe it for the API.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Metadata to initiate an upload, either a chunked upload or a single file upload.
 *
 */
@XmlRootElement(name = "AttachedFileUploadMetadataAdto")
public class AttachedFileUploadMetadataAdto {
    @Schema(description = "Unique identifier")
    public Long id;

    @Schema(description = "Original file name for the upload")
    public String fileName;

    /**
     * A primitive long, so it holds 0 rather than null when never set.
     */
    @Schema(description = "Size of the attachment")
    public long size;

    /**
     * A primitive boolean, so it is false when never set, which matches the documented default.
     */
    @Schema(
        description = "True if this is a chunked upload, false if this is a single file upload. Optional. Defaults to false.")
    public boolean chunked;

    @Schema(
        description = "SHA-256 hash of the file if chunked, null if not chunked. Optional unless chunked is true.")
    public String chunkSha256;

    /**
     * Filled on the response rather than sent by the client.
     */
    @Schema(description = "Read-only chunking information returned in the initial request.")
    public AttachedFileChunkedFileInfoAdto chunkInfo;
}
