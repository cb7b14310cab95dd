/*
 * Wraps the vault REST endpoints used for event-style evidence: requesting upload URLs, marking
 * items and events done, fetching tag categories, searching, patching file properties, listing
 * upload priorities and posting annotations. Each method builds its own headers through headers(),
 * serializes its payload with the inherited gson, and sends it through the shared client. It then
 * adapts the asynchronous VaultResponse into the caller's ResultHandler, forwarding transport
 * failures unchanged and turning unreadable bodies into exceptions. The class keeps no state
 * between calls beyond the agency id, so the order of requests is left to the caller.
 */
package com.albenex.pss.manager.logic.evidence.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.CCVaultTagManager;
import com.albenex.pss.manager.logic.ccvault.CCVaultUploadMetadata;
import com.albenex.pss.manager.logic.ccvault.CompletionResponse;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.VaultResponse;
import com.albenex.pss.manager.logic.ccvault.exception.ConfigurationUpdateException;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault.service.ServiceBase;
import com.albenex.pss.manager.logic.ccvault.tag.TagData;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.evidence.dto.AnnotationsCreationResponseAdto;
import com.albenex.pss.manager.logic.evidence.dto.ListAssetsWithPriorityAdto;
import com.albenex.pss.manager.logic.evidence.dto.PatchAssetAdto;
import com.albenex.pss.manager.logic.evidence.dto.PriorityAssetIdsAdto;
import com.albenex.pss.manager.logic.evidence.dto.SearchPayloadAdto;
import com.albenex.pss.manager.logic.evidence.dto.SearchResponseAdto;
import com.albenex.pss.manager.logic.evidence.dto.VaultFileAdto;
import com.albenex.pss.manager.model.evidence.EventUploadResponseAdto;
import com.albenex.pss.manager.model.evidence.tag.TagCategoryResponseCollectionAdto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonSyntaxException;

import java.util.UUID;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

public class EvidenceEventServiceImpl extends ServiceBase implements CommandCentralService {

    private final Log LOG = Log.makeLog();
    /**
     * Fixed at construction and sent on every request as the x-on-behalf-agency header.
     */
    private final String agencyId;

    public EvidenceEventServiceImpl(CCVaultHttpClient client, String agencyId, boolean debugCCRequests) {
        super(client, debugCCRequests);
        this.agencyId = agencyId;
    }

    /**
     * Builds a new mutable header set on each call, so each request gets its own random
     * correlation id, and methods that add on-behalf headers change only their own copy.
     */
    public HttpFields.Mutable headers() {
        HttpFields.Mutable headers = HttpFields.build();
        headers.add("x-on-behalf-agency", agencyId);
        headers.add("x-msi-correlation-id", UUID.randomUUID().toString());
        return headers;
    }

