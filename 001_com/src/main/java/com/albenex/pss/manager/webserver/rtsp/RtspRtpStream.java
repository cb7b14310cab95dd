/*
 * Sends one media stream of an RTSP session as RTP, plus periodic RTCP sender reports. The
 * constructor picks the transport: UDP sockets toward the client's RTP and RTCP ports, or the RTSP
 * connection's interleaved channels. It then sets up a packetizer that writes through the chosen
 * RTP sender. Subclasses push frames through sendRtpFrame. That method counts frames in flight,
 * drops frames until the next I-frame when the limit is reached, and in ONVIF_PLAYBACK mode holds
 * one frame back so that flags set later can still be applied to it. endPlayback flushes the held
 * frame, and close flushes it before closing the sockets and stopping the reports.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Tracks the state of an RTP stream for a RTSP session.
 *
 */
public abstract class RtspRtpStream extends RtspStream {
    private static final Log LOG = Log.makeLog();

    protected static final int MAX_RTP_PAYLOAD_SIZE = 1036;

    private static final int RTCP_SENDER_REPORT_FREQ = 5; // seconds

    private RtpSocket rtpChannel;
    private RtpSocket rtcpChannel;

    private RtpPacketizer rtpPacketizer;

    protected RtpFormatInfo formatInfo;
    protected RtpPacketizer.RtpMode mode;

    public AtomicInteger sentFrames = new AtomicInteger();
    public AtomicInteger sentBytes = new AtomicInteger();
    private AtomicInteger inFlightFrames = new AtomicInteger();
    /**
     * Set once inFlightFrames reaches the limit, and cleared only when an I-frame arrives while
     * the count is back under the limit.
     */
    private boolean discarding = false;

    private Function<ByteBuf, ChannelFuture> sendRtcp;

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> rtcpReportTask;

    private int maxInFlightFrames = 100; // let TCP double buffer 100 frames before discarding till the next i frame

    /**
     * Access-unit flags passed to the packetizer with the next frame sent. playbackDiscontinuity
     * and endPlayback OR bits into it, and buffering a new frame in ONVIF_PLAYBACK resets it to 0.
     */
    private int nextFrameAccessUnitFlags;

    /**
     * The frame held back in ONVIF_PLAYBACK mode; it runs sendNow when the next frame arrives or
     * when playback ends.
     */
    private Runnable pendingSend;

    private class RtcpChannelHandler extends ChannelInboundHandlerAdapter {
        private RtspSession<?> session;
        public RtcpChannelHandler(RtspSession<?> session) {
            this.session = session;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            session.touch();
        }
    }

    public abstract int getCurrentRtpTime();
    public abstract long getPlaybackNtpTime();

    protected RtspRtpStream(RtspSession<?> session, RtpFormatInfo formatInfo, String streamId, RtspTransportScheme transport,
            RtspInterleavedChannel interleaveChannel, InetAddress clientAddress, RtpPacketizer.RtpMode mode)
                    throws InterruptedException, IOException {
        super(session, streamId, transport);

        this.formatInfo = formatInfo;
        this.executor = session.rtsp.executor;
        this.mode = mode;

        LOG.info("creating stream %s %s", session.getSessionId(), streamId);

        Function<ByteBuf, ChannelFuture> sendRtp;
        // With UDP, the RTP socket gets no inbound handler because nothing is read from it, while
        // inbound RTCP marks the session as active.
        if (transport.getLowerTransport() == RtspTransportScheme.LowerTransport.udp) {
            rtpChannel = session.getGlobals().socketFactory.createServerSocket(
                    clientAddress,
                    transport.getClientRtpPort(),
                    null);
            rtcpChannel = session.getGlobals().socketFactory.createServerSocket(
                    clientAddress,
                    transport.getClientRtcpPort(),
                    new RtcpChannelHandler(session));
            sendRtp = rtpChannel::writeAndFlush;
            sendRtcp = rtcpChannel::writeAndFlush;
        } else {
            // Interleave channels default to 0 for RTP and to the RTP channel plus one for RTCP;
            // for example, a transport that gives only RTP channel 2 sends RTCP on 3.
            int rtpInterleaveChannel = Optional.ofNullable(transport.getRtpInterleaveChannel()).orElse(0);
            sendRtp = pkt -> {
                return interleaveChannel.sendInterleavedRtp(rtpInterleaveChannel, pkt);
            };
            int rtcpInterleaveChannel = Optional.ofNullable(transport.getRtcpInterleaveChannel()).orElse(rtpInterleaveChannel + 1);
            sendRtcp = pkt -> {
                return interleaveChannel.sendInterleavedRtp(rtcpInterleaveChannel, pkt);
            };
        }

        // The packetizer is bound to this stream's ssrc and to the sender chosen above, so every
        // later sendFrame goes out on that transport.
        rtpPacketizer = formatInfo.packetizerFactory.get();
        rtpPacketizer.init(formatInfo.formatId, ssrc, MAX_RTP_PAYLOAD_SIZE, mode, sendRtp);
    }

    /**
     * Chains the two async port lookups, RTP first and then RTCP, before calling onDone. With
     * interleaved transport, or after close, onDone runs at once.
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

    /**
     * Does nothing unless a frame is held; otherwise it marks that frame with END_OF_PLAYBACK and
     * sends it.
     */
    public void endPlayback() {
        if (pendingSend != null) {
            // Pending frame, flush as end of playback
            nextFrameAccessUnitFlags |= RtpPacketizer.FLAG_END_OF_PLAYBACK;
            pendingSend.run();
            pendingSend = null;
        }
    }

