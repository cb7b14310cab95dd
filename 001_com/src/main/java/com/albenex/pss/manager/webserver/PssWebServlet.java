package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes every GET under APP_PATTERN to a static page or API path and forwards there; the chosen
 * page, plus any special login mode set on the visit, decides what the web app shows.
 */
public class PssWebServlet extends PssHttpServlet {
	
	private static final Log LOG = Log.makeLog();
	
	// All requests to this path are served statically.
	public static final String STATIC_RESOURCE_ROOT = "/app" + "-static";
	public static final String STATIC_RESOURCE_PATTERN = STATIC_RESOURCE_ROOT + "/*";
	
	public static final String THEME_RESOURCE_RAW_ROOT = "/app" + "-theme-raw";
	public static final String THEME_RESOURCE_RAW_PATTERN = THEME_RESOURCE_RAW_ROOT + "/*";

	public static final String THEME_RESOURCE_ROOT = "/app" + "-theme";
	public static final String THEME_RESOURCE_PATTERN = THEME_RESOURCE_ROOT + "/*";
	
	// This is the root location for all static resources to be served via STATIC_RESOURCE_PATTERN or THEME_RESOURCE packages
	public static final String STATIC_DISK_PATH = "pss" + "-web";

	// All requests to this path are routed to the appropriate logged in or logged out page. Available to anonymous users.
	public static final String APP_ROOT = "/app";
	public static final String APP_PATTERN = APP_ROOT + "/*";
	
	private static final String SERVLET_LOGIN_PATH = "/login";
	private static final String SERVLET_PUBLIC_PATH = "/public";
	private static final String SERVLET_ANON_PATH = "/anon";
	private static final String SERVLET_OAUTH2_PATH = "/oauth2";

	private static final String SERVLET_INDEX_PAGE_PATH = "/uncached/index.html";
	private static final String SERVLET_LOGIN_PAGE_PATH = "/uncached/login.html";
	private static final String SERVLET_OAUTH2_PAGE_PATH = "/uncached/oauth2.html";
	
	private static final Pattern SERVLET_VIEW_REPORT_PATH = Pattern.compile("^/status/reports/(\\d+)/view(|/.*)$");
	private static final Pattern SERVLET_VIDEO_VIEW_FILE_PATH = Pattern.compile("^/videos/(\\d+)/fileview(|/.*)$");
	private static final Pattern SERVLET_INCIDENT_VIEW_FILE_PATH = Pattern.compile("^/incidents/(\\d+)/clips/(\\d+)/fileview(|/.*)$");
	private static final Pattern SERVLET_VIEW_HELP_PATH = Pattern.compile("^/help/([^/]*)(|/.*)$");
			
	public static final String INDEX_PAGE_URL = STATIC_RESOURCE_ROOT + SERVLET_INDEX_PAGE_PATH;
	public static final String LOGIN_PAGE_URL = STATIC_RESOURCE_ROOT + SERVLET_LOGIN_PAGE_PATH;
	public static final String LOGIN_URL = APP_ROOT + SERVLET_LOGIN_PATH;
	public static final String APP_URL = APP_ROOT;
	private static final String OAUTH2_PAGE_URL = STATIC_RESOURCE_ROOT + SERVLET_OAUTH2_PAGE_PATH;
	public static final String OAUTH2_URL = APP_ROOT + SERVLET_OAUTH2_PATH;

	public static String makePublicLink(Logic logic, String path) {
		return logic.getWebServerController().getServerUri(APP_ROOT + SERVLET_PUBLIC_PATH + "/" + path);
	}

	private static final long serialVersionUID = 1L;
	
