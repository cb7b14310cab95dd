/*
 * Sends file-upload, upload-completion and tag-configuration requests to a vault HTTP API through
 * the inherited client, and marks each one as made on behalf of the one agency fixed at
 * construction. Each call builds its headers from headers(), passes on the OAuth token the caller
 * supplies, and reports its outcome through the given ResultHandler rather than by a return value.
 * Response bodies are parsed with the inherited gson instance inside the callbacks, and parse
 * failures become failed results. verifyUpload and completeUpload send the same request, so both
 * go through handleCompletionResponse.
 */
package com.albenex.pss.manager.logic.ccvault2.service;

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
import com.albenex.pss.manager.logic.ccvault2.tag.AgencyConfiguration;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonSyntaxException;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

public class CommandCentralServiceImpl extends ServiceBase
    implements CommandCentralService {
  /**
   * Sent as the x-on-behalf-agency header on every request this service makes; it is not checked
   * for null here.
   */
  private final String agencyId;

  public CommandCentralServiceImpl(CCVaultHttpClient client, String agencyId) {
    super(client);
    this.agencyId = agencyId;
  }

  /**
   * HttpFields.build() makes a new mutable set on each call, so headers added for one request,
   * such as the device and user headers in requestUpload, do not carry over to later requests.
   */
  public HttpFields.Mutable headers() {
    HttpFields.Mutable headers = HttpFields.build();
    headers.add("x-on-behalf-agency", agencyId);
    return headers;
  }

  @Override
  public void requestUpload(
      String path,
      CCVaultUploadMetadata metadata,
      OAuthAccessToken token,
      ResultHandler<String> result
  ) {
    // The device and user headers are added only when the metadata has them; a null value leaves
    // the header out rather than sending it empty.
    HttpFields.Mutable headers = headers();
    if(metadata.deviceSerial != null) {
      headers.add("x-on-behalf-device", metadata.deviceSerial);
    }
    if(metadata.user != null) {
      headers.add("x-on-behalf-user", metadata.user);
    }

    // The body is metadata.request serialized by gson, and on success the caller gets the raw
    // response string, not a parsed object.
    client.clientRequest(HttpMethod.POST,
        "/api/vault/v2/files?uploadType=multipart",
        gson.toJson(metadata.request),
        headers,
        token,
        res -> {
      if(res.failed()) {
        result.handle(AsyncResult.failedResult(res.cause()));
        return;
      }
      // A body that StringUtil reports as empty becomes a failed result with an
      // IllegalStateException, so a successful HTTP exchange can still fail here.
      if(StringUtil.isEmpty(res.result().response)) {
        result.handle(AsyncResult.failedResult(
            new IllegalStateException("Failed to get upload metadata")));
        return;
      }
      result.handle(AsyncResult.succeededResult(res.result().response));
    });
  }

  @Override
  public void completeUpload(String completionUrl, UploadCompletionChecksum checksum, OAuthAccessToken token, ResultHandler<CompletionResponse> result) {
    // completionUrl is appended unchanged after the files path; for example, "abc/complete" gives
    // /api/vault/v2/files/abc/complete. The request has a null body.
    client.clientRequest(HttpMethod.POST,
        "/api/vault/v2/files/"+completionUrl,
        (String)null,
        headers(),
        token,
        handleCompletionResponse(result));
  }

  /**
   * Handler that parses the completion response body into a CompletionResponse. A parse failure
   * inside it is passed to the result as a failure.
   */
  ResultHandler<VaultResponse> handleCompletionResponse(ResultHandler<CompletionResponse>
      result) {
    return res -> {
      if(res.failed()) {
        result.handle(AsyncResult.failedResult(res.cause()));
        return;
      }
      CompletionResponse response;
      try {
        // Gson returns null for an empty body, and that null is passed on as a successful
        // response.
        response = gson.fromJson(res.result().response, CompletionResponse.class);
      }
      catch(JsonSyntaxException e) {
        result.handle(AsyncResult.failedResult(e));
        return;
      }
      result.handle(AsyncResult.succeededResult(response));
    };
  }

  @Override
  public void verifyUpload(String completionUrl, UploadCompletionChecksum checksum, OAuthAccessToken token, ResultHandler<CompletionResponse> result) {
    // Verification sends exactly the completion request, so it posts to the same URL and parses
    // the same CompletionResponse.
    completeUpload(completionUrl, checksum, token, result);
  }

  @Override
  public void getTags(OAuthAccessToken token, ResultHandler<TagData> result) {
    // The catch blocks below only cover errors thrown while the request is being sent. JSON and
    // mapping errors inside the callback happen later and are caught inside the callback.
    try {
      client.clientRequest(HttpMethod.GET, "/api/vault/v1/admin/metadata",
          null,
          null,
          headers(),
          token,
          res -> {
            if(res.failed()) {
              result.handle(AsyncResult.failedResult(res.cause()));
              return;
            }
            TagData tagData;
            try {
              // Parsing and mapping share one try block, so a failure in either reaches the caller
              // as a ConfigurationUpdateException and not as a thrown error. Malformed JSON gives
              // the code ccVaultServerErrorData; any other failure gives ccVaultClientErrorFatal
              // and keeps the cause.
              AgencyConfiguration config = gson.fromJson(res.result().response, AgencyConfiguration.class);
              tagData = CCVaultTagManager.mapToTagData(config);
            }
            catch(JsonSyntaxException e) {
              result.handle(AsyncResult.failedResult(
                  new ConfigurationUpdateException("ccVaultServerErrorData")));
              return;
            }
            catch(Exception e) {
              result.handle(AsyncResult.failedResult(
                  new ConfigurationUpdateException(
                      "ccVaultClientErrorFatal", e)));
              return;
            }
            // The handler receives a success only when both the parse and the mapping have
            // finished without throwing.
            result.handle(AsyncResult.succeededResult(tagData));
          });

    }
    catch(JsonSyntaxException e) {
      result.handle(AsyncResult.failedResult(
          new ConfigurationUpdateException("ccVaultServerErrorData")));
    }
    catch(Exception e) {
      result.handle(AsyncResult.failedResult(
          new ConfigurationUpdateException(
              "ccVaultClientErrorFatal", e)));
    }
  }
}
