/*
 * Routes HTTP requests for "/<site-id>/..." paths to a per-site proxy. A "/result" callback must
 * use the CVM address function and is passed to the proxy already cached for the VdsVisit's site.
 * Any other path must use the WEB address function and then goes through auto-login, a session
 * visit or API-key authentication, a permission check and parsing of the site ID, before it either
 * sets up proxy authorization and redirects or is forwarded to the site proxy. Proxies are created
 * lazily and cached by site ID. Two listeners, added in the constructor and removed in shutdown,
 * keep the cached proxies and site authentication in step with site changes.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.AutoLoginUtil;
import com.albenex.pss.manager.webserver.PssHttpServlet;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.manager.webserver.auth.VdsVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles servlet requests that are sent to "/<site-id>/*"
 */
public class VdsCvmProxyManager {
    /**
     * When this query parameter is present with any value, the request sets up proxy authorization
     * and redirects instead of being proxied.
     */
    private static final String SETUP_PROXY_AUTH_QUERY_PARAM = "setupProxyAuth";
    private static final Log LOG = Log.makeLog();
    /**
     * Shared by all sites and incremented before use, so the first proxied request gets ID 1.
     */
    private AtomicInteger nextRequestId = new AtomicInteger();
    private Logic logic;
    /**
     * Entries are added only through getSiteProxy and never removed here, so handleSiteResult
     * answers 404 for a site that no request has opened yet.
     */
    private ConcurrentHashMap<Long, VdsCvmSiteProxy> sites = new ConcurrentHashMap<>();
    private MyServerListener listener = new MyServerListener();
    private AuthenticationListener authListener = new AuthenticationListener();

    /**
     * Both listeners stay registered with logic until shutdown is called.
     */
    public VdsCvmProxyManager(Logic logic) {
        this.logic = logic;
        logic.addServerListener(listener);
        logic.addServerListener(authListener);
    }

    public void shutdown() {
        logic.removeServerListener(listener);
        logic.removeServerListener(authListener);
    }

    public void handleServletRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // Set only when the visit came from API-key authentication rather than an existing visit,
        // and passed on in the request data.
        boolean isSessionless = false;
        String path = request.getPathInfo();
        // The "/result" callback is checked before the WEB address check and skips login and
        // permission checks, relying on the VdsVisit instead.
        if(StringUtil.areEqual("/result", path)) {
            if(PssWebUtil.rejectRequestIfWrongFunction(
                    request, response, WebServerConfig.AddressFunction.CVM))
            {
                return;
            }
            handleSiteResult(request, response);
            return;
        }

        if(PssWebUtil.rejectRequestIfWrongFunction(
                request, response, WebServerConfig.AddressFunction.WEB))
        {
            return;
        }

        if(AutoLoginUtil.handleAutoLogin(logic, request, response)) {
            return;
        }

        PssVisit visit = PssVisit.get(request, true, false);
        if(visit == null) {
            // With no visit, an API-key authenticator is tried; if none applies to the request,
            // control falls through to the not-logged-in handling.
            PssApiKeyAuthenticator authenticator = PssApiKeyAuthenticator.getAuthenticator(
                    request.getServletContext(), request, false);
            if(authenticator != null) {
                WebServerController.LoginResult result = authenticator.authenticate(request,
                        (logic, auditUser, apiKey, subject) -> {
                            UiBundle.Accessor uiBundle = PssResource.getUiBundle(logic,
                                    request.getHeader("Accept-Language"));
                            PssVisit pssVisit = new PssVisit(
                                    logic, auditUser, null, apiKey, subject, uiBundle, LoginType.API);
                            pssVisit.setTemporary(true);
                            request.setAttribute("VISIT", pssVisit);
                        }, null);
                if(!result.isSucceed()) {
                    // Every header value of the failed authentication response is copied first, so
                    // the 401 carries its WWW-Authenticate challenge.
                    result.getAuthenticationResponse()
                            .getHeaders()
                            .forEach((key, values) -> values.forEach(value -> response.addHeader(key, value.toString())));
                    sendResponse(response, 401, "sending WWW-Authenticate header");
                    return;
                }
                // fetch the visit that the authenticator registered on the request
                visit = PssVisit.get(request, true, false);
                isSessionless = true;
            }
        }
        if (visit == null) {
            LOG.info("handleServletRequest %s %s - not logged in", request.getMethod(), request.getPathInfo());
            handleNotLoggedIn(request, response);
            return;
        }

