/*
 * Bridges one incoming WebSocket session to one outgoing session on the configured target. On
 * connect it suspends reading from the client and opens the outgoing connection through the shared
 * client, copying the client's path, query, headers, cookies and subprotocols. Reading resumes
 * once the outgoing side connects. Client messages go to the outgoing session, and the inner
 * adapter sends the target's messages back to the client. One mutex guards both sessions, the
 * suspend token and the close state, and the first close or error recorded decides the code and
 * reason used for the other side.
 */
package com.albenex.fips.websocket;

import com.albenex.fips.config.InboundProxyConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.SuspendToken;
import org.eclipse.jetty.websocket.api.UpgradeRequest;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WebSocket endpoint for connecting to and forwarding messages to one destination url.
 */
@WebSocket
public class ProxyWebSocket {

    /**
     * 1011 is the standard WebSocket close code for an unexpected server condition, used whenever
     * an error ends the bridge.
     */
    private static final int SERVER_ERROR_CLOSE_CODE = 1011;

    private static final Logger LOG = LoggerFactory.getLogger(ProxyWebSocket.class);

    private final WebSocketClient webSocketClient;

    //Since different parts of the incoming/outgoing messages happen in different thread, put a mutex lock around
    //operations that touch the member variables
    private final Object mutex = new Object();

    //Incoming connection
    private Session srcSession;

    //Outgoing connection. Subject to close/open lifecycle with actual destination.
    private Session destSession;

    //Unlock the upgrade
    private SuspendToken suspendToken;

    //Both sides of socket need to close with same code/reason
    private boolean closed;

    /**
     * Set only by the first close or error, and replayed on the outgoing session if it connects
     * after the bridge has already closed.
     */
    private int closeStatus;
    private String closeReason;

    private final String proxyTo;
    private final String websocketScheme;

    /**
     * @param proxyConfig       Config to use.
     * @param instance          A singleton client is reused for all the connections.
     */
    public ProxyWebSocket(InboundProxyConfig proxyConfig, WebSocketClient instance) {
        this.webSocketClient = instance;
        this.proxyTo = proxyConfig.proxyTarget;
        this.websocketScheme =  proxyConfig.mode.websocketScheme;

        LOG.debug("Created endpoint with config:\n\t" + proxyConfig);
    }

    /**
     * Incoming connection has closed, so close the outgoing connection as well
     */
    @OnWebSocketClose
    public void onClose(Session in, int statusCode, String reason) {
        LOG.debug(String.format("Src close: %s, code: %s, reason: %s", printInfo(in), statusCode, reason));

        synchronized (mutex) {
            // Only the first close wins; a later close keeps the earlier code and reason.
            if (!closed) {
                this.closed = true;
                this.closeStatus = statusCode;
                this.closeReason = reason;
            }

            //close/clean up from the client end.
            this.srcSession = null;

            // If the outgoing connect is still pending, destSession is null here, and the adapter
            // closes that session on connect using the recorded status.
            if (destSession != null) {
                destSession.close(statusCode, reason);
                destSession = null;
            }
        }
    }

    /**
     * Respond with an error close if an error occurred between the proxy and either the client or server
     */
    @OnWebSocketError
    public void onError(Throwable t) {
        synchronized (mutex) {
            LOG.error("WebSocket Error: " + t.getMessage(), t);
            if (!closed) {
                closed = true;
                closeStatus = SERVER_ERROR_CLOSE_CODE;
                closeReason = t.getMessage();
            }

            if (destSession != null) {
                destSession.close(SERVER_ERROR_CLOSE_CODE, t.getMessage());
                destSession = null;
            }

            if (srcSession != null) {
                // The client side is dropped with disconnect() rather than a close handshake,
                // while the target side gets a 1011 close with the error message.
                srcSession.disconnect();
                srcSession = null;
            }
        }
    }

    /**
     * Open an outgoing connection to the target
     */
    @OnWebSocketConnect
    public void onConnect(Session in) {
        srcSession = in;
        // Suspending holds back further reads from the client, so no message is dropped while
        // destSession is still null; the adapter resumes this token once the outgoing session is
        // open.
        suspendToken = in.suspend();

        try {
            // The future returned by connect() is not awaited, so this catch sees only exceptions
            // thrown while building the URI, starting the client or starting the connect.
            connectionToDownstreamServer();
        } catch (Exception e) {
            LOG.error("Error connecting to downstream", e);
            srcSession = null;
            // Closing the client session ends the bridge when no outgoing connection could be
            // started.
            in.close();
        }
    }

    private void connectionToDownstreamServer() throws Exception {
        URI uri = buildUriForProxyConnection();
        LOG.debug(String.format("Socket connect, forwarding: %s to %s)", srcSession.getUpgradeRequest().getRequestURI(), uri));

        // The shared client starts on the first connection; later connections find it already
        // started.
        if (!webSocketClient.isStarted()) {
            webSocketClient.start();
        }

        webSocketClient.connect(new DestSessionSocketAdapter(), uri, getClientUpgradeRequest());
    }

    private URI buildUriForProxyConnection() throws URISyntaxException {
        URI original = srcSession.getUpgradeRequest().getRequestURI();
        String rawPath = original.getRawPath();
        return new URI(
                websocketScheme + "://" + proxyTo
                        + (rawPath != null ? rawPath : "")
                        + (original.getRawQuery() != null ? "?" + original.getRawQuery() : "")
                        + (original.getRawFragment() != null ? "#" + original.getRawFragment() : "")
        );
    }

