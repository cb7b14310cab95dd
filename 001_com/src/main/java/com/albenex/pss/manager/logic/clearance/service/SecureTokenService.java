package com.albenex.pss.manager.logic.clearance.service;

import com.albenex.pss.manager.logic.clearance.dto.OAuthRequestTokenDto;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * Declares an asynchronous token request whose result is delivered as a String through a
 * ResultHandler.
 */
public interface SecureTokenService {

    public void getAccessToken(OAuthRequestTokenDto authToken, String clientId, ResultHandler<String> result);

}
