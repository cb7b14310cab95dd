package com.albenex.pss.rug;

import com.albenex.pss.rug.auth.Visit;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Per-request state passed to handlers: request and response, session helpers, a request-scoped
 * heap and async continuation control.
 */
public class RugHandleContext {
	public static final String VISIT = "VISIT";
	private static final String SUSPENDED_RUG = "SUSPENDED_RUG";
	// reference to parent page
	private RugCentralDispatch dispatch;
	// request/response stuff from main servlet method
	private HttpServletRequest req;
	private HttpServletResponse res;
	private ServletContext servletContext;
	private RugRequestHandler.RequestType requestType;
	private RugRequestHandler handler;

	// continuations
	private AsyncContext asyncContext;
	private boolean suspendedContinuation;
	private boolean completedContinuation;

	// arbitrary heap of variables valid within this request. These are retrieved using get and set.
	private Map<String, Object> heap = new HashMap<String, Object>();

	public RugHandleContext(RugCentralDispatch dispatcher, HttpServletRequest req, HttpServletResponse res, ServletContext servletContext, RugRequestHandler.RequestType requestType) {
		this.dispatch = dispatcher;
		this.req = req;
		this.res = res;
		this.servletContext = servletContext;
		this.requestType = requestType;
	}

	public RugCentralDispatch getDispatcher() {
		return dispatch;
	}

	public HttpServletResponse getResponse() {
		return res;
	}

