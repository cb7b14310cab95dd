package com.albenex.pss.manager.webserver.rtsp;

import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A factory that creates RTP sockets for exchanging data with a client.
 */
public interface RtpSocketFactory {
    /**
     * Server sockets send to a client at a known RTP port. Client sockets feed received packets to
     * the given depacketizer.
     */
    public RtpSocket createServerSocket(InetAddress clientAddress, int clientRtpPort, ChannelInboundHandlerAdapter connection) throws InterruptedException, IOException;
    public RtpSocket createClientSocket(RtpDepacketizer depacketizer, int streamId) throws IOException, InterruptedException;
}
