/*
 * Guards every JAX-RS resource call before the standard CXF invoker runs, using the
 * PssPermissionRequired annotation from the target method or, failing that, from the resource
 * class. The annotation's ApiAuthType selects one check: session visit, grid header, API key,
 * transfer agent, RTSP basic credentials, local initial setup or redaction callback. A failed
 * check returns an error Response wrapped in a MessageContentsList instead of invoking the
 * resource. On success, thread-local statement timeout and API-audit flags are set through the
 * dependency wrapper and the parent invoke runs. A finally block then clears both flags and may
 * write a nominated-API-key audit entry.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.AutoLoginUtil;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.auth.usbtransfer.TransferAgentAuthenticator;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.common.io.BaseEncoding;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.MessageContentsList;

/**
 * Custom JAX-RS handler. Allows the processing of per-method annotations for all request types.
 */
public class PssSecurityCustomJaxrsInvoker extends JAXRSInvoker {
    private static final Log LOG = Log.makeLog();
    /**
     * Holds a client timeout in milliseconds, which getStatementTimeoutSecs rounds up to whole
     * seconds.
     */
    private static final String AJAX_TIMEOUT_HEADER = "X-Ajax-Timeout";
    /**
     * Used when the timeout header is absent, zero, negative or not an integer.
     */
    private static final int DEFAULT_STATEMENT_TIMEOUT_SECS = 60;
    /**
     * Realm named in the WWW-Authenticate challenges for the VDS, grid and password schemes.
     */
    private static final String REALM = "pss";

    /**
     * Only used to resolve a TransferAgentAuthenticator for each USB transfer agent request.
     */
    private final DependencyResolver dependencyResolver;

    /**
     * Wraps the visit lookups, API key authenticator and thread-local DAO/audit flags so they can
     * be swapped through injectDependency.
     */
    private PssSecurityCustomJarsInvokerDependencyWrapper dependency = new PssSecurityCustomJarsInvokerDependencyWrapper();
    /**
     * When true, rejection reasons are logged at info level; otherwise most rejections are silent.
     */
    private boolean verboseLogging;

    public PssSecurityCustomJaxrsInvoker(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
        if (verboseLogging) {
            LOG.info("Verbose logging enabled");
        }
    }

    /**
     * A null wrapper is ignored, so the current dependency is never left null.
     */
    void injectDependency(PssSecurityCustomJarsInvokerDependencyWrapper wrapper) {
        if (wrapper != null) {
            this.dependency = wrapper;
        }
    }

