/*
 * Runs the embedded Jetty web server and its session handling, and tracks the server's lifecycle
 * status for registered listeners. A caller builds the thread pool and Server with
 * initialiseWebserver, then passes the application logic to logicInitComplete, which creates the
 * connector and handler managers and starts the server. Starting builds a fresh session manager,
 * installs the handler, adds connectors and moves the status from starting to ready, or to error.
 * Configuration changes reconfigure connectors and drop sessions, login attempts can be throttled
 * per user after a recent failure, and helpers mint authenticated session cookies.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.AlbenexServerLifeCycleManagerImpl;
import com.albenex.pss.manager.webserver.PssWadlGenerator;
import com.albenex.pss.manager.webserver.WebserverException;
import com.albenex.pss.manager.webserver.api.WebServerApiSessionListener;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.X100SerialNumberVideoBurnin;
import com.albenex.pss.spring.ApplicationContextHolder;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThrowingPrintWriter;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.ws.rs.core.Response;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

/**
 * Call order matters: initialiseWebserver must run before logicInitComplete, because the connector
 * manager is built with the current webServer reference and startWebserver dereferences webServer
 * without a null check.
 */
public class WebServerController {

    /**
     * Holds the result of a login attempt. The factories produce three shapes: success with an
     * auth result, failure with a reason, or a re-authentication response with neither.
     */
    public static final class LoginResult {
        
        private final AuthenticateResult authResult;
        private final boolean succeed;
        private final PssLoginException reason;
        private final Response authenticationResponse;
        /**
         * Used only when there is no auth result, because isShouldAudit otherwise defers to the
         * result itself.
         */
        private final boolean shouldAudit; 
        
        private LoginResult(AuthenticateResult authResult, boolean succeed, PssLoginException reason, Response authenticationResponse, boolean shouldAudit) {
            this.authResult = authResult;
            this.succeed = succeed;
            this.reason = reason;
            this.authenticationResponse = authenticationResponse;
            this.shouldAudit = shouldAudit;
        }
        
        public static LoginResult loginSucceed(AuthenticateResult result, boolean shouldAudit) {
            return new LoginResult(result, true, null, null, shouldAudit);
        }
        
        public static LoginResult loginFailed(PssLoginException reason) {
            // Both kinds of failure are always audited; only the success factory lets the caller
            // choose.
            return new LoginResult(null, false, reason, null, true);
        }
        public static LoginResult loginReauthRequired(Response response) {
            return new LoginResult(null, false, null, response, true);
        }
        
        public boolean isSucceed() {
            return succeed;
        }
        
        /**
         * The assertions are checked only when the JVM runs with assertions enabled; otherwise,
         * calling this on a failed result simply returns null.
         */
        public AuthenticateResult getAuthResult() {
            assert succeed;
            return authResult;
        }
        
        public PssLoginException getReason() {
            assert !succeed;
            return reason;
        }
        public boolean isShouldAudit() {
            // The auth result's own audit flag overrides the flag given to loginSucceed.
            if (authResult != null) {
                return authResult.isAuditRequired();
            }
            return shouldAudit;
        }

        public Response getAuthenticationResponse() {
            return authenticationResponse;
        }
    }
    
    private static final Log LOG = Log.makeLog();

    /**
     * Single source of lifecycle status; each updateStatus call is what drives the listeners added
     * through addListener.
     */
    private final VdsStatusMonitor state = new VdsStatusMonitor();
    private PssSessionManager sessionManager;
    private WebServerApiSessionListener sessionListener;
    private Server webServer;
    private WebServerConnectorManager connectorManager;
    private WebServerContextHandlerManager contextHandlerManager;
    private Logic logic;
    
    private final Timer systemTimer;
    private final InitSettings initSettings;
    
    private PssServerListener.ConfigChangeListener listener;
    
