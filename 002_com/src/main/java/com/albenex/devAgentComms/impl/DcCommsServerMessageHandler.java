/*
 * Relays a client's messages between a MessageStream and local resources: it answers the hello
 * handshake, runs HTTP requests for the client through a Jetty-based client, and tunnels raw TCP
 * sockets to one configured target through a selector. Incoming request and socket messages are
 * routed by id through two synchronized maps, and each entry removes itself when it completes or
 * closes. Both directions use byte windows and acks. Upload data is acked back in batches once
 * Jetty consumes it, and downloaded or tunnelled data stops being sent once the client's unacked
 * bytes use up the window. Attached device ids are tracked so only changes reach the
 * AttachmentListener, and a disconnect aborts everything and reports every device as detached.
 */
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgentComms.impl.dto.AttachMsg;
import com.albenex.devAgentComms.impl.dto.HelloAckMsg;
import com.albenex.devAgentComms.impl.dto.HelloMsg;
import com.albenex.devAgentComms.impl.dto.HttpResponseMsg;
import com.albenex.devAgentComms.impl.dto.NewHttpRequestMsg;
import com.albenex.devAgentComms.impl.dto.SocketErrMsg;
import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.devAgentComms.impl.http.HttpClientContext;
import com.albenex.pss.discovery.util.HttpUtil;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.DeferredContentProvider;
import org.eclipse.jetty.client.util.DigestAuthentication;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Callback;

public class DcCommsServerMessageHandler implements MessageStreamListener {

    /**
     * Longest time, in seconds, that consumed upload bytes wait before being acked, if the
     * maxDelayAck threshold is not crossed first.
     */
    private final static int MAX_FLUSH_ACK_TIME_SECS = 15;

    /**
     * 6 * 3600 = 21600 seconds, the overall timeout for PUT requests and for requests that stream
     * their response.
     */
    private final static int VIDEO_UPLOAD_TIMEOUT_SECS = 6 * 3600;

    private ContextHttpClient httpClient;

    /**
     * One context shared by every request, so the digest credentials set by one request stay in
     * its auth store for later requests.
     */
    private HttpClientContext httpContext = new HttpClientContext();

    private DevAgentLogger LOG;

    private MessageStream stream;

    /**
     * Keyed by the client's request id, and read and changed from stream callbacks and from HTTP
     * completion callbacks.
     */
    private Map<Integer, SimpleRequest> requests = Collections.synchronizedMap(new HashMap<Integer, SimpleRequest>());

    /**
     * Keyed by the client's socket id. Entries are removed both by client messages and by tasks on
     * the selector.
     */
    private Map<Integer, TunnelledSocket> sockets = Collections.synchronizedMap(new HashMap<Integer, TunnelledSocket>());

    /**
     * Ids currently reported as attached. Set add/remove results are used so that only real
     * changes reach the listener.
     */
    private HashSet<String> attachedDevices = new HashSet<>();

    private AttachmentListener attachmentListener = new NullAttachmentListener();

    private DcCommsServerInfo serverInfo;

    /**
     * Stays null until a hello_ack has been sent. Once it is non-null, later server info changes
     * are pushed to the client straight away.
     */
    private DcCommsServerInfo sentServerInfo;

    private Runnable closeHandler;

    /**
     * Guards serverInfo and sentServerInfo, so that a hello and a server info update cannot
     * interleave their hello_acks.
     */
    private Object mutex = new Object();

    private ScheduledExecutorService executor;

    /**
     * Byte threshold for batching upload acks. It is taken from the client's hello, and zero is
     * replaced by 1.
     */
    private int maxDelayAck;

    private DcCommsSelector selector;

    private SocketAddress tunnelSocketTarget;

    private boolean tunnelSocketTargetIsProxy;

    /**
     * Advertised to the client as tunnelWindow in every hello_ack.
     */
    private int maxRxWindowSize;

