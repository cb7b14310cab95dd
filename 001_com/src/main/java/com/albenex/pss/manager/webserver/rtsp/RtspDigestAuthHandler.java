/*
 * Adds digest-style authentication to an outgoing RTSP client connection in a Netty pipeline.
 * Outgoing requests pass through write, which applies any stored credentials whose URI covers the
 * request and keeps the most recent request retained. When channelRead sees a 401 challenge, it
 * builds credentials from that request and the challenge, stores them by URI, and resends the
 * request through the whole pipeline so that write applies them. The 401 is then swallowed, and
 * authsAttemptedCount stops a second challenge in a row from triggering another retry.
 * channelInactive drops the retained request.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.LocalVideoInputAuth;
import com.albenex.pss.manager.webserver.rtsp.RtspAuthentication.AuthResult;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.client.HttpClient;

public class RtspDigestAuthHandler extends ChannelDuplexHandler {
    private final LocalVideoInputAuth auth;

    /**
     * Credentials keyed by the URI of the request that was challenged; later requests reuse them
     * when matchesURI accepts the key as a prefix of their URI.
     */
    Map<URI, AuthResult> authenticationResults = new HashMap<URI, AuthResult>();

    /**
     * Number of retries since the last response that did not trigger one; a non-zero value lets a
     * repeated 401 pass downstream unchanged.
     */
    private int authsAttemptedCount;
    /**
     * Most recent outgoing request, held with an extra reference so it can be resent after a
     * challenge.
     */
    private FullHttpRequest last = null;

    public RtspDigestAuthHandler(LocalVideoInputAuth auth) {
        this.auth = auth;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof FullHttpRequest) {
            FullHttpRequest request = (FullHttpRequest) msg;

            RtspAuthentication.AuthResult result = findAuthenticationResult(request.uri());
            if (result != null) {
                result.apply(request);
            }

            // The release is skipped when the same object is written again, as happens with the
            // resend in channelRead, so the held request stays alive.
            if (last != null && last != request) {
                ReferenceCountUtil.release(last);
            }
            last = request;
            ReferenceCountUtil.retain(msg);
        }
        super.write(ctx, msg, promise);
    }

    /**
     * Returns the first stored result whose key matches, and HashMap iteration order decides which
     * one wins if several match. An unparsable URI throws.
     */
    public AuthResult findAuthenticationResult(String requestUri) throws Exception {
        URI uri = new URI(requestUri);
        for (Map.Entry<URI, AuthResult> entry : authenticationResults.entrySet()) {
            if (matchesURI(entry.getKey(), uri))
                return entry.getValue();
        }
        return null;
    }

    public static boolean matchesURI(URI uri1, URI uri2) {
        String scheme = uri1.getScheme();

        if (scheme.equalsIgnoreCase(uri2.getScheme()) && uri1.getHost().equalsIgnoreCase(uri2.getHost())) {
            int thisPort = HttpClient.normalizePort(scheme, uri1.getPort());
            int thatPort = HttpClient.normalizePort(scheme, uri2.getPort());

            if (thisPort == thatPort) {
                return uri2.getPath().startsWith(uri1.getPath());
            }
        }
        return false;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse httpResponse = (FullHttpResponse) msg;

            if (HttpResponseStatus.UNAUTHORIZED.equals(httpResponse.status()) &&
                    (authsAttemptedCount == 0) &&
                    httpResponse.headers().contains("WWW-Authenticate")) {

                RtspAuthentication digest = new RtspAuthentication(auth);
                AuthResult result = digest.authenticate(last, httpResponse);
                if (result != null) {
                    URI uri = new URI(last.uri());
                    authenticationResults.put(uri, result);
                    // The request is written from the channel rather than from ctx, so it passes
                    // through this handler's write and picks up the result stored just above.
                    ctx.channel().writeAndFlush(last);

                    ReferenceCountUtil.release(msg);
                    authsAttemptedCount += 1;
                    return;
                }
            }
        }
        // Any response other than a handled challenge resets the counter, so a later 401 can be
        // retried again.
        authsAttemptedCount = 0;
        super.channelRead(ctx, msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (last != null) {
            ReferenceCountUtil.release(last);
            last = null;
        }
        super.channelInactive(ctx);
    }
}
