/*
 * Implements the three portal requests on an asynchronous PortalHttpClient and reports each
 * outcome through the ResultHandler instead of throwing. The token request is a client-credentials
 * form POST with HTTP Basic authorisation. Portal info and the analytics config are GET requests
 * with a Bearer token. Every response body is parsed as JSON with the portal Gson, and a null
 * parse result counts as a failure. The debug flag turns on logging of endpoints and, except for
 * the token, of response bodies.
 */
package com.albenex.pss.manager.logic.msiportal.service;

import com.albenex.pss.manager.logic.ccaware.CCAwareServiceImpl;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.msiportal.service.http.PortalHttpClient;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.MsiPortalSettings;
import com.albenex.pss.manager.model.msiportal.MsiPortalInfoAdto;
import com.albenex.pss.manager.model.msiportal.PendoConfigAdto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.net.URI;
import java.util.Base64;

import org.eclipse.jetty.client.util.FormRequestContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

/**
 * Implementation of access to MSI Portal service endpoints.
 */
public class MsiPortalServiceImpl implements MsiPortalService {

    private static final Log LOG = Log.makeLog();

    /**
     * Portal-specific Gson from MetadataGsonBuilder, shared by all three response parsers.
     */
    private final Gson gson;
    private final boolean DEBUG;
    private final PortalHttpClient httpClient;

    public MsiPortalServiceImpl(boolean debug, PortalHttpClient client) {
        this.httpClient = client;
        this.gson = MetadataGsonBuilder.getPortalGson();
        this.DEBUG = debug;
    }

    @Override
    public void getAccessToken(MsiPortalSettings cfg, String secret, ResultHandler<OAuthAccessToken> result) {
        HttpFields headers;
        try {
            Fields fields = new Fields();
            // Uses the client-credentials grant; the client id is sent both as a form field and
            // inside the Basic header.
            fields.add("grant_type", "client_credentials");
            fields.add("client_id", cfg.clientId);
            // Joined as id:secret and Base64-encoded; getBytes uses the platform default charset.
            String credentials = cfg.clientId + ":" + secret;
            headers = HttpFields.from(new HttpField(HttpHeader.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes())));
            if (DEBUG) {
                LOG.info("[MSI Portal] getAccessToken request: " + cfg.tokenEndpoint);
            }
            // The form body is passed as a supplier, so it is built only when the client invokes
            // it.
            httpClient.clientRequest(HttpMethod.POST, URI.create(cfg.tokenEndpoint), () -> new FormRequestContent(fields), headers, res -> {
                        if (res.failed()) {
                            result.handle(AsyncResult.failedResult(res.cause()));
                            return;
                        }
                        CCAwareServiceImpl.AuthToken token;
                        try {
                            // Reuses CCAwareServiceImpl.AuthToken as the response shape; only its
                            // accessToken and expiresIn fields are read.
                            token = gson.fromJson(res.result().response, CCAwareServiceImpl.AuthToken.class);
                            if (DEBUG) {
                                // The response body carries the access token, so it is not logged
                                LOG.info("[MSI Portal] getAccessToken response received");
                            }
                            // Gson returns null for an empty body, which would otherwise surface
                            // later as a NullPointerException.
                            if (token == null) {
                                throw new IllegalArgumentException("Cannot determine access token");
                            }
                        } catch (Exception e) {
                            LOG.warn("Error parsing access token response : " + e.getMessage());
                            result.handle(AsyncResult.failedResult(e));
                            return;
                        }
                        // expiresIn goes into OAuthAccessToken, whose hasExpired decides when
                        // MsiPortalLogic requests a new token.
                        result.handle(AsyncResult.succeededResult(new OAuthAccessToken(token.accessToken, token.expiresIn)));
                    }
            );
        } catch (Exception e) {
            // Turns synchronous errors, such as URI.create rejecting a malformed token endpoint,
            // into a failed result, so the caller's retry logic still runs.
            LOG.warn("Error getting access token : " + e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    @Override
    public void getPortalInfo(MsiPortalSettings cfg, OAuthAccessToken token, ResultHandler<MsiPortalInfoAdto> result) {
        try {
            if (DEBUG) {
                LOG.info("[MSI Portal] getPortalInfo request: " + cfg.endpoint);
            }
            HttpFields headers = HttpFields.from(new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + token.getToken()));
            httpClient.clientRequest(HttpMethod.GET, URI.create(cfg.endpoint), headers, res -> {
                if (res.failed()) {
                    LOG.warn("Error getting portal info : " + res.cause().getMessage());
                    result.handle(AsyncResult.failedResult(res.cause()));
                    return;
                }
                MsiPortalInfoAdto[] infos;
                try {
                    if (DEBUG) {
                        LOG.info("[MSI Portal] getPortalInfo response: " + res.result().response);
                    }
                    // The body must be a JSON array; only the first element is returned.
                    infos = gson.fromJson(res.result().response, MsiPortalInfoAdto[].class);
                    if (infos == null) {
                        throw new IllegalArgumentException("Cannot determine portal info");
                    }
                    if (infos.length == 0) {
                        throw new IllegalArgumentException("No portal info returned");
                    }
                    // More than one entry is only logged, not treated as a failure.
                    if (infos.length > 1) {
                        LOG.warn("Multiple portal metadata unexpectedly returned, using first entry");
                    }
                } catch (JsonParseException | IllegalArgumentException e) {
                    LOG.warn("Error parsing portal info response : " + e.getMessage());
                    result.handle(AsyncResult.failedResult(e));
                    return;
                }
                result.handle(AsyncResult.succeededResult(infos[0]));
            });
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here, whereas the other two methods catch Exception.
            LOG.warn("Error getting portal info : " + e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    @Override
    public void getPendoConfig(MsiPortalSettings cfg, OAuthAccessToken token, ResultHandler<PendoConfigAdto> result) {
        try {
            if (DEBUG) {
                LOG.info("[MSI Portal] getPendoConfig request: " + cfg.pendoConfigEndpoint);
            }
            HttpFields headers = HttpFields.from(new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + token.getToken()));
            httpClient.clientRequest(HttpMethod.GET, URI.create(cfg.pendoConfigEndpoint), headers, res -> {
                if (res.failed()) {
                    LOG.warn("Error getting pendo config : " + res.cause().getMessage());
                    result.handle(AsyncResult.failedResult(res.cause()));
                    return;
                }
                PendoConfigAdto config;
                try {
                    if (DEBUG) {
                        LOG.info("[MSI Portal] getPendoConfig response: " + res.result().response);
                    }
                    // A single JSON object is expected here, not an array as with portal info.
                    config = gson.fromJson(res.result().response, PendoConfigAdto.class);
                    if (config == null) {
                        throw new IllegalArgumentException("Cannot determine config");
                    }
                } catch (Exception e) {
                    LOG.warn("Error parsing pendo config response : " + e.getMessage());
                    result.handle(AsyncResult.failedResult(e));
                    return;
                }
                result.handle(AsyncResult.succeededResult(config));
            });
        } catch (Exception e) {
            // A malformed or null analytics endpoint fails here and is reported through the
            // handler.
            LOG.warn("Error getting pendo config : " + e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

}
