/*
 * Fetches a tenant's encryption key with a single GET through the inherited ClearanceHttpClient
 * and parses the JSON reply into an EncryptionKeyDto. Failures of either the request or the
 * parsing reach the caller's handler as a failed result.
 */
package com.albenex.pss.manager.logic.clearance.service;

import com.albenex.pss.manager.logic.clearance.ClearanceHttpClient;
import com.albenex.pss.manager.logic.clearance.ClearanceUtil;
import com.albenex.pss.manager.logic.clearance.OAuthAccessToken;
import com.albenex.pss.manager.logic.clearance.dto.EncryptionKeyDto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

import org.eclipse.jetty.http.HttpMethod;

public class KeyStoreServiceImpl extends ClearanceServiceBase implements KeyStoreService {

    public KeyStoreServiceImpl(ClearanceHttpClient client) {
        super(client);
    }

    @Override
    public void getKey(String tenantId, OAuthAccessToken authToken, ResultHandler<EncryptionKeyDto> result) {

        // For tenant t1 the GET goes to keys/t1/my with a null body. The return after forwarding a
        // failure keeps the handler from also seeing a parse attempt. Any exception from
        // jsonToEncryptionKeyDto is turned into a failed result.
        client.clientRequest(HttpMethod.GET, "keys/" + tenantId + "/my", null, authToken, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            try {
                result.handle(AsyncResult.succeededResult(ClearanceUtil.jsonToEncryptionKeyDto(res.result())));
            } catch (Exception e) {
                result.handle(AsyncResult.failedResult(e));
            }
        });

    }

}
