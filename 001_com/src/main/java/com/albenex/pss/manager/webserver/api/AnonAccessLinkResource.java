/*
 * Exchanges a password for an auth token on a password-protected temporary access URL, looked up
 * by its path. The lookup tries the streaming logic first and falls back to the database. Checks
 * then run in a fixed order: the link must exist (404), it must be password protected, and the
 * password must match (401). Only after all of these pass does it build a token and a redirect
 * URL, commit the context and return both.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

@Controller
@Path("anonAccess")
@PssPermissionRequired(type = ApiAuthType.NONE_WEB)
public class AnonAccessLinkResource extends PssRootResource {

    /**
     * Request body: the access path of the link and the plaintext password to check against it.
     */
    public static class AnonPasswordRequestAdto {
        String anonAccessPath;
        String password;
    }

    /**
     * Success response, carrying the token and the absolute URL the client should open next.
     */
    public static class AccessUrlAuthTokenAdto {

        public String authToken;
        public String redirectUrl;

        public AccessUrlAuthTokenAdto(String authToken, String redirectUrl) {
            this.authToken = authToken;
            this.redirectUrl = redirectUrl;
        }
    }

    @POST
    @Path("authenticate")
    public AccessUrlAuthTokenAdto authenticate(AnonPasswordRequestAdto data) {
        // A missing body is rejected before any context is opened.
        if (data == null) throw noData();

        if (StringUtil.isEmpty(data.anonAccessPath)) throw badRequest("Anonymous access path was not provided");

        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            TemporaryAccessUrl accessUrl = getLogic().streamingLogic().getTemporaryAccessUrlForPath(data.anonAccessPath);
            // Falls back to a database lookup by path only when the streaming logic returns
            // nothing; a miss in both gives 404.
            if (accessUrl == null) accessUrl = ctxt.db.temporaryAccessUrls.findByPath(data.anonAccessPath);
            if (accessUrl == null) throw new PssWebApplicationException(Response.Status.NOT_FOUND, "errorAccessUrlNotFound");

            if (!accessUrl.isPasswordProtected()) {
                throw new PssWebApplicationException("errorAccessUrlNotPasswordProtected");
            }

            // A null password is handled the same as a wrong one, so both end in the 401 below.
            if (data.password == null
                    || !PasswordStorage.verifyPassword(data.password.toCharArray(), accessUrl.getPasswordHash())) {
                throw new PssWebApplicationException(Response.Status.UNAUTHORIZED, "errorAccessUrlPasswordIncorrect");
            }

            // Commit comes only after the token and redirect URL are built, so any exception above
            // leaves the try block without committing.
            String authToken = getLogic().streamingLogic().createAuthTokenForAccessUrl(accessUrl);
            String redirectUrl = getLogic().getWebServerController().getServerUri("/access/" + accessUrl.getUrlPath());

            ctxt.commit();
            return new AccessUrlAuthTokenAdto(authToken, redirectUrl);
        }
    }
}
