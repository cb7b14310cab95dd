/*
 * Holds the media state of one HTTP session: a generated session number and secret, the request
 * manager that picks media server handlers, and the visit. getOrCreateSource stores one instance
 * as a session attribute, and getSource finds it on later requests. getMediaSessionId resolves ids
 * from the URL, the cookie or the session, and cleanupSession deletes the session's entries from
 * the media resource store. Cookie setup tokens map back to a source through a static cache that
 * drops each entry 30 seconds after it is written.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaServerInMemorySessionRequestHandler;
import com.albenex.pss.mediaserver.MediaSessionRequestManager;
import com.albenex.pss.mediaserver.SimpleMediaSessionRequestManager;
import com.albenex.pss.util.StringUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks the media session of a web session interacting with the video server.
 * The source is stored as an attribute of the HTTP session.
 */
public class MediaSource {
	private static final String COOKIE_NAME = "mediaSession";

	/**
	 * Special secret values in a media URL: "ck" reads the id from the mediaSession cookie, and
	 * "js" reads it from this HTTP session's source.
	 */
	public static final String SESSION_ID_COOKIE = "ck";
	public static final String SESSION_ID_JSESSION = "js";
	
	private static final String MEDIA_SOURCE = "PssMediaSourceId";
	/**
	 * Shared by all sources; the constructor masks each allocated number to be non-negative.
	 */
	private static final AtomicInteger sessionNumberAllocator = new AtomicInteger();
	private static final Cache<String, MediaSource> setupCache = CacheBuilder.newBuilder()
			.expireAfterWrite(30, TimeUnit.SECONDS).build();

	public static MediaSource getSource(HttpSession session) {
		if (session == null) {
			return null;
		} else {
			return (MediaSource) session.getAttribute(MEDIA_SOURCE);
		}
	}

	/**
	 * Throws if the session is null. The first call for a session creates the source, and later
	 * calls return the stored one and ignore the other arguments. When the visit has a custom URL
	 * prefix, the passed request manager is replaced by one that wraps an in-memory handler for
	 * that prefix.
	 */
	public static MediaSource getOrCreateSource(Logic logic, PssVisit visit,
			MediaSessionRequestManager requestManager, HttpSession session) {
		if (session == null) {
			throw new IllegalArgumentException("session must be defined");
		}
		MediaSource source = getSource(session);

		if (source == null) {
			if (visit.hasCustomUrlPrefix()) {
				requestManager = new SimpleMediaSessionRequestManager(
						new MediaServerInMemorySessionRequestHandler(visit.getCustomUrlPrefix()));
			}
			source = new MediaSource(logic, visit, requestManager);
			session.setAttribute(MEDIA_SOURCE, source);
		}

		return source;
	}

	public static MediaSessionId getSessionId(HttpSession session) {
		MediaSource s = MediaSource.getSource(session);
		return s != null ? s.getSessionId() : null;
	}

	public static void cleanupSession(HttpSession session, Logic logic) {
		if (session != null) {
			MediaSource source = (MediaSource) session.getAttribute(MEDIA_SOURCE);
			if (source != null) {
				logic.getMediaResourceStore().deleteSession(source.getSessionId());
			}
		}
	}

