/*
 * Wraps one CXF WebClient bound to a base URL and reuses it for every request, replacing path,
 * query and content type in place before each call. Most request methods treat a status outside
 * 200–299 as a WebApplicationException; on any failure each logs a decoded error and rethrows.
 * installCookiesFromLastRequest turns response cookies into Cookie headers for later requests, and
 * makeCopy replays them on a new client. setApiKey stores Digest credentials, which enableAuth and
 * disableAuth then switch on and off.
 */
package com.albenex.pss.manager.logic.copyImports;

import com.albenex.pss.manager.webserver.api.GsonJsonProvider;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpCookies;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.ext.logging.LoggingInInterceptor;
import org.apache.cxf.ext.logging.LoggingOutInterceptor;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.eclipse.jetty.http.HttpCookie;

/**
 * This is an http client which is linked to the core web api of the PSS, for
 * remote access etc. Login credentials can be restored using {@link
 * HttpCookies}.
 */

public class WebApiClient implements Closeable {

    private static final Log LOG = Log.makeLog();

    private String url;
    private boolean quiet;
    private WebClient client;
    private AuthorizationPolicy auth;
    /**
     * Null until setApiKey runs, so setApiKey must precede enableAuth and disableAuth.
     */
    private HTTPConduit httpConduit;
    /**
     * Records each installed cookie so makeCopy can replay them; the live copies are the headers
     * already on the client.
     */
    private List<HttpCookie> cookies = new ArrayList<>();

    public WebApiClient(String url, boolean quiet) {
        this.url = url;
        this.quiet = quiet;
        // The underlying client exists as soon as the constructor returns.
        setupClientConnection();
    }

    @Override
    public void close() {
        this.client.close();
    }

    /**
     * @return a new connection with the same URL, but with the same login cookie,
     */
    public WebApiClient makeCopy() {
        // The copy gets the same base URL and quiet flag but no auth policy; only cookie headers
        // carry over.
        WebApiClient copy = new WebApiClient(url, quiet);
        for (HttpCookie c : cookies) {
            // A version 0 cookie is sent bare; otherwise a prefix is added, so version 1 gives
            // "$Version=1;" before the cookie text.
            copy.client.header(HttpHeaders.COOKIE, ((c.getVersion() == 0) ? "" : "$Version=" + c.getVersion() + ";") + c.asString());
        }
        return copy;
    }

    public void setApiKey(String apiKey, String apiSecret) {
        auth = new AuthorizationPolicy();
        auth.setUserName(apiKey);
        auth.setPassword(apiSecret);
        auth.setAuthorizationType("Digest");
        // Storing the policy does not apply it; the conduit is kept so enableAuth and disableAuth
        // can attach or detach it later.
        httpConduit = WebClient.getConfig(client).getHttpConduit();
    }

    public void enableAuth() {
        httpConduit.setAuthorization(auth);
    }

    public void disableAuth() {
        httpConduit.setAuthorization(null);
    }

    /**
     * Set up an actual connection to the server.
     */
    private void setupClientConnection() {
        List<Object> providers = new ArrayList<>();
        providers.add(new GsonJsonProvider());
        this.client = WebClient.create(url, providers);
        // JSON is the default both for request bodies and for accepted responses; getXml and
        // setClientType change these per call.
        this.client.type(MediaType.APPLICATION_JSON_TYPE);
        this.client.accept(MediaType.APPLICATION_JSON_TYPE);
        // 120000 ms, so a request waits up to two minutes for a response.
        long timeout = 120000L;
        WebClient.getConfig(client).getHttpConduit().getClient().setReceiveTimeout(timeout);
        if (!this.quiet) {
            LOG.info("Enabling verbose logging for all requests/responses");
            WebClient.getConfig(this.client).getInInterceptors().add(new LoggingInInterceptor());
            WebClient.getConfig(this.client).getOutInterceptors().add(new LoggingOutInterceptor());
        }
    }

    public void installCookiesFromLastRequest() {
        // Reads cookies from the response to the most recent call; each becomes an added Cookie
        // header, so calling this twice for the same response adds duplicates to both the headers
        // and the list.
        Map<String, HttpCookie> newCookies = HttpCookies.getCookies(client.getResponse());
        if (newCookies != null) {
            for (HttpCookie cookie : newCookies.values()) {
                LOG.trace("Installing cookie %s", cookie);
                client.header(HttpHeaders.COOKIE, ((cookie.getVersion() == 0) ? "" : "$Version=" + cookie.getVersion() + ";") + cookie.asString());
                cookies.add(cookie);
            }
        }
    }

    /**
     * read a file from the server, returning an Input stream to read the file
     */
    public InputStream readFile(String path) throws Throwable {
        try {
            client.replacePath(path);
            // Clears any query left on the shared client by an earlier get that took one.
            client.replaceQuery("");
            Response r = client.get(Response.class);
            // The status is checked here because asking for a raw Response gives back error
            // responses instead of failing on them.
            if ((r.getStatus() < 200 || r.getStatus() > 299)) {
                throw new WebApplicationException(r);
            }
            Object entity = r.getEntity();
            // Only a streamed entity is accepted; anything else fails with a plain Exception.
            if (entity instanceof InputStream) {
                return (InputStream) entity;
            } else {
                throw new Exception("Failed to get input stream");
            }
        } catch (Throwable t) {
            // The same throwable is rethrown after logging, so callers see the original error.
            LOG.error("GET %s error: %s", path, decodeError(t));
            throw t;
        }
    }

