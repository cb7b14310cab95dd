/*
 * Wraps the agency's evidence ingestion HTTP API as asynchronous calls: obtaining an OAuth token,
 * creating and completing evidence, attaching and completing files, writing file blocks, and
 * looking up a user. Each method builds headers and a path, hands them to the shared
 * EvidenceComHttpClient, and reports success or failure once through the ResultHandler from the
 * client's callback. Every call except requestToken reads the bearer token from the
 * EvidenceComSession, so a token must be obtained and stored in the session first. Responses are
 * parsed from JSON with one shared Gson instance.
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
import com.albenex.pss.manager.logic.evidencecom.dto.ListUsersResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.TokenRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.TokenResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.UserInfoDto;
import com.albenex.pss.manager.logic.evidencecom.http.EvidenceComError;
import com.albenex.pss.manager.logic.evidencecom.http.EvidenceComException;
import com.albenex.pss.manager.logic.evidencecom.http.EvidenceComHttpClient;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.client.util.BytesRequestContent;
import org.eclipse.jetty.client.util.FormRequestContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * All ingestion paths are built from the agencyId given at construction, so one instance serves a
 * single agency.
 */
public class EvidenceComServiceImpl implements EvidenceComService {

    private static final Log LOG = Log.makeLog();

    private final EvidenceComHttpClient client;
    private final Gson gson;
    /**
     * When true, requests and responses are written to the info log; this is fixed for the
     * instance's lifetime.
     */
    private final boolean DEBUG;
    private final String agencyId;
    
    public EvidenceComServiceImpl(EvidenceComHttpClient client, String agencyId, boolean debug) {
        this.client = client;
        this.gson = MetadataGsonBuilder.createSimpleGson();
        this.agencyId = agencyId;
        this.DEBUG = debug;
    }
    