    /**
     * Checks the {@link PssPermissionRequired} annotation on the method or its class and
     * authenticates the request accordingly before passing it on to the standard invoker.
     */
    @Override
    public Object invoke(Exchange exchange, Object requestParams, Object resourceObject) {
        // Check oper resource info for method to invoke
		OperationResourceInfo operationResourceInfo = exchange.get(OperationResourceInfo.class);
		// The method CXF has resolved for this request; its annotation takes priority over the
		// class annotation.
		Method method = operationResourceInfo.getMethodToInvoke();
        // Stays null unless a session-style visit requires full auditing; the finally block only
        // audits when it is set.
        AuditUser auditUser = null;
        // Set when the annotation comes from the class; hasPermission then refuses the anonymous
        // shortcut.
        boolean fromClass = false;

        // Perform annotation checks found on your method or class.
        PssPermissionRequired permissionRequired = method.getAnnotation(PssPermissionRequired.class);
        // Sub-resource locators pass straight through with no checks, and the assert documents
        // that they carry no annotation of their own.
        if (operationResourceInfo.isSubResourceLocator()) {
            assert permissionRequired == null;
            return callParentClassInvoke(exchange, requestParams, resourceObject);
        }
        ServletContext servletContext = PssJaxrsInvokerHelper.getServletContext(exchange);
        Logic logic = PssJaxrsInvokerHelper.getLogic(exchange);
        HttpServletRequest req = PssJaxrsInvokerHelper.getHttpServletRequest(exchange);
        if (permissionRequired == null) {
            fromClass = true;
            permissionRequired = resourceObject.getClass().getAnnotation(PssPermissionRequired.class);
        }
        // No annotation on either the method or the class means the request is denied by default
        // with 403.
        if (permissionRequired == null) {
            if (verboseLogging) {
                LOG.info("Rejected request: no PssPermissionRequired attribute on method or class");
            }
            return new MessageContentsList(Response.status(Response.Status.FORBIDDEN).build());
        }

        ApiAuthType authType = permissionRequired.type();
        // A connector whose address functions the auth type doesn't allow gets 404 rather than
        // 403, so the endpoint looks absent on that connector.
        Set<WebServerConfig.AddressFunction> addressFunctions = PssWebUtil.getAllowedFunctions(req);
        if (!authType.filterAllows(addressFunctions)) {
            if (verboseLogging) {
                LOG.info("Rejected request with 404: auth type %s does not allow requests from a connector with purpose %s", authType, addressFunctions);
            }
            return new MessageContentsList(Response.status(Response.Status.NOT_FOUND).build());
        }
        switch (authType) {
            case VDS:
                // VDS endpoints need an existing VDS visit; without one the client is challenged
                // with the pss-vds scheme.
                VdsVisit vdsVisit = dependency.vdsVisitGet(req);
                if (vdsVisit == null) {
                    return createAuthenticateResponse("pss-vds", REALM);
                }
                break;
            case GRID:
                // The raw header, possibly null, is handed to the grid logic for validation.
                String auth = req.getHeader("Authorization");
                if (!logic.gridLogic().isValidGridAuthHeader(auth)) {
                    return createAuthenticateResponse("pss-grid", REALM);
                }
                break;
            case DEVICE:
            case DEVICE_DIGEST:
            case LOGIN:
            case LOGIN_WEB_OR_DEVICE:
            case DIGEST:
            case DEV_PAGE:
                // The six session-style types share one path: an existing visit, or failing that
                // an API key login, followed by permission checks.
                PssVisit pssVisit = dependency.pssVisitGet(req, true, verboseLogging);
                if (pssVisit == null) {
                    // While initial setup is pending, API key login is not attempted and the
                    // resource answers 503.
                    if (logic.getInitialSetupRequired() != null) {
                        LOG.info("Rejected request: resource inaccessible during initial setup %s", logic.getInitialSetupRequired());
                        return new MessageContentsList(Response.status(Response.Status.SERVICE_UNAVAILABLE).build());
                    }
                    // Try API key authentication
                    PssApiKeyAuthenticator authenticator = dependency.getPssApiKeyAuthenticator(servletContext, req, doDigestAuth(authType));
                    // A null authenticator skips API key login, leaving pssVisit null so the
                    // pss-password challenge below is sent.
                    if (authenticator != null) {
                        // Sets the visit to the request attribute -- see createAndAttachNewVisitToRequest
                        WebServerController.LoginResult result = authenticator.authenticate(req, (l, au, apiKey, subject) -> createAndAttachNewVisitToRequest(req, l, au, apiKey, subject), getAuthRequestAdto(req));
                        if (!result.isSucceed()) {
                            return new MessageContentsList(result.getAuthenticationResponse());
                        }
                        // Re-reads the visit after a successful API key login, replacing the null
                        // found earlier.
                        pssVisit = dependency.pssVisitGet(req, true, verboseLogging);
                    }
                }
                // Missing or unusable visits get a 401 challenge, while a usable visit lacking the
                // required permission gets 403.
                if (pssVisit == null || (!pssVisit.allowAnonymousAccess() && !pssVisit.allowLoggedInAccess())) {
                    return createAuthenticateResponse("pss-password", REALM);
                } else if (!hasPermission(fromClass, permissionRequired, authType, pssVisit, addressFunctions)) {
                    return new MessageContentsList(Response.status(Response.Status.FORBIDDEN).build());
                }
                if (pssVisit.requiresFullAuditing()) {
                    auditUser = pssVisit.getAuditEntryUser();
                }
                break;
            case USB_TRANSFER_AGENT:
                // The transfer agent result's reason message becomes the body of the 401 response.
                TransferAgentAuthenticator authenticator = dependencyResolver.getInstanceOf(TransferAgentAuthenticator.class);
                TransferAgentAuthenticator.TransferAgentAuthenticateResult result = authenticator.authenticate();
                if (!result.succeed()) {
                    return new MessageContentsList(Response.status(Response.Status.UNAUTHORIZED).entity(result.reason().getMessage()).build());
                }
                break;
            case PUBLIC:
            case PUBLIC_CERT_AUTH:
                // Public pages still require a visit; the 401 uses a custom VideoManager challenge
                // with an explanatory body.
                PssVisit pssPublicVisit = dependency.pssVisitGet(req, true, verboseLogging);
                if (pssPublicVisit == null) {
                    return new MessageContentsList(Response.status(Response.Status.UNAUTHORIZED)
                            .header("WWW-Authenticate", "VideoManager")
                            .entity("Invalid csrf token - Public pages require you to initialise a public session first")
                            .build());
                }
                break;
            case INITIAL:
                // Only allow local requests while the initial admin user is being set up
                if (!AutoLoginUtil.isLocalAddress(req) || logic.getInitialSetupRequired() != InitialSetupMode.ADMIN_USER) {
                    return new MessageContentsList(Response.status(Response.Status.FORBIDDEN).build());
                }
                break;
            case RTSP:
                // A null return means RTSP access is allowed.
                MessageContentsList errorsFound = checkRtspAuthAndReturnErrorResponseIfBlocked(logic.getSettings(), req);
                if (errorsFound != null) {
                    return errorsFound;
                }
                break;
            case REDACTION_CALLBACK:
                // Redaction callbacks are authorised by the redaction logic itself, and any
                // refusal is a plain 403.
                if (!logic.calipsaRedactionLogic().callbackAuthorised(req)) {
                    return new MessageContentsList(Response.status(Response.Status.FORBIDDEN).build());
                }
                break;
            default:
                // Ignore
        }

        // Check is finished, pass through to standard invoke.
        dependency.daoSetThreadLocalStatementTimeoutSecs(getStatementTimeoutSecs(req));
        // Starts as false so the finally block can tell whether the invocation set the flag to
        // true.
        dependency.auditEntrySetThreadLocalApiAudit(false);
        Object result;
        try {
            result = callParentClassInvoke(exchange, requestParams, resourceObject);
        } finally {
            dependency.daoSetThreadLocalStatementTimeoutSecs(null);
            // The nominated-API-key audit entry records the HTTP method and path, and is skipped
            // if the flag was set to true during the call.
            if (auditUser != null && !dependency.auditEntryGetThreadLocalApiAudit()) {
                logic.auditLogic().logAudit(AuditEntryBuilder.createWithoutSession().withUser(auditUser), AuditTemplateType.NOMINATED_API_KEY, req.getMethod(), req.getPathInfo());
            }
            // Reset to null so no audit state survives on the thread.
            dependency.auditEntrySetThreadLocalApiAudit(null);
        }
        return result;
    }

