package com.albenex.pss.util.http;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpCookie;

/**
 * Cookies of the server's requests and responses, and of responses that a REST client received.
 */
public class HttpCookies {

    /** The request's cookie of that name, or null. */
    public static Cookie findCookie(HttpServletRequest request, String name) {
        // The servlet API gives null rather than an empty array when the request carries no
        // cookies.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (name.equals(c.getName())) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Sets the cookie on the response, taking over the request's cookie of that name when there
     * is one. It lasts for the browser session, on the root path when rootPath is set (else on the
     * request's context path), with the given SameSite policy.
     */
    public static Cookie setOrUpdateCookie(HttpServletRequest request, HttpServletResponse response, String name, String value,
            boolean secure, boolean rootPath, HttpCookie.SameSite sameSite) {
        // On a found cookie only the value changes here; path, secure, max age and comment are set
        // below in both cases.
        Cookie cookie = findCookie(request, name);
        if (cookie == null) {
            cookie = new Cookie(name, value);
        } else {
            cookie.setValue(value);
        }
        String contextPath = request.getContextPath();
        // An empty context path (the root context) would give an empty Path attribute, so "/" is
        // used instead.
        cookie.setPath(rootPath || contextPath == null || contextPath.isEmpty() ? "/" : contextPath);
        cookie.setSecure(secure);
        // -1 writes no Max-Age, so the browser drops the cookie when its session ends.
        cookie.setMaxAge(-1);
        // Jetty 11 carries SameSite in the cookie's comment
        cookie.setComment(HttpCookie.getCommentWithAttributes(null, false, sameSite));
        response.addCookie(cookie);
        return cookie;
    }

    /** The cookies that a REST response set, by name; null without a response. */
    public static Map<String, HttpCookie> getCookies(Response response) {
        // null, not an empty map, tells "no response" apart from "no cookies set".
        if (response == null) {
            return null;
        }
        // Keeps the order in which the response lists its cookies.
        Map<String, HttpCookie> result = new LinkedHashMap<>();
        for (NewCookie c : response.getCookies().values()) {
            result.put(c.getName(), new HttpCookie(c.getName(), c.getValue(), c.getDomain(), c.getPath(),
                    c.getMaxAge(), c.isHttpOnly(), c.isSecure(), c.getComment(), c.getVersion()));
        }
        return result;
    }
}
