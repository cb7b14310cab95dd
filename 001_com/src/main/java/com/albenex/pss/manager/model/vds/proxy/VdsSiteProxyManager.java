/*
 * Relays HTTP requests that arrive in batches from VdsClient to the local private endpoint, and
 * streams all their responses back over one shared outgoing body. performProxyRequests creates,
 * feeds or aborts VdsSiteProxyRequest objects held in the requests map by id. Each request calls
 * pushResponseData, which frames status, headers, body and end-of-response as packets with an
 * 8-byte header on responseContent. At most one body is uploaded at a time through
 * client.sendHttpProxyResponseData, and idle timers close it so the next push opens a fresh one.
 * setupWebSession separately builds an authenticated web session for a passthrough user or the
 * system admin.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.proxy.VdsProxyHttpData.VdsProxyRequestData;
import com.albenex.pss.manager.webclient.VdsWebClient;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.util.AsyncRequestContent;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.thread.Scheduler;

public class VdsSiteProxyManager {
    private static final Log LOG = Log.makeLog();
    
    /**
     * In normal mode an open, uploading body is closed after this many milliseconds without a
     * push, because every push cancels and reschedules the close; it is an idle timeout, not a
     * limit on total time.
     */
    private static final int MAX_IDLE_TIME_MSECS = 25_000;
    /**
     * In rapid mode the body is closed 200 ms after its upload starts, or at once when a response
     * has ended and no request has started.
     */
    private static final int MAX_RAPID_IDLE_TIME_MSECS = 200;

    private final VdsClient client;
    /**
     * Live requests keyed by the id from the incoming data; an entry is added when a request with
     * a method arrives and removed when its end-of-response packet is pushed.
     */
    private final ConcurrentHashMap<Integer, VdsSiteProxyRequest> requests = new ConcurrentHashMap<>();
    /**
     * Session cookies for sessionless API-key requests, keyed by the API key and shared by all
     * requests of this manager; at most 10 entries, each dropped after a minute without access.
     */
    private final Cache<String, HttpCookie> sessionCookieCache = CacheBuilder.newBuilder().maximumSize(10).expireAfterAccess(Duration.ofMinutes(1)).build();
    private ExecutorService responseExecutor = ThreadUtil.newSingleThreadExecutor("vds-proxy", 0);
    private boolean rapidResponseMode;
    /**
     * responseContent is the body that accepts new packets and sendingContent is the one being
     * uploaded; when both hold the same object the upload is live, and a null sendingContent means
     * no upload is running.
     */
    private AsyncRequestContent responseContent, sendingContent;
    /**
     * The single pending idle-close task; rescheduling cancels the previous one.
     */
    private Scheduler.Task responseCloser;

    public synchronized void setRapidResponseMode(boolean rapidResponseMode) {
        this.rapidResponseMode = rapidResponseMode;
    }

    public VdsSiteProxyManager(VdsClient client) {
        this.client = client;
    }
    
    public Logic getLogic() {
        return client.getLogic();
    }
    
    public HttpClient getHttpClient() {
        return client.getLocalProxyHttpClient();
    }
    
    public void abortAllRequests() {
        // Iterates over a copy, because an abort can end in an end-of-response push that removes
        // the request from the map during the loop.
        for (VdsSiteProxyRequest req : new ArrayList<>(requests.values())) {
            req.abort();
        }
    }
    
    public void shutdown() {
        if (responseExecutor != null) {
            responseExecutor.shutdownNow();
            responseExecutor = null;
        }
    }

    /**
     * Each entry either starts a new request (method present) or refers to an existing one by id,
     * and unknown ids are ignored. On a found request, abort takes precedence over data and eof in
     * the same entry, and data chunks are Base64-decoded and fed in order before eof closes the
     * request body.
     */
    public void performProxyRequests(VdsProxyHttpData httpData) {
        if (httpData.requests == null) {
            return;
        }
        
        for (VdsProxyRequestData reqData : httpData.requests) {
            VdsSiteProxyRequest req;
            if (reqData.method != null) {
                req = new VdsSiteProxyRequest(this, reqData, sessionCookieCache);
                // Registered before start, since a start failure pushes a 500 with end-of-response
                // that removes this id; registering afterwards would leave the failed request in
                // the map.
                requests.put(req.id, req);
                req.start();
            } else {
                req = requests.get(reqData.id);
            }

            // A new request also falls through here, so its first body chunks and eof can come in
            // the same entry as its method.
            if (req != null) {
                if (reqData.abort != null) {
                    req.abort();
                } else {
                    if (reqData.data != null) {
                        reqData.data.forEach(d -> req.inputData(Base64.getDecoder().decode(d)));
                    }
                    if (reqData.eof != null) {
                        req.inputEof();
                    }
                }
            }
        }
    }

    public URI makeUri(VdsProxyRequestData reqData) throws IOException, URISyntaxException {
        int port = client.getLogic().getWebServerController().getPrivateEndpointListenPort();
        if (port <= 0) {
            throw new IOException("Tunnel listen port not ready");
        }
        return URI.create(String.format("http://127.0.0.1:%s%s%s%s", port, URIUtil.encodePath(reqData.path), StringUtil.isBlank(reqData.query) ? "" : "?", StringUtil.isBlank(reqData.query) ? "" : reqData.query));
    }

    // Packet flags: 0 = data, 1 = status, 2 = headers, 4 = end of response
    public synchronized void pushResponseData(int requestId, Integer status, String headers, ByteBuffer data, Callback callback, boolean eof, AtomicInteger seqGenerator) {
        // A body closed earlier leaves the field null, so the next push opens a new one; one
        // call's packets are then appended in a fixed order: status, headers, data,
        // end-of-response.
        if (responseContent == null) {
            responseContent = new AsyncRequestContent();
        }

        if (status != null) {
            // The status travels as a 4-byte big-endian int; for example, 200 becomes the bytes 00
            // 00 00 C8.
            ByteBuffer statusBuffer = ByteBuffer.allocate(4);
            statusBuffer.order(ByteOrder.BIG_ENDIAN);
            statusBuffer.putInt(status);
            statusBuffer.flip();
            pushResponsePacket(requestId, (byte) 1, statusBuffer, null, seqGenerator);
        }

        if (headers != null) {
            ByteBuffer statusBuffer = ByteBuffer.wrap(headers.getBytes(StandardCharsets.UTF_8));
            // The callback rides on the headers packet only when no data follows, so the caller is
            // notified once, by the last packet that carries its content.
            pushResponsePacket(requestId, (byte) 2, statusBuffer, data == null ? callback : null, seqGenerator);
        }

        if (data != null) {
            pushResponsePackets(requestId, (byte) 0, data, callback, seqGenerator);
        }

        if (eof) {
            // End-of-response is a packet with flag 4 and no payload; after it the id is dropped
            // from the requests map.
            pushResponsePackets(requestId, (byte) 4, null, null, seqGenerator);
            requests.remove(requestId);
        }

        // Captured so that the scheduled task judges the body these packets went into, even if
        // that body has since been closed and replaced.
        AsyncRequestContent thisResponseContent = responseContent;
        HttpClient httpClient = getHttpClient();
        if (httpClient != null) {
            // Runs at once on the client's scheduler under this monitor. If this body is already
            // uploading, normal mode pushes the idle close back, and rapid mode closes it now when
            // this call ended a response and no request has started. Otherwise an upload is
            // started.
            httpClient.getScheduler().schedule(() -> {
                synchronized (this) {
                    if (isUnclosedWithSendInProgress(thisResponseContent)) {
                        if (!rapidResponseMode) {
                            scheduleResponseContentClose(thisResponseContent, MAX_IDLE_TIME_MSECS);
                        } else {
                            if (eof && requests.values().stream().noneMatch(VdsSiteProxyRequest::hasStarted)) {
                                closeResponseContentIfOpen(thisResponseContent);
                            }
                        }
                    } else {
                        startSendingResponseContentIfRequired();
                    }
                }
            }, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Starts an upload only when a body exists and none is in flight. The worker first arms the
     * close, or closes at once in rapid mode with no started request. It then waits for the
     * upload, clears sendingContent and tries again, so a body opened during the previous upload
     * is sent next.
     */
    private void startSendingResponseContentIfRequired() {
        if (responseContent != null && sendingContent == null) {
            sendingContent = responseContent;
            AsyncRequestContent thisResponseContent = responseContent;
            VdsWebClient.FutureVdsResponse responseResult = client.sendHttpProxyResponseData(sendingContent);
            responseExecutor.submit(() -> {
                synchronized (this) {
                    if (rapidResponseMode && requests.values().stream().noneMatch(VdsSiteProxyRequest::hasStarted)) {
                        closeResponseContentIfOpen(thisResponseContent);
                    } else {
                        scheduleResponseContentClose(thisResponseContent, rapidResponseMode ? MAX_RAPID_IDLE_TIME_MSECS : MAX_IDLE_TIME_MSECS);
                    }
                }

                // Waited on outside the monitor, so pushes and closes can go on while the upload
                // runs.
                responseResult.get();
                synchronized (this) {
                    sendingContent = null;
                    startSendingResponseContentIfRequired();
                }
            });
        }
    }

    private boolean isUnclosedWithSendInProgress(AsyncRequestContent contentProvider) {
        // Holds only for the body that is both current and uploading; after a close nulls
        // responseContent, or a newer body takes its place, stale tasks for the old body do
        // nothing.
        return contentProvider == responseContent && contentProvider == sendingContent;
    }

    /**
     * Replaces any pending close with one maxWaitTime milliseconds out, and does nothing if this
     * body is no longer the live uploading one.
     */
    private void scheduleResponseContentClose(AsyncRequestContent thisResponse, int maxWaitTime) {
        if (isUnclosedWithSendInProgress(thisResponse)) {
            if (responseCloser != null) {
                responseCloser.cancel();
            }
            HttpClient httpClient = getHttpClient();
            if (httpClient != null) {
                responseCloser = httpClient.getScheduler().schedule(() -> closeResponseContentIfOpen(thisResponse), maxWaitTime, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Closing ends the upload's request body; nulling responseContent makes the next push open a
     * fresh body, which is uploaded once the current upload returns.
     */
    private synchronized void closeResponseContentIfOpen(AsyncRequestContent response) {
        if (isUnclosedWithSendInProgress(response)) {
            if (!rapidResponseMode) {
                LOG.info("proxy responder idle - closing");
            }
            responseContent.close();
            responseContent = null;
            if (responseCloser != null) {
                responseCloser.cancel();
            }
            responseCloser = null;
        }
    }

    /**
     * Splits payloads over 65535 bytes into 0xffff-byte packets that share the buffer; for
     * example, 150000 bytes become two packets of 65535 bytes and a last one of 18930. Only the
     * last packet keeps the end flag (4) and the caller's callback.
     */
    private void pushResponsePackets(int requestId, byte flags, ByteBuffer data, Callback callback, AtomicInteger seqGenerator) {
        while (data != null && data.remaining() > 0xffff) {
            int limit = data.position() + 0xffff;
            // The duplicate shares the bytes but has its own position and limit, and advancing
            // data's position marks the chunk as taken.
            ByteBuffer nextChunk = data.duplicate();
            nextChunk.limit(limit);
            data.position(limit);

            pushResponsePacket(requestId, (byte) (flags & ~4), nextChunk, null, seqGenerator);
        }

        pushResponsePacket(requestId, flags, data, callback, seqGenerator);
    }

    private void pushResponsePacket(int requestId, byte flags, ByteBuffer data, Callback callback, AtomicInteger seqGenerator) {
        assert data == null || data.remaining() < 0x10000;

        // Header layout, big-endian: a 2-byte payload length, a 1-byte sequence number (the
        // counter's low 8 bits, so it wraps every 256 packets), a 1-byte flags field and a 4-byte
        // request id.
        ByteBuffer header = ByteBuffer.allocate(8);
        header.order(ByteOrder.BIG_ENDIAN);

        header.putShort(data == null ? 0 : (short) data.remaining());
        header.put((byte) seqGenerator.getAndIncrement());
        header.put(flags);
        header.putInt(requestId);
        header.flip();

        // Success is passed straight to the caller, while a failure is logged and reported to the
        // caller as a generic Error.
        Callback mycb = new Callback() {
            @Override
            public void succeeded() {
                if (callback != null) {
                    callback.succeeded();
                }
            }

            @Override
            public void failed(Throwable x) {
                LOG.error(x, "Error sending response (request %s)", requestId);
                if (callback != null) {
                    callback.failed(new Error("Response data lost"));
                }
            }
        };

        // With a payload, the header gets a no-op callback and the caller hears back once the
        // payload is consumed; without one, the header carries the callback.
        responseContent.offer(header, data == null ? mycb : Callback.NOOP);
        if (data != null) {
            responseContent.offer(data, mycb);
        }
    }
    
    /**
     * Returns null when no audit session user can be made, when neither mode is requested, or when
     * no user results. Passthrough mode looks up the PSS user by the audit user's name, and
     * sysAdmin mode is the fallback when that lookup fails or was not asked for. The login is
     * audited before the session is created.
     */
    public List<String> setupWebSession(WebSessionSetupRequest req) {
        Logic logic = client.getLogic();
        AuditSession auditSession = logic.getAuditSession(req.auditUser, null, true);
        if (auditSession == null || auditSession.user == null) {
            LOG.info("Could not create audit user for passthrough CVM web session");
            return null;
        }
        
        PssSubject subject = null;
        PssUserOrGroup pssUser = null;
        
        if (!req.passthroughUser && !req.sysAdmin) {
            LOG.info("No passthrough user mode selected %s", auditSession);
            return null;
        }
        if (req.passthroughUser) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                pssUser = ctxt.db.pssUsers.findUserByNameInitialized(auditSession.user.getUserName(), true);
                if (pssUser == null) {
                    LOG.info("Could not find PSS user %s for passthrough CVM web session", auditSession.user.getUserName());
                }
            }
        }
        
        if (pssUser == null && req.sysAdmin) {
            subject = PssSubject.ADMIN_USER;
        }

        if (pssUser == null && subject == null) {
            return null;
        }
        
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.LOGIN_CENTRAL_MANAGER_AUTO);
        return CollectionUtil.singletonListOrNull(client.getLogic().getWebServerController()
                .createAuthenticatedSession_getCookieHeader(auditSession.user,
                        pssUser != null ? new PssLoggedInUser(logic, pssUser, true) : null,
                        subject,
                        req.urlPrefix));         
    }
}
