/*
 * The two proxy directions, each pairing a URL prefix with a WebSocket scheme name.
 */
package com.albenex.fips.config;

public enum ProxyMode {

    /**
     * Each constant's strings name the scheme that follows "TO" in its name.
     */
    HTTP_TO_HTTPS("https://", "wss"), HTTPS_TO_HTTP("http://", "ws");

    public final String httpProtocol;
    public final String websocketScheme;

    ProxyMode(final String httpProtocol, final String websocketScheme) {
        this.httpProtocol = httpProtocol;
        this.websocketScheme = websocketScheme;
    }
}
