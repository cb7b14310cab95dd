package com.albenex.pss.manager.webserver.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.function.Consumer;

/**
 * An object that sends and receives RTP data.
 * The socket may be native (bound to the outside world), or interleaved with an existing RTSP session.
 */
public interface RtpSocket extends Closeable {
    /**
     * Connect this socket to a client.
     */
    public void connect(InetAddress addr, int port);

    /**
     * Set the callback for receiving the UDP port number after this socket is initialised.
     */
    public void getPortAsync(Consumer<Integer> callback);

    /**
     * Transmit a packet.
     */
    public ChannelFuture writeAndFlush(ByteBuf buf);

    /**
     * Close the socket.
     */
    public void close();
}