    @Override
    public void requestToken(TokenRequestDto request, ResultHandler<TokenResponseDto> result) {
        // Logs a new TokenRequestDto built from client_id and null instead of the request itself,
        // so the request's other values stay out of the log.
        if (DEBUG) LOG.info("REQUEST(requestToken) : %s", gson.toJson(new TokenRequestDto(request.client_id, null)));
        // The token endpoint takes form fields, not JSON, so the content type is set explicitly
        // and the body is built from request.asFields().
        var headers = HttpFields.from(new HttpField(HttpHeader.CONTENT_TYPE, "application/x-www-form-urlencoded"));
        // The body is passed as a supplier that makes a new FormRequestContent each time it is
        // called, with null for the string-body argument.
        client.clientRequest(HttpMethod.POST, "/api/oauth2/token", () -> new FormRequestContent(request.asFields()), null, headers, res -> {
            // A transport or HTTP failure is forwarded as is, without parsing any content.
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(requestToken): %s", res.result());
            // Catching Throwable reports JSON parse errors through the handler instead of letting
            // them escape the client callback.
            try {
                var response = gson.fromJson(res.result().content, TokenResponseDto.class);
                result.handle(AsyncResult.succeededResult(response));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void createEvidence(EvidenceComSession session, EvidenceCreationRequestDto request, ResultHandler<EvidenceResponseDto> result) {
        if (DEBUG) LOG.info("REQUEST(createEvidence) : %s", gson.toJson(request));
        // If the session has no token yet, getToken() returns null and this line throws to the
        // caller synchronously instead of through the handler.
        var headers = HttpFields.from(new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token));
        // This overload takes the request serialised to a JSON string as the body; for example
        // agencyId "A1" gives the path /api/v2/ingestion/agency/A1/create-evidence.
        client.clientRequest(HttpMethod.POST, String.format("/api/v2/ingestion/agency/%s/create-evidence", agencyId), gson.toJson(request), headers, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(createEvidence): %s", res.result());
            try {
                var response = gson.fromJson(res.result().content, EvidenceResponseDto.class);
                result.handle(AsyncResult.succeededResult(response));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void completeEvidence(EvidenceComSession session, String evidenceId, EvidenceCompletionRequestDto request, ResultHandler<EvidenceResponseDto> result) {
        if (DEBUG) LOG.info("REQUEST(completeEvidence) : %s", gson.toJson(request));
        var headers = HttpFields.from(new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token));
        // evidenceId is inserted into the path without encoding, so it must already be path-safe;
        // the same holds for the ids in createFile and completeFile.
        client.clientRequest(HttpMethod.POST, String.format("/api/v2/ingestion/agency/%s/evidence/%s/complete-evidence", agencyId, evidenceId), gson.toJson(request), headers, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(completeEvidence): %s", res.result());
            try {
                var response = gson.fromJson(res.result().content, EvidenceResponseDto.class);
                result.handle(AsyncResult.succeededResult(response));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void createFile(EvidenceComSession session, String evidenceId, FileCreationRequestDto request, ResultHandler<FileResponseDto> result) {
        if (DEBUG) LOG.info("REQUEST(createFile) : %s", gson.toJson(request));
        var headers = HttpFields.from(new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token));
        // Attaching a file returns a FileResponseDto whose id is what completeFile and uploadChunk
        // later use as the fileId.
        client.clientRequest(HttpMethod.POST, String.format("/api/v2/ingestion/agency/%s/evidence/%s/attach-file", agencyId, evidenceId), gson.toJson(request), headers, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(createFile): %s", res.result());
            try {
                var response = gson.fromJson(res.result().content, FileResponseDto.class);
                result.handle(AsyncResult.succeededResult(response));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void completeFile(EvidenceComSession session, String evidenceId, String fileId, FileCompletionRequestDto request, ResultHandler<FileResponseDto> result) {
        if (DEBUG) LOG.info("REQUEST(completeFile) : %s", gson.toJson(request));
        var headers = HttpFields.from(new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token));
        client.clientRequest(HttpMethod.POST, String.format("/api/v2/ingestion/agency/%s/evidence/%s/file/%s/complete-file", agencyId, evidenceId, fileId), gson.toJson(request), headers, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(completeFile): %s", res.result());
            try {
                var response = gson.fromJson(res.result().content, FileResponseDto.class);
                result.handle(AsyncResult.succeededResult(response));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }
    
    @Override
    public void uploadChunk(EvidenceComSession session, String evidenceId, ChunkUploadDto request, ResultHandler<FileBlockUploadResponseDto> result) {
        try {
            // The whole method sits inside a try, so unlike the other calls a missing token or a
            // serialisation error is reported through the handler rather than thrown.
            if (DEBUG) LOG.info("REQUEST(uploadChunk) - evId : %s - fId : %s - %s", evidenceId, request.fileId, gson.toJson(request.metadata));            
            // The block metadata travels in the x-file-block header as Base64 of its UTF-8 JSON,
            // while the body carries only the raw bytes; for example a 10-byte JSON text becomes
            // ceil(10/3)*4 = 16 Base64 characters.
            var headers = HttpFields.from(
                    new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token),
                    new HttpField("x-file-block", Base64.encodeBase64String(gson.toJson(request.metadata).getBytes(StandardCharsets.UTF_8)))
            );
            client.clientRequest(HttpMethod.POST, 
                    String.format("/api/v2/ingestion/agency/%s/evidence/%s/file/%s/write-block", agencyId, evidenceId, request.fileId), 
                    () -> new BytesRequestContent(request.data),
                    null,
                    headers, 
                    res -> {
                        if (res.failed()) {
                            result.handle(AsyncResult.failedResult(res.cause()));
                            return;
                        }
                        try {
                            if (DEBUG) LOG.info("RESPONSE(uploadChunk) - evId : %s - fId : %s - %s", evidenceId, request.fileId, res.result());
                            var response = gson.fromJson(res.result().content, FileBlockUploadResponseDto.class);
                            result.handle(AsyncResult.succeededResult(response));
                        } catch (Throwable e) {
                            result.handle(AsyncResult.failedResult(e));
                        } 
                    });
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    @Override
    public void getUser(EvidenceComSession session, String username, ResultHandler<UserInfoDto> result) {
        if (DEBUG) LOG.info("REQUEST(getUser) : %s", username);
        var headers = HttpFields.from(new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token));
        // The username is searched as a badge number and URL-encoded into the query, so "a b" is
        // sent as a+b; limit=1 asks the server for at most one match.
        client.clientRequest(HttpMethod.GET, String.format("/api/v4/agencies/%s/users?badgeNumber=%s&limit=1&offset=0", agencyId, URLEncoder.encode(username, StandardCharsets.UTF_8)), null, headers, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            if (DEBUG) LOG.info("RESPONSE(getUser): %s", res.result());
            try {
                var response = gson.fromJson(res.result().content, ListUsersResponseDto.class);
                // A null or empty data list is turned into an EvidenceComException carrying 404,
                // so callers see "not found" as a failure rather than as a null result.
                if (response.data == null || response.data.isEmpty()) {
                    result.handle(AsyncResult.failedResult(new EvidenceComException(new EvidenceComError(404, "User not found"), 404)));
                } else {
                    // Only the first returned user is used, even if the server returns more than
                    // one.
                    result.handle(AsyncResult.succeededResult(response.data.get(0)));
                }
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }
    
    @Override
    public void close() throws IOException {
        // Shuts down the shared HTTP client, after which no further request can be made through
        // this service.
        this.client.shutdown();
    }

}