	/**
	 * Returns null when rawNumber is not an integer or when the resolved id has a different
	 * number. Example with number "12": secret "abc" gives [12, abc]. Secret "ck" with cookie
	 * "12-xyz" gives [12, xyz], but cookie "13-xyz" gives null because the numbers differ. Secret
	 * "ck" with no such cookie gives [12, null].
	 */
	public static MediaSessionId getMediaSessionId(HttpServletRequest request, String rawNumber, String rawSecret) {
		int sessionNumberFromUrl;
		try {
			sessionNumberFromUrl = Integer.parseInt(rawNumber);
		} catch (NumberFormatException e) {
			return null;
		}

		MediaSessionId result = null;
		switch (rawSecret) {
		case MediaSource.SESSION_ID_COOKIE:
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if (cookie.getName().equals(MediaSource.COOKIE_NAME)) {
						result = MediaSessionId.fromNumberAndSecret(cookie.getValue());
						break;
					}
				}
			}
			break;
		case MediaSource.SESSION_ID_JSESSION:
			MediaSource source = MediaSource.getSource(request.getSession(false));
			if (source != null) {
				result = source.getSessionId();
			}
			break;
		default:
			result = new MediaSessionId(sessionNumberFromUrl, rawSecret);
		}

		if (result != null) {
			if (sessionNumberFromUrl != result.number) {
				result = null;
			}
		} else {
			// we don't need the secret, just needed the session number in the path
			result = new MediaSessionId(sessionNumberFromUrl, null);
		}

		return result;
	}

	public static MediaSource fromCookieSetupToken(String token) {
		return setupCache.getIfPresent(token);
	}

	/**
	 * Package-private, so media group batches in this package can read logic and the request
	 * manager directly.
	 */
	final Logic logic;
	final MediaSessionRequestManager requestManager;
	final MediaSessionId sessionId;
	final PssVisit visit;

	public MediaSource(Logic logic, PssVisit visit,
			MediaSessionRequestManager requestManager) {
		// getAndIncrement wraps past Integer.MAX_VALUE into negative values, and the mask clears
		// the sign bit, so Integer.MIN_VALUE becomes 0. The secret comes from
		// generateSecureRandom(20).
		this(logic, visit, requestManager, new MediaSessionId(sessionNumberAllocator.getAndIncrement() & 0x7FFFFFFF,
				StringUtil.generateSecureRandom(20)));
	}

	MediaSource(Logic logic, PssVisit visit,
			MediaSessionRequestManager requestManager, MediaSessionId sessionId) {
		this.logic = logic;
		this.requestManager = requestManager;
		this.sessionId = sessionId;
		this.visit = visit;
	}

	static MediaSource forUnitTest(MediaSessionId sessionId) {
		return new MediaSource(null, null, null, sessionId);
	}

	public MediaSessionId getSessionId() {
		return sessionId;
	}
	
	public String getOrigin() {
		return visit.getOrigin();
	}

	/**
	 * @return a cookie value carrying this source's media session number and
	 *         secret, scoped to the media path.
	 */
	public String getMediaSessionCookieValue(boolean crossOrigin, boolean secureCookie) {
		// Every variant is HttpOnly and scoped to /media. Only the secure cross-origin case uses
		// SameSite=None, which browsers accept only together with Secure.
		if (secureCookie) {
			if (crossOrigin) {
				return COOKIE_NAME + "=" + sessionId.getNumberAndSecret() + "; " + "path=/media; HttpOnly; Secure; SameSite=None";
			} else {
				return COOKIE_NAME + "=" + sessionId.getNumberAndSecret() + "; " + "path=/media; HttpOnly; Secure; SameSite=Strict";
			}
			
		} else {
			return COOKIE_NAME + "=" + sessionId.getNumberAndSecret() + "; " + "path=/media; HttpOnly; SameSite=Strict";
		}
	}

	public static String getMediaSessionDeleteCookieValue() {
		// Uses the same name and path as the set cookie, with an expiry in the past, so the
		// browser drops the cookie.
		return COOKIE_NAME + "=x; path=/media; expires=Thu, 01 Jan 1970 00:00:00 GMT";
	}

	/**
	 * Generate a serialised cookie setup directive.
	 *
	 * @return something like "https://mediaserver.example;secret-setup-token"
	 */
	public String getCookieSetupDirective(String server) {
		// server may be null
		return (server == null ? "origin" : server) + ";" + createCookieSetupToken();
	}

	/**
	 * Create a short-lived token for the setup of cookies.
	 *
	 * @return a token
	 */
	private String createCookieSetupToken() {
		// Each call registers a new token that points at this source. fromCookieSetupToken can
		// resolve it for 30 seconds after it is stored.
		String setupToken = StringUtil.generateSecureRandom(20);
		setupCache.put(setupToken, this);
		return setupToken;
	}
}
