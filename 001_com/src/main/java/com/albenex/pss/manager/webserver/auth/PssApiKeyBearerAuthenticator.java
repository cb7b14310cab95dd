/*
 * Authenticates OAuth 2.0 bearer tokens by posting them to the configured token introspection
 * endpoint. Scopes in the introspection response are mapped to PSS roles through rolesCache, which
 * is built from the scope mappings in the API key settings. The cache is rebuilt whenever roles or
 * those settings change, and cacheLock guards it for both rebuilds and lookups. An active token
 * whose scopes map to at least one role produces an audit user for the token's client id and a
 * PssSubject made from the union of those roles. Every failure returns 401 with a Bearer challenge
 * that may carry an error code.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.ApiKeySettings;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;
import com.albenex.pss.util.Log;
import com.google.common.collect.Maps;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenIntrospectionErrorResponse;
import com.nimbusds.oauth2.sdk.TokenIntrospectionRequest;
import com.nimbusds.oauth2.sdk.TokenIntrospectionResponse;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jetty.http.HttpHeader;

public class PssApiKeyBearerAuthenticator extends PssApiKeyAuthenticator implements PssServerListener.ConfigChangeListener {
    private static final Log LOG = Log.makeLog();
    
    /**
     * Maps a scope string to the roles it grants. It stays empty unless bearer authentication is
     * both enabled and licensed.
     */
    private final Map<String, List<PssRole>> rolesCache = new HashMap<>();
    private final Object cacheLock = new Object();
    
    public PssApiKeyBearerAuthenticator(String realm, Logic logic) {
        super(realm, logic);
        // Builds the cache before registering for changes, so lookups never see an unbuilt map.
        updateCache();
        
        logic.addServerListener(this);
    }

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        // Other configuration changes leave the cache untouched.
        if(changes.rolesUpdated || changes.apiKeySettingsChanged) {
            updateCache();
        }
    }

    private void updateCache() {
        synchronized(cacheLock) {
            // Cleared first so that disabling bearer auth leaves no mappings, and every token then
            // fails with insufficient_scope.
            rolesCache.clear();

            // Read scope config
            ApiKeySettings apiKeySettings = logic.getSettings().getApiKeySettings();
            if(apiKeySettings != null
                    && apiKeySettings.bearerAuthenticationEnabled
                    && PssOptionalFeature.hasApiKeyBearerAuth()) {
                // Collate all the roles with ids
                Map<Long, PssRole> roles = Maps.uniqueIndex(logic.roleLogic().getPssRoles(), PssRole::getId);

                // Build the scopes cache
                apiKeySettings.scopeMappings.forEach((scope, listOfRoleIds) -> {
                    // A scope gets an entry even if none of its ids resolve. For example, "read"
                    // -> [3, 99] with no role 99 becomes "read" -> [role 3].
                    List<PssRole> list = rolesCache.computeIfAbsent(scope, empty -> new ArrayList<>());

                    // Add roles to the list where they are found
                    for(Long id : listOfRoleIds) {
                        PssRole role = roles.get(id);
                        if(role != null) {
                            list.add(role);
                        }
                    }
                });
            }

            String cacheDetails = null;
            if(!rolesCache.isEmpty()) {
                cacheDetails = rolesCache.entrySet().stream()
                        .map(k -> String.format("%s {%s}", k.getKey(), 
                                k.getValue().stream().map(p -> p.getId().toString())
                                .collect(Collectors.joining(",")))
                        ).collect(Collectors.joining(","));
            } else {
                cacheDetails = "<none>";
            }

            LOG.info("Bearer scope cache updated : %s", cacheDetails);
        }
    }
    
    
    @Override
    public WebServerController.LoginResult authenticate(HttpServletRequest request, AuthCallback callback,
            AuthRequestAdto authRequestAdto) {
        // A null or malformed header makes BearerAccessToken.parse throw, which the catch below
        // turns into a challenge without error text.
        String auth = request.getHeader(HttpHeader.AUTHORIZATION.asString());

        // Attempt to validate token
        String errorText = null;
        try {
            AccessToken accessToken = BearerAccessToken.parse(auth);
            
            // Check the API is enabled and allowed on this address
            ApiKeySettings apiKeySettings = logic.getSettings().getApiKeySettings();
            
            // Rechecked on every request. If any condition fails, no introspection call is made
            // and the plain challenge is returned.
            if(apiKeySettings != null
                && apiKeySettings.bearerAuthenticationEnabled 
                && PssOptionalFeature.hasApiKeyBearerAuth()
                && PssWebUtil.getAllowedFunctions(request).contains(WebServerConfig.AddressFunction.WEB)) {

                // Create and send request
                Map<String, List<String>> params = new HashMap<>();
                // Sends a client_id form parameter alongside the token.
                params.put("client_id", Collections.singletonList("TokenIntrospection"));
                // An invalid endpoint throws URISyntaxException, which is caught below.
                URI uri = new URI(apiKeySettings.tokenIntrospectionEndpoint);
                TokenIntrospectionRequest tokenIntrospectionRequest =
                        new TokenIntrospectionRequest(uri, accessToken, params);
                // The introspection call is a blocking HTTP request made on the request thread.
                TokenIntrospectionResponse response = TokenIntrospectionResponse
                        .parse(tokenIntrospectionRequest.toHTTPRequest().send());
                
                if (!response.indicatesSuccess()) {
                    // Process response error
                    TokenIntrospectionErrorResponse errorResponse = response.toErrorResponse();
                    
                    ErrorObject error = errorResponse.getErrorObject();
                    
                    // An error response without a code still fails, but the challenge carries no
                    // error attributes.
                    if(error != null) {
                        LOG.error("Error response from token introspection : (%s) %s", error.getHTTPStatusCode(), error.toString());

                        // Only add error text when the response has an error code
                        if(error.getCode() != null) {
                            errorText = buildError(error.getCode(), error.getDescription());
                        }
                    }
                    // No error onward logic, just fail below as no login
                } else {            
                    // Process successful response
                    TokenIntrospectionSuccessResponse successResponse = response.toSuccessResponse();
                    
                    // Each rejection sets errorText and then throws, only to jump to the
                    // challenge; the catch logs the message and keeps errorText.
                    if(!successResponse.isActive()) {
                        // Client token not active
                        errorText = buildError(BearerTokenError.INVALID_TOKEN.getCode(), BearerTokenError.INVALID_TOKEN.getDescription());
                        throw new IllegalArgumentException("Token not active");
                    }

                    Scope scope = successResponse.getScope();
                    if(scope == null || scope.isEmpty()) {
                        // No scopes, no client rights. Return WWW with error text
                        errorText = buildError(BearerTokenError.INVALID_REQUEST.getCode(), BearerTokenError.INVALID_REQUEST.getDescription());
                        throw new IllegalArgumentException("Missing scopes");
                    }

                    Set<PssRole> roles = new HashSet<>();
                    // Read under the same lock as updateCache, so a concurrent rebuild cannot
                    // expose a half-filled map.
                    synchronized(cacheLock) {
                        // Scopes without a mapping are ignored. For example, scopes "read write"
                        // with only read -> {A} mapped give roles {A}.
                        scope.forEach(value -> {
                            List<PssRole> list = rolesCache.get(value.getValue());
                            if(list != null) {
                                roles.addAll(list);
                            }
                        });
                    }
                    
                    if(roles.isEmpty()) {
                        errorText = buildError(BearerTokenError.INSUFFICIENT_SCOPE.getCode(), BearerTokenError.INSUFFICIENT_SCOPE.getDescription());
                        throw new IllegalArgumentException("Invalid scopes");
                    }

                    // If the response carries no client id, the resulting exception is caught
                    // below and the request is challenged.
                    String user = successResponse.getClientID().getValue();

                    PssSubject subject = PssSubject.fromRoles(roles);
                    
                    WebServerController.LoginResult result;
                    try (PssHibernateThreadContext ctxt = logic.getContext()) {
                        AuditUser auditUser;
                        // Impersonation follows the same rule as the API key path: an unknown name
                        // stops the login.
                        if (authRequestAdto != null && authRequestAdto.impersonateUser != null) {
                            PssUserOrGroup pssImpersonatedUser = ctxt.db.pssUsers.findUserByName(authRequestAdto.impersonateUser.name, 
                                    false);
                            if (pssImpersonatedUser == null) {
                                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).build());
                            }
                            auditUser = ctxt.db.auditUsers.findOrCreateForApiClient(user, pssImpersonatedUser);
                        } else {
                            auditUser = ctxt.db.auditUsers.findOrCreateForApiClient(user, null);
                        }
                        result = getLoginResult(user, request, auditUser);
                        if (callback != null) {
                            // The callback receives the subject built from roles, and a null API
                            // key.
                            callback.action(logic, auditUser, null, subject);
                        }
                        // Committed only on the successful path; a thrown exception leaves the
                        // context uncommitted.
                        ctxt.commit();
                    }
                    if(result != null) {
                        return result;
                    }
                }
            }
        } catch (Throwable e) {
            // Every failure, including runtime errors, is logged by message only and ends in the
            // challenge below.
            LOG.error("Error authenticating bearer request : %s", e.getMessage());
        }

        // Failed to auth using bearer auth, respond with a 401 challenge
        return WebServerController.LoginResult.loginReauthRequired(Response.status(Response.Status.UNAUTHORIZED)
                        .header(HttpHeader.WWW_AUTHENTICATE.asString(), "Bearer realm=\"" + realm + "\""
                             + (errorText == null ? "" : errorText))
                        .build());
    }
    
    /**
     * The leading comma lets the result be appended directly after the realm. For example, realm R
     * becomes Bearer realm="R",error="invalid_token",error_description="...".
     */
    private String buildError(String code, String description) {
        return String.format(",error=\"%s\",error_description=\"%s\"", code, description);
    }
}