    /**
     * Tracks only whether a username failed recently; the stored value is never read. Each entry
     * expires five seconds after its last write.
     */
    private final Cache<String, Integer> failedLoginsCache =
            Caffeine.newBuilder()
            .expireAfterWrite(5, TimeUnit.SECONDS)
            .build();
    
    /**
     * Read once in logicInitComplete, so changing the setting later has no effect on a running
     * controller.
     */
    private boolean isLoginPageAccessThrottled;

    public WebServerController(Timer systemTimer, InitSettings initSettings) {        
        this.systemTimer = systemTimer;
        this.initSettings = initSettings;
    }
    
    public void logicInitComplete(Logic logic) throws WebserverException {
        this.logic = logic;
        isLoginPageAccessThrottled = initSettings.isLoginPageAccessThrottled();
        // Kept in a field so shutdown can remove it; it reloads connectors only for web server
        // settings or FIPS changes.
        logic.addServerListener(listener = changes -> {
            if (changes.vdsServerSettingsUpdated || changes.fipsConfigChanged) {
                reloadConfiguration();
            }
        });
        // The supplier reads the settings each time it is evaluated, so it follows later licence
        // or RTSP changes rather than the state at startup.
        AlbenexServerLifeCycleManagerImpl.registerExtension(() -> !logic.getSettings().isRtspServerEnabledAndLicensed());
        
        PssWadlGenerator.ignoreRequest = !logic.getInitSettings().getWadlEnable();
        // Receives whatever webServer holds right now, which is why the server must already be
        // built.
        connectorManager = new WebServerConnectorManager(webServer, logic);
        contextHandlerManager = new WebServerContextHandlerManager(logic);
        
        ApplicationContextHolder.init(logic);
        
        if (logic.productionMode()) {
            X100SerialNumberVideoBurnin.enableX100SerialNumberVideoBurnin();
        }
        // Starts the server only when the status is neither ready nor starting, so a repeat call
        // while running does nothing.
        initWebServer();
        addPlatformStatusWriter();
        // Forwards only user, role, elevation-timeout and API key changes. The session manager is
        // copied to a local first because startWebserver can replace it and it is null until the
        // first start.
        logic.addServerListener(new PssServerListener.ConfigChangeListener() {            
            @Override public void configurationChanged(ConfigChangeInfo changes) {
                if (changes.usersUpdated
                        || changes.rolesUpdated
                        || changes.privilegeElevationTimeoutChanged
                        || changes.apiKeyDeleted
                        || changes.apiKeyUpdated) {
                    final PssSessionManager sm = sessionManager;
                    if (sm != null) {
                        sm.configurationChanged(changes);
                    }
                }
            }
        });
    }

    private void addPlatformStatusWriter() {
        // A null file means there is no platform status file for this service, and then no writer
        // is registered.
        File statusFile = OsUtil.getPlatformStatusFile("vds-server", 51);
        if (statusFile != null) {
            addListener(new VdsListener() {
                
                // Rewrites the status lines on every status change. "inaccessible" is appended and
                // the URL left out when only loopback listeners exist, since no outside client
                // could reach that URL.
                @Override public void vdsStatusUpdated(VdsStatus status, VdsFailWarning failWarning) {
                    try (ThrowingPrintWriter w = IoUtil.utf8PrintWriter(statusFile)) {
                        w.println("Web server: status " + status + (connectorManager.hasLoopbackListenersOnly() ? " inaccessible" : ""));
                        if (failWarning != null) {
                            w.println("            error " + logic.getServerBundle().formatString(failWarning.getTitle()));
                        }
                        if (!connectorManager.hasLoopbackListenersOnly()) {
                            w.println("            url " + getServerUri("/"));
                        }
                    } catch (Throwable e) {
                        LOG.error(e, "Error writing status to %s", statusFile);
                    }
                }
                @Override public void vdsShutdown() {
                    statusFile.delete();
                }
            });
        }
    }

    public void addListener(VdsListener listener) {
        state.addListener(listener);
    }

    public void removeListener(VdsListener listener) {
        state.removeListener(listener);
    }