    private ClientUpgradeRequest getClientUpgradeRequest() {
        UpgradeRequest original = srcSession.getUpgradeRequest();

        ClientUpgradeRequest upgrade = new ClientUpgradeRequest();
        // Cookies, headers and subprotocols are copied so the target sees the same handshake
        // details the client sent.
        upgrade.setCookies(original.getCookies());
        upgrade.setHeaders(original.getHeaders());
        upgrade.setSubProtocols(original.getSubProtocols());

        return upgrade;
    }

    /**
     * Forward text message to the destination session
     */
    @OnWebSocketMessage
    public void forwardReceivedTextMessage(Session in, String message) {
        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("TEXT forward for %s; %s", message, printInfo(in)));
            }

            // Sending under the mutex keeps a close on another thread from clearing destSession
            // between the null check and the send; a message that arrives after the outgoing side
            // is gone is logged and dropped.
            synchronized (mutex) {
                if (destSession != null) {
                    destSession.getRemote().sendString(message);
                } else {
                    LOG.debug(String.format("Not forwarding TEXT message - socket closed for %s", printInfo(in)));
                }
            }
        } catch (IOException e) {
            // A send failure is only logged; the bridge stays open.
            LOG.error("Error handling TEXT " + message, e);
        }
    }

    /**
     * Forward binary message to the destination session
     */
    @OnWebSocketMessage
    public void forwardReceivedBinaryMessage(Session in, ByteBuffer payload) {
        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("BINARY forward for {}", printInfo(in));
            }

            synchronized (mutex) {
                if (destSession != null) {
                    destSession.getRemote().sendBytes(payload);
                } else {
                    LOG.debug(String.format("Not forwarding BINARY message - socket closed for %s", printInfo(in)));
                }
            }
        } catch (IOException e) {
            LOG.error("Error handling BINARY message", e);
        }
    }

    /**
     * Returns some basic session info in a String to be used for logging
     */
    static String printInfo(Session s) {
        // Accepts null so callers can log a session that was already cleared; an open TLS session
        // prints as [Session remote SECURE OPEN: remote:local], with both addresses filled in.
        return s == null ? "Null session" :
                String.format("[Session remote %s%s: %s:%s]",
                        s.isSecure() ? "SECURE " : "",
                        s.isOpen() ? "OPEN" : "CLOSED",
                        s.getRemoteAddress(),
                        s.getLocalAddress());
    }

    /**
     * Listener for the outgoing session; as an inner class it shares the outer instance's mutex
     * and bridge state.
     */
    public class DestSessionSocketAdapter extends WebSocketAdapter {
        @Override
        public void onWebSocketConnect(Session session) {
            synchronized (ProxyWebSocket.this.mutex) {
                // closed means the bridge already ended, by a client close or an error, while this
                // connect was in flight.
                if (!closed) {
                    destSession = session;
                    destSession.setIdleTimeout(webSocketClient.getIdleTimeout());
                    if (suspendToken != null) {
                        // Resuming releases the client reads held back in onConnect; clearing the
                        // token ensures it is resumed only once.
                        suspendToken.resume();
                        suspendToken = null;
                    }
                } else {
                    //Tried to close, but the outbound connection didn't exist. So once its connected, close it now
                    session.close(closeStatus, closeReason);
                }
            }
        }

        @Override
        public void onWebSocketText(String message) {
            synchronized (mutex) {
                try {
                    // Once closed is set the client session may be null, so replies from the
                    // target are dropped instead.
                    if (!closed) {
                        srcSession.getRemote().sendString(message);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("Received and forwarded TEXT message to %s\nContent: %s",
                                    srcSession.getRemote().getRemoteAddress(), message));
                        }
                    }
                } catch (IOException e) {
                    // A failed send to the client is handled like an outgoing error, closing both
                    // sides.
                    onWebSocketError(e);
                }
            }
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            synchronized (mutex) {
                try {
                    if (!closed) {
                        srcSession.getRemote().sendBytes(ByteBuffer.wrap(payload, offset, len));
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("Received and forwarded BINARY message to %s\nOffset: %s, Length: %s",
                                    srcSession.getRemote().getRemoteAddress(), offset, len));
                        }
                    }
                } catch (IOException e) {
                    onWebSocketError(e);
                }
            }
        }

        /**
         * The outgoing connection has closed so close the incoming connection as well
         */
        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            synchronized (mutex) {
                // If the client closed first, closed is already set and nothing is done; otherwise
                // the target's code and reason are passed on to the client.
                if (!closed) {
                    destSession = null;
                    closed = true;

                    if (srcSession != null) {
                        srcSession.close(statusCode, reason);
                        srcSession = null;
                    }
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Socket Closed code: %s, reason: %s", statusCode, reason));
            }
        }

        /**
         * Some error has occurred, so close both incoming and outgoing sides of the connection
         */
        @Override
        public void onWebSocketError(Throwable cause) {
            synchronized (mutex) {
                if (!closed) {
                    closed = true;
                    if (srcSession != null) {
                        // The client gets a 1011 close with the error message, while the target
                        // connection is dropped without a close handshake.
                        srcSession.close(SERVER_ERROR_CLOSE_CODE, cause.getMessage());
                        srcSession = null;
                    }
                    if (destSession != null) {
                        destSession.disconnect();
                        destSession = null;
                    }
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Socket error code: %s", cause.getMessage()));
            }
        }
    }
}
