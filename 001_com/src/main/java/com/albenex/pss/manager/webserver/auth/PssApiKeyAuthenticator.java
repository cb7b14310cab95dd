/*
 * Base for API credential authenticators. getAuthenticator chooses an instance stored in servlet
 * context attributes by the scheme prefix of the Authorization header, or of X-Sessionless-Auth
 * when Authorization is absent. Subclasses parse their credential; the key/secret scheme then
 * calls apiKeyLogin. apiKeyLogin finds the key, checks expiry, address function and secret, and
 * resolves an audit user, optionally an impersonated one. getLoginResult turns that into a
 * LoginResult whose audit flag comes from a short-lived per-key-and-client cache.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.http.HttpHeader;

public abstract class PssApiKeyAuthenticator {

    /**
     * Inserted into the WWW-Authenticate challenges built by the Basic and Bearer subclasses.
     */
    final String realm;
    protected final Logic logic;

    public static final String IMPERSONATION_HEADER = "X-Impersonate-User";
    
    /**
     * Cache used to suppress audit entries when too many logins happen in a short period.
     */
    private final Cache<Pair<String,String>,Boolean> keyClientCache;
    
    PssApiKeyAuthenticator(String realm, Logic logic) {
        this.realm = realm;
        this.logic = logic;
        // Holds at most 100 (key, client) pairs, each expiring the configured number of seconds
        // after it is written. If more than 100 pairs are active, an older pair can be evicted
        // early and its next login is audited again.
        this.keyClientCache = CacheBuilder.newBuilder().maximumSize(100).expireAfterWrite(logic.getInitSettings().getApiKeyLoginAuditWaitSecs(), TimeUnit.SECONDS).build();
    }
    
    public abstract WebServerController.LoginResult authenticate(HttpServletRequest request,
            AuthCallback callback,
            AuthRequestAdto authRequestAdto);
    
    /**
     * Returns null when the key is unknown, expired, not permitted on this address, or the secret
     * does not match; callers treat null as failure. Example: a key whose role requires DEVICE,
     * used on an address that only allows WEB, gets null without the secret being checked.
     */
    WebServerController.LoginResult apiKeyLogin(AuthCallback callback, String user, Secret secret, HttpServletRequest request,
            AuthRequestAdto authRequestAdto) {
        WebServerController.LoginResult result = null;
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ApiKey apiKey = logic.deviceLogic().findApiKeyByKey(user);

            if (apiKey != null && !apiKey.hasExpired()) {
                // Found an API key, first check this API key has permission to access the requested address,
                // then compare against the secret.
                if (PssWebUtil.getAllowedFunctions(request).contains(apiKey.getKeyRole().getRequiredFunction())) {
                    if (secret.matches(apiKey.getSecret())) {
                        // Login succeeded
                        AuditUser auditUser;
                        // With an impersonation request, an unknown user name aborts with 400
                        // before anything is committed.
                        if (authRequestAdto != null && authRequestAdto.impersonateUser != null) {
                            PssUserOrGroup pssImpersonatedUser = ctxt.db.pssUsers.findUserByName(authRequestAdto.impersonateUser.name, 
                                    false);
                            if (pssImpersonatedUser == null) {
                                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).build());
                            }
                            auditUser = ctxt.db.auditUsers.findOrCreateForApiKey(apiKey, pssImpersonatedUser);
                        } else {
                            auditUser = ctxt.db.auditUsers.findOrCreateForApiKey(apiKey);
                        }
                        result = getLoginResult(user, request, auditUser);
                        // The callback runs only for a successful login and receives a null
                        // subject.
                        if (callback != null) {
                            callback.action(logic, auditUser, apiKey, null);
                        }
                    }
                }
            }
            // Reached whether or not the login succeeded, so the context is committed on every
            // path that does not throw.
            ctxt.commit();
        }
        return result;
    }

    /**
     * The second loginSucceed argument is true only when no cached entry exists for (user,
     * client). Example: key k1 from client c1 twice within the wait period gives true and then
     * false. A request with no client name is never cached, so it always gives true.
     */
    protected WebServerController.LoginResult getLoginResult(String user, HttpServletRequest request, AuditUser auditUser) {
        boolean hasRecentlyAuthenticated = false;
        String clientName = AuditSession.getClientName(request);
        if (clientName != null) {
            Pair<String, String> keyClient = Pair.of(user, clientName);
            Boolean cached = keyClientCache.getIfPresent(keyClient);
            // Reference comparison is enough because autoboxed true is always Boolean.TRUE.
            hasRecentlyAuthenticated = Boolean.TRUE == cached;
            if (!hasRecentlyAuthenticated) {
                // Written only when absent, so later logins in the window do not extend it; expiry
                // counts from the first login.
                keyClientCache.put(keyClient, true);
            }
        }
        return WebServerController.LoginResult.loginSucceed(new AuthenticateResult(auditUser, null, false), !hasRecentlyAuthenticated);
    }

    /**
     * Lets each scheme decide how a presented credential is compared with the stored secret.
     */
    public interface Secret {
        boolean matches(String value);
    }
    
    public static String getAuthenticationScheme(HttpServletRequest request) {
        String auth = request.getHeader(HttpHeader.AUTHORIZATION.asString());
        if (auth == null) {
            auth = request.getHeader("X-Sessionless-Auth");
        }
        return auth;
    }

    /**
     * Selects the correct authenticator based on inspecting the request.  If the "forceDigestAuth" flag is true, 
     * then the digest authenticator will always be used.
     */
    public static PssApiKeyAuthenticator getAuthenticator(ServletContext servletContext, HttpServletRequest request, boolean forceDigestAuth) {
        // Forcing digest skips header inspection entirely.
        if (forceDigestAuth) {
            return (PssApiKeyAuthenticator) servletContext.getAttribute("PssResource-DigestAuthenticator");
        }

        PssApiKeyAuthenticator authenticator = null;
        String auth = getAuthenticationScheme(request);
        // Prefix matching is case-sensitive. The result is null when the header is missing, the
        // scheme is unrecognised, or bearer auth is unlicensed or disabled.
        if (auth != null) {
            if (auth.startsWith("Basic")) {
                authenticator = (PssApiKeyAuthenticator) servletContext.getAttribute("PssResource-BasicAuthenticator");
            } else if (auth.startsWith("Digest")) {
                authenticator = (PssApiKeyAuthenticator) servletContext.getAttribute("PssResource-DigestAuthenticator");
            } else if (auth.startsWith("Bearer")
                    && PssOptionalFeature.hasApiKeyBearerAuth()) {
                Logic logic = (Logic) servletContext.getAttribute("PssResource-Logic");
                // Bearer is offered only when Logic is present and its API key settings exist with
                // bearer authentication enabled.
                if(logic != null
                        && logic.getSettings().getApiKeySettings() != null
                        && logic.getSettings().getApiKeySettings().bearerAuthenticationEnabled) {
                    authenticator = (PssApiKeyBearerAuthenticator) servletContext.getAttribute("PssResource-BearerAuthenticator");
                }
            }
        }
        return authenticator;
    }
}
