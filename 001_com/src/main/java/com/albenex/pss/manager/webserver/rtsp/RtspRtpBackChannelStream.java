/*
 * Receives an RTP audio back channel from the client for one RTSP session. The constructor builds
 * a timestamp conditioner group and an RTC-aligned audio conditioner and passes it to a
 * depacketizer made by the audio metadata. It then opens two sockets toward the client's RTP and
 * RTCP ports. Inbound RTP goes into the depacketizer's Netty adapter, while inbound RTCP only
 * marks the session as active. After setup, updateServerTransportPorts writes the local ports into
 * the transport, setListener attaches a consumer for the decoded audio, and close releases both
 * sockets.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.StreamLatencyParams;
import com.albenex.pss.avstream.timing.RtcAlignedTimestampConditioner;
import com.albenex.pss.avstream.timing.StreamGroupTimestampConditioner;
import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Tracks the state of an RTP back channel for a RTSP session.
 */
public abstract class RtspRtpBackChannelStream extends RtspStream {
    private static final Log LOG = Log.makeLog();

    protected static final int MAX_RTP_PAYLOAD_SIZE = 1036;

    private static final int RTCP_SENDER_REPORT_FREQ = 5; // seconds

    private RtpSocket rtpChannel;
    private RtpSocket rtcpChannel;

    protected RtpFormatInfo formatInfo;
    protected RtpPacketizer.RtpMode mode;

    private final RtspAudioStreamMetadata audioMeta;

    private ScheduledExecutorService executor;

    private final RtpDepacketizer depacketizer;

    private int maxInFlightFrames = 100;

    private int nextFrameAccessUnitFlags;

    private StreamGroupTimestampConditioner tscondGroup;

    /**
     * Field initializers run before the constructor body, so the conditioner built there always
     * gets the DEFAULT latencies.
     */
    private StreamLatencyParams latency = StreamLatencyParams.DEFAULT;

    private class RtcpChannelHandler extends ChannelInboundHandlerAdapter {
        private RtspSession<?> session;
        public RtcpChannelHandler(RtspSession<?> session) {
            this.session = session;
        }

        /**
         * Any RTCP datagram from the client refreshes the session through touch(); its contents
         * are not parsed.
         */
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            session.touch();
        }
    }

    public abstract int getCurrentRtpTime();
    public abstract long getPlaybackNtpTime();

    protected RtspRtpBackChannelStream(RtspSession<?> session, RtpFormatInfo formatInfo, String streamId, RtspTransportScheme transport,
            RtspInterleavedChannel interleaveChannel, InetAddress clientAddress, RtpPacketizer.RtpMode mode,
            RtspAudioStreamMetadata audioMeta)
                    throws InterruptedException, IOException {
        super(session, streamId, transport);

        this.formatInfo = formatInfo;
        this.executor = session.rtsp.executor;
        this.mode = mode;

        this.audioMeta = audioMeta;

        LOG.info("creating stream %s %s", session.getSessionId(), streamId);

        tscondGroup = new StreamGroupTimestampConditioner();

        // toMillis drops sub-millisecond parts, and each result is narrowed to int before it
        // reaches the conditioner.
        StreamTimestampConditioner tscond = new RtcAlignedTimestampConditioner(streamId + " audio",
                tscondGroup,
                audioMeta.clock,
                (int) latency.audioInitialLatency.toMillis(),
                (int) latency.audioRunningLatency.toMillis(),
                true);
        this.depacketizer = audioMeta.createDepacketizer(tscond);

        // Both sockets are created in the constructor, so a failure to open either one surfaces as
        // an IOException from construction.
        rtpChannel = session.getGlobals().socketFactory.createServerSocket(
                clientAddress,
                transport.getClientRtpPort(),
                depacketizer.createNettyChannelAdapter());
        rtcpChannel = session.getGlobals().socketFactory.createServerSocket(
                clientAddress,
                transport.getClientRtcpPort(),
                new RtcpChannelHandler(session));
    }

    /**
     * The two port lookups are chained: the RTCP port is asked for only after the RTP port has
     * been stored, and onDone fires once both are in the transport. After close nulls the sockets,
     * onDone runs at once and the ports are left unchanged.
     */
    public void updateServerTransportPorts(Runnable onDone) {
        if (rtpChannel == null || rtcpChannel == null) {
            onDone.run();
            return;
        }
        rtpChannel.getPortAsync((rtpPort) -> {
            this.transport.serverRtpPort(rtpPort);
            rtcpChannel.getPortAsync((rtcpPort) -> {
                this.transport.serverRtcpPort(rtcpPort);
                onDone.run();
            });
        });
    }

    public void endPlayback() {
    }

    @Override
    public void close() {
        // endPlayback runs before the sockets are released; in this class it does nothing.
        endPlayback();
        if (rtpChannel != null) {
            rtpChannel.close();
            rtpChannel = null;
        }
        if (rtcpChannel != null) {
            // The BYE is requested while the RTCP socket is still open; sendBye itself only logs.
            sendBye("Stream closed");
            rtcpChannel.close();
            rtcpChannel = null;
        }
        LOG.info("closing stream %s %s",
                sessionId,
                streamId
                );
    }

    public void sendBye(String reason) {
        LOG.info("omitting 'BYE: %s' packet", reason);
    }

    /**
     * Re-announces the stored audio metadata right after attaching the listener, so a listener
     * added late still receives the format, passing null as the first argument.
     */
    public void setListener(RtpDepacketizerListener listener) {
        if (this.depacketizer != null) {
            this.depacketizer.setListener(listener);
            if (this.audioMeta != null) {
                this.depacketizer.metadataUpdated(null, this.audioMeta);
            }
        }
    }

}
