/*
 * Owns one TCP connection to an RTSP server; it opens the socket lazily on the first request and
 * matches each reply to its request by CSeq. Requests that arrive while the socket is still
 * connecting are queued with their CSeq already assigned and are flushed in order once it is up.
 * Inbound traffic returns through HandlerListener: replies are looked up in cseqToConsumer, and
 * '$'-framed data is routed by channel id to a registered depacketizer. A four-state machine
 * guarded by the object monitor decides whether a request is queued, written or failed. Whenever
 * the socket fails or closes, every outstanding handler receives a synthetic status-0 response and
 * the interleaved channels are released.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.LocalVideoInputAuth;
import com.albenex.pss.avstream.RtspClientAvStream;
import com.albenex.pss.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.rtsp.RtspEncoder;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.util.AsciiString;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class RtspClientConnection {
    // ==========================================================================================================================================================================================================
    // Attributes
    // ==========================================================================================================================================================================================================

    static private final Log LOG = Log.makeLog();

    /**
     * Bounds each TCP connect attempt; a timeout takes the failure branch of the connect listener,
     * which fails the queued requests.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final AsciiString CSEQ = AsciiString.cached("CSeq");

    /**
     * Next id for interleaved data; the range 0 to 255 matches the one-byte channel field of '$'
     * frames, and it resets to 0 when pending requests are failed.
     */
    private int nextInterleavedChannelId;

    private enum State {
        /**
         * disconnecting lasts from a close request until the socket's close future fires; only
         * disconnected lets sendRequest start a new connect.
         */
        connecting, connected, disconnecting, disconnected;
    }

    /**
     * Only shutdown clears this; once false, requests are failed at once instead of starting a
     * connection.
     */
    private boolean alive = true;
    private State state = State.disconnected;
    private final InetSocketAddress host;
    private final Bootstrap bootstrap;
    /**
     * Set when a connect succeeds and left pointing at that channel after it closes.
     */
    private Channel channel;
    /**
     * Incremented before each request is registered, so the first CSeq is 1; it is never reset,
     * not even across reconnects.
     */
    private int cseq;
    /**
     * Requests waiting for the socket, already carrying their CSeq; sendPendingRequests drains
     * them in FIFO order, or failAllPendingRequests drops them.
     */
    private final Queue<FullHttpRequest> pendingRequests = new ConcurrentLinkedQueue<>();
    /**
     * CSeq to the callback for that request; an entry is removed when its reply arrives or when
     * all pending requests are failed.
     */
    private final Map<Integer, Consumer<FullHttpResponse>>  cseqToConsumer              = Collections
            .synchronizedMap(new HashMap<>());

    /**
     * Depacketizer per interleaved channel id; a channel created with a null receiver has no
     * entry, so its data is dropped.
     */
    private final Map<Integer, RtpDepacketizer> interleaveChannelToConsumer =
            Collections.synchronizedMap(new HashMap<>());

    private LocalVideoInputAuth auth;
    private final String name;
    private final RtspClientAvStream.RtspStreamConnectionError errorListener;

    // ==========================================================================================================================================================================================================
    // Constructor & Auth Methods
    // ==========================================================================================================================================================================================================

    public RtspClientConnection(final EventLoopGroup group,
                                final InetSocketAddress host,
                                final String name,
                                final RtspClientAvStream.RtspStreamConnectionError errorListener) {
        this.host = host;
        bootstrap = createBootstrap(group);
        this.name = name;
        this.errorListener = errorListener;
    }

    public void setAuth(final LocalVideoInputAuth auth) {
        this.auth = auth;
    }

    // ==========================================================================================================================================================================================================
    // Public Methods
    // ==========================================================================================================================================================================================================

    public int createInterleavedChannel(final RtpDepacketizer msgReceiver) {
        // Example: after ids 0 through 255 have been handed out, the counter stands at 256 and
        // every call returns -1 until a failure resets it.
        if (nextInterleavedChannelId == 256) {
            return -1;
        }

        final int channelId = nextInterleavedChannelId++;
        if (msgReceiver != null) {
            interleaveChannelToConsumer.put(channelId, msgReceiver);
        }

        return channelId;
    }

    public void shutdown() {
        alive = false;
        // disconnect ignores the call when already disconnected, so it is the cleared alive flag
        // that blocks later reconnects.
        disconnect();
    }

    // ==========================================================================================================================================================================================================
    // Private Methods
    // ==========================================================================================================================================================================================================

    private Bootstrap createBootstrap(final EventLoopGroup group) {
        return new Bootstrap()
                .group(group) //
                .channel(NioSocketChannel.class) //
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MS) //
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(final SocketChannel ch) {
                        final ChannelPipeline p = ch.pipeline();
                        // Inbound bytes flow decoder, then aggregator (whole responses of up to
                        // 10,000,000 content bytes), then digest auth, then RtspClientHandler;
                        // outbound requests pass through the encoder.
                        p.addLast("encoder", new RtspEncoder());
                        p.addLast("decoder", new RtspDecoderWithInterleave());
                        p.addLast("aggregator", new HttpObjectAggregator(10_000_000));
                        // auth is read each time a channel is initialised, so setAuth must be
                        // called before the connect it should apply to.
                        p.addLast(new RtspDigestAuthHandler(auth));
                        p.addLast("handler", new RtspClientHandler(new HandlerListener()));
                    }
                });
    }

    private void connect() {
        state = State.connecting;

        // The listener runs later and takes the same monitor as sendRequest and disconnect, so its
        // state changes are serialised with theirs.
        bootstrap.connect(host).addListener(future -> {
            synchronized (this) {
                if (future.isSuccess()) {
                    channel = ((ChannelFuture) future).channel();
                    // Registered before the state check so that even a channel closed straight
                    // away passes through socketClosed and ends in disconnected.
                    channel.closeFuture().addListener(f -> socketClosed());
                    // A disconnect during connecting already set disconnecting and failed the
                    // queued requests, so the new channel is just closed.
                    if (state != State.connecting) {
                        channel.close();
                        return;
                    }
                    state = State.connected;
                    // Queued requests go out in CSeq order, because the queue is FIFO and each
                    // CSeq was assigned when the request was queued.
                    sendPendingRequests();
                } else {
                    LOG.error(future.cause().getMessage());
                    // The stream listener is told and every queued request fails; the next
                    // sendRequest tries to connect again if alive is still true.
                    errorListener.errorNotification(future.cause(), name);
                    state = State.disconnected;
                    failAllPendingRequests();
                }
            }
        });
    }

    private void disconnect() {
        synchronized (this) {
            switch (state) {
                case connecting:
                case connected:
                    state = State.disconnecting;
                    failAllPendingRequests();
                    // channel is still null if disconnect comes before the first connect
                    // completes; the connect listener then closes the new channel itself.
                    if (channel != null && (channel.isOpen() || channel.isActive())) {
                        channel.close();
                    }

                    break;

                case disconnecting:
                case disconnected:
                    LOG.info("Ignoring disconnect request in state " + state);
                    break;
            }
        }
    }

    protected synchronized void sendRequest(final FullHttpRequest request,
                                            final BiConsumer<FullHttpResponse, AvStreamError> responseHandler) {
        // Each reply, real or synthetic, is logged and paired with an error by handleResponse
        // before the caller's handler sees it.
        final Consumer<FullHttpResponse> handler = response -> handleResponse(request, response, responseHandler);

        switch (state) {
            case connecting:
            case disconnected:

                if (alive) {
                    LOG.info("Queued " + request.method() + " request in state " + state);
                } else {
                    LOG.info("Request " + request.method() + " failed on closed RTSP client connection");
                }

                // The CSeq is stamped and the handler registered before queuing, so a failed
                // connect still reaches this handler through cseqToConsumer.
                request.headers().set(CSEQ, ++cseq);
                cseqToConsumer.put(cseq, handler);
                pendingRequests.add(request);
                if (alive) {
                    if (state == State.disconnected) {
                        // Only the request that finds the connection disconnected starts a
                        // connect; later ones see connecting and just queue.
                        connect();
                    }
                } else {
                    // After shutdown the request is queued only to be failed at once with every
                    // other outstanding one, so the caller's handler runs before sendRequest
                    // returns.
                    failAllPendingRequests();
                }

                break;

            case connected:
                request.headers().set(CSEQ, ++cseq);
                cseqToConsumer.put(cseq, handler);
                // The reply comes back through HandlerListener.onResponse and is matched by this
                // CSeq.
                channel.writeAndFlush(request);
                break;

            case disconnecting:
                LOG.info("Failed " + request.method() + " request in state " + state);
                // No CSeq is assigned; the handler gets the synthetic failure response directly.
                failPendingRequest(handler);
                break;
        }
    }

    private void sendPendingRequests() {
        FullHttpRequest request;

        while ((request = pendingRequests.poll()) != null) {
            channel.writeAndFlush(request);
        }
    }

    private void failAllPendingRequests() {
        // Interleaved channels belong to the lost socket: each depacketizer is released and ids
        // restart at 0, so callers must create channels again after reconnecting.
        synchronized (interleaveChannelToConsumer) {
            nextInterleavedChannelId = 0;

            for (final RtpDepacketizer dp : interleaveChannelToConsumer.values()) {
                dp.release();
            }

            interleaveChannelToConsumer.clear();
        }

        pendingRequests.clear();

        final List<Consumer<FullHttpResponse>> failedHandlers;

        // Handlers are copied and the map cleared under its lock, then called outside it, so a
        // handler that sends a new request can register its CSeq without disturbing this loop.
        synchronized (cseqToConsumer) {
            failedHandlers = new ArrayList<>(cseqToConsumer.values());
            cseqToConsumer.clear();
        }

        for (final Consumer<FullHttpResponse> handler : failedHandlers) {
            failPendingRequest(handler);
        }
    }

    private void failPendingRequest(final Consumer<FullHttpResponse> handler) {
        // Status 0 marks a locally generated failure with an empty body; handleResponse and
        // RtspClient.isSuccess recognise it by the status code.
        handler.accept(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(0, "Auto failed")));
    }

    private void socketClosed() {
        synchronized (this) {
            switch (state) {
                case connecting:
                case connected:
                case disconnecting:
                    // Reaching disconnected is what lets a later request reconnect, as long as
                    // alive is still true.
                    state = State.disconnected;
                    failAllPendingRequests();
                    break;

                case disconnected:
                    break;
            }
        }
    }

    private void handleResponse(final FullHttpRequest request,
                                final FullHttpResponse response,
                                final BiConsumer<FullHttpResponse, AvStreamError> handler) {
        final HttpMethod method = request.method();

        if (method == RtspMethods.DESCRIBE) {
            // DESCRIBE replies are logged at info and all other methods at trace.
            LOG.info("received %s for %s %s", response.status(), method, request.uri());
        } else {
            LOG.trace("received %s for %s %s", response.status(), method, request.uri());
        }

        AvStreamError rtspConnectionError = null;

        if (response.status().code() != 0) {
            rtspConnectionError = AvStreamError.rtspHttpResponseStatusError(name, response.status());
        }

        handler.accept(response, rtspConnectionError);
    }

    // ==========================================================================================================================================================================================================
    // Inner Class: HandlerListener
    // ==========================================================================================================================================================================================================

    private class HandlerListener implements RtspClientHandler.RtspClientHandlerListener {
        @Override
        public void onResponse(final FullHttpResponse response) {
            Consumer<FullHttpResponse> consumer;
            // getInt yields null for a reply without a CSeq header, which finds no entry in the
            // HashMap; such replies are ignored, as are replies whose request was already failed.
            consumer = cseqToConsumer.remove(response.headers().getInt(CSEQ));
            if (consumer != null) {
                consumer.accept(response);
            }
        }

        @Override
        public void onInterleaved(final RtspInterleavedMessage msg) {
            RtpDepacketizer consumer;
            // Frames for a channel id with no registered depacketizer are dropped.
            consumer = interleaveChannelToConsumer.get(msg.getChannel());
            if (consumer != null) {
                consumer.handleData(msg.content());
            }
        }

        @Override
        public void onTimeout() {
            errorListener.errorNotification(AvStreamError.rtspTimeoutError(name));
            // The stream listener is told first; disconnect then fails all outstanding requests
            // and closes the socket.
            disconnect();
        }

        @Override
        public void onError(final Throwable cause) {
            errorListener.errorNotification(cause, name);
            // Same sequence as a timeout: report the cause, then fail outstanding requests and
            // close the socket.
            disconnect();
        }
    }
}