    /**
     * Daemon threads let the JVM exit without waiting on the pool, and setStopAtShutdown has Jetty
     * stop the server when the JVM shuts down. Any failure, including errors, is wrapped in a
     * WebserverException.
     */
    public void initialiseWebserver() throws WebserverException {

        try {
            QueuedThreadPool threadPool = new QueuedThreadPool();
            threadPool.setDaemon(true);
            threadPool.setMaxThreads(initSettings.getMaxVdsServerThreads());
            threadPool.setName("WebServerController");

            webServer = new Server(threadPool);
            webServer.addBean(new ScheduledExecutorScheduler("WebServerController-sch", true));
            webServer.setStopAtShutdown(true);
        } catch (Throwable t) {
            throw new WebserverException("Error initialising Webserver", t);
        }
    }

    public void initWebServer() throws WebserverException {
        if (!isWebserverRunning()) {
            startWebserver();
        }
    }
    
    private void reloadConfiguration() {
        // reconfigure after a short delay, or immediately when running under unit tests
        if(OsUtil.RUNNING_IN_JUNIT) {
            reconfigureConnectorsAndClearSessions();
        } else {
            systemTimer.schedule(new TimerTask() {
                @Override public void run() {
                    reconfigureConnectorsAndClearSessions();
                }
            }, 100);
        }
    }
    
    /**
     * Connectors are reconfigured first so that clients forced to reconnect after the sessions are
     * cleared reach the new listeners; boundary services are restarted last.
     */
    private void reconfigureConnectorsAndClearSessions() {
        connectorManager.reconfigureConnectors();
        killVdsSessions();
        closeSessions();
        logic.gridLogic().restartBoundaryServices("web server reconfigured");
    }

    public Connector[] getConnectors() {
        return connectorManager.getConnectors();
    }
    
    public String[] getEnabledProtocols() {
        return connectorManager.getEnabledProtocols();
    }

    public String[] getEnabledCiphers() {
        return connectorManager.getEnabledCiphers();
    }

    /**
     * The status moves to starting before the attempt, and to error on any exception, so listeners
     * see a failed start before the caller gets the wrapped exception.
     */
    public void startWebserver() throws WebserverException {
        if (webServer.isRunning()) {
            LOG.error("Webserver is already running");
            return;
        }

        state.updateStatus(VdsStatus.SERVER_STARTING);

        try {
            tryStartWebserver();
        } catch (Exception e) {
            LOG.error(e, "Error starting Webserver");
            state.updateStatus(VdsStatus.SERVER_ERROR);

            throw new WebserverException("Error starting webserver", e);
        }
    }
    
    private void tryStartWebserver() throws Exception {
        // The session manager must exist before the handler is built, because the handler is
        // created around it; each start discards the previous session manager.
        createSessionManager();

        final Handler handler = contextHandlerManager.createWebserverHandler(sessionManager);

        webServer.setHandler(handler);
        // Initial connectors are added before start and reconfigured again only after Jetty
        // reports it started without failing.
        connectorManager.addInitialConnectors();
        webServer.start();

        if (webServer.isFailed()) {
            throw new Exception("Unknown webserver startup error");
        }

        connectorManager.reconfigureConnectors();
        state.updateStatus(VdsStatus.SERVER_READY);
        LOG.info("Public URI is now: " + getBaseUri());
    }

    /**
     * Reports Jetty's own started state, not VdsStatus, so it can differ from isReady, which turns
     * true only after connectors are reconfigured.
     */
    public boolean isStartupComplete() {
        return webServer.isStarted();
    }
    
    public int getServerListenPort(WebServerConfig.AddressFunction af) {
        return connectorManager.getServerListenPort(af);
    }
    
    public boolean getServerListenIsSsl(WebServerConfig.AddressFunction af) {
        return connectorManager.getServerListenIsSsl(af);
    }
    
    public Executor getThreadPool() {
        return webServer.getThreadPool();
    }
    
