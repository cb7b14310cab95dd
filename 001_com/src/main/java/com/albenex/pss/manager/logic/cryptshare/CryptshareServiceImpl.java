/*
 * Talks to a Cryptshare REST server for one client id over a shared HTTP client. Each operation
 * becomes one asynchronous request whose parsed reply or failure is delivered to a ResultHandler.
 * Every request carries the product-key, API-version and client-id headers from headers(), and
 * every call that acts on a session also sends that session's verification token. getSession keeps
 * one session per email address for up to eight hours, checking the cached token with the server
 * and requesting a new token when needed. createTransferSession needs that session, the file and
 * completion calls need the TransferSession built from its Location header, and uploadTransferFile
 * needs the FileTransferDetails from createTransferFile.
 */
package com.albenex.pss.manager.logic.cryptshare;

import com.albenex.pss.manager.logic.cryptshare.dto.ResponseTransferFileCreationOptionsDto;
import com.albenex.pss.manager.logic.cryptshare.dto.ResponseTransferSessionDto;
import com.albenex.pss.manager.logic.cryptshare.dto.ResponseVerificationStatusDto;
import com.albenex.pss.manager.logic.cryptshare.dto.ResponseVerificationTokenDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferFileCreationOptionsDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferSessionCreationOptionsDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferSessionPatchableDto;
import com.albenex.pss.manager.logic.cryptshare.http.CryptshareError;
import com.albenex.pss.manager.logic.cryptshare.http.CryptshareException;
import com.albenex.pss.manager.logic.cryptshare.http.CryptshareHttpClient;
import com.albenex.pss.manager.logic.cryptshare.http.CryptshareResponse;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ExportProfileCryptshareConfig;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.gson.Gson;

import java.io.InputStream;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.util.InputStreamRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

public class CryptshareServiceImpl implements CryptshareService {

    private static final String HDR_X_CS_PRODUCTKEY = "X-CS-ProductKey";
    private static final String HDR_X_CS_MAJORAPIVERSION = "X-CS-MajorApiVersion";
    private static final String HDR_X_CS_MINIMUMMINORAPIVERSION = "X-CS-MinimumMinorApiVersion";
    private static final String HDR_X_CS_CLIENTID = "X-CS-ClientId";
    private static final String HDR_X_CS_VERIFICATIONTOKEN = "X-CS-VerificationToken";

    /**
     * Sent unchanged as header values on every request; the minor version goes in the header
     * naming the minimum minor API version.
     */
    private static final String PRODUCT_KEY = "api.rest";
    private static final String MAJOR_API_VERSION = "1";
    private static final String MINOR_API_VERSION = "8";

    private static final Log LOG = Log.makeLog();
    private final CryptshareHttpClient client;
    private final Gson gson;
    /**
     * Set from the request-debug init setting; when true each request and response is logged,
     * several with their JSON bodies.
     */
    private final boolean DEBUG;

    /**
     * Verification sessions keyed by email address. An entry is dropped eight hours after it was
     * written, whether or not it was used, and is overwritten whenever a new token is issued for
     * that address.
     */
    private final Cache<String, CryptshareSession> sessionCache = Caffeine.newBuilder()
            .expireAfterWrite(8, TimeUnit.HOURS)
            .build();

    private final String clientId;

    public CryptshareServiceImpl(CryptshareHttpClient client, String clientId, boolean debug) {
        this.client = client;
        this.gson = MetadataGsonBuilder.createSimpleGson();
        this.clientId = clientId;
        this.DEBUG = debug;
    }

    /**
     * Returns a fresh mutable header set on each call, so a caller can add the verification token
     * without it leaking into other requests.
     */
    public HttpFields.Mutable headers() {
        HttpFields.Mutable headers = HttpFields.build();
        headers.add(HDR_X_CS_PRODUCTKEY, PRODUCT_KEY);
        headers.add(HDR_X_CS_MAJORAPIVERSION, MAJOR_API_VERSION);
        headers.add(HDR_X_CS_MINIMUMMINORAPIVERSION, MINOR_API_VERSION);
        headers.add(HDR_X_CS_CLIENTID, clientId);

        return headers;
    }