        if(!visit.hasPermission(PssPermission.VDS_SITE_ACCESS)) {
            LOG.info("handleServletRequest %s %s - no permission", request.getMethod(), request.getPathInfo());
            sendResponse(response, HttpServletResponse.SC_FORBIDDEN,
                    "You do not have permission to access this site");
            return;
        }

        long siteId;
        // For "/42/app/index.html", slashIndex is 3, the site ID string is "42" and sitePath
        // becomes "/app/index.html"; for "/42" slashIndex becomes the path length 3 and sitePath
        // is empty.
        int slashIndex = path.indexOf('/', 1);
        if(slashIndex == -1) {
            slashIndex = path.length();
        }
        String siteIdString = path.substring(1, slashIndex);
        try {
            // A non-numeric or empty segment, such as in "/abc/x" or "//x", ends with a 404 rather
            // than a 400.
            siteId = Long.parseLong(siteIdString);
        } catch(Exception e) {
            LOG.info("handleServletRequest %s %s - malformed site ID",
                    request.getMethod(), request.getPathInfo());
            
            sendResponse(response, 404, "Malformed site ID " + siteIdString);
            return;
        }

        // activeTime is optional, and an unparsable value is ignored without affecting the
        // request.
        String activeTimeString = request.getParameter("activeTime");
        if(activeTimeString != null) {
            try {
                int timeSinceUserActivity = Integer.parseInt(activeTimeString);
                visit.updateActiveTimestamp(timeSinceUserActivity);
            } catch(NumberFormatException e) {
            }
        }

        // For an unknown site ID the 404 has already been written when this returns null, so the
        // request only needs to end.
        VdsCvmSiteProxy siteProxy = getSiteProxy(siteId, response);
        if(siteProxy == null) {
            return;
        }

        // On success the redirect goes to the same URL without this parameter, so the follow-up
        // request is proxied normally; on failure the reply is a 500.
        String preAuthString = request.getParameter(SETUP_PROXY_AUTH_QUERY_PARAM);
        if(preAuthString != null) {
            if(siteProxy.setupAuthorizedSessionForSite(logic, request,
                    AuditSession.from(visit.getAuditEntryUser(), request), visit))
            {
                String redirectPath = logic.getWebServerController().getRedirectUri(
                        HttpUtil.getRedirectUrlWithoutParameters(request,
                                name -> SETUP_PROXY_AUTH_QUERY_PARAM.equals(name)));
                response.sendRedirect(redirectPath); 
            } else {
                sendResponse(response, 500, "Unable to authorize with site " + siteProxy.getName());
            }
            return;
        }

        // An empty remainder, as in "/42", is sent to the site as "/".
        String sitePath = path.substring(slashIndex);
        if(StringUtil.isEmpty(sitePath)) {
            sitePath = "/";
        }

        // WebSocket upgrade requests are refused before any request data or request ID is used.
        if(StringUtil.areEqual(request.getHeader("Upgrade"), "websocket")) {
            sendResponse(response, 500, "Websocket proxy not available");
            return;
        }

        // A CVM API key is passed only for visits that hold an API key; otherwise the site request
        // gets null.
        PssApiKeyCvmSite cvmApiKey = null;
        if(visit.hasApiKey()) {
            cvmApiKey = visit.getCvmApiKey();
        }

        VdsCvmSiteRequestData requestData = new VdsCvmSiteRequestData(
            visit, nextRequestId.incrementAndGet(), sitePath, cvmApiKey, isSessionless);
        
