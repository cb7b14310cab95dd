package com.albenex.pss.manager.webserver;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.PssStringUtil;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

/**
 * AutoLoginUtil supports automatic login of a user/administrator by passing
 * user name and password in query strings.
 */
public class AutoLoginUtil {
	
	private static final Log LOG = Log.makeLog();
	
	/**
	 * handleAutoLogin tries all known methods of auto login and returns true if
	 * any was present. A <code>true</code> return value means that response will
	 * be a redirect back to application pages, whether the auto login attempt was
	 * successful or not.
	 */
	public static boolean handleAutoLogin(Logic logic, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		return autoLoginFromQueryParameters(logic, request, response);
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// AUTO LOGIN FROM QUERY PARAMETERS: autoLogin=, loginUser=, and loginPassword=.
	// When autoLogin= is present, try to login using user name and password
	// provided. After the login attempt completes, the response is set to a
	// redirect back to the same URL but with the query parameters that cause
	// auto login removed, so back and refresh in the browser won't try to
	// login again.
	///////////////////////////////////////////////////////////////////////////////////////

	private static boolean autoLoginFromQueryParameters(Logic logic, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Only the presence of autoLogin matters. Its value is ignored, and an empty value also
		// triggers a login attempt.
		String autoLogin = request.getParameter("autoLogin");
		if (autoLogin != null) {
			String userName = request.getParameter("loginUser");
			String password = request.getParameter("loginPassword");
			boolean loggedIn = tryLoginFromQueryParameters(logic, request, response, userName, password);
			LOG.info("Autologin %s: %s", userName, (loggedIn) ? "succeeded" : "failed");
			if (!loggedIn) {
				// getSession(false) means a failed attempt never creates a new session.
				HttpSession session = request.getSession(false);
				if (session != null)
					// Invalidate any existing session, so that we can't accidentally
					// leak any cookie and be logged into some session that wasn't
					// supposed to be logged in when autologin fails.
					session.invalidate();
			}
			// The redirect is sent whether the login succeeded or failed. Only the three
			// auto-login parameters are stripped from the URL.
			String redirectPath = HttpUtil.getRedirectUrlWithoutParameters(request, AutoLoginUtil::isAutoLoginQueryParam);
			response.sendRedirect(logic.getWebServerController().getRedirectUri(redirectPath));
			return true;
		} else
			return false;
	}

	private static boolean isAutoLoginQueryParam(String param) {
		switch (param) {
		case "autoLogin":
		case "loginUser":
		case "loginPassword":
			return true;
		default:
			return false;
		}
	}

	private static boolean tryLoginFromQueryParameters(Logic logic, HttpServletRequest request,
			HttpServletResponse response, String userName, String password) {
		try {
			// A missing password becomes an empty char array. A missing user name is passed on as
			// null.
			Credentials credentials = Credentials.forAppUser(userName, (password == null) ? new char[0] : password.toCharArray());
			AuthenticateCredentials authCreds = new AuthenticateCredentials(credentials, null, false, false);
			AuthenticateResult authResult = logic.getWebServerController().login(authCreds, null, PssPermission.LOGIN_MANAGER_WEBSITE, null, false, null);
			UiBundle.Accessor uiBundle = PssResource.getUiBundle(getLogic(request), request.getHeader("Accept-Language"));
			PssResource.createVisit(logic, request, response, authResult,
					authResult.getAuditUser().getApiKey(), false, null,
					true, false, uiBundle, true, LoginType.PSS, null, null, null);
			return true;
		} catch (Throwable t) {
			LOG.error(t, "auto login on URL failed");
			return false;
		}
	}

	private static Logic getLogic(HttpServletRequest request) {
		// This is the same context attribute that PssHttpServlet.getLogic reads. The result is
		// null when the attribute is unset.
		return (Logic) request.getServletContext().getAttribute("PssResource-Logic");
	}

	///////////////////////////////////////////////////////////////////////
	// SETUP PUBLIC VISIT: Used when we need a visit for a public user (not logged in)
	///////////////////////////////////////////////////////////////////////

	public static PssVisit setupVisitForPublicAccess(HttpServletRequest req, AuditUser anonAccessUser) {
		assert req != null;
		assert anonAccessUser != null;
		Logic logic = getLogic(req);
		UiBundle.Accessor uiBundle = PssResource.getUiBundle(logic, req.getHeader("Accept-Language"));
		PssVisit visit = new PssVisit(logic, anonAccessUser, null, null, null, uiBundle, LoginType.PUBLIC);
		// 24 characters drawn from a 36-symbol alphabet.
		String token = PssStringUtil.createRandomKey("0123456789abcdefghijklmnopqrstuvwxyz", 24);
		visit.setCsrfToken(token);
		visit.setAutoLogoutIfInactive(true);
		// getSession() creates a session if none exists, so the anonymous visit is always stored
		// under "VISIT".
		req.getSession().setAttribute("VISIT", visit);
		return visit;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// UTIL
	///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * isLocalAddress returns true if the servlet request was made locally on the machine
	 * where the manager is running. The local address variants (IPv4, IPv6, IPv6 within
	 * URL) are deliberately hardcoded.
	 */
	public static boolean isLocalAddress(HttpServletRequest request) {
		return StringUtil.equalsOneOfIgnoreCase(request.getLocalAddr(), "127.0.0.1",
				"0:0:0:0:0:0:0:1", "[0:0:0:0:0:0:0:1]");
	}
}
