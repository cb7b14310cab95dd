/*
 * Last inbound handler of the RTSP client pipeline. It passes complete responses, interleaved data
 * frames, errors and idle timeouts to a listener and does no protocol work of its own. In the
 * shown bootstrap the listener is the connection's HandlerListener, which matches responses by
 * CSeq and routes frames by channel id.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.timeout.IdleStateEvent;

public class RtspClientHandler extends ChannelInboundHandlerAdapter {
    // ==========================================================================================================================================================================================================
    // Attributes
    // ==========================================================================================================================================================================================================

    static private final Log LOG = Log.makeLog();
    private RtspClientHandlerListener listener;

    // ==========================================================================================================================================================================================================
    // Constructor
    // ==========================================================================================================================================================================================================

    public RtspClientHandler(final RtspClientHandlerListener listener) {
        this.listener = listener;
    }

    // ==========================================================================================================================================================================================================
    // ChannelInboundHandlerAdapter Methods
    // ==========================================================================================================================================================================================================

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        // Any other message type is not reported to the listener but is still forwarded.
        if (msg instanceof FullHttpResponse) {
            listener.onResponse((FullHttpResponse) msg);
        } else if (msg instanceof RtspInterleavedMessage) {
            listener.onInterleaved((RtspInterleavedMessage) msg);
        }

        // Forwarding after the listener returns lets the message reach the pipeline tail, where
        // Netty releases reference-counted messages, so a listener that keeps content past the
        // call must retain it.
        super.channelRead(ctx, msg);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        // Peer resets, matched by their exact message text, are logged briefly at info with the
        // remote address; any other exception is logged at error with its stack trace.
        if (StringUtil.areEqual(cause.getMessage(), "Connection reset by peer") ||
            StringUtil.areEqual(cause.getMessage(), "An existing connection was forcibly closed by the remote host")) {
            LOG.info("%s: %s", cause.getMessage(), ctx.channel().remoteAddress());
        } else {
            LOG.error(cause, "Exception reading channel.");
        }

        // Both kinds are reported to the listener, and the exception is not passed further along
        // the pipeline.
        listener.onError(cause);
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, final Object event) {
        // Only idle events are acted on; other user events are neither handled nor forwarded.
        if (event instanceof IdleStateEvent) {
            listener.onTimeout();
        }
    }

    // ==========================================================================================================================================================================================================
    // Interface: RtspClientHandlerListener
    // ==========================================================================================================================================================================================================

    public interface RtspClientHandlerListener {
        void onResponse(FullHttpResponse response);

        void onInterleaved(RtspInterleavedMessage msg);

        /**
         * Called for IdleStateEvent, which arrives only if an idle-state handler sits earlier in
         * the pipeline.
         */
        void onTimeout();

        void onError(Throwable cause);
    }
    // ==========================================================================================================================================================================================================
    // End of Class
    // ==========================================================================================================================================================================================================
}
