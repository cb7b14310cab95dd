/*
 * Requests a token by POSTing the serialized OAuthRequestTokenDto to the Token path through the
 * inherited ClearanceHttpClient. The caller receives the response body as text.
 */
package com.albenex.pss.manager.logic.clearance.service;

import com.albenex.pss.manager.logic.clearance.ClearanceHttpClient;
import com.albenex.pss.manager.logic.clearance.ClearanceUtil;
import com.albenex.pss.manager.logic.clearance.dto.OAuthRequestTokenDto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

import org.eclipse.jetty.http.HttpMethod;

public class SecureTokenServiceImpl extends ClearanceServiceBase implements SecureTokenService {

    public SecureTokenServiceImpl(ClearanceHttpClient client) {
        super(client);
    }

    @Override
    public void getAccessToken(OAuthRequestTokenDto authToken, String clientId, ResultHandler<String> result) {

        // null is passed where the other services pass an OAuthAccessToken, so this request
        // carries no access token. Any serialization exception from oAuthRequestTokenDtoToJson is
        // thrown to the caller directly.
        client.clientRequest(HttpMethod.POST, "Token", ClearanceUtil.oAuthRequestTokenDtoToJson(authToken), null, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            // The successful result is handed on unchanged and is not parsed, so the handler gets
            // the raw response body string.
            result.handle(res);
        });

    }

}
