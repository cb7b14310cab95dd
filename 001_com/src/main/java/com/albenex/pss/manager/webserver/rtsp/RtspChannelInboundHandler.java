/*
 * Netty handler that dispatches each full RTSP request by method to an RtspRequestHandler and
 * queues the resulting FutureRtspResponse objects. Replies go out in request order even when a
 * response completes later. Each response is set up with the request's method, CSeq, URI, close
 * flag, channel context and a callback to sendCompletedResponses. That method sends from the head
 * of the queue while responses report ready. SETUP gets an Interleaver that frames RTP data on the
 * same RTSP connection. Messages other than full requests pass down the pipeline unchanged.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.Queue;

public class RtspChannelInboundHandler extends ChannelInboundHandlerAdapter {

    private static Log LOG = Log.makeLog();

    private RtspRequestHandler handler;

    /**
     * responseMutex guards pendingResponses, because requests and the completion callbacks of
     * responses can both touch the queue.
     */
    private Object responseMutex = new Object();
    private Queue<FutureRtspResponse> pendingResponses = new LinkedList<>();

    public RtspChannelInboundHandler(RtspRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if(msg instanceof FullHttpRequest) {
            FullHttpRequest httpMsg = (FullHttpRequest)msg;

            String connHdr = httpMsg.headers().get(RtspHeaderNames.CONNECTION);
            // This is a substring match, so any Connection value containing "close" asks for the
            // connection to be closed after the reply.
            boolean closeConnection = connHdr != null && connHdr.contains("close");

            HttpMethod method = httpMsg.method();

            String sessionId = httpMsg.headers().get(RtspHeaderNames.SESSION);

            // Only these four methods are logged, so routine OPTIONS and GET_PARAMETER traffic
            // stays out of the log.
            if(method == RtspMethods.DESCRIBE || method == RtspMethods.SETUP || method == RtspMethods.PLAY || method == RtspMethods.TEARDOWN) {
                LOG.info("RTSP %s %s %s from %s", httpMsg.method(), httpMsg.uri(), StringUtil.defaultIfEmpty(sessionId, ""), getRemoteIpAddress(ctx));
            }

            FutureRtspResponse response;

            try {
                // Handle the incoming request
                if(httpMsg.method().equals(RtspMethods.OPTIONS)) {
                    response = handler.handleOptions(httpMsg);
                } else if(httpMsg.method().equals(RtspMethods.DESCRIBE)) {
                    response = handler.handleDescribe(httpMsg, getLocalIpAddress(ctx), getRemoteIpAddress(ctx));
                } else if(httpMsg.method().equals(RtspMethods.SETUP)) {
                    response = handler.handleSetup(httpMsg, new Interleaver(ctx), getRemoteIpAddress(ctx));
                } else if(httpMsg.method().equals(RtspMethods.TEARDOWN)) {
                    response = handler.handleTeardown(httpMsg);
                } else if(httpMsg.method().equals(RtspMethods.PLAY)) {
                    response = handler.handlePlay(httpMsg);
                } else if(httpMsg.method().equals(RtspMethods.PAUSE)) {
                    response = handler.handlePause(httpMsg);
                } else if(httpMsg.method().equals(RtspMethods.GET_PARAMETER)) {
                    response = handler.handleGetParameter(httpMsg);
                } else {
                    // Unsupported method
                    response = new FutureRtspResponse(new DefaultHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.METHOD_NOT_ALLOWED));
                }
            } catch(RtspRequestException e) {
                // Pass the error response back to the client
                response = new FutureRtspResponse(e.getAuthResponse());
            }

            // A handler that returns null is answered with 500 Internal Server Error rather than
            // never getting a reply.
            if(response == null) {
                response = new FutureRtspResponse(new DefaultHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.INTERNAL_SERVER_ERROR));
            }

            // Prepare the response so it is sent at the appropriate time
            response.setup(httpMsg.method().toString(), httpMsg.headers().get(RtspHeaderNames.CSEQ), httpMsg.uri(), closeConnection, ctx, this::sendCompletedResponses);

            // Add the prepared response to the queue; responses are sent in request order.
            synchronized(responseMutex) {
                pendingResponses.add(response);

                // A drain runs here only when this is the sole entry. Example: if DESCRIBE is
                // still pending and PLAY is queued, the size is 2 and nothing is sent; when
                // DESCRIBE completes, its callback sends DESCRIBE and then PLAY if PLAY is ready.
                if(pendingResponses.size() == 1) {
                    sendCompletedResponses();
                }
            }

            // The request is reference-counted and is released here once its response is queued,
            // whichever handler branch ran.
            httpMsg.release();
        } else {
            // Pass other messages on.
            super.channelRead(ctx, msg);
        }
    }

    /**
     * Returns null when the channel's address is not an InetSocketAddress.
     */
    private InetAddress getLocalIpAddress(ChannelHandlerContext ctx) {
        SocketAddress addr = ctx.channel().localAddress();
        if(addr instanceof InetSocketAddress) {
            return ((InetSocketAddress)addr).getAddress();
        } else {
            return null;
        }
    }

    private InetAddress getRemoteIpAddress(ChannelHandlerContext ctx) {
        SocketAddress addr = ctx.channel().remoteAddress();
        if(addr instanceof InetSocketAddress) {
            return ((InetSocketAddress)addr).getAddress();
        } else {
            return null;
        }
    }

    private void sendCompletedResponses() {
        // Send queued responses in order, stopping at the first one that is not ready yet.
        synchronized(responseMutex) {
            for(;;) {
                FutureRtspResponse r = pendingResponses.peek();

                // The loop stops at the first response that is not ready, so a later response
                // never overtakes an earlier one. The lock is reentrant, so the call from inside
                // channelRead's synchronized block is fine.
                if(r != null && r.sendIfReady()) {
                    pendingResponses.poll();
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // IOExceptions are logged by message only, other errors with their stack trace; the
        // channel is not closed here.
        if(cause instanceof IOException) {
            LOG.error("Error caught on RTSP channel: " + cause.getMessage());
        } else {
            LOG.error(cause, "Error caught on RTSP channel");
        }
    }

    /**
     * Sends RTP over the RTSP TCP connection, each packet framed with a 4-byte interleave header.
     */
    private class Interleaver implements RtspInterleavedChannel {
        private ChannelHandlerContext ctx;

        public Interleaver(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public ChannelFuture sendInterleavedRtp(int interleaveChannel, ByteBuf data) {
            // The header is '$', the channel number and the payload length as 16 bits; for
            // example, 1000 bytes on channel 0 gives 0x24 0x00 0x03 0xE8.
            ByteBuf hdr = ctx.alloc().buffer(4);
            hdr.writeByte('$');
            hdr.writeByte(interleaveChannel);
            hdr.writeShort(data.readableBytes());
            // The header and data are wrapped into one composite buffer, so they are written
            // together without a copy.
            ByteBuf output = Unpooled.wrappedBuffer(new ByteBuf[] { hdr, data });
            return ctx.channel().writeAndFlush(output);
        }

        @Override
        public ChannelFuture onClose() {
            // This future completes when the RTSP connection closes, which lets RTP users stop
            // with the session.
            return ctx.channel().closeFuture();
        }
    }
}