    public int getPrivateEndpointListenPort() {
        return connectorManager.getPrivateEndpointListenPort();
    }

    private void createSessionManager() {
        sessionManager = new PssSessionManager(logic);
        // HttpOnly keeps the session cookie out of page scripts. The cookie max age and the
        // inactivity timeout come from two separate settings.
        sessionManager.getSessionCookieConfig().setHttpOnly(true);
        sessionManager.getSessionCookieConfig().setMaxAge(initSettings.getHttMaxSessionTimeoutSecs());
        sessionManager.setMaxInactiveInterval(initSettings.getWebserverSessionTimeout());

        sessionListener = new WebServerApiSessionListener(logic);
        sessionManager.addEventListener(sessionListener);
    }

    /**
     * Only a ready or starting server is stopped, so after a failed start (error status) this
     * returns without touching Jetty.
     */
    public void stopWebserver() {
        if (!isWebserverRunning()) {
            return;
        }
        if(logic != null && !logic.isShuttingDown()) {
            logic.gridLogic().getMediaSessionRequestHandler().clearLocalHandler();
        }
        state.updateStatus(VdsStatus.SERVER_STOPPING);
        
        try {
            if (connectorManager != null) {
                connectorManager.stop();
            }
            if (webServer != null) {
                webServer.stop();
                webServer.join();
            }
            // Reached only if every stop step succeeds; after an exception the status stays at
            // stopping.
            state.updateStatus(VdsStatus.SERVER_DISABLED);

        } catch (Throwable e) {
            LOG.error(e, "Error stopping Webserver.");
        }
    }
    
    /**
     * Order: context handlers, then the config listener, then the server and the status monitor.
     * After webServer is cleared, startWebserver and getThreadPool cannot be used until
     * initialiseWebserver runs again.
     */
    public void shutdown() {
        if(contextHandlerManager != null) {
            contextHandlerManager.shutdown();
        }
        if(listener != null) {
            logic.removeServerListener(listener);
        }
        stopWebserver();
        state.shutdown();
        webServer = null;
    }

    public boolean isReady() {
        return state.isState(VdsStatus.SERVER_READY);
    }

    public boolean isWebserverRunning() {
        return (state.isState(VdsStatus.SERVER_READY) || state.isState(VdsStatus.SERVER_STARTING));
    }

    public String getRedirectUri(String path) {
        return connectorManager.getRedirectUri(path);
    }
    
    public String getServerUri(String path) {
        return connectorManager.getServerUri(path);
    }

    public String getDeviceServerUri(String path) {
        return connectorManager.getDeviceServerUri(path);
    }

    public String getBaseUri() {
        return connectorManager.getBaseUri();
    }
    
