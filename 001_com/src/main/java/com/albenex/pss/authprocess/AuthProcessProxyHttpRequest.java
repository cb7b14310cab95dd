/*
 * Presents a request record received over a socket through the servlet request interface, so code
 * that expects a live servlet request can run without a container. The supported getters read the
 * single record field on every call and keep no other state, so changes made to the record after
 * construction show through. All other methods throw an unchecked exception instead of returning a
 * default, so a consumer that asks for anything beyond these values fails at once instead of
 * acting on invented data.
 */
package com.albenex.pss.authprocess;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpUpgradeHandler;
import jakarta.servlet.http.Part;
import jakarta.ws.rs.NotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * A proxy request that hands the WAFFLE NegotiateSecurityFilterProvider the parts of the client's
 * request that the manager passed over the socket: the method, the Authorization header, the
 * content length and the remote address (which identifies the connection of a multi-step
 * handshake). Methods that are not used for NTLM proxying throw "not supported".
 */
public class AuthProcessProxyHttpRequest implements HttpServletRequest {

	/**
	 * Source of every supported value; never reassigned. If it is null, every supported getter
	 * throws NullPointerException.
	 */
	private final AuthProcessRequestDto dto;

	/**
	 * Keeps the caller's record itself, not a copy, and checks none of its fields.
	 */
	public AuthProcessProxyHttpRequest(AuthProcessRequestDto dto) {
		this.dto = dto;
	}

	/**
	 * Only the Authorization header is known; other headers are absent.
	 */
	@Override
	public String getHeader(String name) {
		// The name is matched ignoring case, as HTTP header names are, so "authorization" and
		// "AUTHORIZATION" both return the record's header, which may itself be null.
		return "Authorization".equalsIgnoreCase(name) ? dto.authHeader : null;
	}

	@Override
	public String getMethod() {
		// Returned exactly as stored, with no change of case and no validation.
		return dto.method;
	}

	@Override
	public int getContentLength() {
		return dto.contentLength;
	}

	@Override
	public long getContentLengthLong() {
		// The same int field, widened to long, so this and getContentLength always agree.
		return dto.contentLength;
	}

	@Override
	public String getRemoteAddr() {
		// Both this and getRemoteHost return the same field and do no name lookup, so the two
		// never differ.
		return dto.remoteHost;
	}

	@Override
	public String getRemoteHost() {
		return dto.remoteHost;
	}

	@Override
	public int getRemotePort() {
		// Taken from the record as it stands; the port is not range-checked.
		return dto.remotePort;
	}

	@Override
	public String getAuthType() {
		// From here on every method throws. Here the method throws rather than returning null, so
		// code that asks whether the request is already authenticated gets an exception.
		throw new NotSupportedException();
	}

	@Override
	public Cookie[] getCookies() {
		throw new NotSupportedException();
	}

	@Override
	public long getDateHeader(String name) {
		throw new NotSupportedException();
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		// Throws even for "Authorization", so consumers must use getHeader to read the single
		// value the record holds.
		throw new NotSupportedException();
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		throw new NotSupportedException();
	}

	@Override
	public int getIntHeader(String name) {
		throw new NotSupportedException();
	}

	@Override
	public String getPathInfo() {
		throw new NotSupportedException();
	}

	@Override
	public String getPathTranslated() {
		throw new NotSupportedException();
	}

	@Override
	public String getContextPath() {
		throw new NotSupportedException();
	}

	@Override
	public String getQueryString() {
		throw new NotSupportedException();
	}

	@Override
	public String getRemoteUser() {
		throw new NotSupportedException();
	}

	@Override
	public boolean isUserInRole(String role) {
		throw new NotSupportedException();
	}

	@Override
	public Principal getUserPrincipal() {
		throw new NotSupportedException();
	}

	@Override
	public String getRequestedSessionId() {
		throw new NotSupportedException();
	}

	@Override
	public String getRequestURI() {
		throw new NotSupportedException();
	}

