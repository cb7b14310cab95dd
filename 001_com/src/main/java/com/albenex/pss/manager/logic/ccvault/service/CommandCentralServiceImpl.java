/*
 * Sends vault upload, completion, verification and tag requests through the shared
 * CCVaultHttpClient and turns each callback into a typed result. Every request carries the same
 * license header, built once in the constructor, together with the caller's developer token.
 * Transport failures are passed on unchanged. Response bodies are checked or parsed with the
 * shared Gson, and parse errors become failed results rather than thrown exceptions. Completion
 * and verification share one response handler and differ only in HTTP method. The event, search,
 * patch, priority and annotation operations are not overridden, so they keep the interface
 * defaults.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.CCVaultUploadMetadata;
import com.albenex.pss.manager.logic.ccvault.CompletionResponse;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.VaultResponse;
import com.albenex.pss.manager.logic.ccvault.exception.ConfigurationUpdateException;
import com.albenex.pss.manager.logic.ccvault.tag.TagData;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonSyntaxException;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

public class CommandCentralServiceImpl extends ServiceBase implements CommandCentralService {

    /**
     * One mutable header set is filled once in the constructor and passed to every request, so
     * anything added here reaches all calls.
     */
    private final HttpFields.Mutable headers = HttpFields.build();

    public CommandCentralServiceImpl(CCVaultHttpClient client) {
        super(client);
        headers.add("msi-license", "MSISiDevice");
    }

    @Override
    public void requestUpload(String incidentId, CCVaultUploadMetadata metadata, OAuthAccessToken developerToken, ResultHandler<String> result) {
        // The incident id is used as the request target, and the JSON of metadata.request becomes
        // the PUT body.
        client.clientRequest(HttpMethod.PUT, incidentId, gson.toJson(metadata.request), headers, developerToken,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    // An empty reply counts as a failure because callers need the returned upload
                    // details; otherwise the raw body string is the result.
                    if (StringUtil.isEmpty(res.result().response)) {
                        result.handle(AsyncResult.failedResult(new IllegalStateException("Failed to get upload metadata")));
                        return;
                    }

                    result.handle(AsyncResult.succeededResult(res.result().response));
                });
    }

    @Override
    public void completeUpload(String completionUrl, UploadCompletionChecksum checksum, OAuthAccessToken developerToken, ResultHandler<CompletionResponse> result) {
        client.clientRequest(HttpMethod.POST, completionUrl, null, headers, developerToken, handleCompletionResponse(result));
    }

    @Override
    public void verifyUpload(String completionUrl, UploadCompletionChecksum checksum, OAuthAccessToken developerToken, ResultHandler<CompletionResponse> result) {
        // Works like completeUpload but uses GET, and shares the same response handler.
        client.clientRequest(HttpMethod.GET, completionUrl, null, headers, developerToken, handleCompletionResponse(result));
    }

    /**
     * Builds the callback shared by completion and verification: transport failures pass through,
     * and the body is parsed into a CompletionResponse.
     */
    ResultHandler<VaultResponse> handleCompletionResponse(ResultHandler<CompletionResponse> result) {
        return res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            // A malformed body is reported as a failed result.
            CompletionResponse response;
            try {
                // Gson returns null for a null or empty body, so such a reply succeeds with a null
                // response.
                response = gson.fromJson(res.result().response, CompletionResponse.class);
            } catch (JsonSyntaxException e) {
                result.handle(AsyncResult.failedResult(e));
                return;
            }
            result.handle(AsyncResult.succeededResult(response));
        };
    }

    @Override
    public void getTags(OAuthAccessToken developerToken, ResultHandler<TagData> result) {
        // The catches handle only what clientRequest throws synchronously; parse errors inside the
        // callback are reported within the callback.
        try {
            client.clientRequest(HttpMethod.GET, "/api/vault-upload/v1.0/tags", null, null, headers, developerToken, res -> {
                if (res.failed()) {
                    result.handle(AsyncResult.failedResult(res.cause()));
                } else {
                    TagData tags;
                    try {
                        //noinspection ConstantConditions
                        tags = gson.fromJson(res.result().response, TagData.class);
                    } catch (JsonSyntaxException e) {
                        // The syntax error is replaced by a ConfigurationUpdateException carrying
                        // the server-data message key, and the original cause is not kept.
                        result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultServerErrorData")));
                        return;
                    }
                    result.handle(AsyncResult.succeededResult(tags));
                }
            });
        } catch (JsonSyntaxException e) {
            result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultServerErrorData")));
        } catch (Exception e) {
            // Any other synchronous exception is wrapped with the client-fatal message key and
            // kept as the cause.
            result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultClientErrorFatal", e)));
        }
    }
}
