/*
 * Serves the self-service account REST endpoints under /account: a public session with a CSRF
 * token, several ways to log in (username and password, email confirmation link, Windows
 * passthrough, OAuth2, client certificate, grid and API-key digest), logout, and changes to the
 * caller's own password, two-factor key, wifi networks, display name and analytics enrolment. Each
 * login path first builds an AuthenticateResult, then wraps it in a
 * WebServerController.LoginResult. updateResponseFromLoginResult then turns that result into a
 * visit and an audit entry, or into failure details on the LoginResponseAdto. Handlers share the
 * inherited request, response and visit state. Profile edits reload the user in a read-only
 * context, change it, and then save it through the user and group logic with the caller's audit
 * session.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PasswordChangeRequiredException;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthTokens;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.OAuth2UserToken;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationRealm;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.manager.webserver.AutoLoginUtil;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.IncludeInWadl;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.BrandingAdto;
import com.albenex.pss.manager.webserver.api.dto.ChangeAccountProfileInfoRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.ChangePasswordRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.LoginRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.LoginResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.PasswordComplexityRulesAdto;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.manager.webserver.api.dto.TwoFactorAuthenticationAdto;
import com.albenex.pss.manager.webserver.api.dto.TwoFactorAuthenticationKeyAndLabel;
import com.albenex.pss.manager.webserver.api.dto.UserWifiNetworkAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.NetworkHelper;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpCookies;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * The base API resource for accessing methods related to the self account service.
 */