    @Override
    public void close() {
        // The held frame must be flushed while the RTP path is still open, so this comes before
        // the sockets are closed.
        this.endPlayback();
        if (rtpChannel != null) {
            rtpChannel.close();
            rtpChannel = null;
        }
        if (rtcpChannel != null) {
            sendBye("Stream closed");
            rtcpChannel.close();
            rtcpChannel = null;
        }
        LOG.info("closing stream %s %s %s frames %s bytes",
                sessionId,
                streamId,
                sentFrames.get(),
                sentBytes.get()
                );
        stopRtcpSenderReports();
    }

    /**
     * The automatic mode lowers the in-flight limit to 12 frames, so frames start being dropped
     * much sooner.
     */
    public void setAutoDiscardFrames(boolean autoDiscard) {
        this.maxInFlightFrames = autoDiscard ? 12 : 100;
    }

    public void setPlaybackCseq(int cseq) {
        this.rtpPacketizer.setPlaybackCseq(cseq);
    }

    public void setVideoCodecData(byte[] codecData) {
        this.rtpPacketizer.setVideoCodecData(codecData);
    }

    /**
     * Each call ends with frameMeta released exactly once: right away for a dropped frame, or by
     * sendNow after the packetizer has dropped or sent it.
     */
    protected void sendRtpFrame(int timestamp, long ntpTimestamp, ByteBuf data, RtspFrameMeta frameMeta) {
        if (this.discarding) {
            // While discarding, non-I-frames are dropped. An I-frame is also dropped if the
            // backlog is still at the limit, so the stream restarts on a decodable frame once
            // there is room.
            if (!frameMeta.iframe || inFlightFrames.get() >= maxInFlightFrames) {
                frameMeta.release();
                return;
            }
            this.discarding = false;
        }
        sentFrames.incrementAndGet();
        // The counters grow when a frame is accepted, not when it reaches the wire, and they feed
        // the sender report.
        sentBytes.addAndGet(data.readableBytes());
        // The frame that reaches the limit is still sent. With the limit at 100, the 100th frame
        // in flight goes out and later frames are dropped until an I-frame comes.
        if (inFlightFrames.incrementAndGet() >= maxInFlightFrames) {
            this.discarding = true;
        }
        // The held frame goes out with the current flags, including any discontinuity flag set
        // since it was buffered, before the flags are reset for the new frame.
        if (pendingSend != null) {
            // Buffered last frame, flush and arrange to send the next one after this packet is sent
            pendingSend.run();
            pendingSend = null;
        }
        switch (mode) {
        case NORMAL:
            // No buffering necessary
            sendNow(timestamp, ntpTimestamp, data, frameMeta);
            break;
        case ONVIF_PLAYBACK:
            // Buffer one frame
            nextFrameAccessUnitFlags = 0;
            if (frameMeta.iframe) {
                nextFrameAccessUnitFlags |= RtpPacketizer.FLAG_SYNC_POINT;
            }
            pendingSend = () -> {
                sendNow(timestamp, ntpTimestamp, data, frameMeta);
            };
            break;
        }
    }

    /**
     * Marks the frame waiting to be sent, or the next one, as the end of a recording.
     */
    public void playbackDiscontinuity() {
        nextFrameAccessUnitFlags |= RtpPacketizer.FLAG_END_OF_RECORDING;
    }

    /**
     * A null future means the packetizer dropped the frame, so the in-flight slot and frameMeta
     * are freed at once. Otherwise they are freed when the write completes, whether it succeeded
     * or failed.
     */
    private void sendNow(int timestamp, long ntpTimestamp, ByteBuf data, RtspFrameMeta frameMeta) {
        ChannelFuture sent = rtpPacketizer.sendFrame(seqNo, timestamp, ntpTimestamp, nextFrameAccessUnitFlags, data);
        if (sent == null) {
            // Packet was dropped by packetizer
            inFlightFrames.decrementAndGet();
            frameMeta.release();
        } else {
            sent.addListener((v) -> {
                frameMeta.release();
                inFlightFrames.decrementAndGet();
            });
        }
    }

    /**
     * Repeated calls have no effect while a task is scheduled; the first report goes out 5 seconds
     * after the start, and one more every 5 seconds after that.
     */
    public void startRtcpSenderReports() {
        if (rtcpReportTask == null) {
            rtcpReportTask = executor.scheduleAtFixedRate(this::sendSenderReport,
                    RTCP_SENDER_REPORT_FREQ, RTCP_SENDER_REPORT_FREQ, TimeUnit.SECONDS);
        }
    }

    public void stopRtcpSenderReports() {
        if (rtcpReportTask != null) {
            // cancel(true) may interrupt a report that is being sent at that moment.
            rtcpReportTask.cancel(true);
            rtcpReportTask = null;
        }
    }

    private static class RtcpPacketType {
        private static final byte SENDER_REPORT = (byte) 200;
    }

    /**
     * Builds a 28-byte RTCP sender report with no receiver blocks: a 4-byte header, then ssrc, a
     * 64-bit NTP time, the RTP time, and the packet and octet count slots, here filled with
     * sentFrames and sentBytes.
     */
    public void sendSenderReport() {
        ByteBuf buf = Unpooled.buffer(28);
        // In the RTP/RTCP header layout, 0x80 sets version 2 with no padding and a report count of
        // 0.
        buf.writeByte(0x80);
        buf.writeByte(RtcpPacketType.SENDER_REPORT);
        // The RTCP length counts 32-bit words minus one: 28 bytes is 7 words, so the field is 6.
        buf.writeShort(6);
        buf.writeInt(ssrc);
        buf.writeLong(getPlaybackNtpTime());
        buf.writeInt(getCurrentRtpTime());
        buf.writeInt(sentFrames.get());
        buf.writeInt(sentBytes.get());
        sendRtcp.apply(buf);
    }

    public void sendBye(String reason) {
        LOG.info("omitting 'BYE: %s' packet", reason);
    }

}
