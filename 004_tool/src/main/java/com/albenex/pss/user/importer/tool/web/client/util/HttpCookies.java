package com.albenex.pss.user.importer.tool.web.client.util;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.List;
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
        // Read from the headers: the client's cookie parser takes an attribute it doesn't know (SameSite) for the cookie
        for (String header : response.getStringHeaders().getOrDefault(HttpHeaders.SET_COOKIE, List.of())) {
            String pair = header.split(";", 2)[0];
            int eq = pair.indexOf('=');
            String name = pair.substring(0, Math.max(eq, 0)).trim();
            if (!name.isEmpty()) {
                cookies.put(name, new HttpCookie(name, pair.substring(eq + 1).trim()));
            }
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
