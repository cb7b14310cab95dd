package com.albenex.pss.user.importer.tool.web.client.util;

import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpCookie;

/**
 * Reads the cookies that a server response sets, so the client can send them back on later requests.
 */
public final class HttpCookies {

    private HttpCookies() {
    }

    /**
     * The cookies of the response's Set-Cookie headers, by name; none gives an empty map.
     */
    public static Map<String, HttpCookie> getCookies(Response response) {
        Map<String, HttpCookie> cookies = new LinkedHashMap<>();
        if (response == null) {
            return cookies;
        }
        for (NewCookie cookie : response.getCookies().values()) {
            cookies.put(cookie.getName(), new HttpCookie(cookie.getName(), cookie.getValue()));
        }
        return cookies;
    }

    /**
     * The cookie in the form a Cookie request header carries it: "name=value".
     */
    public static String asString(HttpCookie cookie) {
        return cookie.getName() + "=" + cookie.getValue();
    }
}
