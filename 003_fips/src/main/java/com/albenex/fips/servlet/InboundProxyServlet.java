package com.albenex.fips.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.Optional;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.proxy.AsyncProxyServlet;
import org.eclipse.jetty.util.URIUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards incoming HTTP requests to a {@link org.eclipse.jetty.proxy.ProxyServlet.Transparent} at a target url using
 * corresponding HTTP protocol. Takes in a single request and calls {@link AsyncProxyServlet#service} to set up the
 * {@link HttpClient}, which will then forward the request and response.
 */
public class InboundProxyServlet extends AsyncProxyServlet.Transparent {
    private static final long serialVersionUID = 6030723182109695159L;
    private static final Logger LOG = LoggerFactory.getLogger(InboundProxyServlet.class);

    private final String target;

    InboundProxyServlet(String target) {
        this.target = target;
    }

    @Override
    protected HttpClient createHttpClient() throws ServletException {
        // The parent builds the client from the holder's init parameters; this override only logs
        // the resulting settings.
        HttpClient client = super.createHttpClient();
        LOG.info(String.format(
                "HttpClient created with:" +
                        "\n\tIdle timeout=%s ms" +
                        "\n\tConnect timeout=%s ms" +
                        "\n\tMax connections=%s" +
                        "\nServlet timeout: %s ms",
                client.getIdleTimeout(),
                client.getConnectTimeout(),
                client.getMaxConnectionsPerDestination(),
                getTimeout() == 0 ? "Infinite" : getTimeout()
        ));
        return client;
    }

    @Override
    protected String rewriteTarget(HttpServletRequest clientRequest) {
        String result = super.rewriteTarget(clientRequest);

        // The guard avoids formatting the request string when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Forwarding %s to target %s", clientRequest, result));
        }

        return result;
    }

    /**
     * Redirects that direct to the original target will be redirected to use the proxy server, i.e. redirected back to
     * this inbound proxy servlet, except the HTTP protocol will be upgraded to HTTPS. The result could look something
     * like
     * <p>
     * <pre>
     * https://proxyServer:443/blah/blah/blah?some=params&here=true
     * </pre>
     * <p>
     * So in theory when redirect returns, one more request comes through this class 1st to the proxy server
     * Note if the redirect is absolute and doesn't point to the original target the proxy will just return the URL
     * and let the client just follow the redirect if the client wishes, i.e. client can leave the proxy.
     */
    @Override
    protected String filterServerResponseHeader(HttpServletRequest clientRequest, Response serverResponse, String headerName, String headerValue) {
        // During a redirect every header bypasses the parent filter: non-Location headers and
        // Location values pointing elsewhere pass through unchanged.
        if (HttpStatus.isRedirection(serverResponse.getStatus())) {
            return isRedirectToTarget(headerName, headerValue)
                    ? rewriteToRedirectToProxy(clientRequest, headerValue)
                    : headerValue;
        }

        return super.filterServerResponseHeader(clientRequest, serverResponse, headerName, headerValue);
    }

    private boolean isRedirectToTarget(String headerName, String headerValue) {
        if (!headerName.equalsIgnoreCase("location")) {
            return false;
        }

        // The target is host[:port] without a scheme, so the prefix test is made after the
        // scheme's "://": only a Location whose authority begins with the target counts as
        // pointing at the target, not one that holds the target text in its path or query.
        return headerValue != null && headerValue.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").startsWith(target);
    }

    /**
     * Reconstructs the URIs and changes the protocol to https. Returns original value if no redirect found.
     */
    private String rewriteToRedirectToProxy(HttpServletRequest clientRequest, String headerValue) {
        // URI.create throws IllegalArgumentException on a malformed Location value, which is not
        // caught here.
        URI locationURI = URI.create(headerValue).normalize();
        // Relative Locations already resolve against the proxy the client called, so only absolute
        // ones are rebuilt.
        if (locationURI.isAbsolute()) {
            return mapTo(clientRequest.getServerName(), clientRequest.getServerPort(), locationURI);
        }

        return headerValue;
    }

    private String mapTo(String host, int port, URI original) {
        StringBuilder newURI = URIUtil.newURIBuilder("https", host, port);
        // Raw components are copied so percent-encoding survives the rebuild; absent parts are
        // skipped rather than appended as "null".
        Optional.ofNullable(original.getRawPath()).ifPresent(newURI::append);
        Optional.ofNullable(original.getRawQuery()).ifPresent(s -> newURI.append('?').append(s));
        Optional.ofNullable(original.getRawFragment()).ifPresent(s -> newURI.append('#').append(s));
        return URI.create(newURI.toString()).normalize().toString();
    }
}
