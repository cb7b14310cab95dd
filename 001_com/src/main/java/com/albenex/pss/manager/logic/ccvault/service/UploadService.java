/*
 * Uploads a single file chunk and reports either success, with no value, or a failure through the
 * handler.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.util.ResultHandler;

public interface UploadService {

    /**
     * The provider opens the chunk's bytes.
     */
    void uploadFileChunk(Chunk chunk, CCVaultLogic.ChunkProvider chunkProvider, RequestAborter aborter, ResultHandler<Void> result);
}