    public DcCommsServerMessageHandler(ContextHttpClient httpClient, ScheduledExecutorService executor,
                                       MessageStream stream, DcCommsSelector tunnelSocketSelector,
                                       SocketAddress tunnelSocketTarget, boolean tunnelSocketTargetIsProxy,
                                       DevAgentLogger log, int maxRxWindowSize) {
        this.httpClient = httpClient;
        this.stream = stream;
        LOG = log;
        this.executor = executor;
        selector = tunnelSocketSelector;
        this.tunnelSocketTarget = tunnelSocketTarget;
        this.tunnelSocketTargetIsProxy = tunnelSocketTargetIsProxy;
        this.maxRxWindowSize = maxRxWindowSize;
    }

    public void setClosedListener(Runnable closeHandler) {
        this.closeHandler = closeHandler;
    }

    /**
     * Set the server info to be set to the client event, when it connects.
     * If the server becomes disconnected and reconnects again then the event sent on reconnection
     * will be updated to have the new server info set.
     */
    public void setDcCommsServerInfo(DcCommsServerInfo serverInfo) {
        // Before the first hello the new info is only stored, and handleHello picks it up. After a
        // hello, a change is also sent at once as an extra hello_ack, which carries no protocol
        // version or capability flags.
        synchronized (mutex) {
            if (hasServerInfoChanged(serverInfo)) {
                this.serverInfo = serverInfo;
                /*
                 * If we have already sent the server info and it has changed then send another event to user.
                 */
                if (sentServerInfo != null) {
                    sentServerInfo = serverInfo;
                    sendHelloAck(new HelloAckMsg(), sentServerInfo);
                }
            }
        }
    }

    public void setAttachmentListener(AttachmentListener listener) {
        // A null listener is swapped for a no-op one, so the attachment code never has to check
        // for null.
        attachmentListener = listener == null ? new NullAttachmentListener() : listener;
    }

    public void start() {
        // No messages are dispatched to this handler until it is registered here.
        stream.setListener(this);
    }

    @Override
    public void handleHello(MessageStream messageStream, HelloMsg msg) {
        // A hello starts a fresh session: outstanding HTTP requests are aborted and open tunnels
        // are closed before the ack is built.
        abortAllRequests();

        HelloAckMsg ackMsg = new HelloAckMsg();
        ackMsg.protocolVersion = msg.protocolVersion;
        ackMsg.helloSeq = msg.helloSeq;
        // capability flags advertised to the client
        int http = 24;
        // Capability bits start at the fixed base of 24. With a tunnel target, 1 is added, and 4
        // more when that target is a proxy, so a proxy target gives 24|1|4 = 29.
        if (tunnelSocketTarget != null) {
            http |= 1;
            if (tunnelSocketTargetIsProxy) {
                http |= 4;
            }
        }
        ackMsg.http = http;
        // A zero threshold would make every ack wait for the timer, so it becomes 1, which flushes
        // any consumed chunk at once.
        maxDelayAck = msg.maxDelayAck == 0 ? 1 : msg.maxDelayAck;

        synchronized (mutex) {
            // Marks the info as sent under the mutex, so a concurrent setDcCommsServerInfo either
            // sees it and sends an update or finishes before this ack.
            sentServerInfo = serverInfo;
            sendHelloAck(ackMsg, sentServerInfo);
        }
    }

    private void sendHelloAck(HelloAckMsg ackMsg, DcCommsServerInfo serverInfo) {
        // Without server info, the agent fields are left unset and only the window and whatever
        // the caller filled in are sent.
        if (serverInfo != null) {
            ackMsg.agentServer = serverInfo.agentServer;
            ackMsg.agentApiKey = serverInfo.agentApiKey;
            ackMsg.agentApiSecret = serverInfo.agentApiSecret;
            ackMsg.locationOpaque = serverInfo.locationOpaque;
        }

        ackMsg.tunnelWindow = maxRxWindowSize;

        stream.sendHelloAck(ackMsg);
    }

    @Override
    public void handleHelloAck(MessageStream messageStream, HelloAckMsg msg) {
        LOG.error("ignored hello_ack");
    }

    @Override
    public void handleNewHttpRequest(MessageStream messageStream, int requestId, NewHttpRequestMsg msg) {
        // Any failure here, such as an unparsable URI, is reported to the client as an
        // HttpResponseMsg whose error holds the exception message.
        try {
            updateAttachment(msg);
            SimpleRequest req = new SimpleRequest(requestId, msg);
            // The request is registered before it is sent, so payload, ack and abort messages can
            // find it, and so can its completion callback, which removes it.
            requests.put(requestId, req);
            req.start();
        } catch (Throwable t) {
            HttpResponseMsg response = new HttpResponseMsg();
            response.error = t.getMessage();
            stream.sendHttpResponse(requestId, response);
        }
    }

