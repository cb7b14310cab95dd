package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.LocalVideoInputAuth;
import com.albenex.pss.avstream.RtspClientAvStream;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class RtspClient {
    // ==========================================================================================================================================================================================================
    // Attributes
    // ==========================================================================================================================================================================================================

    static private final Log LOG = Log.makeLog();

    /**
     * Server address; its host string and port form the authority of every request URI.
     */
    private InetSocketAddress host;
    /**
     * Stream path appended after host:port in every request URI, before any per-request path is
     * resolved against it.
     */
    private String url;
    private RtspClientConnection connection;
    /**
     * Set by start and cleared by stop; nothing else in this class reads it, so it only reports
     * state to callers through isActive.
     */
    private boolean active;
    /**
     * Told by setup when the connection hands back an error for the SETUP request; the connection
     * gets the same listener for its own failures.
     */
    private RtspClientAvStream.RtspStreamConnectionError errorListener;
    /**
     * Only describe reads this flag; setup takes its own backChannel argument instead.
     */
    private boolean requireBackChannel;

    // ==========================================================================================================================================================================================================
    // Constructor & Start/Stop Methods
    // ==========================================================================================================================================================================================================

    public RtspClient(final EventLoopGroup group,
                      final InetSocketAddress host,
                      final String url,
                      final String streamName,
                      final RtspClientAvStream.RtspStreamConnectionError errorListener) {
        this.host = host;
        this.url = url;
        this.errorListener = errorListener;
        // No socket is opened here; the connection connects lazily when the first request is sent.
        connection = new RtspClientConnection(group, host, streamName, errorListener);
    }

    public void setAuth(final LocalVideoInputAuth auth) {
        // The connection reads auth when it initialises a socket channel, so a change applies to
        // later connections, not one already open.
        connection.setAuth(auth);
    }

    public boolean isActive() { return active; }

    public synchronized void start() {
        active = true;
    }

    public synchronized void stop() {
        active = false;
        // Shutdown fails all outstanding requests through their callbacks and makes any later
        // request fail at once instead of reconnecting.
        connection.shutdown();
    }

    // ==========================================================================================================================================================================================================
    // Public Methods
    // ==========================================================================================================================================================================================================

    public int createInterleavedChannel(final RtpDepacketizer dp) {
        // Returns ids from 0 upward for '$'-framed data on the RTSP socket, or -1 once 256 are
        // taken; ids restart at 0 and depacketizers are released whenever the connection fails its
        // pending requests.
        return connection.createInterleavedChannel(dp);
    }

    // ==========================================================================================================================================================================================================
    // Private Methods
    // ==========================================================================================================================================================================================================

    private String toString(final ByteBuf buffer) {
        final byte[] bytes = new byte[buffer.readableBytes()];
        // An absolute getBytes copies the readable bytes without moving the buffer's reader index.
        buffer.getBytes(buffer.readerIndex(), bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public String getPath() {
        return StringUtil.trimToEmpty(url);
    }

    private String getBaseUrl() {
        return "rtsp://" + host.getHostString() + ":" + host.getPort() + StringUtil.trimToEmpty(url);
    }

    private DefaultFullHttpRequest createRequest(final HttpMethod method) {
        return createRequest(method, "");
    }

    private DefaultFullHttpRequest createRequest(final HttpMethod method, final String path) {
        String requestUri = getBaseUrl();

        try {
            if (StringUtil.isNotEmpty(path)) {
                requestUri += "/";
            }

            URI uri = new URI(requestUri);

            if (StringUtil.isNotEmpty(path)) {
                // An absolute URI passed as path replaces the base entirely under URI.resolve.
                uri = uri.resolve(path);
            }

            requestUri = uri.toString();
        } catch (final URISyntaxException e) {
            // If the base does not parse as a URI, the path is appended as text instead of being
            // resolved.
            requestUri += "/" + path;
        }

        // CSeq is not set here; the connection stamps it when the request is sent.
        return new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, method, requestUri);
    }

    // ==========================================================================================================================================================================================================
    // Protocol methods
    // ==========================================================================================================================================================================================================

    public void describe(final BiConsumer<String, AvStreamError> handler) {
        final DefaultFullHttpRequest request = createRequest(RtspMethods.DESCRIBE);

        if (requireBackChannel) {
            request.headers().set("Require", "www.onvif.org/ver20/backchannel");
        }

        connection.sendRequest(request,
                               (response, connectionError) -> {
                                   try {
                                       // The body is passed as UTF-8 text; a locally failed
                                       // request produces a synthetic response with no content, so
                                       // the handler then receives an empty string.
                                       handler.accept(toString(response.content()), connectionError);
                                   } catch (final Throwable cause) {
                                       // Handler exceptions are caught so they do not propagate
                                       // into the connection code that dispatched the response.
                                       LOG.error(cause, "Error calling describe handler");
                                   }
                               });
    }

    public void setup(final String url,
                      final RtspTransportScheme transport,
                      final String sessionId,
                      final SetupResponseHandler handler) {
        // Delegates with no back-channel requirement.
        setup(url, transport, sessionId, false, handler);
    }

    public void setup(final String url,
                      final RtspTransportScheme transport,
                      final String sessionId,
                      final boolean backChannel,
                      final SetupResponseHandler handler) {
        final DefaultFullHttpRequest request = createRequest(RtspMethods.SETUP, url);

        // The scheme object goes through the Object overload of set, so its string form becomes
        // the Transport header.
        request.headers().set(RtspHeaderNames.TRANSPORT, transport);

        if (sessionId != null) {
            request.headers().set(RtspHeaderNames.SESSION, sessionId);
        }

        if (backChannel) {
            request.headers().set("Require", "www.onvif.org/ver20/backchannel");
        }

        connection.sendRequest(request,
                               (response, connectionError) -> {
                                   if (connectionError != null) {
                                       // The stream-level listener is told first; the handler
                                       // below is still called and receives the same error.
                                       errorListener.errorNotification(connectionError);
                                   }

                                   // The session header may carry extra ";..." parameters; keep only the id.
                                   String serverSessionId = response.headers().get(RtspHeaderNames.SESSION);
                                   if (serverSessionId != null && serverSessionId.indexOf(';') != -1) {
                                       // Example: "12345678;timeout=60" becomes "12345678".
                                       serverSessionId = serverSessionId.split(";")[0];
                                   }

                                   // The handler receives the transport parsed from the server's
                                   // reply, which may differ from the one that was requested.
                                   handler.handleResponse(serverSessionId,
                                                          RtspTransportScheme.parse(response.headers()
                                                                                            .get(RtspHeaderNames.TRANSPORT)),
                                                          connectionError);
                               });
    }

    public void options(final String sessionId,
                        final String path,
                        final BiConsumer<FullHttpResponse, AvStreamError> handler) {
        // The path is resolved against the base URL as in setup; an empty path targets the base
        // itself.
        final DefaultFullHttpRequest request = createRequest(RtspMethods.OPTIONS, path);
        if (sessionId != null) {
            request.headers().set(RtspHeaderNames.SESSION, sessionId);
        }
        // The session header is set only when sessionId is not null.
        connection.sendRequest(request, (response, connectionError) -> handler.accept(response, connectionError));
    }

    public void sendSessionKeepAlive(final String sessionId, final Runnable onDone) {
        // A GET_PARAMETER carrying only a Session header acts as the keep-alive; onDone runs
        // whatever the outcome and the response is not inspected.
        final DefaultFullHttpRequest request = createRequest(RtspMethods.GET_PARAMETER, "");
        request.headers().set(RtspHeaderNames.SESSION, sessionId);
        connection.sendRequest(request, (response, connectionerror) -> onDone.run());
    }

    public void play(final String sessionId, final String range, final BiConsumer<String, String> handler) {
        final DefaultFullHttpRequest request = createRequest(RtspMethods.PLAY);
        // The caller supplies the complete Range header value; it is sent unchanged.
        request.headers().set(RtspHeaderNames.RANGE, range);
        request.headers().set(RtspHeaderNames.SESSION, sessionId);
        connection.sendRequest(request,
                               (response, connectionError) -> handler.accept(response.headers()
                                                                                     .get(RtspHeaderNames.RTP_INFO),
                                                                             isSuccess(response) ?
                                                                                     null :
                                                                                     "PLAY request failed"));
    }

    public void pause(final String sessionId, final Consumer<String> errorHandler) {
        final DefaultFullHttpRequest request = createRequest(RtspMethods.PAUSE);
        request.headers().set(RtspHeaderNames.SESSION, sessionId);
        connection.sendRequest(request,
                               (response, connectionError) -> errorHandler
                                       .accept(isSuccess(response) ? null : "PAUSE request failed"));
    }

    public void teardown(final String sessionId, final Consumer<String> errorHandler) {
        final DefaultFullHttpRequest request = createRequest(RtspMethods.TEARDOWN);
        request.headers().set(RtspHeaderNames.SESSION, sessionId);
        connection.sendRequest(request,
                               (response, connectionError) -> errorHandler
                                       .accept(isSuccess(response) ? null : "TEARDOWN request failed"));
    }

    private boolean isSuccess(final HttpResponse response) {
        // Only 200 counts as success; other 2xx codes and the status 0 used for locally failed
        // requests are failures.
        return response.status().code() == HttpResponseStatus.OK.code();
    }

    public void setRequireBackChannel(final boolean requireBackChannel) {
        this.requireBackChannel = requireBackChannel;
    }

    // ==========================================================================================================================================================================================================
    // Inner Class: SetupResponseHandler
    // ==========================================================================================================================================================================================================

    public interface SetupResponseHandler {
        /**
         * sessionId is null when the reply carries no Session header; connectionError is passed
         * through from the connection unchanged.
         */
        void handleResponse(String sessionId, RtspTransportScheme transport, AvStreamError connectionError);
    }
}
