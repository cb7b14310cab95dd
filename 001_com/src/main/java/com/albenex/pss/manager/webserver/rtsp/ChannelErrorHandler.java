/*
 * Netty handler that logs exceptions raised on an RTP socket channel with both endpoint addresses,
 * then runs a supplied callback. PortUnreachableException is logged at info level and any other
 * cause as an error. The exception is not passed further down the pipeline.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.Log;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.net.PortUnreachableException;

public class ChannelErrorHandler extends ChannelDuplexHandler {
    private static final Log LOG = Log.makeLog();

    private Runnable onError;

    public ChannelErrorHandler(Runnable onError) {
        this.onError = onError;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Channel channel = ctx.channel();
        String address = String.format("%s -> %s", channel.localAddress(), channel.remoteAddress());

        if (cause instanceof PortUnreachableException) {
            LOG.info("RTP socket port unreachable: %s", address);
        } else {
            LOG.error(cause, "Unexpected error on RTP socket %s", address);
        }
        // Runs after logging for every kind of exception, including port unreachable.
        onError.run();
    }
}