    @Override
    public void handleHttpResponse(MessageStream messageStream, int requestId, HttpResponseMsg msg) {
        LOG.error("ignored http_response");
    }

    @Override
    public void handleAttach(MessageStream messageStream, AttachMsg msg) {
        // Attachment changes carried in an attach message are applied, and any failure from the
        // listener is discarded.
        try {
            updateAttachment(msg);
        } catch (Throwable e) {
        }
    }

    @Override
    public void handleRequestPayload(MessageStream messageStream, int requestId, ByteBuffer data, boolean eof) {
        SimpleRequest req = requests.get(requestId);
        if (req != null) {
            req.handlePayload(data, eof);
        }
    }

    @Override
    public void handlePayloadAck(MessageStream messageStream, int requestId, int numBytes) {
        SimpleRequest req = requests.get(requestId);
        if (req != null) {
            req.handlePayloadAck(numBytes);
        }
    }

    @Override
    public void handleRequestAbort(MessageStream messageStream, int requestId) {
        // Removing before aborting means the completion callback that the abort triggers finds no
        // entry left to remove.
        SimpleRequest req = requests.remove(requestId);
        if (req != null) {
            req.abort();
        }
    }

    @Override
    public void handleDisconnected(MessageStream messageStream, String message) {
        LOG.info("client disconnected: " + message);
        // Order matters: requests and tunnels are torn down and the stream is closed before
        // devices are reported detached and the close handler runs.
        abortAllRequests();
        stream.close();
        reportAllDetached();
        if (closeHandler != null) {
            closeHandler.run();
        }
    }

    private boolean hasServerInfoChanged(DcCommsServerInfo newServerInfo) {
        // Two nulls count as unchanged and exactly one null counts as changed. Otherwise equals
        // decides.
        if (serverInfo == null) {
            return newServerInfo != null;
        }
        if (newServerInfo == null) {
            return true;
        }
        return !serverInfo.equals(newServerInfo);
    }

    private void abortAllRequests() {
        // Snapshots and clears the map before aborting, so completion callbacks that remove
        // entries do not change the collection being walked.
        ArrayList<SimpleRequest> abortRequests = new ArrayList<>(requests.values());
        requests.clear();
        for (SimpleRequest req : abortRequests) {
            req.abort();
        }

        // Tunnels are closed without sending sock_close back to the client, since handleClosed
        // only cancels and removes them.
        ArrayList<TunnelledSocket> tunnels = new ArrayList<>(sockets.values());
        sockets.clear();
        for (TunnelledSocket req : tunnels) {
            req.handleClosed();
        }
    }

    private void reportAllDetached() {
        // Every device still marked attached gets a detach callback, then the set is emptied for
        // the next session.
        for (String did : attachedDevices) {
            attachmentListener.deviceDetached(did);
        }
        attachedDevices.clear();
    }

    private void updateAttachment(AttachMsg msg) {
        // Attaches are applied before detaches, so an id listed in both ends up detached with two
        // callbacks. An id already in the wanted state produces none.
        if (msg.attached != null) {
            for (String did : msg.attached) {
                if (attachedDevices.add(did)) {
                    attachmentListener.deviceAttached(did);
                }
            }
        }

        if (msg.detached != null) {
            for (String did : msg.detached) {
                if (attachedDevices.remove(did)) {
                    attachmentListener.deviceDetached(did);
                }
            }
        }
    }

    /**
     * One proxied HTTP request. It feeds client payload chunks into a deferred content provider,
     * acks them in batches, and returns the response either buffered whole or streamed under a
     * byte window.
     */
    class SimpleRequest {

        private int id;
        private URI uri;
        private Request httpReq;
        private Response.CompleteListener listener;
        private StreamingResponseListener streamingListener;
        private DeferredContentProvider content;
        private long start = System.currentTimeMillis();

        private Object ackMutex = new Object();
        private int pendingAckBytes;
        private ScheduledFuture<?> ackFlushTimeout;

