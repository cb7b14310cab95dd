/*
 * Validates OpenID Connect logins against a configured issuer and turns the verified token claims
 * into AuthenticateCredentials. The constructor only builds the Issuer and an optional legacy
 * provider. initialise then fetches the provider metadata and builds a cached JWKS source and an
 * RS256 id-token validator, which the login, keyCheck, populateLoginVariables and logout paths all
 * read. One login path receives id and access tokens directly; the other exchanges an
 * authorization code at the token endpoint. Both validate the id token, read the user, name and
 * group claims with access-token fallbacks, and attach the id token. The shared isValid flag gates
 * most public methods.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.AccountResource.OAuth2LogoutAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.RemoteKeySourceException;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderConfigurationRequest;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.validators.AccessTokenValidator;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * This service checks the supplied OAuth2 data with the server.
 * It caches some data in order to speed up the process.
 */
public class OAuth2Service {
    private static final Log LOG = Log.makeLog();
    /**
     * Number of key fetches keyCheck makes before giving up; with a 2 second pause between them,
     * that is at most 4 pauses, about 8 seconds of waiting.
     */
    private static final int MAX_CHECK_ATTEMPTS = 5;
    /**
     * Connection timeout to the JWKS endpoint in milliseconds.
     */
    private static final int JWKS_CONNECT_TIMEOUT_MS = 10000;
    /**
     * Read timeout from the JWKS endpoint in milliseconds.
     */
    private static final int JWKS_READ_TIMEOUT_MS = 5000;
    /**
     * JWKS cache lifespan in minutes.
     */
    public static final long JWKS_LIFESPAN_MINUTES = 60L;
    /**
     * JWKS cache refresh timeout in minutes.
     */
    public static final long JWKS_REFRESH_TIME_MINUTES = JWKS_LIFESPAN_MINUTES / 4;
    private final Logic logic;
    private final OAuth2Settings oauthSettings;
    /**
     * When true, request payloads, response payloads and claim sets are written to the log at info
     * level.
     */
    private final boolean DEBUG;
    /**
     * Stays null when settings are null or construction failed, which makes initialise leave the
     * service invalid without contacting any server.
     */
    private Issuer issuer;
    /**
     * Set only by initialise; supplies the endpoints used for token exchange, login variables and
     * logout.
     */
    private OIDCProviderMetadata providerMetadata;
    private JWKSource<SecurityContext> jwkSet;
    /**
     * Built from providerMetadata and jwkSet, so it exists only after a successful initialise.
     */
    private IDTokenValidator idTokenValidator;
    /**
     * Created only when legacyProvisioning is set; while null, buildRoles and buildSupervisions
     * return empty sets and updateRoleMappings does nothing.
     */
    private Oauth2LegacyProvider legacyProvider;
    /**
     * This is a global early circuit breaker, the service is considered invalid
     * if this is false and no user will be allowed to login.
     */
    private boolean isValid;

    /**
     * Create an OAuth2Service for the provided configuration.
     */
    public OAuth2Service(Logic logic, OAuth2Settings oauthSettings) {
        this.logic = logic;
        this.oauthSettings = oauthSettings;
        this.DEBUG =
                logic.getInitSettings().getAutoProvisionedUserDebugEnabled();
        // With null settings the service stays invalid and issuer stays null.
        if (oauthSettings != null) {
            try {
                issuer = new Issuer(oauthSettings.issuerUrl);
                if (oauthSettings.legacyProvisioning) {
                    this.legacyProvider =
                            new Oauth2LegacyProvider(logic, oauthSettings);
                }
                // Marked valid before any metadata is loaded; initialise resets the flag and sets
                // it again only once the validator is built.
                isValid = true;
            } catch (Throwable e) {
                LOG.error(e, "Error during OAuth2Service startup");
            }
        }
    }