        // A false return means the site proxy could not take the request, which is reported as
        // offline.
        if(!siteProxy.handleClientRequest(request, response, requestData)) {
            LOG.info("handleServletRequest %s %s - site is offline",
                    request.getMethod(), request.getPathInfo());
            sendResponse(response, 500, "Site " + siteProxy.getName() + " is offline");
            return;
        }
    }

    /**
     * Passes a null response, so an unknown site yields false without writing anything to a
     * response.
     */
    public boolean setupAuthorizedSessionForSite(
            long siteId, HttpServletRequest request, PssVisit visit)
    {
        VdsCvmSiteProxy siteProxy = getSiteProxy(siteId, null);
        if(siteProxy == null) {
            return false;
        }
        return siteProxy.setupAuthorizedSessionForSite(logic, request,
                AuditSession.from(visit.getAuditEntryUser(), request), visit);
    }
    
    /**
     * Because createSiteProxy can return null, computeIfAbsent then records no entry, so a site
     * that becomes known later still gets a proxy on a later request.
     */
    private VdsCvmSiteProxy getSiteProxy(long siteId, HttpServletResponse response) {
        return sites.computeIfAbsent(siteId, id -> createSiteProxy(id, response));
    }

    /**
     * The response may be null; then an unknown site is reported only by the null return.
     */
    private VdsCvmSiteProxy createSiteProxy(long siteId, HttpServletResponse response) {
        VdsSiteController site = logic.vdsLogic().getSiteManager().getSiteById(siteId);
        if(site == null) {
            if(response != null) {
                LOG.info("createSiteProxy - unknown site id %s", siteId);
                sendResponse(response, 404, "Unknown site ID " + siteId);
            }
            return null;
        }
        return new VdsCvmSiteProxy(logic, site);
    }

    private void handleSiteResult(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // The site comes from the VdsVisit, not from the path, and only an already cached proxy is
        // used.
        VdsVisit visit = VdsVisit.get(request);
        if(visit == null) {
            sendResponse(response, 401, "not logged in");
            return;
        }
        
        VdsCvmSiteProxy siteProxy = sites.get(visit.getSiteId());
        if(siteProxy == null) {
            sendResponse(response, 404, "site proxy not running");
            return;
        }

        siteProxy.handleSiteResult(request, response);
    }

    private void handleNotLoggedIn(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        String method = request.getMethod();
        // Only a GET for an app path is forwarded to the login page, after any existing session is
        // invalidated; other requests get a plain 401.
        if(method.equals("GET") && isAppPath(request.getPathInfo())) {
            // this will ask the user for their login details
            HttpSession session = request.getSession(false);
            if(session != null) {
                session.invalidate();
            }
            String dispatcherPath = "/app-static/uncached/login.html";
            RequestDispatcher dispatcher = request.getRequestDispatcher(dispatcherPath);
            dispatcher.forward(request, response);
        } else {
            sendResponse(response, 401, "not logged in");
        }
    }

    /**
     * "/42/app/x" splits to "", "42", "app", "x" and matches; "/42" and "/42/" give two elements
     * and match; "/42//x" matches through the empty third element; "/42/api/x" does not match.
     */
    private boolean isAppPath(String path) {
        if(path == null) {
            return false;
        }
        String[] bits = path.split("/");
        return bits.length < 3
               || "".equals(bits[2])
               || "app".equals(bits[2]);
    }

    /**
     * Package-private so other classes in this package can send responses through the same servlet
     * helper.
     */
    static void sendResponse(HttpServletResponse resp, int statusCode, String message) {
        PssHttpServlet.sendResponse(resp, statusCode, message);
    }

    private class MyServerListener implements PssServerListener.VdsSiteListener {
        @Override
        public void vdsSiteChanged(VdsSiteController site, int changedFlags) {
            // When the lowest bit of changedFlags is set, the cached proxy receives the site's
            // current session; sites without a cached proxy are skipped.
            if((changedFlags & 1) != 0) {
                VdsCvmSiteProxy siteProxy = sites.get(site.getId());
                if(siteProxy != null) {
                    siteProxy.setSession(site.getSession());
                }
            }
        }

        /**
         * Export updates need no action for proxying.
         */
        @Override
        public void vdsSiteExportUpdated(VdsSiteExport export) {
        }
    }

    private class AuthenticationListener implements PssServerListener.VdsSiteListener {
        @Override
        public void vdsSiteChanged(VdsSiteController site, int changedFlags) {
            // When the same lowest bit is set, the site is handed to the authentication manager,
            // whether or not a proxy is cached for it.
            if((changedFlags & 1) != 0) {
                logic.getVdsAuthenticationManagerLogic().handleSession(site);
            }
        }

        @Override
        public void vdsSiteExportUpdated(VdsSiteExport export) {
        }
    }
}