    /**
     * Disabled or unlicensed RTSP answers 404. Both BASIC modes require a matching Authorization
     * header, NONE passes, and any other mode is refused with 403.
     */
    private MessageContentsList checkRtspAuthAndReturnErrorResponseIfBlocked(SettingsController settings, HttpServletRequest req) {
        if (!settings.isRtspServerEnabledAndLicensed()) {
            return new MessageContentsList(Response.status(Response.Status.NOT_FOUND).build());
        }

        Settings.RtspAuthMode authMode = settings.getRtspAuthMode();
        if (authMode == Settings.RtspAuthMode.BASIC || authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH) {
            String header = req.getHeader("Authorization");
            if (header == null || !authorizationHeaderIsValid(settings.getRtspServerUser(), settings.getRtspServerPass(), header)) {
                return createAuthenticateResponse("Basic", "VideoManager-StreamingServer");
            }
        } else if (authMode != Settings.RtspAuthMode.NONE) {
            return new MessageContentsList(Response.status(Response.Status.FORBIDDEN).build());
        }
        return null;
    }

    private boolean authorizationHeaderIsValid(String user, String pass, String header) {
        // User " admin " and password "pw" are trimmed and joined to "admin:pw", then ISO-8859-1
        // encoded and base64 encoded to "YWRtaW46cHc=".
        String authFromCredentials = BaseEncoding.base64().encode((StringUtil.trimToEmpty(user) + ":" + StringUtil.trimToEmpty(pass)).getBytes(StandardCharsets.ISO_8859_1));
        // "Basic YWRtaW46cHc=" becomes "YWRtaW46cHc=". The prefix match is case-sensitive, so any
        // other scheme leaves the text unchanged and the comparison fails.
        String headerAuth = header.replaceFirst("Basic ", "");
        return StringUtil.areEqual(headerAuth, authFromCredentials);
    }

    /**
     * Called back by the API key authenticator to attach a temporary API-login visit as the
     * "VISIT" request attribute, localised from Accept-Language.
     */
    private void createAndAttachNewVisitToRequest(HttpServletRequest request, Logic logic, AuditUser auditUser, ApiKey apiKey, PssSubject subject) {
        UiBundle.Accessor uiBundle = PssResource.getUiBundle(logic, request.getHeader("Accept-Language"));
        PssVisit visit = new PssVisit(logic, auditUser, null, apiKey, subject, uiBundle, LoginType.API);
        visit.setTemporary(true);
        request.setAttribute("VISIT", visit);
    }

    /**
     * Only the DIGEST and DEVICE_DIGEST types ask the API key authenticator for digest
     * authentication.
     */
    private boolean doDigestAuth(ApiAuthType authType) {
        return authType == ApiAuthType.DIGEST || authType == ApiAuthType.DEVICE_DIGEST;
    }