    /**
     * Fetches the provider metadata from the issuer and sets up the JWKS
     * source and the id token validator.
     */
    public void initialise() throws Throwable {
        // Cleared first so that a failure part-way through, or a missing issuer, leaves logins
        // blocked.
        isValid = false;
        try {
            if (issuer != null) {
                // Call the provider metadata endpoint
                OIDCProviderConfigurationRequest request =
                        new OIDCProviderConfigurationRequest(issuer);
                if (DEBUG) {
                    LOG.info("REQUEST(initialise issuer=%s)",
                            issuer.toJSONString());
                }
                // Fetches the issuer's discovery document; network or HTTP failures reach the
                // catch below.
                HTTPResponse response = request.toHTTPRequest().send();
                if (DEBUG) {
                    LOG.info("RESPONSE(initialise providerMetadata=%s)",
                            response.getContentAsJSONObject());
                }
                providerMetadata = OIDCProviderMetadata
                        .parse(response.getContentAsJSONObject());
                // Keys come from the jwks_uri in the metadata, read with a 10 s connect timeout, a
                // 5 s read timeout and a 51200 byte size limit; the cache gets 60 minutes
                // (3,600,000 ms) as its lifespan and 15 minutes (900,000 ms) as its refresh
                // timeout.
                jwkSet = JWKSourceBuilder.create(
                        providerMetadata.getJWKSetURI().toURL(),
                        new DefaultResourceRetriever(JWKS_CONNECT_TIMEOUT_MS,
                                JWKS_READ_TIMEOUT_MS,
                                51200))
                        .cache(Duration
                                        .ofMinutes(JWKS_LIFESPAN_MINUTES)
                                        .toMillis(),
                                Duration
                                        .ofMinutes(JWKS_REFRESH_TIME_MINUTES)
                                        .toMillis())
                        .build();
                // Must follow the jwkSet assignment because the key selector wraps that source.
                initIdTokenValidator();
                isValid = true;
            }
        } catch (Throwable e) {
            LOG.error(e, "Error initialising oauth2 service for %s", issuer);
            // Rethrown after logging so the caller learns that startup failed.
            throw e;
        }
    }

    // Initialise to validate the token
    void initIdTokenValidator() {
        // Specify details of the server
        Issuer iss = new Issuer(providerMetadata.getIssuer());
        ClientID clientID = new ClientID(oauthSettings.clientId);
        // Only RS256-signed tokens are accepted, and their keys are looked up in the cached JWKS.
        JWSKeySelector<SecurityContext> keySelector =
                new JWSVerificationKeySelector<>(JWSAlgorithm.RS256, jwkSet);
        // Create validator for signed ID tokens
        idTokenValidator =
                new IDTokenValidator(iss, clientID, keySelector, null);
    }

