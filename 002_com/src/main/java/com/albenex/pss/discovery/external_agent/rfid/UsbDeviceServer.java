/*
 * Accepts local TCP connections and turns each into a line-based text channel handled by a new
 * UsbDeviceHandler, which gets the shared listener and executor. start binds the fixed host and
 * port on two single-thread Netty event loop groups, boss for accepting and worker for I/O, and
 * blocks until the bind completes. If the bind fails, start releases what it created and throws.
 * shutdown closes the listening channel, then asks both groups to stop, and clears the fields so
 * it can be called again, even after a failed start.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.util.ThreadUtil;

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

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Local server that the station's USB driver connects to, one connection per RFID reader: the
 * first line names the reader type, later lines are the reader's messages (see UsbDeviceHandler).
 * The dock's twin of the server's manager.logic.rfid.UsbDeviceServer; here the port is fixed,
 * since the driver is started by the station and not by this program.
 */
public class UsbDeviceServer {

    private static final Logger LOG = Log.makeLog();
    private static final String THREAD_NAME = "usb-device-server";
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 9265;

    /**
     * Builds a fresh pair of buffers on each call, so each connection's decoder gets its own
     * delimiter buffers instead of sharing reader indexes. Either a CR or an LF alone ends a line.
     */
    private static ByteBuf[] lineDelimiter() {
        return new ByteBuf[] {
            Unpooled.wrappedBuffer(new byte[] { '\n' }),
            Unpooled.wrappedBuffer(new byte[] { '\r' }),
        };
    }

    /**
     * These are set in the constructor and handed to every connection's handler; the server itself
     * only passes them on.
     */
    private ScheduledExecutorService executor;
    private RfidReaderControllerListener listener;
    /**
     * listenSocket and the two groups are null before start and after shutdown; shutdown checks
     * each one for null, so it copes with a partial start.
     */
    private Channel listenSocket;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    public UsbDeviceServer(ScheduledExecutorService executor, RfidReaderControllerListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public void start() throws IOException {
        // One thread in each group is enough, since the driver opens one connection per reader, on
        // loopback.
        bossGroup = ThreadUtil.newNioEventLoopGroup(1, THREAD_NAME + "-boss");
        workerGroup = ThreadUtil.newNioEventLoopGroup(1, THREAD_NAME + "-worker");
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup)
            .localAddress(new InetSocketAddress(HOST, PORT))
            .channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) {
                    // Frames are cut at CR or LF with the delimiter stripped, a line over 255
                    // bytes is rejected by the decoder, and bytes become US-ASCII strings both
                    // ways. The handler therefore sees one String per line and can write Strings
                    // back.
                    ch.pipeline()
                        .addLast(new DelimiterBasedFrameDecoder(255, lineDelimiter()))
                        .addLast(new StringDecoder(StandardCharsets.US_ASCII))
                        .addLast(new StringEncoder(StandardCharsets.US_ASCII))
                        .addLast(new UsbDeviceHandler(listener, executor));
                }
            });
        // Waits for the bind without reacting to interrupts, so start returns only once the port
        // is held or the bind has failed.
        ChannelFuture bound = bootstrap.bind().awaitUninterruptibly();
        if (!bound.isSuccess()) {
            // Shuts down the event loop groups made above before throwing; otherwise their threads
            // would outlive the failed start.
            shutdown();
            throw new IOException("failed to bind USB device server on " + HOST + ":" + PORT, bound.cause());
        }
        listenSocket = bound.channel();
        LOG.info("USB device server listening on " + HOST + ":" + PORT);
    }

    public void shutdown() {
        try {
            // Waits up to 5000 ms for the listening channel to close; on a timeout it only logs
            // and goes on stopping the groups.
            if (listenSocket != null && !listenSocket.close().await(5000)) {
                LOG.error("USB device server shutdown timed out");
            }
            if (workerGroup != null) {
                // A 1-second quiet period and a 5-second cap; the call returns without waiting for
                // the group to finish.
                workerGroup.shutdownGracefully(1, 5, TimeUnit.SECONDS);
            }
            if (bossGroup != null) {
                bossGroup.shutdownGracefully(1, 5, TimeUnit.SECONDS);
            }
        } catch (Throwable t) {
            LOG.error("error shutting down USB device server", t);
        } finally {
            // Cleared in finally, so even after an error a second shutdown does nothing and start
            // can bind afresh.
            listenSocket = null;
            workerGroup = null;
            bossGroup = null;
        }
    }
}