@Controller
@Path("/account")
@Tag(name = "Account")
@IncludeInWadl
@IncludeInOpenApi
@SecurityRequirements(
    value = {
        @SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")
    }
)
public class AccountResource
    extends PssRootResource
{
    // Returns a JSONP script rather than JSON, so a login page can load the branding with a plain
    // script tag; the payload is wrapped in a callback named pssBranding.
    @GET
    @Path("branding")
    @HideInWadl
    @Hidden
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    @Produces("application/javascript")
    public JsonPObject branding()
    {
        // Branding combines the configured web login warning text with whether the current theme
        // has a login video.
        BrandingAdto branding = new BrandingAdto(getLogic().getSettings().getWebLoginWarning(),
            getLogic().themeResourceLogic().hasLoginVideo());
        return new JsonPObject("pssBranding", branding);
    }

    /**
     * Response containing the csrf token required for subsequent API calls
     */
    public static class CsrfTokenAdto
    {
        @Schema(description = "Randomised, hard-to-guess string used to prevent cross-site forgery attacks.")
        String csrfToken;

        /**
         * Package-private constructor, so only this resource creates these responses; the token is
         * passed through unchanged.
         */
        CsrfTokenAdto(String csrfToken)
        {
            this.csrfToken = csrfToken;
        }
    }

    /**
     * Creates an un-authenticated session with a CSRF token associated which is required for subsequent requests in
     * order to successfully authenticate as a user.
     *
     * @return information on the newly created session
     */
    @GET
    @Path("init-public-session")
    @Description("Create a public session and provides a CSRF token which is required for PUBLIC & ANON api " +
        "authentication")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    @Operation(
        summary = "Initialises request for session based authentication as a user.",
        description = "Initialises an authenticated session as a user. This function will return an initial CSRF " +
            "token required for session based authentication as a user, as well as a cookie which must be included " +
            "in all future HTTP requests.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Created the initial session and CSRF token",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = CsrfTokenAdto.class))
            )
        }
    )
    public CsrfTokenAdto initPublicSession()
    {
        // A request that already has a visit keeps it, so repeated calls return that visit's
        // existing token instead of starting a new session.
        PssVisit visit = getVisit();
        if (visit == null)
        {
            // No visit yet - clear any existing session before setting up public access
            clearSession(request);
            // The new visit belongs to the PUBLIC_ACCESS_USER audit identity, and its CSRF token
            // is what the caller must send on later PUBLIC and anonymous requests.
            visit = AutoLoginUtil.setupVisitForPublicAccess(request, AuditUser.PUBLIC_ACCESS_USER);
        }
        return new CsrfTokenAdto(visit.getCsrfToken());
    }

    /**
     * CORS pre-flight check for login with cert auth.
     * See {@link RealmSettings.RealmAuthType#CLIENT_CERT_AUTH}
     * */
    @OPTIONS
    @Path("certificate-auth")
    @PssPermissionRequired(type = ApiAuthType.NONE_CERT_AUTH)
    @Hidden
    public Response loginWithCertAuthCorsPreflight()
    {
        // The pre-flight answer only carries the CORS headers from createCertAuthLoginResponse,
        // with a 204 No Content status; no certificate or realm checks run here.
        return createCertAuthLoginResponse().build();
    }

    /**
     * Performs login with client certificate authentication.
     * See {@link RealmSettings.RealmAuthType#CLIENT_CERT_AUTH}
     * */
    @POST
    @Path("certificate-auth")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC_CERT_AUTH)
    @Hidden
    public Response loginWithCertAuth(LoginRequestAdto loginRequest)
    {
        // The builder starts as 204 with the CORS headers already set; the status and entity are
        // replaced below once the login outcome is known.
        Response.ResponseBuilder responseBuilder = createCertAuthLoginResponse();

        UiBundle.Accessor uiBundle = getDefaultUiBundle();
        LoginResponseAdto response = new LoginResponseAdto();

        // Stays null when the realm is missing, is not a client-certificate realm, or the matched
        // user is absent or disabled; a null result leaves the response unsuccessful, so the
        // caller gets a 401 with no failure details.
        WebServerController.LoginResult loginResult = null;

        try
        {
            // An unknown realm id throws PssLoginException, which the catch below turns into a
            // failed login result instead of an error response.
            RealmSettings realmAuth = getAuthRealmSettings(loginRequest);
            if (realmAuth != null && realmAuth.authType == RealmSettings.RealmAuthType.CLIENT_CERT_AUTH)
            {
                AuthenticateResult authResult = validateClientCertificateUser(uiBundle, realmAuth, loginRequest);

                // Only an enabled user produces a successful result; a disabled user falls through
                // with loginResult still null.
                if (authResult != null && authResult.getPssUser() != null && authResult.getPssUser().isEnabled())
                {
                    loginResult = WebServerController.LoginResult.loginSucceed(authResult, true);
                }
                if (loginResult != null && loginResult.isSucceed())
                {
                    // The existing session is cleared before updateResponseFromLoginResult creates
                    // the authenticated visit, so state from before login does not carry into the
                    // new session.
                    clearSession(request);
                }
            }
        }
        catch (PssLoginException lf)
        {
            loginResult = WebServerController.LoginResult.loginFailed(lf);
        }

        // No PssSubject and no OAuth2 token apply to certificate logins; CSRF cookie use follows
        // the request's disableCsrfCookie flag, inverted.
        updateResponseFromLoginResult(response, loginResult, loginRequest.autoLogoutIfInactive, loginRequest.urlPrefix,
            true, !loginRequest.disableCsrfCookie, uiBundle, LoginType.CLIENT_CERT, loginRequest.manualElevation,
            null, loginRequest.realmId, null);

        // Unlike the login endpoint, which always answers 200, this endpoint reports failure with
        // 401 Unauthorized.
        responseBuilder.status(response.success ? Response.Status.OK : Response.Status.UNAUTHORIZED)
            .entity(response);
        if (!response.success)
        {
            // The challenge header tells the browser that this failed request needs
            // authentication.
            responseBuilder.header("WWW-Authenticate", "pss-web realm=\"pss\"");
        }

        return responseBuilder.build();
    }

    // Builds the CORS part of the certificate-auth responses; the Origin header decides which
    // origin is echoed back in Access-Control-Allow-Origin.
    private Response.ResponseBuilder createCertAuthLoginResponse()
    {
        HttpServletRequest request = getHttpRequest();
        String origin = request.getHeader("Origin");
        if (origin == null)
        {
            // A request without an Origin header, such as a same-origin or non-browser request,
            // gets the wildcard value.
            origin = "*";
        }
        else if (!isSameHost(origin, request.getServerName()) && !isSameHost(origin, getWebPublicHost()))
        {
            // Only allow cross-origin access from pages served by this host or its web public address
            origin = null;
        }

        // Create response with required headers
        Response.ResponseBuilder response = Response.noContent()
            // Include Access-Control-Allow-Origin header as required by CORS specifications.
            .header("Access-Control-Allow-Origin", origin)
            // Include Access-Control-Allow-Credentials header as required by browsers to send the session.
            .header("Access-Control-Allow-Credentials", "true");

        // Include Access-Control-Allow-Headers header as required by CORS specifications.
        String requestHeaders = NetworkHelper.validateHeader(request.getHeader("Access-Control-Request-Headers"));
        if (requestHeaders != null)
        {
            response.header("Access-Control-Allow-Headers", requestHeaders);
        }

        return response;
    }

    // Returns the host part of the configured web public address, or null when none is set;
    // isSameHost then compares against null and gives false.
    private String getWebPublicHost()
    {
        PublicAddressConfig web = getLogic().getSettings().vdsSettings().getWebServerConfig().getWebPublicAddress();
        return web == null ? null : web.parse().host;
    }

    // Compares only the host part of the Origin URI, without case, so the scheme and port are
    // ignored: an Origin on port 8443 of the server's own host still matches its server name.
    private static boolean isSameHost(String origin, String serverName)
    {
        try
        {
            // An Origin such as the literal string "null" parses as a relative URI with no host,
            // so getHost returns null and the check fails.
            String host = new URI(origin).getHost();
            return host != null && host.equalsIgnoreCase(serverName);
        }
        catch (URISyntaxException e)
        {
            // A malformed Origin never counts as the same host.
            return false;
        }
    }

    /**
     * Performs the log in API action
     *
     * @param request the LoginRequestAdto that contains all the login details
     * @return the LoginResponseAdto containing the result of the login attempt
     */
    @POST
    @Path("login")
    @Description("Login as a specific user")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    @Operation(
        summary = "Creates an authenticated session for a user.",
        description = "Creates an authenticated session for a user using the username and password as the " +
            "authentication credentials. This function will always return an HTTP 200 OK response even if the " +
            "request fails; the caller must examine the response to determine the success.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Received the result of the login request",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = LoginResponseAdto.class)
                )
            ),
            @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
            @ApiResponse(responseCode = "401", description = "Requires a valid CSRF token")
        }
    )
    public LoginResponseAdto login(@Parameter(schema = @Schema(implementation = LoginRequestAdto.class,
        description = "Login request")) LoginRequestAdto request)
    {
        // The plain login endpoint passes urlId 0, which validateLoginEmail treats as "no email
        // link", so only the credential branches run.
        return login(request, 0);
    }

    @POST
    @Path("login/by-email")
    @Description("Login as a specific user using a temporary URL sent to the user's email")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    @Operation(
        summary = "Creates an authenticated session for a user.",
        description = "Creates an authenticated session for a user using a temporary URL sent to the user's email. " +
            "This function will always return an HTTP 200 OK response even if the " +
            "request fails; the caller must examine the response to determine the success.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Received the result of the login request",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = LoginResponseAdto.class)
                )
            ),
            @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
            @ApiResponse(responseCode = "401", description = "Requires a valid CSRF token")
        }
    )
    @Hidden
    public LoginResponseAdto login(@Parameter(schema = @Schema(implementation = LoginRequestAdto.class,
        description = "Login request")) LoginRequestAdto request, @QueryParam("urlId") long urlId)
    {
        // Both login styles end in updateResponseFromLoginResult. authKey is the cache key for
        // stored OAuth2 credentials, and userToken is handed to the new visit.
        UiBundle.Accessor uiBundle = getDefaultUiBundle();
        LoginResponseAdto response = new LoginResponseAdto();
        AuthenticateResult authResult = null;
        WebServerController.LoginResult loginResult = null;
        LoginType loginType = null;
        String authKey = null;
        OAuth2UserToken userToken = null;

        try
        {
            // Whether the current visit uses a custom URL prefix is read before any session is
            // cleared and is passed to every login call below.
            boolean hasCustomUrlPrefix = getVisit() != null && getVisit().hasCustomUrlPrefix();

            LoginByEmailSettings loginByEmailSettings = getLogic().getSettings().getLoginByEmailSettings();
            // Any login-by-email type other than DISABLED turns the feature on.
            boolean loginByEmailEnabled = loginByEmailSettings.type != TwoFactorAuthenticationType.DISABLED;
            // need to do this first if `login by token`
            if (loginByEmailEnabled)
            {
                // Returns null when urlId is 0. A link that is unknown, of the wrong type or lacks
                // the matching cookie throws 403, which is not caught below. A valid link is
                // consumed and its result decides the else branch further down.
                authResult = validateLoginEmail(urlId);
            }

            // No email link was used, so this is a first-step credential login: passthrough SSO,
            // OAuth2, or a local PSS password login.
            if (authResult == null)
            {
                String loginUrlCode = null;
                if (loginByEmailEnabled)
                {
                    // The code from initialiseLoginEmailCookie is attached to the credentials of
                    // this first step. validateLoginEmail later accepts a link only when the
                    // loginUrlCode cookie equals the stored URL's title.
                    loginUrlCode = getLogic().twoFactorAuthenticationLogic()
                        .initialiseLoginEmailCookie(this.request, this.response);
                }

                RealmSettings realmAuth = getAuthRealmSettings(request);
                // Passthrough is chosen by the request's own flag. When there is no request body,
                // it is chosen by inspecting the HTTP request instead.
                if ((request != null && request.passthrough) || (request == null && isPassthroughAuthRequest()))
                {
                    // Windows passthrough uses the identity resolved for the request's realm and
                    // needs the SSO website login permission.
                    if (realmAuth != null && realmAuth.authType == RealmSettings.RealmAuthType.WINDOWS_AUTH)
                    {
                        loginType = LoginType.WIN_SSO;
                        AuthProcessResponseDto windowsIdentity = getPassthroughIdentity(request.realmId);
                        authResult = getLogic().loginSingleSignonUser(
                            windowsIdentity,
                            getClientName(),
                            PssPermission.LOGIN_MANAGER_WEBSITE_SSO,
                            request.userAgreementConfirmed,
                            false,
                            realmAuth,
                            request.requestedUrl,
                            loginUrlCode,
                            false,
                            request.originUrl,
                            hasCustomUrlPrefix,
                            uiBundle);
                    }
                    else if (realmAuth != null && realmAuth.authType == RealmSettings.RealmAuthType.OAUTH2)
                    {
                        // OAuth2 logins accept either an ID/access token pair or an authorization
                        // code. Credentials are cached under a key built from them, so a repeated
                        // request can reuse them.
                        OAuth2Logic oAuth2Logic = getLogic().oAuth2Logic();
                        AuthenticateCredentials authCreds = null;
                        loginType = LoginType.OAUTH2_SSO;
                        if (request.oauth2Token != null || request.idToken != null)
                        {
                            // Null parts are concatenated as the text "null", so an ID token "t1"
                            // with no access token gives the key "t1::null".
                            authKey = request.idToken + "::" + request.oauth2Token;
                            authCreds = oAuth2Logic.getAuthCredentials(authKey);
                            // A cache hit means these tokens were already turned into credentials;
                            // only the user-agreement flag is refreshed, for example when the user
                            // has now confirmed the agreement.
                            if (authCreds == null)
                            {
                                AuthTokens authTokens = new AuthTokens(request.idToken, request.oauth2Token);
                                authCreds = oAuth2Logic.getAuthCredentials(realmAuth.identifier, authTokens,
                                    request.userAgreementConfirmed);
                            }
                            else
                            {
                                authCreds.setUserAgreementConfirmed(request.userAgreementConfirmed);
                            }
                        }
                        else if (request.oauthCode != null)
                        {
                            // With an authorization code, the code itself is the cache key. A
                            // cache miss redeems it through the realm's identifier.
                            authKey = request.oauthCode;
                            authCreds = oAuth2Logic.getAuthCredentials(authKey);
                            if (authCreds == null)
                            {
                                authCreds = oAuth2Logic.getAuthCredentials(realmAuth.identifier, request.oauthCode,
                                    request.userAgreementConfirmed);
                            }
                            else
                            {
                                authCreds.setUserAgreementConfirmed(request.userAgreementConfirmed);
                            }
                        }

                        // If neither tokens nor a code were sent, authCreds stays null and
                        // authResult stays null, so the response ends with no success and no
                        // failure details.
                        if (authCreds != null)
                        {
                            userToken = authCreds.getUserToken();
                            authCreds.setRequestedUrl(request.requestedUrl);
                            authCreds.setLoginUrlCode(loginUrlCode);
                            // Credentials are stored before the login attempt so a retry with the
                            // same key finds them; they are removed once a login succeeds.
                            oAuth2Logic.storeAuthCredentials(authKey, authCreds);
                            authResult = getLogic().loginOAuth2User(
                                authCreds,
                                realmAuth, getClientName(),
                                PssPermission.LOGIN_MANAGER_WEBSITE_SSO,
                                request.originUrl,
                                hasCustomUrlPrefix,
                                uiBundle);
                        }
                    }
                }
                else if (request != null && (realmAuth != null && realmAuth.authType == RealmSettings.RealmAuthType.VIDEO_MANAGER
                    || StringUtil.isEmpty(request.realmId)))
                {
                    // Local PSS login runs for a VIDEO_MANAGER realm or when no realm id is given.
                    // A disabled realm of any other type yields a null realmAuth with a non-empty
                    // realmId, so no branch runs.
                    loginType = LoginType.PSS;
                    // The login starts with the current password; if a password change succeeds
                    // below, these credentials are replaced by the new ones.
                    Credentials credentials = Credentials.forAppUser(request.userName, toCharArray(request.password));
                    if (StringUtil.isNotEmpty(request.newPassword))
                    {
                        // A mismatched confirmation sets response.failure, which skips the
                        // authentication step at the check further down.
                        if (!StringUtil.areEqual(request.newPassword, request.newPasswordConfirm))
                        {
                            response.updateForNewPasswordInvalid("New Password and Confirm New Password do not match");
                            response.passwordComplexityRules = getLogic().passwordComplexityLogic()
                                .getPasswordComplexityRules(uiBundle, getAuthenticatedSubject());
                        }
                        else
                        {
                            Credentials newCredentials = Credentials.forAppUser(request.userName, toCharArray(request.newPassword));
                            PasswordValidationReport report = getLogic().validatePasswordForCredentials(
                                newCredentials, true, getClientBundle());
                            // The new password is checked against the complexity rules before the
                            // change is attempted; on failure, the rules are returned so the
                            // client can show them.
                            if (report.isSuccessful())
                            {
                                try
                                {
                                    // The password is changed using the old credentials first. A
                                    // false return only marks the change as not persistent; the
                                    // login still goes on with the new password.
                                    if (!getLogic().changePssUserPassword(loginType, credentials, newCredentials,
                                        getClientName()))
                                    {
                                        response.passwordChangeNotPersistent = true;
                                    }
                                    // After the change, authentication below uses the new
                                    // password.
                                    credentials = newCredentials;
                                }
                                catch (PssLoginException e)
                                {
                                    // A rejected change records the failure, so the login attempt
                                    // is skipped.
                                    response.updateForLoginFailure(e, uiBundle, getLogic());
                                }
                            }
                            else
                            {
                                response.updateForNewPasswordInvalid(report.getErrorMessage());
                                response.passwordComplexityRules = getLogic().passwordComplexityLogic()
                                    .getPasswordComplexityRules(uiBundle, getAuthenticatedSubject());
                            }
                        }
                    }
                    // Any failure recorded by the password-change steps stops authentication;
                    // updateResponseFromLoginResult also leaves a response with a failure
                    // unchanged.
                    if (response.failure == null)
                    {
                        AuthenticateCredentials authCreds = new AuthenticateCredentials(credentials, request.tfaCode,
                            request.userAgreementConfirmed, false);
                        authCreds.setRequestedUrl(request.requestedUrl);
                        authCreds.setLoginUrlCode(loginUrlCode);
                        authResult = getLogic().getWebServerController().login(
                            authCreds,
                            getClientName(),
                            PssPermission.LOGIN_MANAGER_WEBSITE,
                            request.originUrl,
                            hasCustomUrlPrefix,
                            uiBundle
                        );
                    }
                }

                // A result still waiting for email confirmation is turned into a LOGIN_BY_EMAIL
                // failure, so the client is told to confirm through the emailed link rather than
                // being logged in.
                if (authResult != null && authResult.isWaitingLoginConfirmation())
                {
                    throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_BY_EMAIL);
                }

            }
            else
            {
                // A result reached through an email link must be one that was waiting for
                // confirmation; any other result is rejected with the same LOGIN_BY_EMAIL failure.
                if (!authResult.isWaitingLoginConfirmation())
                {
                    throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_BY_EMAIL);
                }

                // Marks the result as confirmed by email and no longer waiting, so the success
                // check below creates the visit.
                authResult.setLoggedInByEmail(true);
                authResult.setWaitingLoginConfirmation(false);
                // The audit template depends on how the first step authenticated: with two-factor,
                // then without a password (SSO), otherwise by password.
                if (authResult.isLoggedInWithTfa())
                {
                    getLogic().auditLogic().logAudit(
                        AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.LOGIN_BY_EMAIL_TFA_FOR_USER,
                        authResult.getPssUser().getUsername());
                }
                else if (!authResult.getLoggedInWithPassword())
                {
                    getLogic().auditLogic().logAudit(
                        AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.LOGIN_BY_EMAIL_SSO_FOR_USER,
                        authResult.getPssUser().getUsername());
                }
                else
                {
                    getLogic().auditLogic().logAudit(
                        AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.LOGIN_BY_EMAIL_FOR_USER,
                        authResult.getPssUser().getUsername());
                }
                // no need to make audit further audit entries when auth credentials are confirmed
                authResult.setAuditRequired(false);
            }

            // An empty request body is rejected with 400 only after the branches above; the
            // email-link and passthrough paths can get this far without one.
            if (request == null)
            {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity("Request is empty").build());
            }
        }
        catch (PasswordChangeRequiredException pcre)
        {
            // The exception carries the complexity rules that apply to the required new password;
            // they are sent back with the failure so the client can prompt for a compliant
            // password.
            response.passwordComplexityRules = getLogic().passwordComplexityLogic()
                .getPasswordComplexityRules(uiBundle, pcre.getComplexity());
            loginResult = WebServerController.LoginResult.loginFailed(pcre);
        }
        catch (PssLoginException lf)
        {
            loginResult = WebServerController.LoginResult.loginFailed(lf);
        }

        // Success needs no failure result so far, a user and an enabled account. A disabled user
        // leaves loginResult null, and the caller sees no success and no failure reason.
        if (loginResult == null && authResult != null && authResult.getPssUser() != null
            && authResult.getPssUser().isEnabled())
        {
            loginResult = WebServerController.LoginResult.loginSucceed(authResult, true);
            if (authKey != null)
            {
                getLogic().oAuth2Logic().removeAuthCredentials(authKey);
            }
        }
        if (loginResult != null && loginResult.isSucceed())
        {
            // The old session is cleared before updateResponseFromLoginResult creates the
            // authenticated visit.
            clearSession(this.request);
            if (authKey != null)
            {
                getLogic().oAuth2Logic().removeAuthCredentials(authKey);
            }
        }
        // Fields are read from the request here, after the null-request check above has already
        // thrown for an empty body.
        updateResponseFromLoginResult(response, loginResult, request.autoLogoutIfInactive, request.urlPrefix,
            true, !request.disableCsrfCookie, uiBundle, loginType, request.manualElevation, null, request.realmId,
            userToken);
        return response;
    }

    @POST
    @Path("login/grid")
    @PssPermissionRequired(type = ApiAuthType.GRID)
    @Hidden
    public LoginResponseAdto loginWithGrid()
    {
        // The visit is created with an empty AuthenticateResult and the grid boundary service API
        // key. Access is already restricted by the GRID auth type, so the response is always
        // marked as a success.
        LoginResponseAdto response = new LoginResponseAdto();
        createVisit(getLogic(), getResourceContext().getHttpRequest(), getResourceContext().getHttpResponse(),
            new AuthenticateResult(null, null, false), getLogic().gridLogic().getBoundaryServiceApiKey(), false,
            null, false, true, getDefaultUiBundle(), false, LoginType.API, null, null, null);
        response.success = true;
        return response;
    }

    // Passwords are handed to Credentials as char arrays; a null string stays null instead of
    // failing.
    private char[] toCharArray(String s)
    {
        return s == null ? null : s.toCharArray();
    }

    /**
     * Fills in the appropriate fields in LoginResponseAdto to match what happened during the login request.
     *
     * @param response    the login response adto that needs to get populated
     * @param loginResult the result of the authentication attempt
     * @return the adto containing the result of the login attempt
     */
    private LoginResponseAdto updateResponseFromLoginResult(
        LoginResponseAdto response,
        WebServerController.LoginResult loginResult,
        boolean autoLogout,
        String urlPrefix,
        boolean password,
        boolean includePssXSRFTokenParam,
        UiBundle.Accessor uiBundle,
        LoginType loginType,
        boolean manualElevation,
        PssSubject pssSubject,
        String realmId,
        OAuth2UserToken userToken)
    {
        // A null login result, or a response that already has a failure, leaves the response
        // unchanged, so success is not set and no visit is created.
        if (loginResult != null && response.failure == null)
        {
            if (loginResult.isSucceed())
            {
                Logic logic = getLogic();
                // Creates the authenticated visit and session from the successful result, using
                // the caller's auto-logout, URL prefix, CSRF, elevation, login type, subject,
                // realm and OAuth2 token settings.
                PssVisit visit = createVisit(loginResult.getAuthResult(),
                    autoLogout, urlPrefix, password, includePssXSRFTokenParam, uiBundle, manualElevation,
                    loginType, pssSubject, realmId, userToken);
                response.success = true;
                // When the redaction logic is configured, the new visit is registered with it.
                if (logic.calipsaRedactionLogic().isConfigured())
                {
                    logic.calipsaRedactionLogic().addVisit(visit);
                }
                // The login audit entry is only written when the result asks for auditing; it is
                // written after createVisit, so the logged-in user lookup reflects the new visit.
                if (loginResult.isShouldAudit())
                {
                    PssUserOrGroup ug = getLoggedInPssUser();
                    if (ug != null)
                    {
                        getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()),
                            AuditTemplateType.LOGIN_FOR_USER, ug.getUsername());
                    }
                }
            }
            else
            {
                // The failure reason from the login result is turned into localised failure
                // details on the response.
                response.updateForLoginFailure(loginResult.getReason(), uiBundle, getLogic());
            }
        }
        return response;
    }

    // Handles an emailed login link. A urlId of 0 means no link, and a valid link is consumed, so
    // it works at most once.
    AuthenticateResult validateLoginEmail(long urlId)
    {
        if (urlId == 0)
        {
            return null;
        }

        try (PssHibernateThreadContext ctxt = getLogic().getContext())
        {
            TemporaryAccessUrl temporaryAccessUrl = ctxt.db.temporaryAccessUrls.getById(urlId);
            // A missing record, a URL of another type, or a loginUrlCode cookie that does not
            // match all give 403 Forbidden, which propagates out of the login call.
            if (temporaryAccessUrl == null ||
                temporaryAccessUrl.getType() != TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL ||
                !isLoginUrlValid(request, temporaryAccessUrl))
            {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            AuthenticateResult result = getLogic().twoFactorAuthenticationLogic().buildAuthenticateResult(ctxt,
                temporaryAccessUrl);
            // The temporary URL is deleted and committed in the same context that built the
            // result, so a second click on the same link finds no record.
            ctxt.db.temporaryAccessUrls.delete(temporaryAccessUrl);
            ctxt.commit();
            return result;
        }
    }

    // The browser must present the loginUrlCode cookie, and its value must equal the stored URL's
    // title; with no cookie, the check fails.
    private boolean isLoginUrlValid(HttpServletRequest req, TemporaryAccessUrl accessUrl)
    {
        Cookie loginUrlCookie = HttpCookies.findCookie(req, "loginUrlCode");
        return loginUrlCookie != null && ObjectUtil.areEqual(loginUrlCookie.getValue(), accessUrl.getTitle());
    }

    /**
     * Get and validate the realm specified in the request.
     *
     * @return the realm, or null if none is specified in the request or the realm is disabled
     * @throws PssLoginException if the specified realm does not exist
     */
    private RealmSettings getAuthRealmSettings(LoginRequestAdto request)
        throws PssLoginException
    {
        // A request with no realm id gives null, and callers then use the local PSS branch.
        if (request != null && !StringUtil.isEmpty(request.realmId))
        {
            VdsAuthenticationManagerLogic authenticationManagerLogic = getLogic().getVdsAuthenticationManagerLogic();
            final VdsAuthenticationRealm authRealm = authenticationManagerLogic.getRealms().get(
                request.realmId);
            if (authRealm == null)
            {
                // Only an unknown realm id is an error; a known but disabled realm returns null.
                throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM);
            }
            RealmSettings realmSettings = authRealm.getRealmSettings();
            // VIDEO_MANAGER realms are returned even when disabled; other realm types must be
            // enabled.
            if (realmSettings.enabled || realmSettings.authType == RealmSettings.RealmAuthType.VIDEO_MANAGER)
            {
                return realmSettings;
            }
        }
        return null;
    }

    AuthenticateResult validateClientCertificateUser(
        UiBundle.Accessor uiBundle,
        RealmSettings realmSettings,
        LoginRequestAdto request)
        throws PssLoginException
    {
        // The servlet container places the client's TLS certificate chain under this standard
        // request attribute.
        X509Certificate[] certs = (X509Certificate[]) this.request
            .getAttribute("jakarta.servlet.request.X509Certificate");
        // Without a client certificate, the login fails with a localised "no client certificate"
        // message.
        if (certs == null || certs.length == 0)
        {
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_CLIENT_CERT,
                uiBundle.getString(UiBundle.Key.LoginNoClientCert));
        }

        try (PssHibernateThreadContext ctxt = getLogic().getContext())
        {
            PssUserOrGroup userFromCertificate = null;
            String originalName = null;
            // findUserForRealm fills this with the name it actually used for the match, which is
            // then passed on to the login call.
            AtomicReference<String> usedName = new AtomicReference<>();

            // find any certificates that we manage
            for (X509Certificate cert : certs)
            {
                // Each certificate in the chain is tried in order, and the first one that maps to
                // a realm user wins.
                SSLDetailAdto sslDetailAdto = SSLUtil.getCertificateDetails(cert);
                if (sslDetailAdto != null)
                {
                    // The subject's uid is preferred; the common name is used only when uid is
                    // empty.
                    originalName = StringUtil.isEmpty(sslDetailAdto.subject.uid)
                        ? sslDetailAdto.subject.commonName
                        : sslDetailAdto.subject.uid;

                    userFromCertificate = getLogic().getVdsAuthenticationManagerLogic()
                        .findUserForRealm(ctxt, originalName, realmSettings, false,
                            usedName);

                    if (userFromCertificate != null)
                    {
                        // we have found a matching certificate so no need to continue
                        // note - we don't actually check for cert expiry so there is a risk
                        // that we may use an expired cert
                        break;
                    }
                }

                // Reached only when no user matched, so the name becomes the certificate's full
                // subject DN. With two unmatched certificates, the second one's DN is passed on
                // with a null user.
                originalName = cert.getSubjectX500Principal().getName();
            }

            // Gets the result even when userFromCertificate is null, using the last name tried and
            // whatever name findUserForRealm recorded.
            AuthenticateResult result = getLogic().loginClientCertificateUser(
                originalName,
                getClientName(),
                usedName.get(),
                userFromCertificate,
                PssPermission.LOGIN_MANAGER_WEBSITE_SSO,
                request.userAgreementConfirmed,
                false,
                request.requestedUrl);
            // Committed so that any changes made while finding or logging in the user are kept.
            ctxt.commit();
            return result;
        }
    }


    /**
     * Digest authentication
     *
     * @return the result of the authentication attempt
     */
    @POST
    @Path("auth")
    @Description("Creates an authenticated session using digest authentication")
    @PssPermissionRequired(type = ApiAuthType.NONE)
    @Operation(
        summary = "Creates an authenticated session using digest authentication",
        description = "Creates an authenticated session using digest authentication. This function returns a " +
            "cookie which must be included in all future HTTP requests.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Authentication session has been created"),
            @ApiResponse(responseCode = "401", description = "No digest authentication provided or could not be " +
                "authenticated"),
            @ApiResponse(responseCode = "503", description = "The digest authentication service is not available")
        }
    )
    public Response authorize()
    {
        // Plain digest authentication is the impersonation endpoint called with no
        // AuthRequestAdto.
        return authorize(null);
    }

    @POST
    @Path("auth/impersonate")
    @Description("Login with an API key impersonating a user - caller must use digest auth to specify key and secret")
    @PssPermissionRequired(type = ApiAuthType.NONE)
    @Operation(
        summary = "Creates an authenticated session using digest authentication, impersonating as a user.",
        description = "Creates an authenticated session using digest authentication, impersonating as a user. " +
            "Permissions applied to the API key will not be overridden by the impersonated user's permissions. " +
            "Impersonating a user is strictly for auditing purposes. This function returns a cookie which must be " +
            "included in all future HTTP requests.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Authentication session has been created"),
            @ApiResponse(responseCode = "401", description = "No digest authentication provided or could not be " +
                "authenticated"),
            @ApiResponse(responseCode = "503", description = "The digest authentication service is not available")
        }
    )
    public Response authorize(AuthRequestAdto authRequestAdto)
    {
        UiBundle.Accessor uiBundle = getDefaultUiBundle();
        PssApiKeyAuthenticator authenticator = getAuthenticator(getHttpRequest());
        if (authenticator == null)
        {
            // With no authenticator for this request, digest login is reported as unavailable
            // (503), not as unauthorised.
            throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
        }
        AtomicReference<PssSubject> subject = new AtomicReference<>();
        // The callback only captures the PssSubject, which is then used for the bearer audit entry
        // and for visit creation.
        WebServerController.LoginResult loginResult =
            authenticator.authenticate(request, (logic, auditUser, apiKey, sub) -> subject.set(sub),
                authRequestAdto);

        // A ready-made response from the authenticator is returned as it is, skipping auditing and
        // visit creation.
        if (loginResult.getAuthenticationResponse() != null)
        {
            return loginResult.getAuthenticationResponse();
        }

        if (loginResult.isSucceed())
        {
            AuditUser auditUser = loginResult.getAuthResult().getAuditUser();
            AuditSession auditSession = AuditSession.from(auditUser, getHttpRequest());
            ApiKey key = auditUser.getApiKey();
            if (key != null)
            {
                // Logins with CAMERA_AGENT keys are never audited; other keys are audited only
                // when the result asks for it.
                if (key.getKeyRole() != ApiKeyRole.CAMERA_AGENT && loginResult.isShouldAudit())
                {
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                        AuditTemplateType.API_KEY_LOGIN, auditUser, auditUser.getApiKey().getKey());
                }
            }
            else
            {
                // With no API key, the login is audited as a bearer login, recording the subject's
                // role ids, or "n/a" when no subject was captured.
                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                    AuditTemplateType.API_KEY_LOGIN_BEARER, auditUser,
                    subject.get() != null ? subject.get().getRoleIds() : "n/a");
            }
        }

        // API sessions are created with no auto-logout, no URL prefix and no XSRF token parameter;
        // the captured subject decides the session's permissions.
        return Response.ok(updateResponseFromLoginResult(
            new LoginResponseAdto(), loginResult, false, null, false,
            false, uiBundle, LoginType.API, false, subject.get(), null, null)).build();
    }

    @POST
    @Path("password")
    @PssPermissionRequired
    @Description("Change the logged in user's password")
    @Hidden
    public void changePassword(ChangePasswordRequestAdto changePasswordRequestAdto)
    {
        // The new password is validated before the current one is checked, so a weak password is
        // rejected without contacting the password store.
        char[] newPassword = changePasswordRequestAdto.newPassword.toCharArray();
        char[] currentPassword = changePasswordRequestAdto.currentPassword.toCharArray();

        PssUserOrGroup pssUser = getLoggedInPssUser();
        Credentials newCredentials = Credentials.forAppUser(pssUser.getUsername(), newPassword);
        PasswordValidationReport report = getLogic().validatePasswordForCredentials(newCredentials,
            false, getClientBundle());

        if (!report.isSuccessful())
        {
            throw new PssWebApplicationException("passwordChangeInvalid", report.getErrorMessage());
        }

        Credentials oldCredentials = Credentials.forAppUser(pssUser.getUsername(), currentPassword);
        try
        {
            PssVisit visit = getVisit();
            // The visit's login type is passed along when a visit exists, so the change goes to
            // the right authentication source; a false return means the change could not be sent.
            if (!getLogic().changePssUserPassword(visit != null ? visit.getLoginType() : null, oldCredentials,
                newCredentials, getClientName()))
            {
                throw new PssWebApplicationException("passwordChangeCommsFailed");
            }
        }
        catch (PssLoginException e)
        {
            // AUTH_FAILED from the change means the current password was wrong; every other login
            // error is reported as an invalid change with its message.
            if (e.getConnectionError() == ServerConnectionException.ConErr.AUTH_FAILED)
            {
                throw new PssWebApplicationException("passwordChangeCurrentPasswordError");
            }
            throw new PssWebApplicationException("passwordChangeInvalid", e.getMessage());
        }
    }

    @GET
    @Path("tfa")
    @PssPermissionRequired
    @Hidden
    public TwoFactorAuthenticationAdto getTfaInfo()
    {
        TwoFactorAuthenticationAdto tfaAdto = new TwoFactorAuthenticationAdto();
        TwoFactorAuthenticationLogic tfaLogic = getLogic().twoFactorAuthenticationLogic();

        // The user is reloaded from the database rather than taken from the visit, so flags such
        // as the key presence are current.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            if (getLoggedInPssUser() == null)
            {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            PssUserOrGroup pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);

            if (pssUser == null)
            {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            // the real key is never returned, only a placeholder showing that one is set
            tfaAdto.authenticationKey = pssUser.hasTwoFactorAuthenticationKey() ? "xxx" : null;
            tfaAdto.canUserDisableTfa = tfaLogic.canUserDisableTfa(pssUser);
            tfaAdto.canUserViewTfaDetails = tfaLogic.canUserViewTfaDetails(pssUser);
            // Replication only counts while this server is set to connect to another server.
            tfaAdto.isUserReplicated = pssUser.hasOriginFlag(PssUserOrGroup.OriginFlag.replicated) && getLogic().getSettings().getVdsConnectToServer();
        }
        return tfaAdto;
    }

    @PUT
    @Path("tfa")
    @PssPermissionRequired
    @Hidden
    public LoginResponseAdto enableOrDisableAuthentication(TwoFactorAuthenticationAdto request)
    {
        LoginResponseAdto response = new LoginResponseAdto();
        PssUserOrGroup pssUser;

        // The user is only read here; the changed entity is saved later through
        // updatePssUserOrGroup, which records the audit session.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            if (getAuthenticatedUser() == null)
            {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);

            if (pssUser == null)
            {
                throw badRequest("Could not find DB record for " + getAuthenticatedUser());
            }
        }

        // A request with neither a code nor a key means "disable two-factor", and it is allowed
        // only when the user may disable it.
        if (StringUtil.isEmpty(request.authenticationCode) && StringUtil.isEmpty(request.authenticationKey))
        {
            if (!getLogic().twoFactorAuthenticationLogic().canUserDisableTfa(pssUser))
            {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            // An empty string clears the stored key.
            pssUser.setTwoFactorAuthenticationKey("");
        }
        else
        {
            if (!getLogic().twoFactorAuthenticationLogic().canUserSetTfaKey(pssUser))
            {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            try
            {
                // The submitted code must be valid for the submitted key before that key is
                // stored, so a key is only set once the user has shown a working code.
                getLogic().twoFactorAuthenticationLogic()
                    .validateCode(request.authenticationKey, request.authenticationCode, pssUser);
                // After a successful check, special login mode 1 is removed from the visit.
                getVisit().removeSpecialLoginMode(1);
            }
            catch (PssLoginException e)
            {
                throw new PssWebApplicationException("errorInvalidTotpCode");
            }

            pssUser.setTwoFactorAuthenticationKey(request.authenticationKey);
        }
        // When the visit's special login mode equals exactly 64, that mode is removed and the
        // response carries a LOGIN_BY_EMAIL failure instead of plain success.
        if (getVisit().getSpecialLoginMode() == 64)
        {
            getVisit().removeSpecialLoginMode(64);
            response.updateForLoginFailure(new PssLoginException(ServerConnectionException.ConErr.LOGIN_BY_EMAIL),
                getDefaultUiBundle(), getLogic());
        }
        // Saves the new or cleared key with the caller's audit session.
        getLogic().userAndGroupLogic().updatePssUserOrGroup(pssUser, getAuditSession());
        return response;
    }

    @GET
    @Path("tfa/new-totp-key")
    @PssPermissionRequired
    @Hidden
    public TwoFactorAuthenticationKeyAndLabel createTotpKey()
    {
        TwoFactorAuthenticationLogic tfaLogic = getLogic().twoFactorAuthenticationLogic();

        // The check uses the visit's actual user, so the permission comes from the person logged
        // in.
        if (!tfaLogic.canUserSetTfaKey(getVisit().getActualPssUser()))
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        TwoFactorAuthenticationKeyAndLabel response = new TwoFactorAuthenticationKeyAndLabel();
        String hostname = getLogic().getSettings().getServerIdentifier();
        // The label is "server ( user )"; for example, identifier srv1 and user admin give "srv1 (
        // admin )" before generateUserLabel processes it.
        response.authenticationLabel =
            tfaLogic.generateUserLabel(String.format("%s ( %s )", hostname, getAuditUser().getUserName()));
        // The generated key is only returned here; it is stored once a matching code is sent to
        // PUT tfa.
        response.authenticationKey = tfaLogic.generateSecretKey();
        return response;
    }

    @GET
    @Path("networks")
    @PssPermissionRequired(PssPermission.ACCOUNT_WIFI_NETWORKS_VIEW)
    @HideInWadl
    @Hidden
    public List<UserWifiNetworkAdto> getUserWifiNetworks()
    {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            // Networks are read from a fresh database copy of the logged-in user; a missing record
            // gives 404.
            PssUserOrGroup pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);
            if (pssUser == null)
            {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            return UserWifiNetworkAdto.convert2(pssUser.getWifiNetworks(), false);
        }
    }

    @PUT
    @Path("networks")
    @PssPermissionRequired(PssPermission.ACCOUNT_WIFI_NETWORKS_EDIT)
    @HideInWadl
    @Hidden
    public List<UserWifiNetworkAdto> setUserWifiNetworks(List<UserWifiNetworkAdto> networkAdtoList)
    {
        PssUserOrGroup pssUser;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);
            if (pssUser == null)
            {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // The request list is converted together with the user's current networks, and the
            // result replaces the networks on the loaded entity.
            List<WifiNetworkWithStaticIp> wifiNetworks =
                PssUserResource.getNetworkListFromNetworkAdtoList(networkAdtoList, pssUser.getWifiNetworks());
            pssUser.setWifiNetworks(wifiNetworks);
        }

        // Saved outside the read-only context, with the caller's audit session; the response is
        // built from the entity after it has been updated.
        getLogic().userAndGroupLogic().updatePssUserOrGroup(pssUser, getAuditSession());
        return UserWifiNetworkAdto.convert2(pssUser.getWifiNetworks(), false);
    }

    /**
     * OAuth2 logout information
     */
    public static class OAuth2LogoutAdto
    {
        /**
         * Ending session logout endpoint
         */
        public String url;

        /**
         * ID token issued by the OP
         */
        public String idToken;
    }

    /**
     * Revokes the current session associated with this request.
     * <p>
     * Once the session have been invalidated, the usage of the session will no longer be allowed resulting in
     * a 401 Unauthorized HTTP status code.
     */
    @POST
    @Path("logout")
    @PssPermissionRequired(type = ApiAuthType.NONE)
    @Description("Revokes the current authentication session associated with this request.")
    @Operation(
        summary = "Revokes the current authentication session associated with this request.",
        description = "Revokes the current authentication session associated with this request. Once the " +
            "authentication session has been invalidated, the usage of the session will no longer be allowed " +
            "resulting in a 401 Unauthorized HTTP status code.May also log out out an associated OAuth2 session.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Authentication session has been invalidated")
        }
    )
    public OAuth2LogoutAdto logout()
    {
        OAuth2LogoutAdto logoutAdto = null;
        // Without an existing visit, nothing is logged or cleared and the method returns null.
        PssVisit pssVisit = PssVisit.get(request, true, false);
        if (pssVisit != null)
        {
            AuditSession auditSession = getAuditSession();
            // A LOGOFF event is logged only when the session belongs to a PSS user.
            if (auditSession != null && auditSession.getPssUser() != null)
            {
                getLogic().log(AuditLog.event(auditSession,
                    AuditEntry.EventType.LOGOFF, "Log out for user " + auditSession.getPssUser().getUsername()));
            }
            // The session is cleared first; the OAuth2 logout still gets the visit captured above,
            // and its result tells the client where to end any OAuth2 session.
            clearSession(request);
            logoutAdto = getLogic().oAuth2Logic().logout(pssVisit);
        }

        // Always clear the media session cookie
        clearMediaSessionCookie();

        return logoutAdto;
    }

    @POST
    @Path("userActive")
    @PssPermissionRequired(anon = true)
    @HideInWadl
    @Hidden
    public void userActive(@QueryParam("activeTime") int activeTime)
    {
        // Anonymous visits are allowed here, and the client-reported active time is passed to the
        // visit's activity timestamp.
        getVisit().updateActiveTimestamp(activeTime);
    }

    @POST
    @Path("displayname")
    @PssPermissionRequired(PssPermission.USER_CHANGE_DISPLAY_NAME)
    @HideInWadl
    @Hidden
    public void changeDisplayName(ChangeAccountProfileInfoRequestAdto adto)
    {
        if (adto == null)
        {
            // A missing body is rejected before any user lookup.
            throw noData();
        }
        updateUserField(user -> user.setDisplayName(adto.displayName));
    }

    @POST
    @Path("update-enrolment-state")
    @PssPermissionRequired
    @HideInWadl
    @Hidden
    public void changeAnalyticsUserEnrolmentState(ChangeAccountProfileInfoRequestAdto adto)
    {
        // Checks run in order: a body with an enrolment state, then the licensed optional feature,
        // then analytics enabled with user editing allowed. Each failed licence or settings check
        // gives a forbidden error.
        if (adto == null || adto.analyticsUserEnrolmentState == null)
        {
            throw noData();
        }
        if (!PssOptionalFeature.hasPendoAnalytics())
        {
            throw forbidden();
        }
        PendoAnalyticsSettings pendoAnalyticsSettings = getLogic().getSettings().getPendoAnalyticsSettings();
        if (!pendoAnalyticsSettings.enabled || !pendoAnalyticsSettings.userCanEditAnalyticsEnrolmentState)
        {
            throw forbidden();
        }
        updateUserField(user -> user.setAnalyticsEnrolmentState(adto.analyticsUserEnrolmentState));
    }

    // Shared by the profile edits: loads a fresh copy of the logged-in user, applies the given
    // change inside the read-only context, then saves it outside with the caller's audit session.
    private void updateUserField(Consumer<PssUserOrGroup> fieldUpdater)
    {
        PssUserOrGroup pssUser;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);
            if (pssUser == null)
            {
                // A logged-in user with no database record gives 404 "User not found" before any
                // change is applied.
                throw new WebApplicationException("User not found", Response.Status.NOT_FOUND);
            }
            fieldUpdater.accept(pssUser);
        }
        getLogic().userAndGroupLogic().updatePssUserOrGroup(pssUser, getAuditSession());
    }

    /**
     * Get password rules from the PSS server which we need to pass onto the clients
     *
     * @return the password rules for the logged in user
     */
    @GET
    @Path("passwordrules")
    @PssPermissionRequired
    @HideInWadl
    @Hidden
    public PasswordComplexityRulesAdto getLoggedInUserPasswordComplexityRules()
    {
        // The rules are worked out for the authenticated subject and wrapped in the API DTO.
        return new PasswordComplexityRulesAdto(
            getLogic().passwordComplexityLogic().getPasswordComplexityRules(getClientBundle(),
                getAuthenticatedSubject()));
    }
}