    /**
     * Validates the supplied tokens and builds credentials from their claims.
     *
     * @param authTokens          - auth tokens
     * @param userAgreementStatus - Users agreement status
     * @return oauth2 credentials
     */
    public AuthenticateCredentials getAuthCredentials(
            AuthTokens authTokens, boolean userAgreementStatus)
            throws PssLoginException {
        // Returns null rather than throwing when the service is invalid, so callers must handle a
        // null result.
        if (!isValid) {
            LOG.warn("OAuth2 service is not valid");
            return null;
        }
        if (StringUtil.isEmpty(authTokens.idToken)) {
            LOG.error("Missing id token in response");
            throw new PssLoginException(ConErr.AUTH_FAILED,
                    "Failed to authenticate OAuth2 user");
        }
        try {

            JWT idToken = JWTParser.parse(authTokens.idToken);
            // Checks the signature and the standard claims against the issuer and client id; a
            // failure raises OAuth2LoginException.
            IDTokenClaimsSet idTokenClaimsSet =
                    validateIdTokenAndExtractClaims(idToken);
            if (DEBUG) {
                LOG.info("RESPONSE(getAuthCredentials idTokenClaimsSet=%s)",
                        idTokenClaimsSet.toJSONString());
            }
            // The "Bearer " prefix lets the raw token be parsed in Authorization header form.
            AccessToken accessToken =
                    BearerAccessToken.parse("Bearer " + authTokens.accessToken);
            // Ties the access token to the id token through the at_hash claim; a mismatch throws
            // and ends in AUTH_FAILED.
            AccessTokenValidator.validate(accessToken, JWSAlgorithm.RS256,
                    idTokenClaimsSet.getAccessTokenHash());
            // The access token itself must be a JWT here; an opaque token fails to parse and falls
            // to the generic catch.
            JWT accessJwt = JWTParser.parse(authTokens.accessToken);
            JWTClaimsSet claimsSet = accessJwt.getJWTClaimsSet();
            if (claimsSet == null) {
                throw new IllegalStateException(
                        "No access token claims set: " +
                                idToken.getParsedString());
            }
            if (DEBUG) {
                LOG.info("RESPONSE(getAuthCredentials claimsSet=%s)",
                        claimsSet.toString(true));
            }
            // The user claim is read from the access token first and from the id token when that
            // is null; for example, with userClaim "email" present only in the id token, the id
            // token's value becomes the username. The name is read only from the access token, and
            // is null when nameClaim is unset.
            AuthenticateCredentials credentials = buildCredentials(
                    userAgreementStatus, Optional
                            .ofNullable(claimsSet
                                    .getStringClaim(oauthSettings.userClaim))
                            .orElse(idTokenClaimsSet
                                    .getStringClaim(oauthSettings.userClaim)),
                    oauthSettings.nameClaim != null ?
                            claimsSet.getStringClaim(oauthSettings.nameClaim) :
                            null);
            // Keeps the parsed id token with the credentials.
            credentials.setUserToken(new OAuth2UserToken(idToken));
            if (legacyProvider != null) {
                legacyProvider
                        .populateCredentials(credentials, authTokens.accessToken);
            }
            // Passes the access token claims and no token response, so the group lookup falls back
            // to those claims.
            credentials.setAutoProvisioningOAuthGroups(
                    getGroupNamesToAddFromClaim(idTokenClaimsSet, null,
                            claimsSet));
            LOG.info("Attempted SSO login : " + credentials.toString(true));
            return credentials;
        } catch (OAuth2LoginException e) {
            LOG.error(e, "Problem with OAuth2 server");
            throw new PssLoginException(ConErr.OAUTH2_SERVER_ERROR,
                    "Problem with OAuth2 server");
        } catch (Throwable e) {
            LOG.error(e, "Failed to authenticate OAuth2 user");
        }
        throw new PssLoginException(ConErr.AUTH_FAILED,
                "Failed to authenticate OAuth2 user");
    }

    AuthenticateCredentials buildCredentials(
            boolean userAgreementStatus, String username, String name) {
        // Wraps the claim value as application-user credentials; name is stored separately as the
        // OAuth name and may be null.
        Credentials credentials = Credentials.forAppUser(username);
        AuthenticateCredentials creds = new AuthenticateCredentials(
                credentials, null, userAgreementStatus, true);
        creds.setoAuthName(name);
        return creds;
    }

    /**
     * The configured client secret is stored encrypted and is decrypted on each call.
     */
    Secret getClientSecret() throws Throwable {
        return new Secret(logic
                .certificateLogic()
                .getEncryptor()
                .decrypt(oauthSettings.clientSecret));
    }

