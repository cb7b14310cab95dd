/*
 * Declares the asynchronous operations of the remote evidence service: requesting a token, looking
 * up a user, creating and completing evidence and files, and uploading chunks. Every operation
 * except close reports through a ResultHandler instead of returning a value. Each default
 * implementation calls the handler at once with a failed result that holds a
 * NotImplementedException. An implementation therefore overrides only the calls it supports, and
 * for the rest callers get a failed result rather than an exception.
 */
package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.logic.evidencecom.dto.ChunkUploadDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileBlockUploadResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.TokenRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.TokenResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.UserInfoDto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.manager.util.ResultHandler;

import java.io.IOException;

public interface EvidenceComService {
    /**
     * The handler runs on the caller's thread before this method returns, so the default never
     * calls back later.
     */
    default void createEvidence(EvidenceComSession session, EvidenceCreationRequestDto request, ResultHandler<EvidenceResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void completeEvidence(EvidenceComSession session, String evidenceId, EvidenceCompletionRequestDto request, ResultHandler<EvidenceResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void createFile(EvidenceComSession session, String evidenceId, FileCreationRequestDto request, ResultHandler<FileResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void completeFile(EvidenceComSession session, String evidenceId, String fileId, FileCompletionRequestDto request, ResultHandler<FileResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void uploadChunk(EvidenceComSession session, String evidenceId, ChunkUploadDto request, ResultHandler<FileBlockUploadResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void getUser(EvidenceComSession session, String username, ResultHandler<UserInfoDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    /**
     * The only operation that takes no session.
     */
    default void requestToken(TokenRequestDto request, ResultHandler<TokenResponseDto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    /**
     * The one method without a default, so every implementation must define it; it may throw
     * IOException.
     */
    void close() throws IOException;
}
