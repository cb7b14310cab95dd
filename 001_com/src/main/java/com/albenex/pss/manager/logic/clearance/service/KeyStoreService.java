package com.albenex.pss.manager.logic.clearance.service;

import com.albenex.pss.manager.logic.clearance.OAuthAccessToken;
import com.albenex.pss.manager.logic.clearance.dto.EncryptionKeyDto;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * Declares an asynchronous fetch of a tenant's EncryptionKeyDto, delivered through a ResultHandler
 * and authorised by an OAuth access token.
 */
public interface KeyStoreService {

    public void getKey(String tenantId, OAuthAccessToken authToken, ResultHandler<EncryptionKeyDto> result);

}