    public AuthenticateResult login(AuthenticateCredentials credentials, String machineName, PssPermission pssPermission, String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle)
            throws PssLoginException {
        // Throttling blocks a user who failed within the last five seconds: the thread sleeps for
        // the configured delay and then throws without checking the credentials. This method never
        // records failures; failedLogin must be called for that.
        if(isLoginPageAccessThrottled
                && credentials != null
                && hasFailedLoginForUser(credentials.getCredentials().getUsername())) {
            try {
                Thread.sleep(initSettings.getLoginPageThrottleDelayResponseMs());
            } catch(InterruptedException ignored) {
            }
            throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "Previously failed login. Please wait a moment before trying again.");
        }
        return logic.loginPssUser(credentials, machineName, pssPermission, originUrl, hasCustomUrlPrefix, uiBundle);
    }

    public void killSessionsForAutoLoginUser(PssUserOrGroup autoLoginUser) {
        final PssSessionManager mgr = sessionManager;
        if (mgr != null) {
            mgr.killSessionsForAutoLoginUser(autoLoginUser);
        }
    }
    
    public void killVdsSessions() {
        // The local copy avoids a null dereference if the field changes between the check and the
        // call; nothing happens before the first start.
        final PssSessionManager mgr = sessionManager;
        if (mgr != null) {
            mgr.killVdsSessions();
        }
    }

    public void closeSessions() {
        try {
            final PssSessionManager mgr = sessionManager;
            if (mgr != null) {
                mgr.shutdownSessions();
            }
        } catch(Exception e) {
            LOG.error(e, "Error closing sessions.");
        }
    }

    public PssActiveWebSessionSummary getActiveWebSessionSummary(Long activeTimeoutMs) {
        final PssSessionManager mgr = sessionManager;
        // Returns an empty summary before the server has started instead of null.
        return mgr != null ? mgr.getActiveWebSessionSummary(activeTimeoutMs) : new PssActiveWebSessionSummary();
    }

    @SuppressWarnings("deprecation")
    public String createAuthenticatedSession_getCookieHeader(AuditUser auditUser, ApiKey apiKey) {
        return convertCookieToSetCookieHeader(createAuthenticatedSession_getCookie(auditUser, apiKey));
    }

    public HttpCookie createAuthenticatedSession_getCookie(
            AuditUser auditUser,
            PssApiKeyCvmSite cvmApiKey, boolean isSessionless) {
        // Builds an API-type session for a CVM site key; isSessionless is passed through, while
        // the deprecated ApiKey variant always passes false.
        return sessionManager.createAuthenticatedSession_getCookie(auditUser, null, null, cvmApiKey, null, null, false, logic.getServerBundle(), LoginType.API, isSessionless);
    }
    
    @SuppressWarnings("deprecation")
    public HttpCookie createAuthenticatedSession_getCookie(
            AuditUser auditUser,
            ApiKey apiKey) {
        return sessionManager.createAuthenticatedSession_getCookie(auditUser, null, apiKey, null, null, null, false, logic.getServerBundle(), LoginType.API, false);
    }
    
    public String createAuthenticatedSession_getCookieHeader(
            AuditUser auditUser,
            PssLoggedInUser user,
            PssSubject subject, String urlPrefix) {
        HttpCookie cookie = createAuthenticatedSession_getCookie(auditUser, user, subject, urlPrefix);
        return convertCookieToSetCookieHeader(cookie);
    }
    
    @SuppressWarnings("deprecation")
    public HttpCookie createAuthenticatedSession_getCookie(
            AuditUser auditUser,
            PssLoggedInUser user,
            PssSubject subject, String urlPrefix) {

        // Passthrough login: the user, subject and URL prefix are passed where the API variants
        // pass nulls.
        return sessionManager.createAuthenticatedSession_getCookie(auditUser, user, null, null, subject, urlPrefix, true, logic.getServerBundle(), LoginType.PASSTHROUGH, false);
    }
    
    public PssVisit getVisitForCookie(HttpCookie cookie) {
        // The cookie value is mapped to a session id by the id manager; an unrecognized value
        // yields null and so no visit.
        String id = sessionManager.getSessionIdManager().getId(cookie.getValue());
        if (id == null) {
            return null;
        }
        Session session = sessionManager.getSession(id);
        return PssVisit.get(null, session, false);
    }
    
    @SuppressWarnings("deprecation")
    public String convertCookieToSetCookieHeader(HttpCookie cookie) {
        // Formats the cookie as the value of a Set-Cookie header using Jetty's deprecated RFC 6265
        // helper.
        return cookie.getRFC6265SetCookie();
    }
    
    public String getLoopbackUri() {
        return "http://127.0.0.1:" + getPrivateEndpointListenPort();
    }

    public PssSessionManager getSessionManager() {
        return sessionManager;
    }

    public boolean hasFailedLoginForUser(String username) {
        // Null usernames are never throttled.
        if(username == null) {
            return false;
        }
        return failedLoginsCache.getIfPresent(username) != null;
    }

    public void failedLogin(String username) {
        // Each put restarts the five-second expiry; failures at 0 s and 3 s keep the user blocked
        // until about 8 s.
        failedLoginsCache.put(username, 1);
    }
}
