/*
 * Fetches an OAuth access token with the client-credentials grant by posting a form to
 * /oauth/token through the shared HTTP client. It decodes the JSON reply into AuthToken and hands
 * the caller an OAuthAccessToken through the callback. The form fields are built once in the
 * constructor and reused by every request. A shutdown flag is checked before sending and again
 * after parsing, so a shutdown during a request still reports failure.
 */
package com.albenex.pss.manager.logic.auror.auth;

import com.albenex.pss.manager.logic.auror.http.AurorHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.eclipse.jetty.client.util.FormRequestContent;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

public class TokenService {
    private static final Log LOG = Log.makeLog();
    /**
     * Fixed per instance; when true, only grant_type, client_id and the response headers are
     * logged, keeping the secret and the token body out of the log.
     */
    private final boolean DEBUG;

    /**
     * Gson target for the token reply; fields absent from the JSON stay null, or 0 for expiresIn.
     */
    public static class AuthToken {
        /**
         * Primary auth token
         */
        @SerializedName("access_token")
        public String accessToken;
        /**
         * Usually 'Bearer'
         */
        @SerializedName("token_type")
        public String tokenType;
        /**
         * Number of seconds before the token expires from issuing
         */
        @SerializedName("expires_in")
        public long expiresIn;
    }

    private final AurorHttpClient client;
    private final Fields fields;
    private final Gson gson;
    /**
     * Set by shutdown() and never cleared.
     */
    private boolean shutdown;

    /**
     * A null client id, secret or audience is sent as an empty string, so the form always carries
     * all four keys.
     */
    public TokenService(AurorHttpClient client, String clientId, String clientSecret, String audience, boolean debug) {
        this.client = client;
        this.DEBUG = debug;
        this.gson = MetadataGsonBuilder.createSimpleGson();
        fields = new Fields();
        fields.add("grant_type", "client_credentials");
        fields.add("client_id", clientId == null ? "" : clientId);
        fields.add("client_secret", clientSecret == null ? "" : clientSecret);
        fields.add("audience", audience == null ? "" : audience);
    }

    public void shutdown() {
        shutdown = true;
    }

    public void getAccessToken(ResultHandler<OAuthAccessToken> result) {
        if (shutdown) {
            result.handle(AsyncResult.failedResult(new IllegalStateException("Service is shutdown")));
            return;
        }

        if (DEBUG) {
            LOG.info("REQUEST(getAccessToken): %s - %s",
                    fields.get("grant_type"),
                    fields.get("client_id"));
        }

        // The producer builds a fresh FormRequestContent on each call, so the client's single
        // retry after an EOF resends the whole form.
        client.clientRequest(HttpMethod.POST,
                "/oauth/token",
                () -> new FormRequestContent(fields),
                null, res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) {
                        // the response body carries the access token, so only the headers are logged
                        LOG.info("RESPONSE(getAccessToken): %s",
                                res.result() == null ? null : res.result().headers);
                    }

                    AuthToken token;
                    try {
                        // A 204 reply gives a null result and an empty body parses to null; either
                        // way the caller gets a failed result, through the catch or the null
                        // check.
                        token = gson.fromJson(res.result().content, AuthToken.class);
                        if (token == null) {
                            throw new IllegalArgumentException("Cannot determine access token");
                        }
                    } catch (Exception e) {
                        result.handle(AsyncResult.failedResult(e));
                        return;
                    }

                    if (shutdown) {
                        result.handle(AsyncResult.failedResult(new IllegalStateException("Service is shutdown")));
                        return;
                    }

                    // The token type is dropped; expiresIn is passed on as seconds from issue.
                    result.handle(
                            AsyncResult.succeededResult(
                                    new OAuthAccessToken(
                                            token.accessToken,
                                            token.expiresIn)));
                });
    }

}
