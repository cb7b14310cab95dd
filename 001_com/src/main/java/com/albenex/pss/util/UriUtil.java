package com.albenex.pss.util;

import java.net.URI;

public class UriUtil
{
    public static int getDefaultHttpPort(boolean ssl)
    {
        return ssl ? 443 : 80;
    }

    /**
     * "http(s)://host[:port]", with an IPv6 host in brackets and the port left out when it is the
     * scheme's default (or null).
     */
    public static String toUri(String host, boolean ssl, Integer port)
    {
        StringBuilder uri = new StringBuilder(ssl ? "https://" : "http://");
        if (host != null && host.contains(":") && !host.startsWith("["))
            uri.append('[').append(host).append(']');
        else
            uri.append(host);
        // The port is unboxed for the comparison, so 443 is dropped with ssl but kept without it.
        if (port != null && port != getDefaultHttpPort(ssl))
            uri.append(':').append(port);
        return uri.toString();
    }

    /**
     * True for an absolute http or https URL with a host and no user info, query or fragment, as
     * the base of the server's public web address (e.g. "https://vm.example.com:8443/site").
     */
    public static boolean isBaseUrlValid(String url)
    {
        if (url == null)
            return false;
        try {
            // A host that URI cannot parse as a server name, e.g. one with an underscore, gives a
            // null getHost and so false.
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && !uri.getHost().isEmpty()
                    && uri.getRawUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && (uri.getPort() == -1 || (uri.getPort() > 0 && uri.getPort() <= 65535));
        } catch (Exception e) {
            return false;
        }
    }
}