    @Override
    public void getSession(String emailAddress, ExportProfileCryptshareConfig config, ResultHandler<CryptshareSession> result) {
        // A cached session is offered to the server only while isValid holds; otherwise the check
        // is sent without a token header.
        CryptshareSession session = sessionCache.getIfPresent(emailAddress);
        checkVerification(emailAddress, session != null && session.isValid() ? session : null, (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            ResponseVerificationStatusDto status = res.result();

            // The verification status must report client-id verification. If it does not, the call
            // fails with a CryptshareException carrying status 200, although no HTTP error
            // occurred.
            if (!status.hasClientIdVerification()) {
                result.handle(AsyncResult.failedResult(new CryptshareException(new CryptshareError("Client ID verification not available"), 200)));
                return;
            }

            if (status.isVerified() && session != null && session.isValid()) {
                // When verified, the cached session is returned only if it is still valid.
                result.handle(AsyncResult.succeededResult(session));
            } else {
                // If not verified or no valid session is cached, a new token is requested, which
                // replaces the cached session for this address.
                doCreateVerificationToken(emailAddress, result);
            }
        });


    }

    /**
     * Requests a token, builds a session whose expiry is parsed from validUntil with
     * Instant.parse, caches it under the address and returns it. A validUntil that is missing or
     * not an ISO-8601 instant makes Instant.parse throw; the catch reports that as a failed result
     * and nothing is cached.
     */
    void doCreateVerificationToken(String emailAddress, ResultHandler<CryptshareSession> result) {
        createVerificationToken(emailAddress, (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            try {
                Instant validUntil = Instant.parse(res.result().getValidUntil());
                CryptshareSession newSession = new CryptshareSession(emailAddress, res.result().getToken(), validUntil);
                sessionCache.put(emailAddress, newSession);

                result.handle(AsyncResult.succeededResult(newSession));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void checkVerification(String emailAddress, CryptshareSession session, ResultHandler<ResponseVerificationStatusDto> result) {
        HttpFields.Mutable headers = session != null ? headers().add(HDR_X_CS_VERIFICATIONTOKEN, session.getToken()) : headers();
        if (DEBUG) LOG.info("REQUEST(checkVerification)");
        // The email address is formatted into the path as given.
        client.clientRequest(HttpMethod.GET, String.format("/api/users/%s/verification", emailAddress), null, headers, (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(checkVerification): %s", res.result());
            try {
                // A reply Gson cannot parse is caught and reported as a failed result instead of
                // escaping the client callback. The other JSON replies below are handled the same
                // way.
                ResponseVerificationStatusDto response = gson.fromJson(res.result().content, ResponseVerificationStatusDto.class);
                result.handle(AsyncResult.succeededResult(response));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void createVerificationToken(String emailAddress, ResultHandler<ResponseVerificationTokenDto> result) {
        if (DEBUG) LOG.info("REQUEST(createVerificationToken): {}");
        // Posts an empty JSON object with the standard headers only; no verification token exists
        // yet at this point.
        client.clientRequest(HttpMethod.POST, String.format("/api/users/%s/verification/token", emailAddress), "{}", headers(), (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(createVerificationToken): %s", res.result());
            try {
                ResponseVerificationTokenDto response = gson.fromJson(res.result().content, ResponseVerificationTokenDto.class);
                result.handle(AsyncResult.succeededResult(response));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void createTransferSession(CryptshareSession session, TransferSessionCreationOptionsDto options, ResultHandler<TransferSession> result) {
        // session must be non-null here, unlike in checkVerification, because its token is always
        // read.
        HttpFields.Mutable headers = headers().add(HDR_X_CS_VERIFICATIONTOKEN, session.getToken());
        if (DEBUG) LOG.info("REQUEST(createTransferSession): %s", gson.toJson(options));
        client.clientRequest(HttpMethod.POST, String.format("/api/users/%s/transfer-sessions", session.getEmailAddress()), gson.toJson(options), headers, (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(createTransferSession): %s", res.result());
            try {
                CryptshareResponse response = res.result();
                // The transfer session is built from the Location header alone and the reply body
                // is ignored. A reply without that header fails with a CryptshareException
                // carrying status 201.
                String location = response.headers.get("Location");
                if (location == null) {
                    result.handle(AsyncResult.failedResult(new CryptshareException(new CryptshareError("Location header not found"), 201)));
                    return;
                }
                TransferSession transferSession = TransferSession.from(session, location);
                result.handle(AsyncResult.succeededResult(transferSession));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void getTransferSessionInfo(TransferSession transferSession, ResultHandler<ResponseTransferSessionDto> result) {
        HttpFields.Mutable headers = headers().add(HDR_X_CS_VERIFICATIONTOKEN, transferSession.session.getToken());
        if (DEBUG) LOG.info("REQUEST(getTransferSessionInfo)");
        // The session is addressed by its owner's email address and its trackingId, the same path
        // that updateTransferSession and completeTransferSession use.
        client.clientRequest(HttpMethod.GET, String.format("/api/users/%s/transfer-sessions/%s", transferSession.session.getEmailAddress(), transferSession.trackingId), null, headers, (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(getTransferSessionInfo): %s", res.result());
            try {
                ResponseTransferSessionDto response = gson.fromJson(res.result().content, ResponseTransferSessionDto.class);
                result.handle(AsyncResult.succeededResult(response));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void updateTransferSession(TransferSession transferSession, TransferSessionPatchableDto options, ResultHandler<ResponseTransferSessionDto> result) {
        HttpFields.Mutable headers = headers().add(HDR_X_CS_VERIFICATIONTOKEN, transferSession.session.getToken());
        if (DEBUG) LOG.info("REQUEST(updateTransferSession): %s", gson.toJson(options));
        client.clientRequest(HttpMethod.PATCH, String.format("/api/users/%s/transfer-sessions/%s", transferSession.session.getEmailAddress(), transferSession.trackingId), gson.toJson(options), headers, (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(updateTransferSession): %s", res.result());
            try {
                ResponseTransferSessionDto response = gson.fromJson(res.result().content, ResponseTransferSessionDto.class);
                result.handle(AsyncResult.succeededResult(response));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void completeTransferSession(TransferSession transferSession, ResultHandler<Transfer> result) {
        HttpFields.Mutable headers = headers().add(HDR_X_CS_VERIFICATIONTOKEN, transferSession.session.getToken());
        if (DEBUG) LOG.info("REQUEST(completeTransferSession)");
        // Completion is a POST with no body to the session path, and the resulting Transfer is
        // built only from the reply's Location header.
        client.clientRequest(HttpMethod.POST, String.format("/api/users/%s/transfer-sessions/%s", transferSession.session.getEmailAddress(), transferSession.trackingId), null, headers, (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(completeTransferSession)");
            try {
                String location = res.result().headers.get("Location");
                if (location == null) {
                    result.handle(AsyncResult.failedResult(new CryptshareException(new CryptshareError("Location header not found"), 201)));
                    return;
                }
                Transfer transfer = Transfer.from(location);
                result.handle(AsyncResult.succeededResult(transfer));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void createTransferFile(TransferSession transferSession, TransferFileCreationOptionsDto fileOptions, ResultHandler<FileTransferDetails> result) {
        HttpFields.Mutable headers = headers().add(HDR_X_CS_VERIFICATIONTOKEN, transferSession.session.getToken());
        if (DEBUG) LOG.info("REQUEST(createTransferFile) : %s", gson.toJson(fileOptions));
        client.clientRequest(HttpMethod.POST, String.format("/api/users/%s/transfer-sessions/%s/files", transferSession.session.getEmailAddress(), transferSession.trackingId), gson.toJson(fileOptions), headers, (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(createTransferFile) : %s", res.result().content);
            try {
                // Both the Location header and the JSON body are needed. The header is checked
                // first, then the body is parsed, and the two are combined into the
                // FileTransferDetails that uploadTransferFile needs.
                String location = res.result().headers.get("Location");
                if (location == null) {
                    result.handle(AsyncResult.failedResult(new CryptshareException(new CryptshareError("Location header not found"), 201)));
                    return;
                }
                ResponseTransferFileCreationOptionsDto details = gson.fromJson(res.result().content, ResponseTransferFileCreationOptionsDto.class);
                FileTransferDetails transfer = FileTransferDetails.from(details, location);
                result.handle(AsyncResult.succeededResult(transfer));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void uploadTransferFile(TransferSession transferSession, FileTransferDetails transferDetails, InputStream stream, ResultHandler<Void> result) {
        HttpFields.Mutable headers = headers().add(HDR_X_CS_VERIFICATIONTOKEN, transferSession.session.getToken());
        // Logs the file name, or the file id when no name is set.
        if (DEBUG) LOG.info("REQUEST(uploadTransferFile) : %s", transferDetails.fileName != null ? transferDetails.fileName : transferDetails.fileId);
        // The body is given as a supplier that wraps the caller's stream in a Jetty
        // InputStreamRequestContent sent as application/octet-stream, so the stream is read while
        // the request is sent rather than buffered here.
        client.clientRequest(HttpMethod.PUT, String.format("/api/users/%s/transfer-sessions/%s/files/%s/content", transferSession.session.getEmailAddress(), transferSession.trackingId, transferDetails.fileId), () -> {
            return new InputStreamRequestContent(stream);
        }, "application/octet-stream", headers, (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(uploadTransferFile) : OK");
            // The reply body is not read; any response the client does not report as failed counts
            // as success.
            result.handle(AsyncResult.succeededResult());
        });
    }
}
