/*
 * Implements the Justizbox calls as HTTP requests over two clients, one for tokens and one for
 * transfer operations. Each method can log the request, then sends it and passes any transport
 * failure unchanged to the handler. On success it parses the JSON body with Gson into the matching
 * response DTO. Transfer calls take the transfer id from the session and authenticate with an
 * X-Authorization header holding "Bearer " plus the Base64-encoded session token. Parse errors
 * reach the handler as failed results and are not thrown.
 */
package com.albenex.pss.manager.logic.justizbox;

import com.albenex.pss.manager.logic.justizbox.dto.ChunkUploadDto;
import com.albenex.pss.manager.logic.justizbox.dto.FileInitResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.FileMetadataDto;
import com.albenex.pss.manager.logic.justizbox.dto.TokenResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.TransferInitResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.TransferStatusResponseDto;
import com.albenex.pss.manager.logic.justizbox.http.JustizboxTokenHttpClient;
import com.albenex.pss.manager.logic.justizbox.http.JustizboxTransferHttpClient;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SliceInputStream;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jetty.client.util.InputStreamRequestContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.IO;

public class JustizboxServiceImpl implements JustizboxService {

    private static final Log LOG = Log.makeLog();
    /**
     * A custom header name rather than the standard Authorization header. Every transfer request
     * carries it.
     */
    private static final String AUTHORIZATION_HEADER = "X-Authorization";
    /**
     * Carries the per-chunk checksum that the caller supplies in ChunkUploadDto.
     */
    private static final String MD5_HEADER = "Content-MD5";

    /**
     * Shared by all requests, both to serialize metadata and to parse response bodies.
     */
    private final Gson gson = MetadataGsonBuilder.createSimpleGson();

    private final JustizboxTokenHttpClient tokenHttpClient;
    private final JustizboxTransferHttpClient transferHttpClient;
    /**
     * Set from debugRequests. When true, each request and response is logged, including whole
     * response objects.
     */
    private final boolean DEBUG;

    public JustizboxServiceImpl(JustizboxTokenHttpClient tokenHttpClient, JustizboxTransferHttpClient transferHttpClient, boolean debugRequests) {
        this.tokenHttpClient = tokenHttpClient;
        this.transferHttpClient = transferHttpClient;
        DEBUG = debugRequests;
    }

    @Override
    public void requestToken(ResultHandler<TokenResponseDto> result) {
        if (DEBUG) LOG.info("REQUEST(requestToken)");

        // The only call sent without the X-Authorization header, and with no body, content
        // supplier or extra headers.
        tokenHttpClient.clientRequest(HttpMethod.GET, "/token", null, null, null, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }

            if (DEBUG) LOG.info("RESPONSE(requestToken): %s", res.result());

            try {
                // A malformed body throws here. The throw is reported as a failed result instead
                // of escaping the callback.
                TokenResponseDto response = gson.fromJson(res.result().content, TokenResponseDto.class);
                result.handle(AsyncResult.succeededResult(response));
            } catch (Throwable e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void uploadChunk(JustizboxSession session, ChunkUploadDto request, ResultHandler<Void> result) {
        // Declared outside the try so the catch block can close it if setup fails after it was
        // opened.
        InputStream stream = null;
        try {
            if (DEBUG) {
                LOG.info("REQUEST(uploadChunk) - tfId : %s - fId : %s - cId: %s  - (%s bytes)", request.getTransferId(), request.getFileId(),
                        request.getChunkId(), request.getSize());
            }

            // Two headers: the Bearer token and the chunk's MD5 checksum.
            HttpFields.Immutable headers = HttpFields.from(
                    new HttpField(AUTHORIZATION_HEADER, "Bearer " + session.getBase64EncodedToken()), //
                    new HttpField(MD5_HEADER, request.getMd5()) //
            );

            // Reads only this chunk's byte range of the file: getSize bytes starting at
            // getStartOffset. For example, a chunk with offset 10485760 and size 5242880 sends
            // bytes 10485760 through 15728639.
            stream = SliceInputStream.get(new FileInputStream(request.getChunk().getFile()), request.getChunk().getStartOffset(),
                    request.getChunk().getSize());
            // Copied to an effectively final local so the lambda can capture it.
            final InputStream finalStream = stream;
            // The chunk goes to /transfer/{transferId}/{fileId}?chunkId={chunkId}, so transfer t1,
            // file f1 and chunk 3 give /transfer/t1/f1?chunkId=3. The body is supplied through a
            // lambda that wraps the slice stream as streaming request content.
            transferHttpClient.clientRequest(HttpMethod.PUT,
                    String.format("/transfer/%s/%s?chunkId=%s", request.getTransferId(), request.getFileId(), request.getChunkId()),
                    () -> new InputStreamRequestContent(finalStream), null, headers, res -> {
                        // Transport failures skip the debug log and go straight to the handler.
                        if (res.failed()) {
                            result.handle(AsyncResult.failedResult(res.cause()));
                            return;
                        }

                        try {
                            if (DEBUG) {
                                LOG.info("RESPONSE(uploadChunk) - tfId : %s - fId : %s - cId: %s  - (%s bytes)", request.getTransferId(), request.getFileId(),
                                        request.getChunkId(), request.getSize());
                            }
                            // No response body is read here; any response that did not fail counts
                            // as success.
                            result.handle(AsyncResult.succeededResult());
                        } catch (Throwable e) {
                            result.handle(AsyncResult.failedResult(e));
                        }
                    });
        } catch (Throwable e) {
            // Reached only if building the headers, opening the slice or starting the request
            // throws. The slice stream is closed if it was already opened.
            IO.close(stream);
            result.handle(AsyncResult.failedResult(e));
        }
    }

    @Override
    public void createTransfer(JustizboxSession session, ResultHandler<TransferInitResponseDto> result) {
        if (DEBUG) LOG.info("REQUEST(createTransfer)");
        // A POST with no body; the parsed TransferInitResponseDto goes back to the caller.
        transferHttpClient.clientRequest(HttpMethod.POST, "/transfer", null, null, //
                HttpFields.from(new HttpField(AUTHORIZATION_HEADER, "Bearer " + session.getBase64EncodedToken())), res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) LOG.info("RESPONSE(createTransfer): %s", res.result());

                    try {
                        TransferInitResponseDto response = gson.fromJson(res.result().content, TransferInitResponseDto.class);
                        result.handle(AsyncResult.succeededResult(response));
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                    }

                });
    }

