/*
 * Maps each DocumentStoreService call onto one HTTP request through the shared
 * ClearanceHttpClient. Every method builds a path of the form tenant/{tenantId}/evidence/..., and
 * POSTs serialize their DTO to JSON with ClearanceUtil before sending. The client replies with an
 * AsyncResult holding the raw response body. That body is parsed back into a DTO by one of two
 * private helpers, or inline for the list call. Transport failures and parse exceptions both reach
 * the caller's ResultHandler as failed results, and the handler is called once per response.
 * patchEvidence and getResourceToken throw an IllegalStateException without making a request.
 */
package com.albenex.pss.manager.logic.clearance.service;

import com.albenex.pss.manager.logic.clearance.ClearanceHttpClient;
import com.albenex.pss.manager.logic.clearance.ClearanceUtil;
import com.albenex.pss.manager.logic.clearance.OAuthAccessToken;
import com.albenex.pss.manager.logic.clearance.dto.CompleteEvidenceChecksumDto;
import com.albenex.pss.manager.logic.clearance.dto.CompleteResourceChecksumDto;
import com.albenex.pss.manager.logic.clearance.dto.CreateEvidenceDto;
import com.albenex.pss.manager.logic.clearance.dto.CreateResourceDto;
import com.albenex.pss.manager.logic.clearance.dto.EvidenceDto;
import com.albenex.pss.manager.logic.clearance.dto.ProtectedResourceDto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.http.HttpMethod;

public class DocumentStoreServiceImpl extends ClearanceServiceBase implements DocumentStoreService {

    public DocumentStoreServiceImpl(ClearanceHttpClient client) {
        super(client);
    }

