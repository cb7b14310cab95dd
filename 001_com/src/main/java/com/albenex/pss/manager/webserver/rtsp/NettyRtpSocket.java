/*
 * Wraps a Netty UDP channel bound to an OS-chosen local port. The constructor only starts the
 * bind; the channel field is set later in the bind listener, which then calls the channelAssigned
 * hook. withChannel defers actions until that moment, so connect, close and getPortAsync may be
 * called at once, while writeAndFlush returns null without sending before the bind completes. The
 * pipeline holds the given handler, or an empty outbound adapter, followed by an error handler
 * that closes the socket.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

public class NettyRtpSocket implements RtpSocket {
	private static final Log LOG = Log.makeLog();
	private final ChannelFuture bindFuture;
	protected Channel channel;

	public NettyRtpSocket(EventLoopGroup group, ChannelInboundHandlerAdapter handler, int maxPayloadSize) throws IOException, InterruptedException {
		Bootstrap b = new Bootstrap();

		b
			.group(group)
			.channel(NioDatagramChannel.class)
			.handler(new ChannelInitializer<NioDatagramChannel>() {
				@Override
				public void initChannel(NioDatagramChannel ch) throws Exception {
					ch.pipeline()
						.addLast(handler == null ? new ChannelOutboundHandlerAdapter() : handler)
						.addLast(new ChannelErrorHandler(() -> close()));
				}
			});
		// -1 keeps Netty's default receive allocator; any other value gives each read a buffer of
		// exactly that size.
		if(maxPayloadSize != -1) {
			b.option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(maxPayloadSize));
		}

		// Port 0 lets the operating system pick a free local port.
		bindFuture = b.bind(0);
		
		bindFuture.addListener(v -> {
			// The future is already complete inside its own listener, so await returns without
			// blocking.
			channel = bindFuture.await().channel();
			channelAssigned();
			LOG.info("Local UDP socket is %s", channel.localAddress());
		});
	}

	@Override
	public ChannelFuture writeAndFlush(ByteBuf pkt) {
		// Read once so a concurrent assignment cannot change the channel between the null check
		// and the write.
		Channel c = channel;
		if(c != null) {
			return c.writeAndFlush(pkt);
		}

		return null;
	}

	protected void channelAssigned() {
	}

	private void withChannel(Consumer<Channel> action) {
		if(channel == null) {
			bindFuture.addListener(c -> action.accept(bindFuture.await().channel()));
		} else {
			action.accept(channel);
		}
	}

	@Override
	public void connect(InetAddress remoteAddress, int remotePort) {
		LOG.info("Connect UDP socket to %s/%s", remoteAddress, remotePort);
		withChannel(c -> c.connect(new InetSocketAddress(remoteAddress, remotePort)));
	}

	@Override
	public void close() {
		withChannel(c -> {
			if(c != null) {
				c.close();
			}
		});
	}

	@Override
	public void getPortAsync(Consumer<Integer> portReceiver) {
		// The port arrives by callback, possibly on the event loop thread once the bind finishes.
		withChannel(c -> portReceiver.accept(getPort(c)));
	}

	private int getPort(Channel c) {
		InetSocketAddress address = (InetSocketAddress) c.localAddress();
		return address.getPort();
	}
}
