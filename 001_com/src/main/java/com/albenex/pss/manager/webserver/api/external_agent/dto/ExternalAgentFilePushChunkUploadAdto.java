/*
 * Describes one chunk to upload. The constructor copies the target URL, byte offset and size from
 * a PushUploadChunk, so the upload must not be null.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.device.PushUploadChunk;

public class ExternalAgentFilePushChunkUploadAdto
{
    public String url;
    public long offset;
    public long size;

    public ExternalAgentFilePushChunkUploadAdto(PushUploadChunk upload)
    {
        url = upload.getUrl();
        offset = upload.getOffset();
        size = upload.getSize();
    }
}