        /**
         * Builds the Jetty request from the client message. It throws URISyntaxException for a bad
         * URI, which handleNewHttpRequest turns into an error response.
         */
        public SimpleRequest(int id, NewHttpRequestMsg msg) throws URISyntaxException {
            this.id = id;
            uri = new URI(msg.uri);
            httpReq = httpClient.newRequest(uri, httpContext).method(msg.method);

            // PUT and streamed responses get the long fixed timeout plus a content inactivity
            // timeout with different flag choices. Every other request uses the client's
            // timeoutMs.
            if (HttpMethod.PUT.is(msg.method)) {
                httpReq.timeout(VIDEO_UPLOAD_TIMEOUT_SECS, TimeUnit.SECONDS);
                HttpUtil.setupContentInactivityTimeout(executor, httpReq, "devAgentPUT", true, false);
            } else if (msg.streamResponse) {
                httpReq.timeout(VIDEO_UPLOAD_TIMEOUT_SECS, TimeUnit.SECONDS);
                HttpUtil.setupContentInactivityTimeout(executor, httpReq, "devAgentPUT", false, true);
            } else {
                httpReq.timeout(msg.timeoutMs, TimeUnit.MILLISECONDS);
            }

            // Clears all stored authentications in the shared context before adding this digest
            // login, so only the latest user's credentials remain.
            if (msg.user != null) {
                httpContext.authStore.clearAuthentications();
                httpContext.authStore.addAuthentication(new DigestAuthentication(uri, "API Login", msg.user, msg.password));
            }

            if (msg.contentType != null) {
                httpReq.header(HttpHeader.CONTENT_TYPE, msg.contentType);
            }

            if (msg.accept != null) {
                httpReq.header(HttpHeader.ACCEPT, msg.accept);
            }

            // Content-Length is always sent, even when it is zero.
            httpReq.header(HttpHeader.CONTENT_LENGTH, "" + msg.contentLength);

            // A content provider exists only for a positive length. Without one, handlePayload
            // drops whatever chunks the client sends.
            if (msg.contentLength > 0) {
                content = new DeferredContentProvider();
                httpReq.content(content);
            }

            // Streaming requests reply with headers first and then payload messages. The others
            // reply once with a single response message.
            if (msg.streamResponse) {
                setupStreamingListener();
            } else {
                setupBufferingListener();
            }
        }

        /**
         * Acks only matter for streamed responses, since buffered responses are sent whole and
         * have no window.
         */
        public void handlePayloadAck(int numBytes) {
            if (streamingListener != null) {
                streamingListener.payloadAck(numBytes);
            }
        }

        private void setupStreamingListener() {
            listener = streamingListener = new StreamingResponseListener();
        }

        private void setupBufferingListener() {
            // Jetty's buffering listener keeps at most 32768 bytes of body. A response larger than
            // that does not arrive here as a success.
            listener = new BufferingResponseListener(32768) {

                @Override
                public void onComplete(Result result) {
                    // The request is removed from the map and the ack timer is stopped before the
                    // reply is sent.
                    requests.remove(id);
                    cancelAckFlushTimer();

                    HttpResponseMsg msg = createResponseMessageFromResult(result);

                    if (result.getResponse() != null) {
                        String contentType = result.getResponse().getHeaders().get(HttpHeader.CONTENT_TYPE);
                        // The body is attached as a string only when the Content-Type mentions
                        // json. Other bodies are not returned to the client.
                        if (contentType != null && contentType.contains("json")) {
                            try {
                                msg.json = getContentAsString();
                            } catch (Throwable t) {
                                System.out.println("Failed to decode JSON response: " + t.getMessage());
                            }
                        }
                    }
                    // Logs method, URI, outcome, then the failure, or failing that the status, and
                    // the elapsed time since the request object was created.
                    LOG.info(result.getRequest().getMethod()
                            + " "
                            + result.getRequest().getURI()
                            + ": "
                            + (result.isSucceeded() ? "OK" : "error")
                            + " "
                            + (result.getFailure() != null ? result.getFailure() : (result.getResponse() != null ? result.getResponse().getStatus() : ""))
                            + " " + (System.currentTimeMillis() - start) + "ms");
                    if (msg.json != null) {
                        LOG.trace("  " + msg.json);
                    }
                    stream.sendHttpResponse(id, msg);
                }
            };
        }

