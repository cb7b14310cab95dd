/*
 * Carries out one relayed HTTP request against the local endpoint and reports its response through
 * VdsSiteProxyManager.pushResponseData, with its own packet sequence counter. start builds the
 * Jetty request from the incoming method, path, headers and optional streamed body, may attach an
 * authenticated session cookie, and sends it with RequestListener. inputData and inputEof feed and
 * close the body as later batches arrive, and abort cancels the request. RequestListener turns
 * status, headers, content and completion into packets and tracks the remaining body length.
 * End-of-response is pushed by whichever stage sees the body finish, or else by onComplete.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.vds.PssSessionManager;
import com.albenex.pss.manager.model.vds.proxy.VdsProxyHttpData.VdsProxyHeaderData;
import com.albenex.pss.manager.model.vds.proxy.VdsProxyHttpData.VdsProxyRequestData;
import com.albenex.pss.manager.util.AsyncRequestContentWithContentLength;
import com.albenex.pss.util.Log;
import com.google.common.cache.Cache;

import jakarta.servlet.http.Cookie;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.AsyncRequestContent;
import org.eclipse.jetty.http.CookieCompliance;
import org.eclipse.jetty.http.CookieParser;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.Callback;

public class VdsSiteProxyRequest {

    private static final Log LOG = Log.makeLog();

    public final int id;

    /**
     * Its low byte numbers every packet this request pushes, in order.
     */
    private AtomicInteger seqGenerator = new AtomicInteger();
    private VdsSiteProxyManager proxyManager;
    private VdsProxyRequestData reqData;
    private Request req;
    private HttpCookie newSessionCookie;
    private AsyncRequestContent inputStream;

    private final Cache<String, HttpCookie> sessionCookieCache;
    /**
     * Set when the response begins; the manager's rapid mode closes the upload early only while no
     * request has reached this point.
     */
    private boolean started;
    
    public boolean hasStarted() {
        return started;
    }
    
    public VdsSiteProxyRequest(VdsSiteProxyManager proxyManager, VdsProxyRequestData reqData, Cache<String, HttpCookie> sessionCookieCache) {
        this.id = reqData.id;
        this.proxyManager = proxyManager;
        this.reqData = reqData;
        this.sessionCookieCache = sessionCookieCache;
    }

    public void start() {
        HttpClient client = proxyManager.getHttpClient();

        try {
            URI uri = proxyManager.makeUri(reqData);
            ensureFIPSOutboundProxyNotUsed(client, uri.getHost(), uri.getPort());

            LOG.info("performProxyRequest (%s) %s %s", id, reqData.method, uri);

            req = client.newRequest(uri);
            req.method(reqData.method);
            // Drops Jetty's default Accept-Encoding and User-Agent before copying the relayed
            // headers, so only values from the relayed headers are sent for them.
            req.headers(headers -> {
                headers.remove(HttpHeader.ACCEPT_ENCODING);
                headers.remove(HttpHeader.USER_AGENT);
                if (reqData.headers != null) {
                    for (VdsProxyHeaderData hdr : reqData.headers) {
                        headers.add(hdr.name, hdr.value);
                    }
                }
                // Marks the request as coming through the local proxy
                headers.add("X-PSS-Proxy", AuditSession.LOCAL_PROXY_SECRET_VALUE);
            });
            // Redirect responses are passed back to the caller rather than followed here.
            req.followRedirects(false);
            // Any non-zero length gets a body that is streamed as inputData arrives and sent with
            // that length; zero means no body, and inputData and inputEof then do nothing.
            if (reqData.reqBodyLen != 0) {
                req.body(inputStream = new AsyncRequestContentWithContentLength(reqData.reqBodyLen));
            }

            // Only requests that carry an API key get a session cookie injected.
            if (reqData.cvmApiKey != null) {
                sessionCookieHandler();
            }

            req.timeout(5, TimeUnit.MINUTES);
            req.send(new RequestListener());
        } catch (Throwable t) {
            LOG.error(t, "Error initiating proxy request %s %s", reqData.method, reqData.path);
            proxyManager.pushResponseData(id, 500, null, null, null, true, seqGenerator);
        }
    }

    /**
     * For every configured proxy that does not already exclude host:port, replaces its whole
     * exclusion list with that one address, so requests to the local endpoint bypass it.
     */
    private void ensureFIPSOutboundProxyNotUsed(HttpClient client, String host, int port) {
        // Exclude the local target (host and port) from every configured proxy
        String exclusion = host + ":" + port;
        client.getProxyConfiguration().getProxies().forEach(proxy -> {
            if (!proxy.getExcludedAddresses().contains(exclusion)) {
                proxy.getExcludedAddresses().clear();
                proxy.getExcludedAddresses().add(exclusion);
            }
        });
    }

    public void inputData(byte[] data) {
        if (inputStream != null) {
            inputStream.offer(ByteBuffer.wrap(data));
        }
    }

    public void abort() {
        // The failure reaches RequestListener.onComplete, which pushes end-of-response unless the
        // body had already finished.
        req.abort(new Error("CVM aborted"));
    }

    public void inputEof() {
        if (inputStream != null) {
            // Ends the streamed body; nulling the field makes later data and a repeated eof do
            // nothing.
            inputStream.close();
            inputStream = null;
        }
    }

    /**
     * Sessionless requests reuse a cookie cached per API key, making and caching a new one when it
     * is missing or no longer valid. Other requests keep a valid session cookie from the relayed
     * headers, and otherwise get a new session whose cookie is sent upstream and also returned to
     * the caller by onHeaders.
     */
    private void sessionCookieHandler() {
        PssSessionManager sessionManager = proxyManager.getLogic().getWebServerController().getSessionManager();
        if (reqData.isSessionless) {
            HttpCookie tmpSessionCookie = sessionCookieCache.getIfPresent(reqData.cvmApiKey.key);
            if (tmpSessionCookie == null || !VdsCvmSiteCookieManager.isSessionCookieValid(sessionManager, tmpSessionCookie.getValue())) {
                tmpSessionCookie = proxyManager.getLogic().getWebServerController().createAuthenticatedSession_getCookie(
                        proxyManager.getLogic().getAuditEntryUser(reqData.cvmApiKey.auditUserMetadata),
                        reqData.cvmApiKey,
                        reqData.isSessionless);
                sessionCookieCache.put(reqData.cvmApiKey.key, tmpSessionCookie);
            }
            HttpCookie finalTmpSessionCookie = tmpSessionCookie;
            req.headers(headers -> headers.add(HttpHeader.COOKIE,
                    finalTmpSessionCookie.getName() + "=" + finalTmpSessionCookie.getValue()));
        } else {
            Cookie sessionCookieFromHeaders = getSessionCookieFromHeader();
            // Check if the current session cookie is valid. If valid, continue using it.
            if (!VdsCvmSiteCookieManager.isSessionCookieValid(sessionManager, sessionCookieFromHeaders)) {
                // If not valid, remove the cookie and create a new one.
                if (sessionCookieFromHeaders != null) {
                    // Removes every Cookie header, not only the session cookie.
                    removeSessionCookie();
                }
                newSessionCookie = (proxyManager.getLogic().getWebServerController().createAuthenticatedSession_getCookie(
                        proxyManager.getLogic().getAuditEntryUser(reqData.cvmApiKey.auditUserMetadata),
                        reqData.cvmApiKey,
                        reqData.isSessionless));
                req.headers(headers -> headers.add(HttpHeader.COOKIE,
                        newSessionCookie.getName() + "=" + newSessionCookie.getValue()));
            }
        }
    }

    /**
     * Parses each Cookie header in turn under RFC 6265 and returns the first cookie whose name
     * matches the session cookie name, ignoring case, or null when none does.
     */
    private Cookie getSessionCookieFromHeader() {
        Cookie currentCookie = null;
        List<HttpField> tmpHttpFields = new ArrayList<>(req.getHeaders().getFields(HttpHeader.COOKIE));
        AtomicReference<Cookie> cookieRef = new AtomicReference<>();
        CookieParser parser = CookieParser.newParser(
                (name, value, version, domain, path, comment) -> {
                    if (SessionHandler.getSessionCookieName(null).equalsIgnoreCase(name)) {
                        Cookie cookie = new Cookie(name, value);
                        if (domain != null) {
                            cookie.setDomain(domain); // Explicitly copy source state of cookie
                        }
                        cookie.setPath(path);
                        cookieRef.set(cookie);
                    }
                },
                CookieCompliance.RFC6265,
                null);
        for (HttpField httpField : tmpHttpFields) {
            parser.parseField(httpField.getValue());
            if (cookieRef.get() != null) {
                currentCookie = cookieRef.get();
                break;
            }
        }
        return currentCookie;
    }

    private void removeSessionCookie() {
            req.headers(headers -> headers.remove(HttpHeader.COOKIE));
    }

    private class RequestListener extends Response.Listener.Adapter {
        /**
         * -1 means the length is unknown (chunked or unparsable); otherwise it is the number of
         * body bytes still expected.
         */
        long responseRemaining = -1;

        @Override
        public void onBegin(Response response) {
            started = true;
            proxyManager.pushResponseData(id, response.getStatus(), null, null, null, false, seqGenerator);
        }

        @Override
        public boolean onHeader(Response response, HttpField field) {
            // Returning false stops Jetty from handling the field itself, including storing it in
            // the client's cookie store, so it is added to the response headers by hand to still
            // reach the caller.
            if ("Set-Cookie".equals(field.getName()) || "Set-Cookie2".equals(field.getName())) {
                if (response instanceof HttpResponse) {
                    ((HttpResponse) response).headers(h -> h.add(field));
                }
                return false;
            }

            return super.onHeader(response, field);
        }

        @Override
        public void onHeaders(Response response) {
            // For example, Content-Length 1234 gives 1234, a response without Content-Length or
            // Transfer-Encoding gives 0 (empty body), and a chunked one gives -1.
            responseRemaining = getBodyLength(response.getHeaders());

            boolean eof;
            StringBuilder sb = new StringBuilder();
            response.getHeaders().forEach(f -> {
                sb.append(f.getName());
                sb.append(':');
                sb.append(f.getValue());
                sb.append('\n');
            });
            // Appended so the caller adopts the session created in sessionCookieHandler.
            if (newSessionCookie != null) {
                sb.append("Set-Cookie");
                sb.append(':');
                sb.append(newSessionCookie.getRFC6265SetCookie());
                sb.append('\n');
            }
            // End-of-response here only for a body known to be empty.
            eof = responseRemaining == 0;
            proxyManager.pushResponseData(id, null, sb.toString(), null, null, eof, seqGenerator);
            if (eof) {
                LOG.trace("Request %s: result %s (no content)", id, response.getStatus());
            }
        }

        private long getBodyLength(HttpFields headers) {
            long len;
            try {
                len = headers.getLongField(HttpHeader.CONTENT_LENGTH.asString());
                if (len == -1 && !headers.contains(HttpHeader.TRANSFER_ENCODING)) {
                    len = 0;
                }
            } catch (Throwable t) {
                len = -1;
            }
            return len;
        }

        @Override
        public void onContent(Response response, ByteBuffer content, Callback callback) {
            boolean eof = false;
            if (responseRemaining != -1) {
                // For example, with 1000 bytes expected, a 400-byte chunk leaves 600, and a
                // 600-byte chunk then reaches 0 and sends eof with that chunk; clamping keeps
                // extra bytes from going negative.
                responseRemaining = Math.max(0, responseRemaining - content.remaining());
                eof = responseRemaining == 0;
            }

            // Jetty's callback is handed on, so the next chunk is delivered only after this one
            // has been taken by the upload.
            proxyManager.pushResponseData(id, null, null, content, callback, eof, seqGenerator);
            if (eof) {
                LOG.trace("Request %s: result %s (by len)", id, response.getStatus());
            }
        }

        @Override
        public void onComplete(Result result) {
            if (result.getResponseFailure() != null) {
                LOG.error(result.getResponseFailure(), "Request %s: response failure", id);
            } else if (result.getRequestFailure() != null) {
                LOG.error(result.getRequestFailure(), "Request %s: request failure", id);
            } else if (result.getFailure() != null) {
                LOG.error(result.getFailure(), "Request %s: failure", id);
            } else if (result.getResponse() != null && responseRemaining != 0) {
                LOG.trace("Request %s: result %s", id, result.getResponse().getStatus());
            } else if (result.getResponse() != null) {
                LOG.trace("Request %s: onComplete", id);
            } else {
                LOG.info("Request %s: dunno what happened", id);
            }
            // Pushed here when no earlier stage sent it: unknown length, a body cut short, or a
            // failure before the body finished.
            if (responseRemaining != 0) {
                proxyManager.pushResponseData(id, null, null, null, null, true, seqGenerator);
            }
        }
    }
}