    /**
     * Exchanges the oauth2 code for tokens with the server and builds
     * credentials from their claims.
     *
     * @param oauthCode           the oauth2 code
     * @param userAgreementStatus the user agreement status
     */
    public AuthenticateCredentials getAuthCredentials(
            String oauthCode, boolean userAgreementStatus)
            throws PssLoginException {
        if (!isValid) {
            LOG.warn("OAuth2 service is not valid");
            return null;
        }
        try {
            // Exchanges the code at the token endpoint; failures there surface as
            // OAuth2LoginException.
            OIDCTokenResponse oidcTokenResponse = getTokenResponse(oauthCode);
            JWT idToken = oidcTokenResponse.getOIDCTokens().getIDToken();
            IDTokenClaimsSet idTokenClaimsSet =
                    validateIdTokenAndExtractClaims(idToken);
            if (idTokenClaimsSet == null) {
                throw new OAuth2LoginException(
                        "id token missing claims : " +
                                idToken.getParsedString());
            }
            // The access token may be opaque, so a parse failure here is only logged and the login
            // continues.
            if (DEBUG) {
                JWTClaimsSet claimSet = null;
                try {
                    claimSet = getJWTClaimsSet(oidcTokenResponse);
                } catch (java.text.ParseException e) {
                    LOG.info("RESPONSE(getAuthCredentials access token is not a JWT)");
                }
                if (claimSet != null) {
                    LOG.info(
                            "RESPONSE(getAuthCredentials oidcTokenResponse-claimSet=%s)",
                            claimSet.toString(true));
                }
                LOG.info("RESPONSE(getAuthCredentials idTokenClaimsSet=%s)",
                        idTokenClaimsSet.toJSONString());
            }
            // The id token is preferred; the access token is read only when the id token lacks the
            // claim.
            String userClaim =
                    idTokenClaimsSet.getStringClaim(oauthSettings.userClaim);
            if (userClaim == null) {
                userClaim = getClaimAsStringFromAccessToken(oidcTokenResponse,
                        oauthSettings.userClaim);
            }
            // A missing user claim aborts the login; on this path every exception, this one
            // included, ends as AUTH_FAILED.
            if (userClaim == null) {
                throw new OAuth2LoginException(
                        "User claim not found in claims : " +
                                oauthSettings.userClaim);
            }
            String nameClaim = null;
            // The name claim is looked up only when configured, and then it becomes mandatory.
            if (StringUtil.isNotEmpty(oauthSettings.nameClaim)) {
                nameClaim =
                        idTokenClaimsSet.getStringClaim(oauthSettings.nameClaim);
                if (nameClaim == null) {
                    nameClaim = getClaimAsStringFromAccessToken(
                            oidcTokenResponse, oauthSettings.nameClaim);
                }
                if (nameClaim == null) {
                    throw new OAuth2LoginException(
                            "Name claim not found in claims : " +
                                    oauthSettings.nameClaim);
                }
            }
            AuthenticateCredentials credentials = buildCredentials(
                    userAgreementStatus, userClaim, nameClaim);
            credentials.setUserToken(new OAuth2UserToken(idToken));
            // Passes the token response and no claims set, so the group lookup falls back to the
            // access token in the response.
            credentials.setAutoProvisioningOAuthGroups(
                    getGroupNamesToAddFromClaim(idTokenClaimsSet,
                            oidcTokenResponse, null));
            LOG.info("Attempted SSO login : " + credentials.toString(true));
            return credentials;
        } catch (Throwable e) {
            LOG.error(e, "Failed to authenticate OAuth2 user");
        }
        throw new PssLoginException(ConErr.AUTH_FAILED,
                "Failed to authenticate OAuth2 user");
    }

    OIDCTokenResponse getTokenResponse(String oauthCode) throws Throwable {
        // Client authentication uses HTTP Basic with the client id and the decrypted secret. The
        // redirect URI is the server URI plus "/app/oauth2" and has to match the one used when the
        // code was issued.
        TokenRequest tokenRequest = new TokenRequest(
                providerMetadata.getTokenEndpointURI(),
                new ClientSecretBasic(new ClientID(oauthSettings.clientId),
                        getClientSecret()),
                new AuthorizationCodeGrant(new AuthorizationCode(oauthCode),
                        new URI(logic
                                .getWebServerController()
                                .getServerUri("/app/oauth2"))));
        HTTPResponse response;
        try {
            // Serialization and network errors are wrapped so callers see one exception type.
            response = tokenRequest.toHTTPRequest().send();
        } catch (SerializeException | IOException e) {
            throw new OAuth2LoginException("Failed to retrieve token", e);
        }
        TokenResponse tokenResponse;
        try {
            tokenResponse = OIDCTokenResponseParser.parse(response);
        } catch (ParseException e) {
            throw new OAuth2LoginException("Error parsing token response", e);
        }
        // An error response is turned into an exception carrying the error code and its
        // description.
        if (tokenResponse instanceof TokenErrorResponse) {
            ErrorObject error =
                    ((TokenErrorResponse) tokenResponse).getErrorObject();
            throw new OAuth2LoginException(
                    error.toString() + " : " + error.getDescription());
        }
        // A successful response from the OIDC parser is an OIDCTokenResponse, so the cast follows
        // the error check.
        return (OIDCTokenResponse) tokenResponse;
    }

