/*
 * Tests AurorServiceImpl's token handling with a TokenService subclass that parks each token
 * request instead of answering it. The test therefore decides when, and with which token, each
 * request completes, including from another thread after a delay.
 */
package com.albenex.pss.manager.logic.auror;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.albenex.pss.manager.logic.auror.auth.TokenService;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class AurorServiceImplTest {

    @Test
    @Timeout(10)
    void aRequestMadeWhileAnotherRefreshesTheTokenSendsTheNewToken() {
        // the token requests stay open until the test answers them
        List<ResultHandler<OAuthAccessToken>> tokenRequests = new CopyOnWriteArrayList<>();
        // Requests go into a CopyOnWriteArrayList because one of them is completed from the
        // delayed executor's thread.
        TokenService tokenService = new TokenService(null, "client", "secret", "audience", false) {
            @Override
            public void getAccessToken(ResultHandler<OAuthAccessToken> result) {
                tokenRequests.add(result);
            }
        };
        ExportProfileAurorConfig config = new ExportProfileAurorConfig();
        config.subscriptionKey = "key";
        AurorServiceImpl service = new AurorServiceImpl(tokenService, null, null, config, false);

        // one request got a token that has expired since
        service.getAccessToken(0, res -> {});
        tokenRequests.get(0).handle(AsyncResult.succeededResult(new OAuthAccessToken("old", 0)));
        // another request refreshes it, and the new token arrives a little later
        service.getAccessToken(0, res -> {});
        // The new token arrives about 200 ms after headers() starts below. headers() must
        // therefore wait for the pending refresh rather than send "old", and @Timeout(10) bounds
        // that wait.
        CompletableFuture.runAsync(() -> tokenRequests.get(1).handle(AsyncResult.succeededResult(new OAuthAccessToken("new", 60))),
                CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS));

        assertEquals("Bearer new", service.headers().get("Authorization"));
    }
}
