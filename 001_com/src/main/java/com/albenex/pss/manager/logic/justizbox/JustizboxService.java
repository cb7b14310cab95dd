/*
 * Declares the asynchronous Justizbox operations: getting a token, creating a transfer,
 * registering file metadata, uploading chunks, and completing, finalizing or querying a transfer.
 * Every operation reports through a ResultHandler instead of a return value or a thrown exception.
 * Each default fails at once with NotImplementedException, so an implementation overrides only the
 * calls it supports. Only close has no default.
 */
package com.albenex.pss.manager.logic.justizbox;

import com.albenex.pss.manager.logic.justizbox.dto.ChunkUploadDto;
import com.albenex.pss.manager.logic.justizbox.dto.FileInitResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.FileMetadataDto;
import com.albenex.pss.manager.logic.justizbox.dto.TokenResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.TransferInitResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.TransferStatusResponseDto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.manager.util.ResultHandler;

import java.io.IOException;

public interface JustizboxService {

    /**
     * Called by JustizboxSession.close when the session ends.
     */
    void close() throws IOException;

    /**
     * The default answers on the caller's thread with a failed result. Every default below does
     * the same.
     */
    default void requestToken(ResultHandler<TokenResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void uploadChunk(JustizboxSession session, ChunkUploadDto request, ResultHandler<Void> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void createTransfer(JustizboxSession session, ResultHandler<TransferInitResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void addFileToTransfer(JustizboxSession session, FileMetadataDto metadata, ResultHandler<FileInitResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void completeTransfer(JustizboxSession session, ResultHandler<TransferStatusResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void finalizeTransfer(JustizboxSession session, ResultHandler<Void> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void getTransferStatus(JustizboxSession session, ResultHandler<TransferStatusResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

}
