/*
 * Declares the asynchronous Cryptshare operations: each method returns nothing and reports its
 * outcome, a parsed reply or a failure, through the given ResultHandler. Callers chain the calls
 * through their results: the CryptshareSession from getSession opens a TransferSession, whose
 * files are created and uploaded before the session is completed.
 */
package com.albenex.pss.manager.logic.cryptshare;

import com.albenex.pss.manager.logic.cryptshare.dto.ResponseTransferSessionDto;
import com.albenex.pss.manager.logic.cryptshare.dto.ResponseVerificationStatusDto;
import com.albenex.pss.manager.logic.cryptshare.dto.ResponseVerificationTokenDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferFileCreationOptionsDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferSessionCreationOptionsDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferSessionPatchableDto;
import com.albenex.pss.manager.model.ExportProfileCryptshareConfig;
import com.albenex.pss.manager.util.ResultHandler;

import java.io.InputStream;

public interface CryptshareService {
    /**
     * In the implementation, username is the email address that keys the cached session and is
     * placed in every request path.
     */
    void getSession(String username, ExportProfileCryptshareConfig config, ResultHandler<CryptshareSession> result);

    void checkVerification(String emailAddress, CryptshareSession session, ResultHandler<ResponseVerificationStatusDto> result);

    void createVerificationToken(String emailAddress, ResultHandler<ResponseVerificationTokenDto> result);

    void createTransferSession(CryptshareSession session, TransferSessionCreationOptionsDto options, ResultHandler<TransferSession> result);

    void getTransferSessionInfo(TransferSession transferSession, ResultHandler<ResponseTransferSessionDto> result);

    void updateTransferSession(TransferSession transferSession, TransferSessionPatchableDto options, ResultHandler<ResponseTransferSessionDto> result);

    void completeTransferSession(TransferSession transferSession, ResultHandler<Transfer> result);

    /**
     * Yields the details, including the file id, that uploadTransferFile needs for the same
     * transfer session.
     */
    void createTransferFile(TransferSession transferSession, TransferFileCreationOptionsDto fileOptions, ResultHandler<FileTransferDetails> result);

    void uploadTransferFile(TransferSession transferSession, FileTransferDetails transferDetails, InputStream stream, ResultHandler<Void> result);
}
