/*
 * Talks to the same vault endpoints as the event service, but for single-file uploads.
 * requestUpload posts to one fixed singleFile endpoint and hands back the raw response.
 * completeUpload sends the id as a query parameter, and verifyUpload reuses that call. getTags
 * loads and maps tag categories with the same error keys as the event service, but without debug
 * logging of the response. Every request gets fresh headers from headers(), so the only shared
 * state is the agency id.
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
import com.albenex.pss.manager.model.evidence.tag.TagCategoryResponseCollectionAdto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonSyntaxException;

import java.util.UUID;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

public class EvidenceServiceImpl extends ServiceBase implements CommandCentralService
{
	private final Log LOG = Log.makeLog();
	private final String agencyId;

	public EvidenceServiceImpl(CCVaultHttpClient client, String agencyId, boolean debugCCRequests) {
		super(client, debugCCRequests);
		this.agencyId = agencyId;
	}

	/**
	 * Each call returns a new header set with a new random correlation id, so headers built for
	 * one request are never shared with another.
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
		if (metadata.deviceSerial != null) {
			headers.add("x-on-behalf-device", metadata.deviceSerial);
		}
		if (metadata.user != null) {
			headers.add("x-on-behalf-user", metadata.user);
		}
		if (DEBUG) {
			LOG.info("REQUEST=" + gson.toJson(metadata.request));
		}
		// Always posts to the fixed endpoint with uploadType=singleFile, whatever path is passed
		// in.
		client.clientRequest(HttpMethod.POST, "/api/vault/v2/files?uploadType=singleFile", gson.toJson(metadata.request), headers, token, res -> {
			if (res.failed()) {
				result.handle(AsyncResult.failedResult(res.cause()));
				return;
			}

			// Expect to return upload metadata
			if (StringUtil.isEmpty(res.result().response)) {
				// An empty body is reported as a failure, because the caller relies on it for the
				// upload metadata.
				result.handle(AsyncResult.failedResult(new IllegalStateException("Failed to get upload metadata")));
				return;
			}
			if (DEBUG) {
				LOG.info("RESPONSE:" + res.result().response);
			}
			// The raw JSON string is passed on unparsed.
			result.handle(AsyncResult.succeededResult(res.result().response));
		});
	}

	@Override
	public void completeUpload(String id, UploadCompletionChecksum checksum, OAuthAccessToken token, ResultHandler<CompletionResponse> result) {
		if (DEBUG) {
			LOG.info("CHECKSUM=" + gson.toJson(checksum));
		}
		// Unlike the event service, the id is sent as a query parameter, e.g. id "abc" gives
		// /api/vault/v2/files/done?id=abc, with the checksum JSON as the body.
		client.clientRequest(HttpMethod.POST, "/api/vault/v2/files/done?id=" + id, gson.toJson(checksum), headers(), token, handleCompletionResponse(result));
	}

	/**
	 * Ignores the body of a successful reply and always reports CompletionResponse(true, null); a
	 * failure keeps its original cause.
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
		// Delegates straight to completeUpload, so the completion URL ends up as the id query
		// value.
		completeUpload(completionUrl, checksum, token, result);
	}

	@Override
    public void getTags(OAuthAccessToken token, ResultHandler<TagData> result ) {
        // The outer handlers catch only errors raised while issuing the request. Parse and mapping
        // errors inside the callback are caught and reported there.
        try {
			client.clientRequest(HttpMethod.GET, "/api/vault/v2/admin/tagCategories", null, null, headers(), token, res -> {

				if (res.failed()) {
					result.handle(AsyncResult.failedResult(res.cause()));
					return;
				}

				TagData tagData;
				try {
					TagCategoryResponseCollectionAdto tagCategoryCollection =
						gson.fromJson(res.result().response, TagCategoryResponseCollectionAdto.class);
					tagData = CCVaultTagManager.mapToTagData(tagCategoryCollection);
				} catch (JsonSyntaxException e) {
					// A JSON syntax error gives the server-data key without a cause; any other
					// exception, including one from mapping, gives the fatal client key with the
					// cause kept.
					result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultServerErrorData")));
					return;
				} catch (Exception e) {
					result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultClientErrorFatal", e)));
					return;
				}
				// Reported outside the try, so an exception from the handler itself is not caught
				// and reported again as a failure.
				result.handle(AsyncResult.succeededResult(tagData));
			});

		} catch (JsonSyntaxException e) {
			result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultServerErrorData")));
        } catch (Exception e) {
        	result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("ccVaultClientErrorFatal", e)));
        }
    }
}
