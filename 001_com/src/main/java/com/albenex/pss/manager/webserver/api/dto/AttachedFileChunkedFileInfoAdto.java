/*
 * Describes a chunked upload file for the API by its file id and the list of its chunks, built
 * from a ChunkedAttachmentUploadFile.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.attachment.ChunkedAttachmentUploadFile;

import java.util.List;

public class AttachedFileChunkedFileInfoAdto {
    public String fileId;

    public List<AttachedFileChunkInfoAdto> chunks;

    public static AttachedFileChunkedFileInfoAdto from(ChunkedAttachmentUploadFile file) {
        AttachedFileChunkedFileInfoAdto fileAdto = new AttachedFileChunkedFileInfoAdto();
        fileAdto.fileId = file.getFileId();
        // Each chunk goes through AttachedFileChunkInfoAdto.from, and Stream.toList gives an
        // unmodifiable list in the chunks' order.
        fileAdto.chunks = file.getChunks().stream().map(AttachedFileChunkInfoAdto::from).toList();
        return fileAdto;
    }
}
