/*
 * Keeps per-site proxy cookies and a CSRF token in the browser's HTTP session, one entry per site
 * id inside a single session attribute.
 */
package com.albenex.pss.manager.model.vds.proxy;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.HttpCookie;
import java.util.concurrent.ConcurrentHashMap;

public class VdsCvmSiteProxyCookieStore {
	private static final String COOKIE_STORE = "vdsProxyCookies";

	public String csrfToken;
	public ConcurrentHashMap<String, HttpCookie> cookies = new ConcurrentHashMap<>();


	/**
	 * With create false, returns null rather than making a session, attribute or site entry;
	 * computeIfAbsent stores nothing when its function gives null. With create true, all three are
	 * made as needed.
	 */
	public static VdsCvmSiteProxyCookieStore getSiteCookieStore(HttpServletRequest request, long siteId, boolean create) {
		HttpSession session = request.getSession(create);
		if (session == null) return null;
		VdsCvmProxyCookieStore cookies = (VdsCvmProxyCookieStore)session.getAttribute(COOKIE_STORE);
		if (cookies == null) {
			if (!create) return null;
			cookies = new VdsCvmProxyCookieStore();
			session.setAttribute(COOKIE_STORE, cookies);
		}
		return cookies.sites.computeIfAbsent(siteId, (id) -> create ? new VdsCvmSiteProxyCookieStore() : null);
	}
}
