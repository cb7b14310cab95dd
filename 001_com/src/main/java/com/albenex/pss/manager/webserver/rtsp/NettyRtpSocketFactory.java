/*
 * Creates NettyRtpSocket instances on one shared event loop group. A server socket uses fixed
 * 1024-byte receive buffers and is connected to the client's address and port, the connect being
 * queued until the bind completes. A client socket takes the depacketizer's Netty adapter as its
 * inbound handler, or none when no depacketizer is given.
 */
package com.albenex.pss.manager.webserver.rtsp;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;

import java.io.IOException;
import java.net.InetAddress;

public class NettyRtpSocketFactory implements RtpSocketFactory {
	private EventLoopGroup group;

	public NettyRtpSocketFactory(EventLoopGroup group) {
		this.group = group;
	}
	
	@Override
	public RtpSocket createServerSocket(InetAddress remoteAddress, int remotePort, ChannelInboundHandlerAdapter handler) throws InterruptedException, IOException {
		NettyRtpSocket socket = new NettyRtpSocket(group, handler, 1024);
		socket.connect(remoteAddress, remotePort);
		return socket;
	}

	@Override
	public RtpSocket createClientSocket(RtpDepacketizer depacketizer, int maxPayloadSize) throws IOException, InterruptedException {
		return new NettyRtpSocket(group, depacketizer == null ? null : depacketizer.createNettyChannelAdapter(), maxPayloadSize);
	}
}