    @Override
    public void requestUpload(String path, CCVaultUploadMetadata metadata, OAuthAccessToken token, ResultHandler<String> result) {
        HttpFields.Mutable headers = headers();
        // The device and user headers are added only when the metadata carries a value; a null
        // leaves the header out instead of sending an empty one.
        if (metadata.deviceSerial != null) {
            headers.add("x-on-behalf-device", metadata.deviceSerial);
        }
        if (metadata.user != null) {
            headers.add("x-on-behalf-user", metadata.user);
        }
        if (DEBUG) {
            LOG.info("REQUEST=" + gson.toJson(metadata.request));
        }
        // The path is placed as given between /files/ and /upload-urls, e.g. path "abc" gives
        // /api/vault/v2/files/abc/upload-urls.
        client.clientRequest(HttpMethod.POST, "/api/vault/v2/files/" + path + "/upload-urls", gson.toJson(metadata.request), headers, token, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }

            // Expect to return upload metadata
            if (StringUtil.isEmpty(res.result().response)) {
                // An empty body is reported as a failure even though the transport succeeded,
                // because the caller needs the upload metadata it carries.
                result.handle(AsyncResult.failedResult(new IllegalStateException("Failed to get upload metadata")));
                return;
            }
            if (DEBUG) {
                LOG.info("RESPONSE:" + res.result().response);
            }
            // The body is handed on as the raw JSON string, unparsed, so reading the upload
            // metadata is left to the caller.
            result.handle(AsyncResult.succeededResult(res.result().response));
        });
    }

    @Override
    public void completeUpload(String id, UploadCompletionChecksum checksum, OAuthAccessToken token, ResultHandler<CompletionResponse> result) {
        if (DEBUG) {
            LOG.info("CHECKSUM=" + gson.toJson(checksum));
        }
        // The id goes into the path (/files/{id}/item-done) and the checksum JSON is the body;
        // only the agency and correlation headers are sent, without the on-behalf ones.
        client.clientRequest(HttpMethod.POST, "/api/vault/v2/files/" + id + "/item-done", gson.toJson(checksum), headers(), token, handleCompletionResponse(result));
    }

    /**
     * Builds the callback for item completion. The body of a successful response is ignored and
     * success is always reported as CompletionResponse(true, null); a failure passes its original
     * cause through.
     */
    ResultHandler<VaultResponse> handleCompletionResponse(ResultHandler<CompletionResponse> result) {
        return (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            result.handle(AsyncResult.succeededResult(new CompletionResponse(true, null)));
        };
    }

    @Override
    public void verifyUpload(String completionUrl, UploadCompletionChecksum checksum, OAuthAccessToken token, ResultHandler<CompletionResponse> result) {
        // No separate check is made: the completion URL is used as the id in the item-done path,
        // so this sends the same POST as completeUpload.
        completeUpload(completionUrl, checksum, token, result);
    }

    @Override
    public void getTags(OAuthAccessToken token, ResultHandler<TagData> result ) {
        // The catch blocks only see exceptions thrown while the request is being issued. Parsing
        // happens later inside the callback, which maps its own errors the same way.
        try {
            // This call passes two nulls before the headers, so it uses a different clientRequest
            // overload from the other methods; it is a GET with no body.
            client.clientRequest(HttpMethod.GET, "/api/vault/v2/admin/tagCategories", null, null, headers(), token, res -> {

                if (res.failed()) {
                    result.handle(AsyncResult.failedResult(res.cause()));
                    return;
                }

                if (DEBUG) {
                    LOG.info("TAGS RESPONSE:" + res.result().response);
                }

                TagData tagData;
                try {
                    TagCategoryResponseCollectionAdto tagCategoryCollection =
                        gson.fromJson(res.result().response, TagCategoryResponseCollectionAdto.class);

                    // Mapping can throw too; anything other than a JSON syntax error falls to the
                    // general catch below.
                    tagData = CCVaultTagManager.mapToTagData(tagCategoryCollection);
                } catch (JsonSyntaxException e) {
                    // Malformed JSON maps to the server-data error key with no cause attached,
                    // while any other exception maps to the fatal client key with the cause kept.
                    // The specific catch must stay first, since Java rejects a subclass catch
                    // placed after Exception.
                    result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultServerErrorData")));
                    return;
                } catch (Exception e) {
                    result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultClientErrorFatal", e)));
                    return;
                }
                // Success is reported outside the try, so an exception thrown by the handler
                // itself is not turned into a second, failed call to the same handler.
                result.handle(AsyncResult.succeededResult(tagData));
            });

        } catch (JsonSyntaxException e) {
            result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultServerErrorData")));
        } catch (Exception e) {
            result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultClientErrorFatal", e)));
        }
    }

    @Override
    public void requestEventUpload(
        CCVaultUploadMetadata metadata,
        OAuthAccessToken token,
        ResultHandler<EventUploadResponseAdto> result) {

        HttpFields.Mutable headers = headers();
        if (metadata.deviceSerial != null) {
            headers.add("x-on-behalf-device", metadata.deviceSerial);
        }
        if (metadata.user != null) {
            headers.add("x-on-behalf-user", metadata.user);
        }
        if (DEBUG) {
            LOG.info("REQUEST=" + gson.toJson(metadata.request));
        }
        // Fixed endpoint with uploadType=EVENT and no id in the path; the on-behalf headers set
        // above travel with it.
        client.clientRequest(
            HttpMethod.POST,
            "/api/vault/v2/files?uploadType=EVENT",
            gson.toJson(metadata.request),
            headers,
            token,
            res -> {

                if (res.failed()) {
                    result.handle(AsyncResult.failedResult(res.cause()));
                    return;
                }

                // Expect to return upload metadata
                if (StringUtil.isEmpty(res.result().response)) {
                    // As in requestUpload, an empty body counts as a failure before any parsing is
                    // tried.
                    result.handle(AsyncResult.failedResult(new IllegalStateException("Failed to get upload metadata")));
                    return;
                }

                if (DEBUG) {
                    LOG.info("RESPONSE:" + res.result().response);
                }

                try {
                    // Parses the whole body into the response object. Any Throwable becomes a
                    // failure with a fixed message and the original cause is dropped. Because the
                    // success call sits inside the try, an exception from the handler also lands
                    // in the catch, and the same handler then receives a failure after the
                    // success.
                    EventUploadResponseAdto response = gson.fromJson(res.result().response, EventUploadResponseAdto.class);
                    result.handle(AsyncResult.succeededResult(response));
                } catch (Throwable e) {
                    result.handle(AsyncResult.failedResult(new IllegalStateException("Failed to read response metadata")));
                }
            });
    }

    @Override
    public void completeEvent(String id, OAuthAccessToken token, ResultHandler<Void> result) {
        // No body is sent (null); the id goes into the path as /files/{id}/done.
        client.clientRequest(HttpMethod.POST, "/api/vault/v2/files/" + id + "/done", null, headers(), token, handleEventCompletionResponse(result));
    }

    /**
     * Success carries no value and the response body is ignored; only the failure cause is passed
     * on.
     */
    ResultHandler<VaultResponse> handleEventCompletionResponse(ResultHandler<Void> result) {
        return (res) -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            result.handle(AsyncResult.succeededResult());
        };
    }

    @Override
    public void evidenceSearch(
        SearchPayloadAdto searchPayload,
        OAuthAccessToken token,
        ResultHandler<SearchResponseAdto> result) {

        if (DEBUG) {
            LOG.info("REQUEST=" + gson.toJson(searchPayload));
        }
        // Unlike the upload requests, this has no empty-body check; whatever Gson yields for the
        // body is passed to the caller.
        client.clientRequest(
            HttpMethod.POST,
            "/api/vault/v2/files/search",
            gson.toJson(searchPayload),
            headers(),
            token,
            res -> {

                if (res.failed()) {
                    result.handle(AsyncResult.failedResult(res.cause()));
                    return;
                }

                if (DEBUG) {
                    LOG.info("RESPONSE:" + res.result().response);
                }

                try {
                    SearchResponseAdto response = gson.fromJson(res.result().response, SearchResponseAdto.class);
                    result.handle(AsyncResult.succeededResult(response));
                } catch (Throwable e) {
                    // The log gets the exception message and the raw body, which the failure
                    // passed to the caller does not carry.
                    LOG.error("Failed to read response metadata : %s : %s", e.getMessage(), res.result().response);
                    result.handle(AsyncResult.failedResult(new IllegalStateException("Failed to read response metadata")));
                }
            });
    }

    @Override
    public void patchEvent(
        String evidenceId,
        PatchAssetAdto patch,
        OAuthAccessToken token,
        ResultHandler<VaultFileAdto> result) {

        if (DEBUG) {
            LOG.info("REQUEST=" + gson.toJson(patch));
        }
        // Sent as PATCH, with the evidence id in the path and the patch object as the JSON body.
        client.clientRequest(
            HttpMethod.PATCH,
            "/api/vault/v2/files/" + evidenceId + "/properties/patch",
            gson.toJson(patch),
            headers(),
            token,
            res -> {

                if (res.failed()) {
                    result.handle(AsyncResult.failedResult(res.cause()));
                    return;
                }

                if (DEBUG) {
                    LOG.info("RESPONSE:" + res.result().response);
                }

                try {
                    VaultFileAdto response = gson.fromJson(res.result().response, VaultFileAdto.class);
                    result.handle(AsyncResult.succeededResult(response));
                } catch (Throwable e) {
                    result.handle(AsyncResult.failedResult(new IllegalStateException("Failed to read response metadata")));
                }
            });
    }

    @Override
    public void getPriorities(
        ListAssetsWithPriorityAdto prioritiesPayload, 
        OAuthAccessToken token,
        ResultHandler<PriorityAssetIdsAdto> result) {

        if (DEBUG) {
            LOG.info("REQUEST=" + gson.toJson(prioritiesPayload));
        }
        // The payload is posted as JSON, and the reply is parsed into the priority id list the
        // same way the search response is.
        client.clientRequest(
            HttpMethod.POST,
            "/api/vault/v2/uploadPriorityQueue/list",
            gson.toJson(prioritiesPayload),
            headers(),
            token,
            res -> {

                if (res.failed()) {
                    result.handle(AsyncResult.failedResult(res.cause()));
                    return;
                }

                if (DEBUG) {
                    LOG.info("RESPONSE:" + res.result().response);
                }

                try {
                    PriorityAssetIdsAdto response = gson.fromJson(res.result().response, PriorityAssetIdsAdto.class);
                    result.handle(AsyncResult.succeededResult(response));
                } catch (Throwable e) {
                    LOG.error("Failed to read response metadata : %s : %s", e.getMessage(), res.result().response);
                    result.handle(AsyncResult.failedResult(new IllegalStateException("Failed to read response metadata")));
                }
            });
    }

    @Override
    public void uploadEventAnnotations(
        String evidenceId,
        CCVaultUploadMetadata metadata,
        OAuthAccessToken token,
        ResultHandler<AnnotationsCreationResponseAdto> result) {

        // The same on-behalf header rules as for the upload requests apply: each header is added
        // only when its value is not null.
        HttpFields.Mutable headers = headers();
        if (metadata.deviceSerial != null) {
            headers.add("x-on-behalf-device", metadata.deviceSerial);
        }
        if (metadata.user != null) {
            headers.add("x-on-behalf-user", metadata.user);
        }
        if (DEBUG) {
            LOG.info("REQUEST=" + gson.toJson(metadata.request));
        }
        client.clientRequest(
            HttpMethod.POST,
            "/api/vault/v2/files/" + evidenceId + "/annotations",
            gson.toJson(metadata.request),
            headers,
            token,
            res -> {

                if (res.failed()) {
                    result.handle(AsyncResult.failedResult(res.cause()));
                    return;
                }
                if (DEBUG) {
                    LOG.info("RESPONSE:" + res.result().response);
                }

                // try to read response
                try {
                    // Parse failures become a fixed-message failure with the cause dropped; no
                    // error is logged here, unlike search and priorities.
                    AnnotationsCreationResponseAdto response = gson.fromJson(res.result().response, AnnotationsCreationResponseAdto.class);
                    result.handle(AsyncResult.succeededResult(response));
                } catch (Throwable e) {
                    result.handle(AsyncResult.failedResult(new IllegalStateException("Failed to read response metadata")));
                }
            });
    }
}
