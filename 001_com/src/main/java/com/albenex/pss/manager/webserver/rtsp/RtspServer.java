/*
 * Runs the RTSP TCP server on Netty. start creates a boss group that accepts connections and a
 * worker group for I/O, and gives the worker group and an RTP socket factory built on it to the
 * shared globals. It then binds the port with a pipeline of RTSP decoding with interleave support,
 * response encoding, aggregation into full requests, and dispatch to a single request handler
 * shared by every connection. shutdown undoes this in reverse order, and main runs a standalone
 * server with a dummy endpoint resolver.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.model.monitor.GeneralSystemWarning;
import com.albenex.pss.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.rtsp.RtspEncoder;

import java.util.concurrent.Executors;

public class RtspServer {
    private static Log LOG = Log.makeLog();

    private final int port;
    private final RtspGlobals globals;
    private RtspEndpointResolver endpointResolver;

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel listenSocket;
    /**
     * One handler instance serves all connections; each connection gets its own
     * RtspChannelInboundHandler wrapping it.
     */
    private RtspRequestBasicHandler handler;

    public RtspServer(int port, RtspGlobals globals, RtspEndpointResolver endpointResolver) {
        this.port = port;
        this.globals = globals;
        this.endpointResolver = endpointResolver;
    }

    public void start() throws Exception {
        // The assert is checked only when the JVM runs with assertions enabled.
        assert(this.endpointResolver != null);

        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        // RTP sockets made by this factory run on the same worker event loops as the RTSP
        // connections.
        globals.setup(workerGroup, new NettyRtpSocketFactory(workerGroup));

        handler = new RtspRequestBasicHandler(globals, endpointResolver);

        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
        .channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                // Handler order matters: inbound bytes are decoded and then aggregated into a
                // FullHttpRequest, of at most 1,000,000 content bytes, before the handler sees
                // them; outbound responses pass through the RtspEncoder.
                ch.pipeline()
                .addLast("decoder", new RtspDecoderWithInterleave()) // use customized RTSP decoder
                .addLast("encoder", new RtspEncoder())
                .addLast("aggregator", new HttpObjectAggregator(1000000))
                .addLast("handler", new RtspChannelInboundHandler(handler));
            }
        })
        .option(ChannelOption.SO_BACKLOG, 128)
        .childOption(ChannelOption.SO_KEEPALIVE, true);

        // Bind and start to accept incoming connections.
        LOG.info("Starting RTSP server");
        // Binding is asynchronous, so start returns before the port is open. A bind failure is
        // reported only through the log and a system warning, not as an exception from start.
        ChannelFuture future = b.bind(port);
        future.addListener(result -> {
            if (!result.isSuccess()) {
                LOG.error(result.cause(), "failed to bind RTSP port %s", port);
                UiBundle.MessageFormatArgs name = UiBundle.Key.RtspServerName.noArgs();
                globals.logic.addWarning(new GeneralSystemWarning(
                        UiBundle.Key.RtspFailedToBindPort.addArgs(name, port),
                        UiBundle.Key.RtspFailedToBindPortMessage.addArgs(name, port, Brand.getStreamingName())
                ));
            }
        });
        // The channel is taken from the future at once, before the bind finishes, so shutdown can
        // close it even if binding is still pending or has failed.
        listenSocket = future.channel();
    }

    public void shutdown() {
        try {
            if (listenSocket != null) {
                ChannelFuture closeFuture = listenSocket.close();
                // Waits up to 5 seconds for the listen socket to close; sync then rethrows any
                // close failure, which the catch below logs.
                if (closeFuture.await(5000)) {
                    closeFuture.sync();
                } else {
                    LOG.error("RTSP server shutdown timed out");
                }
            }
            // The shared request handler is closed before the event loops are shut down.
            if (handler != null) {
                handler.close();
            }
            if (workerGroup != null) {
                workerGroup.shutdownGracefully();
            }
            if (bossGroup != null) {
                bossGroup.shutdownGracefully();
            }
        } catch (Throwable t) {
            LOG.error(t, "Error shutting down RTSP server");
        } finally {
            // The fields are cleared even if shutdown threw, so a second call skips the
            // already-handled steps; handler is not cleared.
            listenSocket = null;
            workerGroup = null;
            bossGroup = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            // 554 is the standard RTSP port.
            port = 554;
        }

        // Standalone globals with null parts and a one-thread scheduler, used only for this test
        // entry point.
        RtspGlobals globals = new RtspGlobals(null, Executors.newScheduledThreadPool(1), null, null);
        RtspServer server = new RtspServer(port, globals, new RtspDummyEndpointResolver());
        server.start();
        // Serves for 86,400,000 ms, which is 24 hours, before shutting down.
        Thread.sleep(86400000);
        server.shutdown();
    }
}