        /**
         * Error is the failure text, or the status code as text when the exchange failed without a
         * failure. Status is -1 when no response arrived.
         */
        private HttpResponseMsg createResponseMessageFromResult(Result result) {
            HttpResponseMsg msg = new HttpResponseMsg();

            if (!result.isSucceeded()) {
                if (result.getFailure() != null) {
                    msg.error = result.getFailure().toString();
                } else {
                    msg.error = "" + result.getResponse().getStatus();
                }
            }

            if (result.getResponse() != null) {
                msg.status = result.getResponse().getStatus();
            } else {
                msg.status = -1;
            }

            return msg;
        }

        /**
         * The ack timer is cancelled first so no ack goes out for an aborted request. Exceptions
         * from the Jetty abort are discarded.
         */
        public void abort() {
            cancelAckFlushTimer();

            try {
                httpReq.abort(new Error("abort"));
            } catch (Throwable e) {
            }

            // Fails any response chunk held back for lack of window, releasing its Jetty callback.
            if (streamingListener != null) {
                streamingListener.cancelContent();
            }
        }

        private void cancelAckFlushTimer() {
            synchronized (ackMutex) {
                if (ackFlushTimeout != null) {
                    ackFlushTimeout.cancel(false);
                }
                ackFlushTimeout = null;
            }
        }