    private int getStatementTimeoutSecs(HttpServletRequest req) {
        int statementTimeoutSecs = 0;
        try {
            // 30000 ms gives (30000+999)/1000 = 30 s and 1 ms gives 1 s. A missing header makes
            // getIntHeader return -1, giving 0 and so the 60 s default.
            statementTimeoutSecs = (req.getIntHeader(AJAX_TIMEOUT_HEADER) + 999) / 1000;
        } catch (NumberFormatException e) {
            LOG.warn("Unable to parse client timeout header");
        }
        return statementTimeoutSecs > 0 ? statementTimeoutSecs : DEFAULT_STATEMENT_TIMEOUT_SECS;
    }

    /**
     * DEV_PAGE needs an admin subject, and only a method-level anon annotation on a WEB connector
     * with an anonymous-capable visit is let through without login. All other cases fall to the
     * logged-in permission check.
     */
    private boolean hasPermission(boolean fromClass, PssPermissionRequired permissionRequired, ApiAuthType authType, PssVisit pssVisit, Set<WebServerConfig.AddressFunction> addressFunctions) {
        if (authType == ApiAuthType.DEV_PAGE) {
            return checkDevPageAccess(pssVisit);
        }
        // Add in anonymous server check, if present
        if (!fromClass && permissionRequired.anon() && pssVisit.allowAnonymousAccess() && addressFunctions.contains(WebServerConfig.AddressFunction.WEB)) {
            return true;
        }
        // See if we can go ahead based on the permission specified
        if (pssVisit.allowLoggedInAccess()) {
            if (checkLoginPermission(permissionRequired, authType, pssVisit)) {
                return true;
            }
            if (verboseLogging) {
                LOG.info("Rejected request: user %s has no permission %s", pssVisit.getUsername(), StringUtil.cList(permissionRequired.value()));
            }
        }
        return false;
    }

    private boolean checkLoginPermission(PssPermissionRequired permissionRequired, ApiAuthType authType, PssVisit pssVisit) {
        // Device endpoints that list no permissions still require EXTERNAL_AGENT_CONNECT instead
        // of admitting any logged-in user.
        if ((authType == ApiAuthType.DEVICE || authType == ApiAuthType.DEVICE_DIGEST) && permissionRequired.value().length == 0) {
            return pssVisit.hasPermission(PssPermission.EXTERNAL_AGENT_CONNECT);
        }
        return hasRequiredPermission(permissionRequired, pssVisit);
    }

    private boolean hasRequiredPermission(PssPermissionRequired permissionRequired, PssVisit pssVisit) {
        // An empty permission list admits any logged-in visit; otherwise holding any one listed
        // permission is enough.
        return permissionRequired.value().length == 0 || Arrays.stream(permissionRequired.value()).anyMatch(pssVisit::hasPermission);
    }

    private boolean checkDevPageAccess(PssVisit pssVisit) {
        PssSubject subject = pssVisit.getSubject();
        // A visit without a subject is treated as not admin.
        boolean hasPermission = subject != null && subject.isAdmin();
        if (hasPermission) {
            return true;
        }
        if (verboseLogging) {
            LOG.info("Rejected request: user %s is not sys admin", pssVisit.getUsername());
        }
        return false;
    }

    /**
     * Package-private hook around super.invoke, also used for the sub-resource locator
     * pass-through.
     */
    Object callParentClassInvoke(Exchange exchange, Object requestParams, Object resourceObject) {
        return super.invoke(exchange, requestParams, resourceObject);
    }

    /**
     * "pss-password" with realm "pss" produces the header value pss-password realm="pss" on a 401.
     */
    private MessageContentsList createAuthenticateResponse(String authType, String realm) {
        return new MessageContentsList(Response.status(Response.Status.UNAUTHORIZED)
                .header("WWW-Authenticate", authType + " realm=\"" + realm + "\"")
                .build());
    }

    private AuthRequestAdto getAuthRequestAdto(HttpServletRequest request) {
        // An X-Impersonate-User header asks the API key login to impersonate that user name;
        // without it impersonateUser stays unset.
        String impersonatedUserName = request.getHeader("X-Impersonate-User");
        AuthRequestAdto authRequestAdto = new AuthRequestAdto();
        if (impersonatedUserName != null) {
            authRequestAdto.impersonateUser = new UserNameAdto(null, PssUserOrGroup.PssUserType.USER, impersonatedUserName, null, null);
        }
        return authRequestAdto;
    }
}
