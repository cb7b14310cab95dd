/*
 * Public endpoint, needing no authentication, that returns the connection info stored for the
 * scheme, host and port the request arrived on. The request URL is cut down to a base URL,
 * lower-cased and looked up through the connection info service. An unparsable URL gives 400 and a
 * missing entry gives 404.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfo;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.net.URL;
import java.util.Locale;

import org.springframework.stereotype.Controller;

@Controller
@Path("/connection-info")
public class ConnectionInfoResource extends PssRootResource {

    private static final Log LOG = Log.makeLog();

    @GET
    @PssPermissionRequired(type = ApiAuthType.NONE)
    public ConnectionInfo getConnectionInfo() {
        String url = extractBaseUrl(request.getRequestURL().toString());
        if (url == null) {
            LOG.error("Invalid URL: %s", request.getRequestURL());
            throw badRequest("Invalid URL");
        }
        // Lower-casing with Locale.ROOT makes the lookup key independent of the server's default
        // locale and of the letter case the client used.
        final String baseUrl = url.toLowerCase(Locale.ROOT);
        ConnectionInfo connectionInfo = getLogic().connectionInfoService().getConnectionInfo(baseUrl);
        if (connectionInfo == null) {
            LOG.error("Connection info not found for URL: " + baseUrl);
            throw notFound("Connection info not found");
        }
        return connectionInfo;
    }

    private String extractBaseUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            int port = url.getPort();
            String portString = port != -1 && port != url.getDefaultPort() ? ":" + port : "";
            return url.getProtocol() + "://" + url.getHost() + portString;
        } catch (Exception e) {
            LOG.error("Exception while extracting base url", e);
            return null;
        }
    }
}
