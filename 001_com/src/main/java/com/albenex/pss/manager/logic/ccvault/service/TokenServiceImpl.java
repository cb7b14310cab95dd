/*
 * Obtains an OAuth access token by posting a fixed form to the authorization endpoint and reading
 * the token from the redirect it answers with. The form fields are built once in the constructor
 * and reused by every call. The callback passes the response to computeAccessToken. A transport
 * failure, a missing token or any exception while parsing each ends as a failed result.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.VaultResponse;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.jetty.client.util.FormRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

public class TokenServiceImpl implements TokenService {

    private final Log LOG = Log.makeLog();
    private final CCVaultHttpClient client;
    /**
     * Form fields asking for an implicit-grant token (response_type=token); they are built once
     * and shared by every request.
     */
    private final Fields fields;

    public TokenServiceImpl(CCVaultHttpClient client) {
        this.client = client;
        this.fields = new Fields();
        fields.add("response_type", "token");
        fields.add("scope", "msi_vault.upload cc_device-config.read_firmware cc_device-config.read_config");
        fields.add("client_id", "fusion");
        fields.add("redirect_uri", "napps://localhost/");
    }

    @Override
    public void getAccessToken(ResultHandler<OAuthAccessToken> result) {

        // The producer builds fresh form content from the shared fields each time it is called.
        client.clientRequest(HttpMethod.POST, "/as/authorization.oauth2", () -> new FormRequestContent(fields), null,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    try {
                        OAuthAccessToken accessToken = computeAccessToken(res.result());

                        // A null from computeAccessToken is turned into an exception so that the
                        // catch below reports it as a failure.
                        if (accessToken == null) {
                            throw new IllegalArgumentException("Cannot determine access token");
                        }
                        result.handle(AsyncResult.succeededResult(accessToken));
                    } catch (Exception e) {
                        result.handle(AsyncResult.failedResult(e));
                    }
                });
    }

    /**
     * Reads the access token and its lifetime from the URL fragment parameters
     * ({@code access_token}, {@code expires_in}) of the {@code Location} response header.
     * Returns null when either is missing or unparsable.
     */
    OAuthAccessToken computeAccessToken(VaultResponse vaultRequest) throws Exception {
        Map<String, String> attributes = new HashMap<>();
        String location = vaultRequest.headers.get(HttpHeader.LOCATION);
        if (location != null) {
            URI locationUri = new URI(location);
            // The token arrives in the URI fragment. For example, a fragment
            // access_token=abc&expires_in=3600 yields the token abc with a lifetime of 3600.
            List<NameValuePair> fragmentParams = URLEncodedUtils.parse(locationUri.getFragment(), Charset.forName("UTF-8"));
            // If a parameter name repeats, the last value wins.
            fragmentParams.forEach(e -> attributes.put(e.getName(), e.getValue()));
        }

        String token = attributes.get("access_token");
        Long expiresIn = null;
        try {
            // A missing expires_in makes parseLong receive null, which throws
            // NumberFormatException and leaves expiresIn null.
            expiresIn = Long.parseLong(attributes.get("expires_in"));
        } catch (NumberFormatException e) {
        }

        if (token != null && expiresIn != null) {
            return new OAuthAccessToken(token, expiresIn);
        }

        LOG.info("No token details found in location header : ", (location != null ? location : "<no location header>"));
        return null;
    }
}
