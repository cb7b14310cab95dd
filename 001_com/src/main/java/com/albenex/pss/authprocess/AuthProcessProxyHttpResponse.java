/*
 * Stands in for a servlet response so the Negotiate provider's output can be sent back as a DTO.
 * Only setHeader and addHeader record anything, and both write into dto.responseHeaders.
 * setStatus(int) and flushBuffer do nothing, so no status code is carried. Every other method
 * declared here throws NotSupportedException. AuthProcessHandler returns dto once the provider is
 * done, so the DTO is this object's only output.
 */
package com.albenex.pss.authprocess;

import com.albenex.pss.util.CollectionUtil;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.NotSupportedException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A proxy response that collects the WAFFLE NegotiateSecurityFilterProvider's authentication response headers so they can be passed back over the socket.
 * Methods that are not used for NTLM proxying throw "not supported".
 */
public class AuthProcessProxyHttpResponse implements HttpServletResponse {
	/**
	 * Package-private so AuthProcessHandler can return it. The reference is final but the DTO is
	 * filled in as headers arrive, and responseHeaders stays null until the first header.
	 */
	final AuthProcessResponseDto dto = new AuthProcessResponseDto();

	public String getCharacterEncoding() {
		throw new NotSupportedException();
	}

	public String getContentType() {
		throw new NotSupportedException();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		throw new NotSupportedException();
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		throw new NotSupportedException();
	}

	@Override
	public void setCharacterEncoding(String charset) {
		throw new NotSupportedException();
	}

	@Override
	public void setContentLength(int len) {
		throw new NotSupportedException();
	}

	@Override
	public void setContentLengthLong(long len) {
		throw new NotSupportedException();
	}

	@Override
	public void setContentType(String type) {
		throw new NotSupportedException();
	}

	public void setBufferSize(int size) {
		throw new NotSupportedException();
	}

	public int getBufferSize() {
		throw new NotSupportedException();
	}

	/**
	 * A no-op, so a flush after writing headers does not throw.
	 */
	@Override
	public void flushBuffer() throws IOException {
	}

	public void resetBuffer() {
		throw new NotSupportedException();
	}

	@Override
	public boolean isCommitted() {
		throw new NotSupportedException();
	}

	public void reset() {
		throw new NotSupportedException();
	}

	public void setLocale(Locale loc) {
		throw new NotSupportedException();
	}

	public Locale getLocale() {
		throw new NotSupportedException();
	}

	@Override
	public void addCookie(Cookie cookie) {
		throw new NotSupportedException();
	}

	@Override
	public boolean containsHeader(String name) {
		throw new NotSupportedException();
	}

	public String encodeURL(String url) {
		throw new NotSupportedException();
	}

	public String encodeRedirectURL(String url) {
		throw new NotSupportedException();
	}

	public String encodeUrl(String url) {
		throw new NotSupportedException();
	}

	public String encodeRedirectUrl(String url) {
		throw new NotSupportedException();
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		throw new NotSupportedException();
	}

	@Override
	public void sendError(int sc) throws IOException {
		throw new NotSupportedException();
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		throw new NotSupportedException();
	}

	public void setDateHeader(String name, long date) {
		throw new NotSupportedException();
	}

	public void addDateHeader(String name, long date) {
		throw new NotSupportedException();
	}

	/**
	 * Replaces any earlier values for the name with the list that
	 * CollectionUtil.singletonListOrEmpty builds from the value.
	 */
	@Override
	public void setHeader(String name, String value) {
		if (dto.responseHeaders == null) {
			// Names are HashMap keys as given, so names that differ only in case are kept as
			// separate entries.
			dto.responseHeaders = new HashMap<>();
		}
		dto.responseHeaders.put(name, CollectionUtil.singletonListOrEmpty(value));
	}

	/**
	 * Appends to the name's existing list. For example, adding "Negotiate" and then "NTLM" under
	 * one name stores [Negotiate, NTLM] in that order.
	 */
	@Override
	public void addHeader(String name, String value) {
		if (dto.responseHeaders == null) {
			dto.responseHeaders = new HashMap<>();
		}
		List<String> values = dto.responseHeaders.get(name);
		if (values == null) {
			values = new ArrayList<>();
			dto.responseHeaders.put(name, values);
		}
		values.add(value);
	}

	public void setIntHeader(String name, int value) {
		throw new NotSupportedException();
	}

	public void addIntHeader(String name, int value) {
		throw new NotSupportedException();
	}

	/**
	 * Status codes are dropped without error, so a provider setting 401 does not throw. The
	 * manager raises its own 401 when no FQN comes back.
	 */
	@Override
	public void setStatus(int sc) {
	}

	public void setStatus(int sc, String sm) {
		throw new NotSupportedException();
	}

	public int getStatus() {
		throw new NotSupportedException();
	}

	@Override
	public String getHeader(String name) {
		throw new NotSupportedException();
	}

	public Collection<String> getHeaders(String name) {
		throw new NotSupportedException();
	}

	public Collection<String> getHeaderNames() {
		throw new NotSupportedException();
	}
}
