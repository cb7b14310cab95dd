/*
 * Supplies an OAuth access token, reporting it or a failure through the handler.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.util.ResultHandler;

public interface TokenService {

    void getAccessToken(ResultHandler<OAuthAccessToken> result);
}