    private List<String> getGroupNamesToAddFromClaim(
            IDTokenClaimsSet idTokenClaimsSet, OIDCTokenResponse oidcTokenResponse,
            JWTClaimsSet claimsSet) throws OAuth2LoginException,
            java.text.ParseException {
        List<String> groupNamesFromClaim;
        // Groups are read only when auto provisioning is on and a group claim is named; otherwise
        // an empty mutable list is returned.
        if (oauthSettings.autoProvisioningEnabled &&
                StringUtil.isNotEmpty(oauthSettings.groupClaim)) {
            groupNamesFromClaim = idTokenClaimsSet
                    .getStringListClaim(oauthSettings.groupClaim);
            // Fallback order is the id token, then the token response's access token, else the
            // supplied claims set.
            if (groupNamesFromClaim == null) {
                if (oidcTokenResponse != null) {
                    groupNamesFromClaim =
                            getClaimAsListFromAccessToken(oidcTokenResponse,
                                    oauthSettings.groupClaim);
                } else if (claimsSet != null) {
                    groupNamesFromClaim =
                            claimsSet.getStringListClaim(oauthSettings.groupClaim);
                }
            }
            // A missing group claim fails the login. With an opaque access token on the code path,
            // the fallback yields an empty list instead, so no exception is raised.
            if (groupNamesFromClaim == null) {
                throw new OAuth2LoginException(
                        "Group claim not found in claims : " +
                                oauthSettings.groupClaim);
            }
        } else {
            groupNamesFromClaim = new ArrayList<>();
        }
        return groupNamesFromClaim;
    }

    /**
     * Returns null when there is no bearer token, the claim is absent, or the access token is not
     * a JWT; the last case is also logged.
     */
    private String getClaimAsStringFromAccessToken(
            OIDCTokenResponse tokenResponse, String claim) {
        try {
            JWTClaimsSet claimsSet = getJWTClaimsSet(tokenResponse);
            if (claimsSet == null) return null;
            return claimsSet.getStringClaim(claim);
        } catch (java.text.ParseException e) {
            LOG.error(e, "Failed to parse JWT claims");
        }
        return null;
    }

    /**
     * Returns an empty list when there is no bearer token or the token is not a JWT, but null when
     * a JWT simply lacks the claim.
     */
    private List<String> getClaimAsListFromAccessToken(
            OIDCTokenResponse tokenResponse, String claim) {
        try {
            JWTClaimsSet claimsSet = getJWTClaimsSet(tokenResponse);
            if (claimsSet != null) {
                return claimsSet.getStringListClaim(claim);
            }
        } catch (java.text.ParseException e) {
            LOG.error(e, "Failed to parse JWT claims");
        }
        return new ArrayList<>();
    }

    private JWTClaimsSet getJWTClaimsSet(OIDCTokenResponse tokenResponse)
            throws java.text.ParseException {
        // Parses the bearer access token value as a JWT; throws ParseException for opaque tokens
        // and returns null when no bearer token is present.
        BearerAccessToken bearerAccessToken =
                tokenResponse.getOIDCTokens().getBearerAccessToken();
        return bearerAccessToken != null ?
                JWTParser.parse(bearerAccessToken.getValue()).getJWTClaimsSet() :
                null;
    }

    IDTokenClaimsSet validateIdTokenAndExtractClaims(JWT idToken)
            throws OAuth2LoginException {
        try {
            // No security context is passed; library validation errors are wrapped so both login
            // paths can handle them uniformly.
            return idTokenValidator.validate(idToken, null);
        } catch (BadJOSEException | JOSEException e) {
            throw new OAuth2LoginException("Error validating id token", e);
        }
    }

    public Set<PssRole> buildRoles(Map<String, GroupRole> groupRoleMap) {
        // Delegates only when the service is valid and legacy provisioning is configured.
        if (isValid && legacyProvider != null) {
            return legacyProvider.buildRoles(groupRoleMap);
        } else {
            return Collections.emptySet();
        }
    }

    public Set<PssRole> buildRolesFromAutoProvisioning(
            Set<PssUserOrGroup> groups) {
        // Collects the roles of every group into one set, so a role shared by several groups
        // appears once; no validity check is made here.
        Set<PssRole> roles = new HashSet<>();
        groups.forEach(g -> roles
                .addAll(logic.userAndGroupLogic().getRolesForUser(g)));
        return roles;
    }

