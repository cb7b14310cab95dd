/*
 * Declares the calls made to the vault's command service: requesting, completing and verifying an
 * upload, fetching tags, and event, search, patch, priority and annotation operations. Every
 * method returns nothing and reports its outcome through a ResultHandler. Each takes an OAuth
 * token that the caller must already hold. The first four methods are abstract and the rest have
 * defaults, so an implementation only overrides the operations it supports.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultUploadMetadata;
import com.albenex.pss.manager.logic.ccvault.CompletionResponse;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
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
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.manager.util.ResultHandler;

public interface CommandCentralService {

    /**
     * Asks for upload details for an incident; the handler receives the server's reply as a plain
     * string.
     */
    void requestUpload(String incidentId, CCVaultUploadMetadata metadata, OAuthAccessToken developerToken, ResultHandler<String> result);

    /**
     * Completion and verification both target a completion URL and yield a parsed
     * CompletionResponse.
     */
    void completeUpload(String completionUrl, UploadCompletionChecksum checksum, OAuthAccessToken developerToken, ResultHandler<CompletionResponse> result);

    void verifyUpload(String completionUrl, UploadCompletionChecksum checksum, OAuthAccessToken developerToken, ResultHandler<CompletionResponse> result);

    /**
     * Fetches the tag configuration, parsed into TagData.
     */
    void getTags(OAuthAccessToken developerToken, ResultHandler<TagData> result);

    /**
     * Each default reports a NotImplementedException through the handler instead of throwing.
     * Callers still get their callback and can treat an unsupported operation like any other
     * failure.
     */
    default void requestEventUpload(CCVaultUploadMetadata metadata, OAuthAccessToken developerToken, ResultHandler<EventUploadResponseAdto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void completeEvent(String id, OAuthAccessToken developerToken, ResultHandler<Void> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void evidenceSearch(SearchPayloadAdto searchPayload, OAuthAccessToken accessToken, ResultHandler<SearchResponseAdto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void patchEvent(String evidenceId,PatchAssetAdto patchCCMetadataReq, OAuthAccessToken accessToken,ResultHandler<VaultFileAdto> result){
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void getPriorities(ListAssetsWithPriorityAdto prioritiesPayload, OAuthAccessToken accessToken, ResultHandler<PriorityAssetIdsAdto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void uploadEventAnnotations(String eventId, CCVaultUploadMetadata annotationsMetadata, OAuthAccessToken accessToken, ResultHandler<AnnotationsCreationResponseAdto> result) {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

}
