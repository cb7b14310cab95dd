/*
 * Checks whether a cookie or session id names a live session in a Jetty SessionHandler. The cookie
 * form accepts only a non-null cookie whose name matches
 * SessionHandler.getSessionCookieName(null), ignoring case, and then uses the id form. The id form
 * maps the raw id through the handler's session id manager, fetches the session and requires it to
 * exist and be valid.
 */
package com.albenex.pss.manager.model.vds.proxy;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpSession;

import org.eclipse.jetty.server.session.SessionHandler;

public class VdsCvmSiteCookieManager {

	public static boolean isSessionCookieValid(SessionHandler sessionHandler, Cookie sessionCookie) {
		if (sessionCookie != null && SessionHandler.getSessionCookieName(null).equalsIgnoreCase(sessionCookie.getName())) {
			return isSessionCookieValid(sessionHandler, sessionCookie.getValue());
		}
		else {
			return false;
		}
	}

	public static boolean isSessionCookieValid(SessionHandler sessionHandler, String sessionId) {
		HttpSession session = getHttpSession(sessionHandler, sessionId);
		return session != null && sessionHandler.isValid(session);
	}

	private static HttpSession getHttpSession(SessionHandler sessionHandler, String sessionId) {
		String id = sessionHandler.getSessionIdManager().getId(sessionId);
		return sessionHandler.getSession(id);
	}
}
