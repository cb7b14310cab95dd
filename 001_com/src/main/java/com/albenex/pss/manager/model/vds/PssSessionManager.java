/*
 * A Jetty session handler that keeps sessions only in memory and stores each login's PssVisit in
 * the session attribute "VISIT". The inner cache shares its session map with Jetty. It walks that
 * map to count active sessions and to end sessions after configuration changes, user disablement,
 * API key deletion or auto-login user changes. Ending a session first cleans up its feeds through
 * FeedsLogic, then invalidates it. Scavenging every 6 seconds also reaps feeds, and shutdown
 * closes all feeds. createAuthenticatedSession_getCookie creates a session for a completed login
 * and returns its cookie.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.feed.FeedsLogic;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.DummyHttpServletRequest;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.manager.webserver.auth.VdsVisit;

import jakarta.servlet.http.HttpSession;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionHandler;

public class PssSessionManager extends SessionHandler {

    private final Logic logic;
    private final FeedsLogic feedsLogic;

    /**
     * Keep track of how many sessions we have and clean up some sessions
     * on change of configuration.
     */
    public class PssSessionCache extends DefaultSessionCache {

        // This is the same reference as in the superclass but was created here
        // so we can iterate it safely.
        private final ConcurrentMap<String, Session> sessions;

        /**
         * The same map instance must be given to the superclass and kept here; otherwise the loops
         * below would see different sessions from those Jetty manages.
         */
        public PssSessionCache(SessionHandler manager, ConcurrentMap<String, Session> sessions) {
            super(manager, sessions);
            this.sessions = sessions;
        }

        /**
         * For each session with a visit, a changed elevation timeout ends sessions whose elevated
         * role outlasts the new limit. For example, a 10-minute setting allows 600 seconds, so a
         * visit with 900 seconds left or an unknown remaining time is ended, while one with 300
         * seconds stays. Otherwise sessions of disabled users, or those holding a deleted API key,
         * are ended.
         */
        public void configurationChanged(ConfigChangeInfo changes) {
            for (Session session : sessions.values()) {
                PssVisit visit = getVisit(session);
                if (visit != null) {
                    visit.configurationChanged(changes);
                    if (changes.privilegeElevationTimeoutChanged) {
                        Integer settingsTimeout = logic.getSettings().getElevationPrivilegeTimeout() != null
                                ? logic.getSettings().getElevationPrivilegeTimeout() * 60
                                : null;
                        Long visitTimeout = visit.getElevationTimeoutSecondsRemaining();
                        PssRole elevatedRole = visit.getLoggedInUser() != null
                                ? visit.getLoggedInUser().getElevatedRole()
                                : null;
                        if (elevatedRole != null
                                && settingsTimeout != null
                                && (visitTimeout == null || visitTimeout > settingsTimeout)) {
                            cleanupSession(session);
                            // Skips the second check because the session has already been
                            // invalidated.
                            continue;
                        }
                    }
                    if (
                            ((changes.usersUpdated) && (visit.isLoggedInUserDisabled())) ||
                            ((changes.deletedApiKeys != null) && changes.deletedApiKeys.stream().anyMatch(visit::hasApiKey))
                            ) {
                        cleanupSession(session);
                    }
                }
            }
        }

        public void killSessionsForAutoLoginUser(PssUserOrGroup user) {
            for (Session session : sessions.values()) {
                PssVisit visit = getVisit(session);
                if ((visit != null) && visit.isForAutoLoginUser(user)) {
                    cleanupSession(session);
                }
            }
        }

        /**
         * Invalidates only sessions holding a VdsVisit, without the feed cleanup done by
         * cleanupSession.
         */
        public void killVdsSessions() {
            for (Session session : sessions.values()) {
                if (VdsVisit.get(session) != null) {
                    session.invalidate();
                }
            }
        }

        /**
         * Feeds are cleaned up while the session is still valid, before invalidation.
         */
        private void cleanupSession(Session session) {
            feedsLogic.cleanup(session);
            session.invalidate();
        }

        /**
         * Returns null for invalid sessions, a missing attribute or an attribute of another type.
         * A session invalidated between the check and the read also gives null.
         */
        private PssVisit getVisit(Session session) {
            try {
                Object visit = session.isValid() ? session.getAttribute("VISIT") : null;
                return visit instanceof PssVisit
                        ? (PssVisit) visit
                        : null;
            } catch (IllegalStateException ix) {
                // the session was invalidated in the meantime
                return null;
            }
        }

        /**
         * Counts only logged-in visits that are within the idle logout timeout and not idle for
         * activeTimeout. The API key is checked first, with CAMERA_AGENT counted as an agent. Then
         * logged-in access counts as web user and anonymous access as anon; visits matching none
         * are not counted.
         */
        public PssActiveWebSessionSummary getActiveWebSessionSummary(Long activeTimeout) {
            PssActiveWebSessionSummary result = new PssActiveWebSessionSummary();
            Long idleLogoutTimeout = PssVisit.getIdleTimeout(logic);
            sessions.values().forEach(s -> {
                PssVisit v = getVisit(s);
                if (v != null
                        && v.isLoggedIn()
                        && !v.hasTimedOut(idleLogoutTimeout)
                        && !v.isIdle(activeTimeout)) {
                    if (v.hasApiKey()) {
                        if (v.getApiKeyRole() == ApiKeyRole.CAMERA_AGENT) {
                            result.agentSessionCount++;
                        } else {
                            result.apiSessionCount++;
                        }
                    } else if (v.allowLoggedInAccess()) {
                        result.webUserSessionCount++;
                    } else if (v.allowAnonymousAccess()) {
                        result.anonSessionCount++;
                    }
                }
            });
            return result;
        }

    }

    private final PssSessionCache sessionCache;

    public PssSessionManager(Logic logic) {
        super();
        // A null parameter name stops session ids from being carried in URL path parameters.
        super.setSessionIdPathParameterName(null);
        super.setSameSite(logic.getInitSettings().getWebHttpSameSiteCookies());
        this.logic = logic;
        this.feedsLogic = logic.feedsLogic();
        ConcurrentMap<String, Session> sessions = new ConcurrentHashMap<>();
        sessionCache = new PssSessionCache(this, sessions);
        // With a NullSessionDataStore, session data exists only in memory.
        sessionCache.setSessionDataStore(new NullSessionDataStore());
        setSessionCache(sessionCache);
    }

    private static final int SCAVENGE_INTERVAL_SECS = 6;

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        // Set after super.doStart, on the id manager's housekeeper.
        _sessionIdManager.getSessionHouseKeeper().setIntervalSec(SCAVENGE_INTERVAL_SECS);
    }

    @Override
    public void scavenge() {
        super.scavenge();
        // Each scavenge pass also reaps feeds.
        feedsLogic.reapAllFeeds();
    }

    @Override
    protected void shutdownSessions() throws Exception {
        super.shutdownSessions();
        // Feeds are closed after the sessions have been shut down.
        feedsLogic.closeAllFeeds();
    }

    public PssActiveWebSessionSummary getActiveWebSessionSummary(Long activeTimeout) {
        return sessionCache.getActiveWebSessionSummary(activeTimeout);
    }

    // Create a new http session for cookie based authentication.
    public HttpCookie createAuthenticatedSession_getCookie(AuditUser user, PssLoggedInUser pssUser, ApiKey apiKey, PssApiKeyCvmSite cvmApiKey, PssSubject subject,
                                                           String urlPrefix, boolean autoLogoutIfInactive, UiBundle.Accessor accessor, LoginType loginType, boolean isSessionless) {
        // The session is made from a dummy request because no real request is available here. The
        // cookie path is the context path, or "/" when there is no context.
        HttpSession session = newHttpSession(new DummyHttpServletRequest());
        PssVisit visit = new PssVisit(logic, user, pssUser, apiKey, cvmApiKey, subject, accessor, loginType);
        visit.setCustomUrlPrefix(urlPrefix);
        // Passthrough authentication is switched on exactly when a URL prefix is given.
        visit.setCvmPassthroughAuth(urlPrefix != null);
        visit.setAutoLogoutIfInactive(autoLogoutIfInactive);
        visit.setTemporary(isSessionless);
        session.setAttribute("VISIT", visit);
        return getSessionCookie(session, _context == null ? "/" : _context.getContextPath(), false);
    }

    public void killSessionsForAutoLoginUser(PssUserOrGroup user) {
        sessionCache.killSessionsForAutoLoginUser(user);
    }

    public void configurationChanged(ConfigChangeInfo changes) {
        sessionCache.configurationChanged(changes);
    }

    public void killVdsSessions() {
        sessionCache.killVdsSessions();
    }

}
