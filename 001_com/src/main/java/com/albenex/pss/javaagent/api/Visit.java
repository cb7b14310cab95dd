/*
 * Keeps a per-user visit object under the "VISIT" attribute and looks it up from the HTTP session
 * or, when there is none, from a request attribute. Each failed lookup returns null instead of
 * throwing, and the stale-visit check drops a timed-out visit from the session. A new visit starts
 * logged in and active at creation time.
 */
package com.albenex.pss.javaagent.api;

import com.albenex.pss.javaagent.AgentLogic;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;

public class Visit implements Serializable {

    private static final Log LOG = Log.makeLog();
    public static final String VISIT = "VISIT";

    private final AgentLogic logic;

    private Long lastActiveTimestamp = null;
    private boolean loggedIn = false;

    public Visit(AgentLogic logic) {
        this.logic = logic;
        this.lastActiveTimestamp = System.currentTimeMillis();
        setLoggedIn(true);
    }

    /**
     * With a session only the session attribute is read; without one the request attribute is the
     * fallback, and a null request with no session ends in the "no visit" rejection.
     */
    public static Visit get(HttpServletRequest request, HttpSession session, boolean verboseLogging) {
        Object visitObject = null;
        if (session == null) {
            if (request != null) {
                visitObject = request.getAttribute(VISIT);
                if (visitObject == null) {
                    if (verboseLogging) {
                        LOG.info("Rejected request: no session");
                    }
                    return null;
                }
            }
        } else {
            visitObject = session.getAttribute(VISIT);
        }
        if (visitObject == null) {
            if (verboseLogging) {
                LOG.info("Rejected request: no visit");
            }
            return null;
        }
        if (!(visitObject instanceof Visit)) {
            if (verboseLogging) {
                LOG.info("Rejected request: wrong visit class (%s)", visitObject.getClass());
            }
            return null;
        }
        Visit visit = (Visit) visitObject;
        return visit;
    }

    public static Visit get(HttpServletRequest request, boolean validateVisit, boolean verboseLogging) {
        // getSession(false) never creates a session, so a request without one can only succeed
        // through the request attribute.
        HttpSession session = request.getSession(false);
        Visit visit = get(request, session, verboseLogging);
        if (visit != null && validateVisit) {
            Long idleTimeout = getIdleTimeout();
            if (visit.hasTimedOut(idleTimeout)) {
                if (verboseLogging) {
                    LOG.info("Rejected request: idle timeout expired");
                }
                // the visit may come from a request attribute when there is no session
                if (session != null) {
                    session.removeAttribute(VISIT);
                }
                return null;
            }
        }
        return visit;
    }

    public static Long getIdleTimeout() {
        // Ten minutes in milliseconds.
        return 600000L;
    }

    public boolean hasTimedOut(Long idleTimeout) {
        return isIdle(idleTimeout);
    }

    public boolean isIdle(Long idleTimeout) {
        // A null timeout disables expiry; otherwise, with activity at 1,000,000 and timeout
        // 600,000, the visit is idle from 1,600,001.
        return idleTimeout != null && (lastActiveTimestamp == null || lastActiveTimestamp + idleTimeout < System.currentTimeMillis());
    }

    public Visit updateActiveTimestamp(int timeSinceUserActivity) {
        // Taking the max means a report of older activity never moves the timestamp back.
        lastActiveTimestamp = Math.max(lastActiveTimestamp, System.currentTimeMillis() - timeSinceUserActivity);
        return this;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

}