	public HttpServletRequest getRequest() {
		return req;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	// getting/ setting parameters
	/**
	 * Set the return code to errorCode 
	 */
	public void setStatus(int errorCode) throws IOException {
		res.setStatus(errorCode);
	}

	/**
	 * alias for setStatus(404);
	 */
	public void set404() throws IOException {
		setStatus(404);
	}

	/**
	 * alias for setStatus(500);
	 */
	public void set500() throws IOException {
		setStatus(500);
	}

	public boolean isPost() {
		return requestType == RugRequestHandler.RequestType.POST;
	}

	public boolean isPut() {
		return requestType == RugRequestHandler.RequestType.PUT;
	}
	public boolean isGet() {
		return requestType == RugRequestHandler.RequestType.GET;
	}


	// =============================================================================
	// Request URI and parameters

	/**
	 * Issue an HTTP redirect (302 MOVED TEMPORARILY) to this page name.
	 * @throws IOException 
	 */
	public final void sendTemporaryRedirect(String newUrl) throws IOException {
		res.sendRedirect(newUrl);
	}

	/**
	 * Does the current request include the named parameter?
	 */
	public boolean hasParam(String nameInForm) {
		return StringUtil.isNotEmpty(req.getParameter(nameInForm));
	}

	/**
	 * Return the current value of the named request parameter, or defaultIfEmpty if it is empty.
	 */
	public String param(String nameInForm, String defaultIfEmpty) {
		return StringUtil.defaultIfEmpty(req.getParameter(nameInForm), defaultIfEmpty);
	}

	/**
	 * looks for paramName and if its empty falls back to the similarly named entry in the session.
	 * The resulting value is stored back in the session.
	 */
	public String paramOrSession(String paramName, String defaultIfEmpty) {
		// Session key is the handler class simple name plus the parameter, e.g. "MyPage.sort", so
		// pages keep separate values. Requires the handler to be set.
		String value = param(paramName, null);
		String nameInSession = getHandler().getClass().getSimpleName() + "." + paramName;
		if (StringUtil.isEmpty(value)) {
			value = (String) retrieve(nameInSession);
		}
		value = StringUtil.defaultIfEmpty(value, defaultIfEmpty);
		// Always writes back, creating a session if none exists, even when the result is the
		// default.
		store(nameInSession, value);
		return value;
	}

	// =============================================================================
	// State across pages/ fragments. 
	// If someone logs in in p1 and goes to p2 they dont want to have to log in again on p2
	// this is done using session attributes.

	/**
	 * Retrieve some state set previously by store or paramOrSession. 
	 * returns null if there isnt a session or the session doesnt have the var in it.
	 */
	public <T> T retrieve(String key) {
		// Passing false avoids creating a session just to read from it.
		HttpSession sess = req.getSession(false);
		return sess == null ? null : (T)sess.getAttribute(key);
	}
	/**
	 * Retrieve some state previously set using store. If the name isnt in the session return Default. 
	 */
	public <T extends Visit> T retrieve(String key, T defaultIfEmpty) {
		T value = (T)retrieve(key);
		return value == null ? defaultIfEmpty : value;
	}


	/**
	 * Set some session state. This allow individual fragments to store user dependent state - in other words data that is ONLY ever relevant to a single user 
	 */
	public <T> T store(String key, T value) {
		// Creates a session when none exists.
		HttpSession sess = req.getSession();
		sess.setAttribute(key, value);
		return value;
	}


	// ==================== quasi security



	public boolean isLoggedIn() {
		Visit visit = getVisit();
		return visit != null && visit.isLoggedIn();
	}

	public void visit() {
		Visit visit = getVisit();
		if(visit != null) {
			visit.touch();
		}
	}

	public Visit getVisit() {
		return retrieve(VISIT);
	}

	public void setVisit(Visit visit) {
		req.getSession().setAttribute(VISIT, visit);
	}

	public void logout() {
		req.getSession().invalidate();
	}


	// =============================================================================
	// session state

	/**
	 * Retrieve some session variable set earlier by frag that you KNOW is of the appropriate type 
	 */
	public <T> T session(String key, T defaultIfEmpty) {
		// Unlike retrieve, this creates a session on every call.
		T value = (T)req.getSession().getAttribute(key);
		return value == null ? defaultIfEmpty : value;
	}

	/**
	 * Set some session variable to be retrieved later using session
	 */
	public void setInSession(String key, Object value) {
		req.getSession().setAttribute(key, value);
	}

	// =============================================================================
	// state valid within this request

	/**
	 * retrieve a previously set value or the default if not set.
	 */
	public <T> T get(String key, T defaultIfEmpty) {
		T value = (T)heap.get(key);
		return value == null ? defaultIfEmpty : value;
	}
	/**
	 * Stash some value for retrieval by get in another method
	 */
	public void set(String key, Object value) {
		heap.put(key, value);
	}

	public Map<String, Object> getHeap() {
		return heap;
	}

	// =============================================================================
	// Internal stuff
	public void setHandler(RugRequestHandler handler) {
		this.handler = handler;
	}

	public RugRequestHandler getHandler() {
		return handler;
	}

	public String path() {
		return getRequest().getPathInfo();
	}

	public RugParamSet parsePathParams(Pattern... urlPatterns) {
		return RugParamSet.parseUrlPath(urlPatterns, path());
	}

	public boolean matchUrl(Pattern[] patterns) {
		return RugParamSet.matchUrl(patterns, getRequest().getPathInfo()) != null;
	}

	// continuations -----------------------------------------------

	public void suspendContinuation(long timeout) {
		asyncContext = req.startAsync();
		asyncContext.addListener(new AsyncListener() {
			public void onComplete(AsyncEvent event) throws IOException {
				completedContinuation = true;
			}
			public void onError(AsyncEvent event) throws IOException {
				completedContinuation = true;
			}
			public void onStartAsync(AsyncEvent event) throws IOException {}
			// On timeout the request is dispatched again rather than completed, so the handler
			// runs once more and must cope with a resumed continuation.
			public void onTimeout(AsyncEvent event) throws IOException {
				asyncContext.dispatch();
			}
		});
		asyncContext.setTimeout(timeout);

		req.setAttribute(SUSPENDED_RUG, this);

		suspendedContinuation = true;
	}

	public boolean isSuspendedContination() {
		return suspendedContinuation;
	}

	public boolean isResumedContinuation() {
		// True on the re-dispatched pass: the attribute survives from the suspended pass but this
		// new context has not itself suspended.
		return req.getAttribute(SUSPENDED_RUG) != null && ! suspendedContinuation;
	}


	/**
	 * Only valid after suspendContinuation. The completed flag is set by a listener on another
	 * thread, so complete may still lose a race with timeout; that exception is swallowed.
	 */
	public void completeContinuationWithStatus(int status) throws IOException {
		assert asyncContext != null;
		if(! completedContinuation) {
			try {
				setStatus(status);
			} finally {
				try {
					asyncContext.complete();
				} catch (Exception justMightBeRacingAgainstTimeout) {
					// checked for completedContinuation above ...
				}
			}
		}
	}

	public boolean isContinuationOf(RugHandleContext suspendedContext) {
		if(suspendedContext == null || suspendedContext.asyncContext == null) {
			return false;
		}
		// Identity comparison, so only the exact suspended context object counts.
		return req.getAttribute(SUSPENDED_RUG) == suspendedContext;
	}
	
	/**
	 * Returns false when the async context already finished; true means a dispatch was attempted,
	 * not that it succeeded.
	 */
	public boolean resumeContinuation() {
		assert asyncContext != null;
		if(!completedContinuation) {
			try {
				asyncContext.dispatch();
			} catch (Exception justMightBeRacingAgainstTimeout) {
				// checked for completedContinuation above ...
			}
			return true;
		}
		return false;
	}

}