        /**
         * The final chunk closes the provider and is never counted for an ack. Other chunks are
         * acked only after Jetty reports that it has consumed them.
         */
        public void handlePayload(ByteBuffer data, boolean eof) {
            if (content != null) {
                if (eof) {
                    content.offer(data);
                    content.close();
                } else {
                    final int numBytes = data.remaining();
                    content.offer(data, new Callback() {
                        @Override
                        public void succeeded() {
                            synchronized (ackMutex) {
                                pendingAckBytes += numBytes;
                                // Example with maxDelayAck 8192 and 4096-byte chunks: the first
                                // two reach 4096 and 8192 and only start the timer, and the third
                                // reaches 12288 and flushes an ack of 12288 at once.
                                if (pendingAckBytes > maxDelayAck) {
                                    flushAcks();
                                } else if (ackFlushTimeout == null) {
                                    // At most one timer runs per request. It clears itself under
                                    // ackMutex before flushing, so the next chunk can schedule a
                                    // new one.
                                    ackFlushTimeout = executor.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (ackMutex) {
                                                ackFlushTimeout = null;
                                                flushAcks();
                                            }
                                        }
                                    }, MAX_FLUSH_ACK_TIME_SECS, TimeUnit.SECONDS);
                                }
                            }
                        }

                        // A chunk that Jetty fails to consume is never counted or acked.
                        @Override
                        public void failed(Throwable x) {
                        }
                    });
                }
            }
        }

        /**
         * Callers hold ackMutex. The counter is reset before sending, so bytes consumed later
         * start a new batch.
         */
        private void flushAcks() {
            if (pendingAckBytes > 0) {
                int ack = pendingAckBytes;
                pendingAckBytes = 0;
                stream.sendHttpPayloadAck(id, ack);
            }
        }

        public void start() {
            httpReq.send(listener);
        }

        /**
         * Forwards response headers as a stream response message and the body as payload messages,
         * limited by txWindow, which the client's payload acks refill.
         */
        private class StreamingResponseListener extends Response.Listener.Adapter {
            private boolean sentResponse;
            private boolean done;
            private boolean rejectContent;
            /**
             * The window may go negative: a chunk is sent in full whenever any window remains.
             */
            private int txWindow = 65536;
            private ByteBuffer pendingTx;
            private Callback pendingTxCallback;

            @Override
            synchronized public void onHeaders(Response response) {
                // Headers that arrive after completion or abort are dropped.
                if (done) {
                    return;
                }
                HttpResponseMsg msg = new HttpResponseMsg();
                msg.status = response.getStatus();

                // An unparsable Content-Length is ignored and the length is left unset.
                String cltxt = response.getHeaders().get(HttpHeader.CONTENT_LENGTH);
                if (cltxt != null) {
                    try {
                        msg.length = Long.parseLong(cltxt);
                    } catch (NumberFormatException e) {

                    }
                }

                msg.stream = true;

                // Records that headers were sent, so onComplete ends with an empty EOF payload and
                // not a second response message.
                sentResponse = true;
                stream.sendHttpResponse(id, msg);
            }

            /**
             * Sets rejectContent so later chunks are failed, and fails the held chunk's callback
             * outside any queue, since pendingTx keeps at most one chunk.
             */
            synchronized void cancelContent() {
                rejectContent = true;
                Callback callback = pendingTxCallback;
                pendingTxCallback = null;
                if (callback != null) {
                    callback.failed(new Error("stream completed"));
                }
            }

            @Override
            synchronized public void onContent(Response response, ByteBuffer content, Callback callback) {
                // Chunks after completion or cancellation are failed right away, so Jetty does not
                // wait on them.
                if (done || rejectContent) {
                    callback.failed(new Error("done"));
                    return;
                }

                // Example: with txWindow 1000, a 4096-byte chunk is still sent and leaves -3096.
                // The next chunk is held until acks lift the window above zero.
                if (txWindow > 0) {
                    txWindow -= content.remaining();
                    /*
                     * Safe to send now
                     */
                    stream.sendHttpRequestPayload(id, content, false);
                    callback.succeeded();
                } else {
                    // The callback is held back, so Jetty delivers no further content until
                    // payloadAck or cancelContent completes it.
                    pendingTx = content;
                    pendingTxCallback = callback;
                }
            }

            synchronized void payloadAck(int bytes) {
                if (done) {
                    return;
                }

                // Continuing the example, an ack of 5000 turns -3096 into 1904, and the held chunk
                // is sent and charged to the window.
                txWindow += bytes;
                if (txWindow > 0 && pendingTx != null) {
                    ByteBuffer content = pendingTx;
                    Callback callback = pendingTxCallback;
                    pendingTx = null;
                    pendingTxCallback = null;

                    txWindow -= content.remaining();
                    stream.sendHttpRequestPayload(id, content, false);
                    callback.succeeded();
                }
            }

            @Override
            public void onComplete(Result result) {
                // This check reads done outside the monitor. It is checked again inside before the
                // EOF is sent.
                if (done) {
                    return;
                }
                // Removing the map entry and stopping the ack timer happen before the final
                // message, as in the buffering path.
                requests.remove(id);
                cancelAckFlushTimer();

                synchronized (this) {
                    LOG.info(result.getRequest().getMethod()
                            + " "
                            + result.getRequest().getURI()
                            + ": "
                            + (result.isSucceeded() ? "OK" : "error")
                            + " "
                            + (result.getFailure() != null ? result.getFailure() : (result.getResponse() != null ? result.getResponse().getStatus() : ""))
                            + " " + (System.currentTimeMillis() - start) + "ms");

                    // A clean finish after headers only needs the empty EOF payload. A failure, or
                    // a finish without headers, is reported as a response message built from the
                    // result.
                    if (result.getFailure() == null && sentResponse) {
                        if (!done) {
                            done = true;
                            stream.sendHttpRequestPayload(id, ByteBuffer.wrap(new byte[0]), true);
                        }
                    } else {
                        HttpResponseMsg msg = createResponseMessageFromResult(result);

                        done = true;
                        sentResponse = true;
                        stream.sendHttpResponse(id, msg);
                    }

                    // Releases any chunk still held back for lack of window.
                    cancelContent();
                }
            }
        }
    }

    /**
     * Default listener that ignores attachment changes, used until a real listener is set.
     */
    private static class NullAttachmentListener implements AttachmentListener {
        @Override
        public void deviceAttached(String did) {
        }

        @Override
        public void deviceDetached(String did) {
        }
    }

    /**
     * Receives device ids as they change state. Each change is reported once, and a disconnect
     * reports every device still attached as detached.
     */
    public interface AttachmentListener {
        void deviceAttached(String did);

        void deviceDetached(String did);
    }

    @Override
    public void handleSocketOpen(MessageStream messageStream, int socketId) {
        TunnelledSocket sock;
        try {
            sock = new TunnelledSocket(socketId);
            // A new socket with an id already in use replaces the old entry, and the old socket is
            // closed.
            TunnelledSocket oldSock = sockets.put(socketId, sock);
            if (oldSock != null) {
                oldSock.handleClosed();
            }
        } catch (IOException e) {
            // Only a failure to open or register the channel is reported here. Connection failures
            // are reported later by closeSocket.
            messageStream.sendSocketErr(socketId, new SocketErrMsg(e.getMessage()));
            return;
        }
        // The connect starts only after the socket is in the map, so data and ack messages for
        // this id can already find it.
        sock.start();
    }

    @Override
    public void handleSocketClose(MessageStream messageStream, int socketId) {
        // The entry is removed now, and the close itself runs later as a selector task.
        TunnelledSocket sock = sockets.remove(socketId);
        if (sock != null) {
            sock.handleClosed();
        }
    }

    @Override
    public void handleSocketData(MessageStream messageStream, int socketId, ByteBuffer data) {
        TunnelledSocket sock = sockets.get(socketId);
        if (sock != null) {
            sock.handleData(data);
        }
    }

    @Override
    public void handleSocketAck(MessageStream messageStream, int socketId, int ackBytes) {
        TunnelledSocket sock = sockets.get(socketId);
        if (sock != null) {
            sock.handleAck(ackBytes);
        }
    }

    @Override
    public void handleSocketError(MessageStream messageStream, int socketId, SocketErrMsg msg) {
        LOG.error("ignored sock_err");
    }

    @Override
    public void handleSocketShutdown(MessageStream messageStream, int socketId) {
        // A shutdown request is passed on only for a known socket. handleShutdown defers the
        // half-close until queued data is written.
        TunnelledSocket sock = sockets.get(socketId);
        if (sock != null) {
            sock.handleShutdown();
        }
    }

    /**
     * One tunnelled TCP connection. All channel and queue state is changed only on the selector,
     * either in selected or in tasks posted with select.run.
     */
    class TunnelledSocket implements DcCommsSelector.SelectorHandler {

        private final int socketId;
        private SocketChannel channel;
        private DcCommsSelector.SelectKey select;
        private boolean connected;
        /**
         * Bytes that can be read and forwarded before the client acks. Reading pauses once it
         * reaches zero or below.
         */
        private int rxWindow = 65536;
        /**
         * Client data waiting to be written. The head buffer may be partly written.
         */
        private ArrayDeque<ByteBuffer> txQueue = new ArrayDeque<>();
        /**
         * Set when the client asked to shut down output while data was still queued.
         */
        private boolean pendingShutdown;

        TunnelledSocket(int socketId) throws IOException {
            this.socketId = socketId;

            // The channel is non-blocking, so connect, read and write all return at once and rely
            // on selector readiness.
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);

                select = selector.register(channel, this);
            } finally {
                // Runs whether or not registration succeeded. A channel left without a selector
                // key is closed before the exception propagates.
                if (select == null && channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e) {

                    }
                }
            }
        }

        public void start() {
            try {
                LOG.info("Connecting tunnel socket " + socketId + " to " + tunnelSocketTarget);
                // A non-blocking connect may finish at once. If it does, reading starts now, and
                // otherwise the selector waits for connect readiness.
                if (channel.connect(tunnelSocketTarget)) {
                    connected = true;
                    select.updateOps(SelectionKey.OP_READ, 0);
                } else {
                    select.updateOps(SelectionKey.OP_CONNECT, 0);
                }
            } catch (Throwable t) {
                closeSocket(t);
            }
        }

        @Override
        public void selected(SelectionKey key) {
            try {
                // Finishing the connect enables reading, and also writing if the client sent data
                // before the connection was up, as handleData does not request writes then.
                if (key.isConnectable() && !connected) {
                    channel.finishConnect();
                    connected = true;
                    int ops = SelectionKey.OP_READ;

                    if (txQueue.size() > 0) {
                        ops |= SelectionKey.OP_WRITE;
                    }

                    select.updateOps(ops, SelectionKey.OP_CONNECT);
                }

                // Reads up to the stream's maximum payload size per chunk until the socket has
                // nothing more or the window runs out. A read of -1 closes the tunnel and sends
                // sock_close.
                if (key.isReadable() && rxWindow > 0) {
                    while (true) {
                        ByteBuffer data = ByteBuffer.allocate(stream.getMaxPayloadSize());
                        int bytesRead = channel.read(data);

                        if (bytesRead == -1) {
                            closeSocket(null);
                            return;
                        } else if (bytesRead <= 0) {
                            break;
                        }

                        data.flip();
                        rxWindow -= bytesRead;
                        stream.sendSocketData(socketId, data);

                        // Example: a 65536 window with 16384-byte reads stops after four chunks
                        // and drops read interest until handleAck refills it.
                        if (rxWindow <= 0) {
                            select.updateOps(0, SelectionKey.OP_READ);
                            break;
                        }
                    }
                }

                // Writes queued buffers until the queue empties or the socket accepts nothing.
                // Then it sends one ack for all bytes written in this pass.
                if (key.isWritable()) {
                    int bytesSent = 0;
                    while (true) {
                        if (!txQueue.isEmpty()) {
                            ByteBuffer b = txQueue.peek();
                            int thisBytesSent = channel.write(b);

                            if (thisBytesSent == -1) {
                                closeSocket(null);
                                return;
                            } else if (thisBytesSent != 0) {
                                bytesSent += thisBytesSent;

                                // Only a fully written buffer is popped. A partial one stays at
                                // the head for the next write readiness.
                                if (!b.hasRemaining()) {
                                    txQueue.pop();
                                    if (txQueue.isEmpty()) {
                                        // Write interest is dropped once the queue is empty, and a
                                        // deferred shutdown is done only then, after all client
                                        // data is written.
                                        select.updateOps(0, SelectionKey.OP_WRITE);
                                        if (pendingShutdown) {
                                            doShutdown();
                                        }
                                    }
                                }
                                continue;
                            }
                        }

                        if (bytesSent > 0) {
                            stream.sendSocketAck(socketId, bytesSent);
                        }
                        break;
                    }
                }
            } catch (Throwable t) {
                LOG.error(t, "Tunnel socket " + socketId + " error");
                closeSocket(t);
            }
        }

        /**
         * Removes the socket and tells the client. A cause gives sock_err with its message, and no
         * cause gives sock_close.
         */
        private void closeSocket(Throwable t) {
            select.cancelAndCloseSocket();
            sockets.remove(socketId);
            if (t != null) {
                stream.sendSocketErr(socketId, new SocketErrMsg(t.getMessage()));
            } else {
                stream.sendSocketClose(socketId);
            }
        }

        /**
         * Half-closes only the output. Reading goes on until the target closes its side.
         */
        private void doShutdown() {
            try {
                channel.shutdownOutput();
            } catch (IOException e) {
                closeSocket(e);
            }
        }

        /**
         * Closes on the selector thread without sending anything to the client.
         */
        public void handleClosed() {
            select.run(new Runnable() {

                @Override
                public void run() {
                    select.cancelAndCloseSocket();
                    sockets.remove(socketId);
                }
            });
        }

        public void handleShutdown() {
            select.run(new Runnable() {

                @Override
                public void run() {
                    if (txQueue.isEmpty()) {
                        doShutdown();
                    } else {
                        pendingShutdown = true;
                    }
                }
            });
        }

        /**
         * The buffer is queued on the selector thread. Write interest is requested only for the
         * first item after the connection is up, as later items are picked up by the write loop.
         */
        public void handleData(final ByteBuffer data) {
            select.run(new Runnable() {

                @Override
                public void run() {
                    txQueue.add(data);
                    if (connected) {
                        if (txQueue.size() == 1) {
                            select.updateOps(SelectionKey.OP_WRITE, 0);
                        }
                    }
                }
            });
        }

        /**
         * The new window is at most ackBytes only if it was zero or below before the ack, which is
         * exactly when reading had been paused. Example: -100 plus 500 gives 400, so reading
         * resumes.
         */
        public void handleAck(final int ackBytes) {
            select.run(new Runnable() {

                @Override
                public void run() {
                    rxWindow += ackBytes;
                    if (rxWindow <= ackBytes) {
                        select.updateOps(SelectionKey.OP_READ, 0);
                    }
                }
            });
        }
    }
}