    public byte[] getXml(String path) throws Throwable {
        // The accept header is switched to XML for this one call; the finally block restores JSON
        // even when the request fails, so later calls still ask for JSON.
        client.replaceHeader(HttpHeaders.ACCEPT, "application/xml");
        try {
            return get(path, byte[].class);
        } finally {
            client.replaceHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);
        }
    }

    /**
     * No explicit status check here; any error the client call throws is logged and rethrown.
     */
    public <T> T get(String path, Class<T> responseClass) throws Throwable {
        try {
            client.replacePath(path);
            client.replaceQuery("");
            return client.get(responseClass);
        } catch (Throwable t) {
            LOG.error("GET %s error: %s", path, decodeError(t));
            throw t;
        }
    }

    public <T> T get(String path, GenericType<T> responseClass) throws Throwable {
        try {
            client.replacePath(path);
            client.replaceQuery("");
            return client.get(responseClass);
        } catch (Throwable t) {
            LOG.error("GET %s error: %s", path, decodeError(t));
            throw t;
        }
    }

    public <T> T get(String path, String query, Class<T> responseClass) throws Throwable {
        try {
            client.replacePath(path);
            // The query is set exactly as given, e.g. "a=1&b=2", replacing any earlier one.
            client.replaceQuery(query);
            return client.get(responseClass);
        } catch (Throwable t) {
            LOG.error("GET %s?%s error: %s", path, query, decodeError(t));
            throw t;
        }
    }

    public void post(String path, Object body) throws Throwable {
        try {
            // The content type must be chosen before sending, since it is shared state left over
            // from the previous request.
            setClientType(body);
            client.replacePath(path);
            client.replaceQuery("");
            client.post(body);
            // A non-2xx status, e.g. 404, becomes a WebApplicationException carrying that
            // response, which decodeError can then describe.
            if ((client.getResponse().getStatus() < 200 || client.getResponse().getStatus() > 299)) {
                throw new WebApplicationException(client.getResponse());
            }
            LOG.trace("POST gets response %s", client.getResponse().getStatus());
        } catch (Throwable t) {
            LOG.error("POST %s error: %s", path, decodeError(t));
            throw t;
        }
    }

    public <T> T post(String path, Object body, Class<T> responseClass) throws Throwable {
        try {
            setClientType(body);
            client.replacePath(path);
            client.replaceQuery("");
            T result = client.post(body, responseClass);
            if ((client.getResponse().getStatus() < 200 || client.getResponse().getStatus() > 299)) {
                throw new WebApplicationException(client.getResponse());
            }
            LOG.trace("POST gets response %s", client.getResponse().getStatus());
            return result;
        } catch (Throwable t) {
            LOG.error("POST %s error: %s", path, decodeError(t));
            throw t;
        }
    }

    public void delete(String path) throws Throwable {
        try {
            // Passing null resets the type to JSON, as a delete sends no body.
            setClientType(null);
            client.replacePath(path);
            client.replaceQuery("");
            client.delete();
            if ((client.getResponse().getStatus() < 200 || client.getResponse().getStatus() > 299)) {
                throw new WebApplicationException(client.getResponse());
            }
            LOG.trace("DELETE gets response %s", client.getResponse().getStatus());
        } catch (Throwable t) {
            LOG.error("DELETE %s error: %s", path, decodeError(t));
            throw t;
        }
    }

    protected void put(String path, Object body) throws Throwable {
        try {
            setClientType(body);
            client.replacePath(path);
            client.replaceQuery("");
            client.put(body);
            if ((client.getResponse().getStatus() < 200 || client.getResponse().getStatus() > 299)) {
                throw new WebApplicationException(client.getResponse());
            }
            LOG.trace("PUT gets response %s", client.getResponse().getStatus());
        } catch (Throwable t) {
            LOG.error("PUT %s error: %s", path, decodeError(t));
            throw t;
        }
    }

    private void setClientType(Object body) {
        // Only File bodies are sent raw: "report.XML" lowercases to end in ".xml" and is sent as
        // application/xml, "data.bin" as application/octet-stream; any other body, strings
        // included, is sent as JSON.
        if (body instanceof File) {
            if (((File) body).getName().toLowerCase().endsWith(".xml")) {
                client.type("application/xml");
            } else {
                client.type("application/octet-stream");
            }
        } else {
            client.type(MediaType.APPLICATION_JSON_TYPE);
        }
    }

    /**
     * For a WebApplicationException, builds multi-line text of the exception class, the message if
     * non-empty, then status, content type and body text; other throwables fall back to toString.
     */
    private String decodeError(Throwable e) {
        if (e instanceof WebApplicationException) {
            WebApplicationException wae = (WebApplicationException) e;
            StringBuilder message = new StringBuilder();
            message.append("\n");
            message.append(e.getClass());
            message.append("\n");
            if (wae.getMessage() != null && !"".equals(wae.getMessage())) {
                message.append(wae.getMessage());
                message.append("\n");
            }
            Response response = wae.getResponse();
            if (response != null) {
                message.append("Status: " + response.getStatus());
                message.append("\n");
                message.append("Content-type: " + response.getMediaType());
                message.append("\n");
                try {
                    if (response.hasEntity()) {
                        // Reading the body as a String consumes it; a failure here is recorded in
                        // the text instead of hiding the original error.
                        String entity = response.readEntity(String.class);
                        message.append(entity);
                    }
                    message.append("\n");
                } catch (Throwable x) {
                    message.append("Cannot decode: " + x.toString());
                }
            } else {
                message.append("No response");
            }
            return message.toString();
        } else {
            return e.toString();
        }
    }
}