    /**
     * Converts a raw response into an EvidenceDto for the caller. A failure is forwarded with its
     * original cause, and the return keeps the parse step from running on a missing body. Any
     * exception from jsonToEvidenceDto becomes a failed result instead of escaping into the HTTP
     * client's callback.
     */
    private void handleEvidenceResponse(AsyncResult<String> res, ResultHandler<EvidenceDto> result) {
        if (res.failed()) {
            result.handle(AsyncResult.failedResult(res.cause()));
            return;
        }
        try {
            result.handle(AsyncResult.succeededResult(ClearanceUtil.jsonToEvidenceDto(res.result())));
        } catch (Exception e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Same flow as handleEvidenceResponse, but parses with jsonToProtectedResourceDto.
     * createResource, completeResourceCreation and getResource all use it.
     */
    private void handleProtectedResourceResponse(AsyncResult<String> res, ResultHandler<ProtectedResourceDto> result) {
        if (res.failed()) {
            result.handle(AsyncResult.failedResult(res.cause()));
            return;
        }
        try {
            result.handle(AsyncResult.succeededResult(ClearanceUtil.jsonToProtectedResourceDto(res.result())));
        } catch (Exception e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * The DTO is serialized while the arguments are evaluated, so any exception from
     * createEvidenceDtoToJson is thrown to the caller directly rather than delivered through
     * result. Ids are joined by plain string concatenation; for example, tenant t1 gives a POST to
     * tenant/t1/evidence.
     */
    @Override
    public void createEvidence(String tenantId, CreateEvidenceDto evidenceToCreate, OAuthAccessToken authToken, ResultHandler<EvidenceDto> result) {

        client.clientRequest(HttpMethod.POST, "tenant/" + tenantId + "/evidence", ClearanceUtil.createEvidenceDtoToJson(evidenceToCreate), authToken,
                res -> {
                    handleEvidenceResponse(res, result);
                });
    }

    /**
     * For tenant t1 and evidence e1 the POST goes to tenant/t1/evidence/e1/complete. The reply is
     * parsed as an EvidenceDto, just as for creation.
     */
    @Override
    public void completeEvidenceCreation(String tenantId, String evidenceId, CompleteEvidenceChecksumDto evidenceChecksum, OAuthAccessToken authToken,
            ResultHandler<EvidenceDto> result) {

        client.clientRequest(HttpMethod.POST, "tenant/" + tenantId + "/evidence/" + evidenceId + "/complete",
                ClearanceUtil.evidenceChecksumDtoToJson(evidenceChecksum), authToken, res -> {
                    handleEvidenceResponse(res, result);
                });

    }

    @Override
    public void getEvidence(String tenantId, String evidenceId, String concurrencyId, OAuthAccessToken authToken, ResultHandler<EvidenceDto> result) {

        // A fresh map is built for each call, and concurrencyId is added only when non-null, so a
        // null value yields an empty query.
        Map<String, Object> params = new HashMap<>();
        if (concurrencyId != null) {
            params.put("concurrencyId", concurrencyId);
        }

        // Uses the clientRequest overload that accepts query parameters, with a null body for this
        // GET.
        client.clientRequest(HttpMethod.GET, "tenant/" + tenantId + "/evidence/" + evidenceId, null, params, authToken, res -> {
            handleEvidenceResponse(res, result);
        });
    }

    @Override
    public void patchEvidence() {
        throw new IllegalStateException("Not yet implemented");
    }

    /**
     * Parses with jsonToProtectedResourceDtoList, so failure and parse-error handling is written
     * inline here. It behaves exactly like handleProtectedResourceResponse. For t1 and e1 the GET
     * goes to tenant/t1/evidence/e1/resource.
     */
    @Override
    public void listResources(String tenantId, String evidenceId, String concurrencyId, OAuthAccessToken authToken,
            ResultHandler<List<ProtectedResourceDto>> result) {

        Map<String, Object> params = new HashMap<>();
        if (concurrencyId != null) {
            params.put("concurrencyId", concurrencyId);
        }

        client.clientRequest(HttpMethod.GET, "tenant/" + tenantId + "/evidence/" + evidenceId + "/resource", null, params, authToken, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            try {
                result.handle(AsyncResult.succeededResult(ClearanceUtil.jsonToProtectedResourceDtoList(res.result())));
            } catch (Exception e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });
    }

    @Override
    public void createResource(String tenantId, String evidenceId, CreateResourceDto resourceToCreate, OAuthAccessToken authToken,
            ResultHandler<ProtectedResourceDto> result) {

        // Same path as listResources but with POST and a JSON body. Any serialization exception
        // from createResourceDtoToJson is thrown synchronously to the caller.
        client.clientRequest(HttpMethod.POST, "tenant/" + tenantId + "/evidence/" + evidenceId + "/resource",
                ClearanceUtil.createResourceDtoToJson(resourceToCreate), authToken, res -> {
                    handleProtectedResourceResponse(res, result);
                });
    }

    @Override
    public void completeResourceCreation(String tenantId, String evidenceId, String resourceId, CompleteResourceChecksumDto resourceChecksum,
            OAuthAccessToken authToken, ResultHandler<ProtectedResourceDto> result) {

        // For t1, e1 and r1 the POST goes to tenant/t1/evidence/e1/resource/r1/complete, carrying
        // the resource checksum as JSON.
        client.clientRequest(HttpMethod.POST, "tenant/" + tenantId + "/evidence/" + evidenceId + "/resource/" + resourceId + "/complete",
                ClearanceUtil.resourceChecksumDtoToJson(resourceChecksum), authToken, res -> {
                    handleProtectedResourceResponse(res, result);
                });

    }

    @Override
    public void getResource(String tenantId, String evidenceId, String resourceId, String concurrencyId, Integer expiryInMinutes, String desiredAction,
            OAuthAccessToken authToken, ResultHandler<ProtectedResourceDto> result) {

        // Each optional argument becomes a query parameter only when non-null. For example,
        // concurrencyId null, expiryInMinutes 15 and desiredAction null give a map holding only
        // expiryInMinutes=15, kept as an Integer.
        Map<String, Object> params = new HashMap<>();
        if (concurrencyId != null) {
            params.put("concurrencyId", concurrencyId);
        }
        if (expiryInMinutes != null) {
            params.put("expiryInMinutes", expiryInMinutes);
        }
        if (desiredAction != null) {
            params.put("desiredAction", desiredAction);
        }

        // This GET sends an empty string as the body, where the other GETs in this class pass
        // null.
        client.clientRequest(HttpMethod.GET, "tenant/" + tenantId + "/evidence/" + evidenceId + "/resource/" + resourceId, "", params, authToken, res -> {
            handleProtectedResourceResponse(res, result);
        });
    }

    @Override
    public void getResourceToken() {
        throw new IllegalStateException("Not yet implemented");
    }

}
