/*
 * Runs a local Netty TCP server that devices connect to, one connection per device. Each accepted
 * connection gets a pipeline that splits input into lines, decodes them as US-ASCII and feeds them
 * to its own UsbDeviceHandler, which uses the worker event loop as its scheduler. start binds to a
 * system-chosen port on the loopback address; getPort, getHost and getProtocol report where to
 * connect; shutdown closes the socket and both event loop groups.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Virtual USB device server for handling connection to RFID reading devices.
 */
public class UsbDeviceServer {


    private static final Log LOG = Log.makeLog();
    private static final String threadName = "usb-device-server";
    private static final String CONNECT_HOST = "127.0.0.1";
    private static final String PROTOCOL = "ipv4";

    /**
     * Frames end at either a line feed or a carriage return; new buffers are made on each call,
     * one set per pipeline.
     */
    private static ByteBuf[] lineDelimiter() {
        return new ByteBuf[]{
            Unpooled.wrappedBuffer(new byte[]{'\n'}),
            Unpooled.wrappedBuffer(new byte[]{'\r'}),
        };
    }

    private RfidLogic logic;
    private Channel listenSocket;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    public UsbDeviceServer(final RfidLogic logic) {
        this.logic = logic;
    }

    public void start() {
        // One boss thread accepts connections and one worker thread serves all device channels and
        // their handlers.
        bossGroup = PssThreadUtil.newNioEventLoopGroup(1, threadName + "-boss");
        workerGroup = PssThreadUtil.newNioEventLoopGroup(1, threadName + "-worker");
        final ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup)
          .localAddress(new InetSocketAddress(CONNECT_HOST, 0))
          .channel(NioServerSocketChannel.class)
          .childHandler(new ChannelInitializer<SocketChannel>() {
              @Override
              public void initChannel(final SocketChannel ch) throws Exception {
                  ch.pipeline()
                    .addLast(new DelimiterBasedFrameDecoder(255, lineDelimiter()))
                    .addLast(new StringDecoder(StandardCharsets.US_ASCII))
                    .addLast(new StringEncoder(StandardCharsets.US_ASCII))
                    .addLast(new UsbDeviceHandler(logic, workerGroup));
              }
        });
        // Binding finishes asynchronously; a failure is only logged, and the channel is kept
        // either way.
        final ChannelFuture channelFut = bootstrap.bind();
        channelFut.addListener((f) -> {
            if (!f.isSuccess()) {
                LOG.error(f.cause(), "failed to bind USB device server");
            }
        });
        listenSocket = channelFut.channel();
    }

    public int getPort() {
        return ((InetSocketAddress) listenSocket.localAddress()).getPort();
    }

    /**
     * Waits up to 5 seconds for the listen socket to close, and sync rethrows any close failure
     * into the catch below. The event loop groups get a 1 second quiet period and a 5 second
     * limit, without waiting for them. Fields are cleared in all cases, so a second call does
     * nothing.
     */
    public void shutdown() {
        try {
            if (listenSocket != null) {
                final ChannelFuture result = listenSocket.close();
                if (result.await(5000)) {
                    result.sync();
                } else {
                    LOG.error("USB device server shutdown timed out");
                }
            }
            if (workerGroup != null) {
                workerGroup.shutdownGracefully(1, 5, TimeUnit.SECONDS);
            }
            if (bossGroup != null) {
                bossGroup.shutdownGracefully(1, 5, TimeUnit.SECONDS);
            }
        } catch (Throwable t) {
            LOG.error(t, "error shutting down USB device server");
        } finally {
            listenSocket = null;
            workerGroup = null;
            bossGroup = null;
        }
    }

    public String getProtocol() {
        return PROTOCOL;
    }

    public String getHost() {
        return CONNECT_HOST;
    }

}