	public PssWebServlet() {
		super(WebServerConfig.AddressFunction.WEB);
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();
		if(pathInfo == null) {
			pathInfo = "";
		}
		LOG.trace("GET %s", pathInfo);
		String dispatchUrl;
		
		// Allow auto login to perform login details instead of the normal login springboard page
		if(AutoLoginUtil.handleAutoLogin(getLogic(), request, response)) {
			return;
		}
		
		String query = request.getQueryString();
		// Fetched with the first flag false so that a visit still exists to clear before the login
		// page is returned, even when the checked lookup below gives null.
		PssVisit uncheckedVisit = PssVisit.get(request, false, false);
		PssVisit visit = PssVisit.get(request, true, false);
		InitialSetupMode initialSetupMode = getLogic().getInitialSetupRequired();
		
		// Special case. If using the root path, and querying for js assets, such as window.js,
		//  it will be requested assuming the root is the document root, not app-static.
		// Do this check before check for any of the other special paths.
		if(pathInfo.length() > 1 && (pathInfo.substring(1).contains("/") == false) && pathInfo.endsWith(".js")) {
			String filename = pathInfo.substring(1);
			LOG.trace("GET - serving " + filename + " from " + STATIC_RESOURCE_ROOT);
			dispatchUrl = STATIC_RESOURCE_ROOT + "/" + filename;
		} else if(initialSetupMode != null) {
			if(visit == null) {
				// A visit is created here because the special mode below must be set on a non-null
				// visit.
				visit = AutoLoginUtil.setupVisitForPublicAccess(request, AuditUser.PUBLIC_ACCESS_USER);
			}
			switch(initialSetupMode) {
				case ADMIN_USER: {
					// If serving from the local machine, allow for the setting up of the initial user
					if(AutoLoginUtil.isLocalAddress(request)) {
						LOG.trace("GET - returning main page with initial setup");
						dispatchUrl = INDEX_PAGE_URL;
						visit.setSpecialLoginMode(2);
					} else {
						// Attempt to access from non-local address, so block
						LOG.trace("GET - returning main page with local host setup error");
						dispatchUrl = INDEX_PAGE_URL;
						visit.setSpecialLoginMode(4);
					}
				} break;
				case NOT_PRIMARY_SERVER: {
					// Block everything, so send everything straight to index.
                    // The webapp will know to display the correct error based on the special mode.
                    dispatchUrl = INDEX_PAGE_URL;
                    visit.setSpecialLoginMode(32);
                } break;
				default:
					// Any setup mode added later must get its own case, or every request fails
					// here.
					throw new Error("Unknown initial setup mode: " + initialSetupMode);
			}
		} else if(pathInfo.startsWith(SERVLET_PUBLIC_PATH)) {
			// If for public requests like viewing of videos, allow a completely different flow through
			LOG.trace("GET - returning public page");
			dispatchUrl = INDEX_PAGE_URL;
			if(visit == null) {
				visit = AutoLoginUtil.setupVisitForPublicAccess(request, AuditUser.PUBLIC_ACCESS_USER);
			}
		} else if(pathInfo.startsWith(SERVLET_ANON_PATH) && 
					visit != null &&
					(visit.allowAnonymousAccess() || visit.allowLoggedInAccess())) {
				LOG.trace("GET - returning anon page");
				dispatchUrl = INDEX_PAGE_URL;
		} else if(pathInfo.startsWith(SERVLET_OAUTH2_PATH)) {
			LOG.trace("GET - returning oauth2 page");
			dispatchUrl = OAUTH2_PAGE_URL;
		} else {
			// Check each of the special URL patterns
			Matcher m;
			// Incident clip file views are allowed for anonymous visits too, so this test comes
			// before the logged-in check below.
			if((pathInfo != null) && (m = SERVLET_INCIDENT_VIEW_FILE_PATH.matcher(pathInfo)).matches() &&
					visit != null &&
					(visit.allowAnonymousAccess() || visit.allowLoggedInAccess())) {
				StringBuffer sb = new StringBuffer();
				// appendReplacement keeps any text before the match, which is empty here because
				// matches() covers the whole path; for example "/incidents/5/clips/7/fileview/x"
				// becomes "/api/incidents/5/clips/7/fileview".
				m.appendReplacement(sb, "/api/incidents/$1/clips/$2/fileview");
				dispatchUrl = sb.toString();
			} else if(visit != null &&
					visit.allowLoggedInAccess() &&
					! SERVLET_LOGIN_PATH.equals(pathInfo) &&
					(query == null || ! query.contains("login=true"))) {
				if((pathInfo != null) && (m = SERVLET_VIEW_REPORT_PATH.matcher(pathInfo)).matches()) {
					StringBuffer sb = new StringBuffer();
					// The trailing part is kept, so "/status/reports/3/view/a.pdf" becomes
					// "/api/reports/3/view/a.pdf".
					m.appendReplacement(sb, "/api/reports/$1/view$2");
					dispatchUrl = sb.toString();
				} else if((pathInfo != null) && (m = SERVLET_VIDEO_VIEW_FILE_PATH.matcher(pathInfo)).matches()) {
					StringBuffer sb = new StringBuffer();
					m.appendReplacement(sb, "/api/videos/$1/fileview");
					dispatchUrl = sb.toString();
				} else if((pathInfo != null) && (m = SERVLET_VIEW_HELP_PATH.matcher(pathInfo)).matches()) {
					StringBuffer sb = new StringBuffer();
					m.appendReplacement(sb, "/api/locale/$1/helpFile/view$2");
					dispatchUrl = sb.toString();
				} else {
					LOG.trace("GET - returning main page");
					dispatchUrl = INDEX_PAGE_URL;
				}
			} else {
				LOG.trace("returning login page");
				// The redaction state is cleared and the session invalidated before the login
				// page, so no earlier session outlives a fresh login.
				getLogic().calipsaRedactionLogic().clearVisit(uncheckedVisit);
				{
					HttpSession sess = request.getSession(false);
					if(sess != null) {
						sess.invalidate();
					}
				}
				dispatchUrl = LOGIN_PAGE_URL;
			}

		}
		RequestDispatcher rd = request.getRequestDispatcher(dispatchUrl);
		rd.forward(request, response);
	}

}