	@Override
	public StringBuffer getRequestURL() {
		throw new NotSupportedException();
	}

	@Override
	public String getServletPath() {
		throw new NotSupportedException();
	}

	@Override
	public HttpSession getSession(boolean create) {
		// No session can be created or read. A consumer that needs session state fails here rather
		// than getting a fresh session.
		throw new NotSupportedException();
	}

	@Override
	public HttpSession getSession() {
		throw new NotSupportedException();
	}

	@Override
	public String changeSessionId() {
		throw new NotSupportedException();
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		throw new NotSupportedException();
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		throw new NotSupportedException();
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		throw new NotSupportedException();
	}

	@Override
	public boolean isRequestedSessionIdFromUrl() {
		throw new NotSupportedException();
	}

	@Override
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		throw new NotSupportedException();
	}

	@Override
	public void login(String username, String password) throws ServletException {
		throw new NotSupportedException();
	}

	@Override
	public void logout() throws ServletException {
		throw new NotSupportedException();
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		throw new NotSupportedException();
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		throw new NotSupportedException();
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		throw new NotSupportedException();
	}

	@Override
	public Object getAttribute(String name) {
		// Both reading and setting attributes throw, so no per-request data can be stored on this
		// object.
		throw new NotSupportedException();
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		throw new NotSupportedException();
	}

	@Override
	public String getCharacterEncoding() {
		throw new NotSupportedException();
	}

	@Override
	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		throw new NotSupportedException();
	}

	@Override
	public String getContentType() {
		throw new NotSupportedException();
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// The body is not carried. getContentLength can report a nonzero length, yet reading the
		// stream throws.
		throw new NotSupportedException();
	}

	@Override
	public String getParameter(String name) {
		throw new NotSupportedException();
	}

	@Override
	public Enumeration<String> getParameterNames() {
		throw new NotSupportedException();
	}

	@Override
	public String[] getParameterValues(String name) {
		throw new NotSupportedException();
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		throw new NotSupportedException();
	}

	@Override
	public String getProtocol() {
		throw new NotSupportedException();
	}

	@Override
	public String getScheme() {
		throw new NotSupportedException();
	}

	@Override
	public String getServerName() {
		throw new NotSupportedException();
	}

	@Override
	public int getServerPort() {
		throw new NotSupportedException();
	}

	@Override
	public BufferedReader getReader() throws IOException {
		throw new NotSupportedException();
	}

	@Override
	public void setAttribute(String name, Object o) {
		throw new NotSupportedException();
	}

	@Override
	public void removeAttribute(String name) {
		throw new NotSupportedException();
	}

	@Override
	public Locale getLocale() {
		throw new NotSupportedException();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		throw new NotSupportedException();
	}

	@Override
	public boolean isSecure() {
		throw new NotSupportedException();
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		throw new NotSupportedException();
	}

	@Override
	public String getRealPath(String path) {
		throw new NotSupportedException();
	}

	@Override
	public String getLocalName() {
		throw new NotSupportedException();
	}

	@Override
	public String getLocalAddr() {
		throw new NotSupportedException();
	}

	@Override
	public int getLocalPort() {
		throw new NotSupportedException();
	}

	@Override
	public ServletContext getServletContext() {
		throw new NotSupportedException();
	}

	@Override
	public AsyncContext startAsync() throws IllegalStateException {
		throw new NotSupportedException();
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
		throw new NotSupportedException();
	}

	@Override
	public boolean isAsyncStarted() {
		throw new NotSupportedException();
	}

	@Override
	public boolean isAsyncSupported() {
		// Throws rather than returning false, so a caller cannot even ask whether asynchronous
		// processing is supported.
		throw new NotSupportedException();
	}

	@Override
	public AsyncContext getAsyncContext() {
		throw new NotSupportedException();
	}

	@Override
	public DispatcherType getDispatcherType() {
		// Dispatcher type is unknown because the request never passed through a servlet
		// dispatcher.
		throw new NotSupportedException();
	}
}
