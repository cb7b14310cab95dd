/*
 * Declares asynchronous operations on evidence records and the protected resources inside them,
 * all scoped by a tenant id. Results are never returned directly: each call with a handler
 * delivers an EvidenceDto, a ProtectedResourceDto or a list of them through a ResultHandler. Each
 * of those calls also takes an OAuthAccessToken. Creation is split into a create call and a
 * separate complete call that carries a checksum DTO for the same evidence or resource id.
 */
package com.albenex.pss.manager.logic.clearance.service;

import com.albenex.pss.manager.logic.clearance.OAuthAccessToken;
import com.albenex.pss.manager.logic.clearance.dto.CompleteEvidenceChecksumDto;
import com.albenex.pss.manager.logic.clearance.dto.CompleteResourceChecksumDto;
import com.albenex.pss.manager.logic.clearance.dto.CreateEvidenceDto;
import com.albenex.pss.manager.logic.clearance.dto.CreateResourceDto;
import com.albenex.pss.manager.logic.clearance.dto.EvidenceDto;
import com.albenex.pss.manager.logic.clearance.dto.ProtectedResourceDto;
import com.albenex.pss.manager.util.ResultHandler;

import java.util.List;

public interface DocumentStoreService {

    public void createEvidence(String tenantId, CreateEvidenceDto evidenceToCreate, OAuthAccessToken authToken, ResultHandler<EvidenceDto> result);

    /**
     * Needs the evidenceId of an existing evidence record and sends the checksum DTO for it. The
     * updated evidence comes back through result.
     */
    public void completeEvidenceCreation(String tenantId, String evidenceId, CompleteEvidenceChecksumDto evidenceChecksum, OAuthAccessToken authToken,
            ResultHandler<EvidenceDto> result);

    /**
     * concurrencyId may be null; the implementation then leaves it out of the request query.
     */
    public void getEvidence(String tenantId, String evidenceId, String concurrencyId, OAuthAccessToken authToken, ResultHandler<EvidenceDto> result);

    public void patchEvidence();

    /**
     * The handler receives a whole list of resources parsed from one response, rather than a
     * single DTO.
     */
    public void listResources(String tenantId, String evidenceId, String concurrencyId, OAuthAccessToken authToken, ResultHandler<List<ProtectedResourceDto>> result);

    public void createResource(String tenantId, String evidenceId, CreateResourceDto resourceToCreate, OAuthAccessToken authToken,
            ResultHandler<ProtectedResourceDto> result);

    public void completeResourceCreation(String tenantId, String evidenceId, String resourceId, CompleteResourceChecksumDto resourceChecksum,
            OAuthAccessToken authToken, ResultHandler<ProtectedResourceDto> result);

    /**
     * concurrencyId, expiryInMinutes and desiredAction are each optional. The implementation adds
     * a query parameter only for those that are non-null.
     */
    public void getResource(String tenantId, String evidenceId, String resourceId, String concurrencyId, Integer expiryInMinutes, String desiredAction,
            OAuthAccessToken authToken, ResultHandler<ProtectedResourceDto> result);

    public void getResourceToken();

}