    @Override
    public void addFileToTransfer(JustizboxSession session, FileMetadataDto metadata, ResultHandler<FileInitResponseDto> result) {
        if (DEBUG) LOG.info("REQUEST(addFileToTransfer) : " + gson.toJson(metadata));
        // Sends the metadata as a JSON body. The transfer id must already be set on the session,
        // or String.format writes "null" into the path.
        transferHttpClient.clientRequest(HttpMethod.POST, String.format("/transfer/%s/file/metadata", session.getTransferId()), gson.toJson(metadata),
                HttpFields.from(new HttpField(AUTHORIZATION_HEADER, "Bearer " + session.getBase64EncodedToken())), res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) LOG.info("RESPONSE(addFileToTransfer): %s", res.result());

                    try {
                        FileInitResponseDto response = gson.fromJson(res.result().content, FileInitResponseDto.class);
                        result.handle(AsyncResult.succeededResult(response));
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                    }
                });
    }

    @Override
    public void completeTransfer(JustizboxSession session, ResultHandler<TransferStatusResponseDto> result) {
        if (DEBUG) LOG.info("REQUEST(completeTransfer)");

        // completeTransfer and getTransferStatus both parse into TransferStatusResponseDto, so
        // callers can handle their replies the same way.
        transferHttpClient.clientRequest(HttpMethod.POST, String.format("/transfer/%s/complete", session.getTransferId()), null, null, //
                HttpFields.from(new HttpField(AUTHORIZATION_HEADER, "Bearer " + session.getBase64EncodedToken())), res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) LOG.info("RESPONSE(completeTransfer): %s", res.result());

                    try {
                        TransferStatusResponseDto response = gson.fromJson(res.result().content, TransferStatusResponseDto.class);
                        result.handle(AsyncResult.succeededResult(response));
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                    }

                });
    }

    @Override
    public void getTransferStatus(JustizboxSession session, ResultHandler<TransferStatusResponseDto> result) {
        if (DEBUG) LOG.info("REQUEST(getTransferStatus)");

        // A plain GET on /transfer/{transferId} with no body.
        transferHttpClient.clientRequest(HttpMethod.GET, String.format("/transfer/%s", session.getTransferId()), null, null, //
                HttpFields.from(new HttpField(AUTHORIZATION_HEADER, "Bearer " + session.getBase64EncodedToken())), res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) LOG.info("RESPONSE(getTransferStatus): %s", res.result());

                    try {
                        TransferStatusResponseDto response = gson.fromJson(res.result().content, TransferStatusResponseDto.class);
                        result.handle(AsyncResult.succeededResult(response));
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                    }
                });
    }

    @Override
    public void finalizeTransfer(JustizboxSession session, ResultHandler<Void> result) {
        if (DEBUG) LOG.info("REQUEST(finalizeTransfer)");

        // Unlike the other transfer calls, the response is only logged and never parsed, and
        // success carries no value.
        transferHttpClient.clientRequest(HttpMethod.POST, String.format("/transfer/%s/finalize", session.getTransferId()), null, null, //
                HttpFields.from(new HttpField(AUTHORIZATION_HEADER, "Bearer " + session.getBase64EncodedToken())), res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) LOG.info("RESPONSE(finalizeTransfer): %s", res.result());

                    try {
                        result.handle(AsyncResult.succeededResult());
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                    }

                });
    }

    /**
     * Nothing to release here: the HTTP clients are passed in and are not closed by this class.
     */
    @Override
    public void close() throws IOException {
    }
}