    public Set<PssUserOrGroup> buildSupervisions(
            AuthenticateCredentials credentials) {
        // Supervisions come only from the legacy provider; otherwise the set is empty.
        if (isValid && legacyProvider != null) {
            return legacyProvider.buildSupervisions(credentials);
        } else {
            return Collections.emptySet();
        }
    }

    public void updateRoleMappings() {
        if (isValid && legacyProvider != null) {
            legacyProvider.updateRoleMappings();
        }
    }

    public boolean isValid() {
        return isValid;
    }

    public void populateLoginVariables(
            String id, HashMap<String, Object> loginVariables) {
        // Adds nothing unless the service is valid; the endpoints come from the fetched metadata
        // and the settings are stored as one map under the given id.
        if (oauthSettings != null && isValid) {
            HashMap<String, Object> oauthSettingsVariables = new HashMap<>();
            oauthSettingsVariables
                    .put("oauth2AuthEndpoint", providerMetadata
                            .getAuthorizationEndpointURI()
                            .toString());
            oauthSettingsVariables
                    .put("oauth2TokenEndpoint", providerMetadata
                            .getTokenEndpointURI()
                            .toString());
            oauthSettingsVariables
                    .put("oauth2ClientId", oauthSettings.clientId);
            oauthSettingsVariables
                    .put("oauth2ResponseType", oauthSettings.responseType);
            oauthSettingsVariables
                    .put("oauth2AzurePrompt", oauthSettings.loginPrompt);
            // Scopes are space-separated, so ["a","b"] becomes "a b".
            oauthSettingsVariables
                    .put("oauth2AuthExtraScopes",
                            String.join(" ", oauthSettings.extraScopes));
            loginVariables.put(id, oauthSettingsVariables);
        }
    }

    public boolean hasClientSecret() {
        // Checks the stored encrypted value; nothing is decrypted here.
        return !StringUtil.isEmpty(oauthSettings.clientSecret);
    }

    public void keyCheck() throws Exception {
        try {
            int count = 0;
            // count is incremented after each test, so the loop makes attempts 1 to 5; on the
            // fifth RemoteKeySourceException the error is rethrown instead of sleeping again.
            while (count++ < MAX_CHECK_ATTEMPTS) {
                try {
                    // Asking the validator's key selector for RS256 keys forces the JWKS to be
                    // fetched or read from cache, which shows whether the key endpoint is
                    // reachable.
                    idTokenValidator
                            .getJWSKeySelector()
                            .selectJWSKeys(new JWSHeader(JWSAlgorithm.RS256),
                                    null);
                    return;
                } catch (RemoteKeySourceException e) {
                    if (count == MAX_CHECK_ATTEMPTS) {
                        throw e;
                    }
                    LOG.info("Key fetch check timed out. Will try again. (%s)",
                            count);
                    Thread.sleep(2000);
                }
            }
        } catch (Throwable e) {
            // Restores the interrupt flag when the pause between attempts was interrupted.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Every failure, including exceptions that are not retried, is rethrown as a plain
            // Exception that keeps only the message, not the cause.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * @return The body of a logout response if OAuth2 logout is configured and an idToken is present
     */
    public OAuth2LogoutAdto logout(JWT idToken) {
        OAuth2LogoutAdto dto = null;
        // Returns null unless logout is enabled, a token is given and the provider advertises an
        // end-session endpoint.
        if (oauthSettings.logoutOAuth2 && idToken != null &&
                providerMetadata.getEndSessionEndpointURI() != null) {
            dto = new OAuth2LogoutAdto();
            dto.url = providerMetadata.getEndSessionEndpointURI().toString();
            // The id token is sent back in compact serialized form.
            dto.idToken = idToken.serialize();
        }
        return dto;
    }

    List<String> getAutoProvisioningGroupNames() {
        // Flattens every mapped list of group names into one list; duplicates are kept, a null
        // mapping yields an empty list, and the result is unmodifiable.
        return Optional
                .ofNullable(oauthSettings.autoProvisioningGroupMappings)
                .orElse(Collections.emptyMap())
                .values()
                .stream()
                .flatMap(Collection::stream)
                .toList();
    }
}
