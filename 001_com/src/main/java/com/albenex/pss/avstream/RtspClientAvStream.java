/*
 * Pulls live audio and video from a remote RTSP server and passes the depacketized frames to the
 * BaseSourceAvStream output path. It can also send a generated G.711 tone back to the server over
 * an RTSP back channel. connect sends DESCRIBE; the SDP answer builds depacketizers and fills
 * setupTasks, a queue of steps that continueSetup runs one at a time, with each asynchronous
 * completion polling the next step and PLAY running last. A State field guarded by mutex tracks
 * the session, and every callback checks it so that replies arriving after a teardown are ignored.
 * Errors all go through rtspError, which records an AvStreamError, notifies the AvErrorListeners,
 * tears the session down and reports the stream gone.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.avstream.timing.RtcAlignedTimestampConditioner;
import com.albenex.pss.avstream.timing.StreamGroupTimestampConditioner;
import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.webserver.rtsp.AvStreamError;
import com.albenex.pss.manager.webserver.rtsp.NettyRtpSocketFactory;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizerListener;
import com.albenex.pss.manager.webserver.rtsp.RtpFormatInfo;
import com.albenex.pss.manager.webserver.rtsp.RtpPacketizer;
import com.albenex.pss.manager.webserver.rtsp.RtpSocket;
import com.albenex.pss.manager.webserver.rtsp.RtpSocketFactory;
import com.albenex.pss.manager.webserver.rtsp.RtspClient;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.manager.webserver.rtsp.RtspRtpInfo;
import com.albenex.pss.manager.webserver.rtsp.codec.RtspG711Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.InvalidRangeException;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSource;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSourceListener;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.sdp.DynamicFormatAllocator;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpMedia;
import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.EventLoopGroup;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * An RTSP client implementation of an AvStream.
 */
public class RtspClientAvStream extends BaseSourceAvStream {
    /**
     * Payload limit passed to the back-channel packetizer when it is initialized.
     */
    protected static final int MAX_RTP_PAYLOAD_SIZE = 1024 + 12;

    /**
     * Session phases: connect moves OFFLINE to DESCRIBE, a usable SDP moves DESCRIBE to SETUP, a
     * successful PLAY moves SETUP to PLAYING, and rtspError or teardown returns to OFFLINE.
     */
    private enum State
    {
        OFFLINE,
        DESCRIBE,
        SETUP,
        PLAYING;
    }

    private static final Log LOG = Log.makeLog();
    private final EventLoopGroup executor;   
    private final InetSocketAddress rtspAddress;
    private final String rtspPath;
    /**
     * Passed unchanged to the socket factory for every RTP and RTCP socket; -1 is the value used
     * unless setMaxUdpPacketSize is called.
     */
    private int maxUdpPacketSize = -1;
    /**
     * When true, UDP sockets are connected to the server ports named in the SETUP reply.
     */
    private boolean connectUdp = true;
    /**
     * Selects TCP interleaved channels on the RTSP connection instead of separate UDP sockets for
     * the received streams; the back channel always uses UDP sockets.
     */
    private boolean interleave = false;
    /**
     * Set through setParameters and read when the client is created and when the SDP is processed,
     * so a change takes effect on the next connect.
     */
    private Boolean enableBackChannel;
    private State state = State.OFFLINE;
    private RtspClient client;
    private String clientSessionId;
    private RtpDepacketizer videoDecoder;
    private RtpDepacketizer audioDecoder;
    private SdpMedia videoMedia;
    private SdpMedia audioMedia;
    private SdpMedia backChannelMedia;
    private RtpPacketizer backChannelEncoder;
    private AudioStreamMetadata backChannelAudioMeta;
    private CodecManager codecManager;
    /**
     * Pending setup steps, run head first by continueSetup; the steps for one stream are inserted
     * at the front so they finish before the next stream's step or the final startPlaying.
     */
    private LinkedList<Runnable> setupTasks = new LinkedList<>();
    /**
     * Every UDP socket opened during setup; teardown closes and clears them.
     */
    private ArrayList<RtpSocket> sockets = new ArrayList<>();
    private List<AvErrorListener> listeners = new ArrayList<>();
    /**
     * Last recorded error, returned by getError and read by listeners after fireListener.
     */
    private AvStreamError avStreamError;
    private String name;
    /**
     * Tone source started once PLAY reports a back channel; teardown closes it.
     */
    private RtspToneGeneratingDataSource dataSource;
    /**
     * Set by close so that connect no longer starts a session.
     */
    private boolean shutdown;

    public RtspClientAvStream(EventLoopGroup nettyEventLoopGroup, CodecManager codecManager, URI rtspUri, String name) {
        super(nettyEventLoopGroup, codecManager, rtspUri.toString(), null);
        this.codecManager = codecManager;
        executor = nettyEventLoopGroup;
        // A URI without a port falls back to 554, the standard RTSP port.
        rtspAddress = new InetSocketAddress(rtspUri.getHost(), rtspUri.getPort() == -1 ? 554 : rtspUri.getPort());
        rtspPath = rtspUri.getPath();
        this.name = name;
        this.avStreamError = AvStreamError.rtspNoError(name);
    }

    /**
     * Returns this so it can be chained after construction; it affects only sockets created
     * afterwards.
     */
    public RtspClientAvStream setMaxUdpPacketSize(int maxUdpPacketSize) {
        this.maxUdpPacketSize = maxUdpPacketSize;
        return this;
    }
    
    public void setConnectUdp(boolean connectUdp) {
        this.connectUdp = connectUdp;
    }
    
    public void setInterleave(boolean interleave) {
        this.interleave = interleave;
    }
    
    @Override
    protected boolean canSendEarlyMeta() {
        // Early metadata is offered only once SETUP has begun, because videoMeta and audioMeta are
        // rebuilt from the SDP before that.
        if (!(state == State.SETUP || state == State.PLAYING)) return false;
        if (!isVideoMetaComplete() || !isAudioMetaComplete()) return false;
        return true;
    }

    public String getUri() {
        return name;
    }

    @Override
    public void close() {
        // Setting the flag first stops connect from starting a new session after the teardown
        // below.
        shutdown = true;
        // Passes no AvStreamError, so the stored error is kept and listeners are not notified.
        rtspError("closed", false, null, true);
    }

    @Override
    protected boolean isStreamAvailable() {
        return state == State.PLAYING; 
    }

    @Override
    protected void connect() {
        // Allows only one session attempt at a time; calls made during DESCRIBE, SETUP or PLAYING,
        // or after close, do nothing.
        if (state != State.OFFLINE || shutdown) return;
        state = State.DESCRIBE;
        // An existing client is reused, since teardown nulls the field whenever it stops a client.
        if (client == null) {
            client = createRtspClient();
            client.start();
        }
        // The reply arrives asynchronously in handleSessionDescription, which checks that the
        // state is still DESCRIBE.
        client.describe(this::handleSessionDescription);
    }

    @Override
    protected void stopIfRequired() {
        synchronized (mutex) {
            // No AvStreamError is given, so listeners are not notified; the session is torn down
            // as on any other error.
            rtspError("last listener disconnected", false, null, true);
        }
    }
    
    private RtspClient createRtspClient() {
        // Connection failures reported by the client go through RtspStreamConnectionError into
        // avStreamError and the listeners.
        RtspClient clientTmp = new RtspClient(executor, rtspAddress, rtspPath, name, new RtspStreamConnectionError());
        if (auth != null) {
            clientTmp.setAuth(auth);
        }
        if (ObjectUtil.isTrue(enableBackChannel)) {
            clientTmp.setRequireBackChannel(true);
        }
        return clientTmp;
    }
    
    private void handleSessionDescription(String sdpStr, AvStreamError error) {
        synchronized (mutex) {
            if (state != State.DESCRIBE) return; // lost the race (with RTSP teardown)
            if (StringUtil.isEmpty(sdpStr)) {
                // useError is false here, so the reason on the client's error object is left
                // unchanged.
                rtspError("No session description", false, error, false);
                return;
            }
            LOG.info("%s SDP: %s", name, sdpStr);
            SessionDescription sd = SessionDescription.fromString(sdpStr);
            videoMedia = sd.getMedia("video");
            audioMedia = sd.getMedia("audio");
            backChannelMedia = sd.getMedia("backchannel");
            state = State.SETUP;
            // Cleared so that the first SETUP reply supplies the session id, which later SETUP,
            // PLAY and keep-alive requests then reuse.
            clientSessionId = null;
            videoMeta = null;
            audioMeta = null;
            // A fresh group is made for each session; the audio and video conditioners created
            // below both join it.
            tscondGroup = new StreamGroupTimestampConditioner();
            // Each setup call appends its own queued step, so the queue order is video, audio,
            // back channel, then startPlaying.
            if (ObjectUtil.isTrue(enableVideo) && videoMedia != null) setupVideoDecoder(error);
            if (ObjectUtil.isTrue(enableAudio) && audioMedia != null) setupAudioDecoder(error);
            if (ObjectUtil.isTrue(enableBackChannel) && backChannelMedia != null) setupBackChannelEncoder(error);
                    
            // A back channel alone is not enough. The setup methods null their meta when no
            // depacketizer can be built, so this check also covers that case.
            if (videoMeta == null  && audioMeta == null) {
                rtspError("No video or audio media found in session description", false, AvStreamError.rtspDecodeError(name), true);
                return;
            }
            setupTasks.add(this::startPlaying);
            // Runs only the first queued step; the completion of each step calls continueSetup
            // again to run the next.
            continueSetup(null, error);
        }
        // Reached only when setup has started, because the early returns above leave the method.
        // Both calls run outside the mutex.
        outputMeta();
        fireListener();
    }
    
    /**
     * Back-channel audio source that produces 20 ms G.711 mu-law packets of a 440 Hz tone,
     * switched on for one second and off for three. It sends them straight through
     * backChannelEncoder from its own single-thread scheduler.
     */
    public class RtspToneGeneratingDataSource implements RtspDataSource {
        private static final int SAMPLE_RATE = 8000;
        private static final int SAMPLES_PER_PACKET = 160; // 20ms of audio
        private static final double TONE_FREQUENCY = 440.0;
        
        private static final int ON_DURATION_MS = 1000;
        private static final int OFF_DURATION_MS = 3000;
        
        /**
         * Passed to every sendFrame call along with the running RTP timestamp; both start from the
         * values in the server's RTP-Info back-channel entry.
         */
        private final AtomicInteger seqNo;
        private long rtpTimestamp;
        /**
         * Wall-clock base for the NTP time of each packet, which is this value plus the
         * milliseconds elapsed since play started.
         */
        private long ntpStartTimeMs;
        private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<?> future;

        public RtspToneGeneratingDataSource(int initialSeq, long initialRtpTimestamp) {
            this.seqNo = new AtomicInteger(initialSeq);
            this.rtpTimestamp = initialRtpTimestamp;
            this.ntpStartTimeMs = System.currentTimeMillis();
        }


        @Override
        public void setListener(RtspDataSourceListener listener) {
            // Not used in this implementation
        }

        @Override
        public RtspDataStream play(RtspRange range, RtspIdentity identity, boolean wantAudio, boolean wantVideo) throws InvalidRangeException {
            // When no audio is wanted, nothing is scheduled.
            if (!wantAudio) return null; // We only provide audio
    
            long startMs = System.currentTimeMillis();
            // 160 samples at 8000 Hz gives 160 * 1000 / 8000 = 20 ms between packets.
            long periodMs = (SAMPLES_PER_PACKET * 1000L) / SAMPLE_RATE; // 20ms
    
            future = scheduler.scheduleAtFixedRate(new Runnable() {
                // Counts samples across packets, including silent ones, so the sine phase keeps
                // running through the off periods.
                private int sampleIndex = 0;
    
                @Override
                public void run() {
                    long elapsed = System.currentTimeMillis() - startMs;
                    // The cycle is 1000 + 3000 = 4000 ms. At 2500 ms elapsed, 2500 is not below
                    // 1000, so the packet is silence; at 4300 ms the remainder is 300, so the tone
                    // plays.
                    boolean toneOn = (elapsed % (ON_DURATION_MS + OFF_DURATION_MS)) < ON_DURATION_MS;
                    byte[] payload = new byte[SAMPLES_PER_PACKET];
    
                    for (int i = 0; i < SAMPLES_PER_PACKET; i++) {
                        if (toneOn) {
                            // Generate a sine wave sample
                            double angle = 2 * Math.PI * TONE_FREQUENCY * sampleIndex / SAMPLE_RATE;
                            // Scales the sine from the range -1 to 1 up to the full signed 16-bit
                            // range before encoding.
                            short pcm = (short)(Math.sin(angle) * Short.MAX_VALUE);
                            payload[i] = pcmToMuLaw(pcm); // Convert to G.711 mu-law
                        } else {
                            payload[i] = (byte)0xFF; // Silence in G.711
                        }
                        sampleIndex++;
                    }
    
                    ByteBuf buf = Unpooled.wrappedBuffer(payload);
                    long ntpTs = ntpStartTimeMs + elapsed;
    
                    // Each packet advances the RTP timestamp by its sample count: 160 per 20 ms at
                    // the 8000 Hz clock.
                    backChannelEncoder.sendFrame(seqNo, (int)rtpTimestamp, ntpTs, 0, buf);
                    rtpTimestamp += SAMPLES_PER_PACKET;
                }
            }, 0, periodMs, TimeUnit.MILLISECONDS);
    
            // Output goes through backChannelEncoder instead of a returned stream, so callers
            // always get null.
            return null; // We don't provide an isolated RtspDataStream here
        }
    
        @Override
        public void close() {
            // shutdownNow stops the periodic send. The scheduler cannot be reused, so a closed
            // source cannot play again.
            scheduler.shutdownNow();
        }
    
        @Override
        public String getName() {
            return "RtspToneGenerator";
        }
    
        @Override
        public boolean isLive() {
            return true;
        }
    
        // Basic PCM to mu-law encoding
        private static byte pcmToMuLaw(short pcmSample) {
            // Encodes one sample. The sign goes to bit 7, the highest set bit of the clipped and
            // biased magnitude among bits 14 to 7 gives a 3-bit exponent, the next four bits give
            // the mantissa, and the result is inverted. Example: pcm 0 gives magnitude 132,
            // exponent 0 and mantissa (132 >> 3) & 15 = 0, so the byte is ~0 = 0xFF, the silence
            // value used above.
            final int BIAS = 0x84;
            // The arithmetic shift keeps the sign, so any negative sample yields 0x80 and any
            // non-negative one yields 0.
            int sign = (pcmSample >> 8) & 0x80;
            int magnitude = sign == 0 ? pcmSample : -pcmSample;
            // Clips large magnitudes, including the 32768 that comes from negating -32768, so that
            // adding BIAS gives at most 32767.
            magnitude = Math.min(magnitude, 32635);
            magnitude += BIAS;
            int exponent = 7;
            // Steps down from bit 14 until it finds a set bit or the exponent reaches 0. For
            // example, 32767 (the clipped maximum plus BIAS) stops at once with exponent 7 and
            // mantissa (32767 >> 10) & 15 = 15, which gives ~0x7F, or 0x80.
            for (int expMask = 0x4000; (magnitude & expMask) == 0 && exponent > 0; exponent--, expMask >>= 1);
            int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
            int muLawByte = sign | (exponent << 4) | mantissa;
            return (byte)(~muLawByte);
        }
    }
        
    private void setupBackChannelEncoder(AvStreamError error) {
        // The back-channel meta is read from the SDP media. A null result leaves the encoder
        // unset, so parseRtpInfo never starts the tone source.
        backChannelAudioMeta = backChannelMedia.toAudioStreamMetadata();
        if (backChannelAudioMeta != null) {
            DynamicFormatAllocator dfa = new DynamicFormatAllocator();
            // The format info and packetizer come from the G.711 codec, using a fresh dynamic
            // format allocator.
            RtpFormatInfo formatInfo = RtspG711Codec.INSTANCE.getFormatInfo(backChannelAudioMeta, dfa);
            backChannelEncoder = formatInfo.packetizerFactory.get();
            // Deferred to a queued step because the socket is only created when the step runs;
            // init then sends through that socket's writeAndFlush.
            setupTasks.add(() -> {
                RtpSocket rtp = setupStream(backChannelMedia, error);
                // When a socket cannot be created, setupStream has already passed the error to
                // continueSetup, which tears the session down.
                if (rtp == null) {
                    LOG.info("Failed to create back channel RTP socket");
                    return;
                }
                // The packetizer's own sequence start is 0 here; the tone source later passes its
                // own counter, seeded from RTP-Info.
                backChannelEncoder.init(formatInfo.formatId, 0 /*nextSeqNo*/, MAX_RTP_PAYLOAD_SIZE, RtpPacketizer.RtpMode.NORMAL, rtp::writeAndFlush);
            });
        } else {
            LOG.info("Failed to decode audio meta");
        }
    }

    private void setupAudioDecoder(AvStreamError error) {
        audioMeta = audioMedia.toAudioStreamMetadata();
        if (audioMeta != null) {
            // The audio and video conditioners share tscondGroup and take their initial and
            // running latency, in milliseconds, from the latency settings.
            StreamTimestampConditioner tscond = new RtcAlignedTimestampConditioner(name + " audio", tscondGroup, audioMeta.clock, (int)latency.audioInitialLatency.toMillis(), (int)latency.audioRunningLatency.toMillis(), true);
            audioDecoder = audioMeta.createDepacketizer(tscond);
            if (audioDecoder != null) {
                audioDecoder.setListener(new RtpDepacketizerListener() {
                    @Override
                    public void receiveFrame(RtspFrameMeta meta, ByteBuf frame) {
                        RtspClientAvStream.this.receiveAudioFrame(meta,  frame);
                    }
                    @Override
                    public void metadataUpdated(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta) {
                    }
                    @Override
                    public void streamSyncLost(String message) {
                        // Loss of timing uses a quick retry, unlike the other errors in this
                        // class, and gives listeners a timeout error.
                        rtspError("timing error: " + message, true, AvStreamError.rtspTimeoutError(name), true);
                    }
                });
                // Queued rather than run now, so the streams are set up in order once the earlier
                // steps finish.
                setupTasks.add(() -> setupStream(audioMedia, audioDecoder, error));
            } else {
                // Clearing the meta keeps a stream without a depacketizer out of the no-media
                // check and the metadata output.
                audioMeta = null;
                LOG.info("Failed to create audio depacketizer");
            }
        } else {
            LOG.info("Failed to decode audio meta");
        }
    }

    private void setupVideoDecoder(AvStreamError error) {
        videoMeta = videoMedia.toVideoStreamMetadata(dar);
        if (videoMeta != null) {
            StreamTimestampConditioner tscond = new RtcAlignedTimestampConditioner(name + " video", tscondGroup, videoMeta.clock, (int)latency.videoInitialLatency.toMillis(), (int)latency.videoRunningLatency.toMillis(), false);
            videoDecoder = videoMeta.createDepacketizer(tscond);
            if (videoDecoder != null) {
                videoDecoder.setListener(new RtpDepacketizerListener() {
                    @Override
                    public void receiveFrame(RtspFrameMeta meta, ByteBuf frame) {
                        RtspClientAvStream.this.receiveVideoFrame(meta,  frame);
                    }
                    @Override
                    public void metadataUpdated(VideoStreamMetadata newVideoMeta, AudioStreamMetadata audioMeta) {
                        if (newVideoMeta != null) {
                            LOG.info("%s: Updated video metadata: %s %s", name, newVideoMeta.codec, newVideoMeta.getSafeFrameSize());
                            // Keeps the clock of the previous meta, which the conditioner was
                            // built with, then reports the stream gone with the reason below.
                            RtspClientAvStream.this.videoMeta = new RtspVideoStreamMetadata(newVideoMeta, RtspClientAvStream.this.videoMeta.clock, null);
                            reportStreamGone("video meta changed");
                        }
                    }
                    @Override
                    public void streamSyncLost(String message) {
                        rtspError("timing error: " + message, true, AvStreamError.rtspTimeoutError(name), true);
                    }
                });
                setupTasks.add(() -> setupStream(videoMedia, videoDecoder, error));
            } else {
                videoMeta = null;
                LOG.info("Failed to create video depacketizer");
            }
        } else {
            LOG.info("Failed to decode video meta");
        }
    }

    /**
     * Drives the setup queue. Each asynchronous step ends by calling this method, which runs the
     * next queued step; an error string instead tears the session down through rtspError.
     */
    private void continueSetup(String error, AvStreamError connectionError) {
        synchronized (mutex) {
            if (state != State.SETUP) return; // lost the race with (RTSP teardown)
            if (error != null) {
                rtspError(error, false, connectionError, true);
                return;
            }
            // After startPlaying has been polled the queue is empty, so a later call runs nothing.
            Runnable nextTask = setupTasks.poll();
            if (nextTask != null) {
                nextTask.run();
            }
        }
    }
    
    /**
     * Sets up one receiving stream. It opens the transport, then inserts at the front of
     * setupTasks the port lookups (UDP only) and the SETUP request, so they run before any step
     * already queued.
     */
    private void setupStream(SdpMedia media, RtpDepacketizer decoder, AvStreamError error) {
        LOG.info("%s setupStream(%s)", name, media.type);
        RtspTransportScheme transportScheme = new RtspTransportScheme();
        Runnable setup;
        // The insertion index advances so the inserted steps keep their order: RTP port, RTCP
        // port, then SETUP.
        int stIndex = 0;
        Consumer<RtspTransportScheme> handleTransport;
        if (interleave) {
            transportScheme.lowerTransport(RtspTransportScheme.LowerTransport.tcp);
            // The depacketizer is bound to the RTP channel and the RTCP channel gets none; a
            // result of -1 means no channel was created.
            int rtpChannel = client.createInterleavedChannel(decoder);
            if (rtpChannel == -1) {
                continueSetup("Failed to create RTP channel", error);
                return;
            }
            transportScheme.interleavedRtpChannel(rtpChannel);

            int rtcpChannel = client.createInterleavedChannel(null);
            if (rtcpChannel == -1) {
                continueSetup("Failed to create RTCP channel", error);
                return;
            }
            transportScheme.interleavedRtcpChannel(rtcpChannel);
            
            handleTransport = transport -> {
                continueSetup(null, error);
            };
            setup = () -> client.setup(media.controlName, transportScheme, clientSessionId, (sessionId, transport, e) -> {
                LOG.info("%s Set up RTSP %s Session: %s transport: %s", name, media.type, sessionId, transport);
                if (transport == null) {
                    continueSetup("no client transport provided", e);
                    return;
                }
                // Only the first reply's id is stored. Later streams send it in their SETUP, so
                // all streams share one session.
                if (clientSessionId == null) clientSessionId = sessionId;
                handleTransport.accept(transport);
            });
            
        } else {
            RtpSocket rtpSocket = createRtpSocket(decoder);
            if (rtpSocket == null) {
                continueSetup("Failed to create RTP socket", error);
                return;
            }
            // Tracked at once so that teardown closes it even if a later step fails.
            sockets.add(rtpSocket);
            RtpSocket rtcpSocket = createRtpSocket(null);
            if (rtcpSocket == null) {
                continueSetup("Failed to create RTCP socket", error);
                return;
            }
            sockets.add(rtcpSocket);
            
            // Ports are fetched asynchronously and written into transportScheme before the SETUP
            // step reads it.
            setupTasks.add(stIndex++, () -> rtpSocket.getPortAsync(rtpPort -> {
                transportScheme.clientRtpPort(rtpPort);
                continueSetup(null, error);
            }));
    
            setupTasks.add(stIndex++, () -> rtcpSocket.getPortAsync(rtcpPort -> {
                transportScheme.clientRtcpPort(rtcpPort);
                continueSetup(null, error);
            }));
    
            handleTransport = transport -> {
                // A reply without a server RTP port ends setup with an error.
                if (transport.getServerRtpPort() == null) {
                    continueSetup("no client video RTP port provided", error);
                    return;
                }
                // Connects to the RTSP host's address at the server port from the reply; RTCP is
                // connected only when the server named a port for it.
                if (connectUdp) {
                    rtpSocket.connect(rtspAddress.getAddress(), transport.getServerRtpPort());
                }
                if (connectUdp && transport.getServerRtcpPort() != null) {
                    rtcpSocket.connect(rtspAddress.getAddress(), transport.getServerRtcpPort());
                }
                continueSetup(null, error);
            };
            setup = () -> client.setup(media.controlName, transportScheme, clientSessionId, (sessionId, transport, e) -> {
                LOG.info("%s Set up RTSP %s Session: %s transport: %s", name, media.type, sessionId, transport);
                if (transport == null) {
                    continueSetup("no client transport provided", e);
                    return;
                }
                if (clientSessionId == null) clientSessionId = sessionId;
                handleTransport.accept(transport);
            });
        }
        // With UDP this step lands after the two port steps, at index 2; with interleave it is at
        // index 0.
        setupTasks.add(stIndex++, setup);
        // Starts the first of the steps just inserted.
        continueSetup(null, error);
    }
    
    /**
     * Back-channel variant: it always uses UDP, puts no depacketizer on either socket, and passes
     * true as the extra setup argument. It returns the RTP socket at once, before its SETUP has
     * run, or null when a socket cannot be created.
     */
    private RtpSocket setupStream(SdpMedia media, AvStreamError error) {
        LOG.info("%s setupStream(%s)", name, media.type);
        RtspTransportScheme transportScheme = new RtspTransportScheme();
        int stIndex = 0;
        
        RtpSocket rtpSocket = createRtpSocket(null);
        if (rtpSocket == null) {
            continueSetup("Failed to create RTP socket", error);
            return null;
        }
        sockets.add(rtpSocket);
        RtpSocket rtcpSocket = createRtpSocket(null);
        if (rtcpSocket == null) {
            continueSetup("Failed to create RTCP socket", error);
            return null;
        }
        sockets.add(rtcpSocket);
        
        setupTasks.add(stIndex++, () -> rtpSocket.getPortAsync(rtpPort -> {
            transportScheme.clientRtpPort(rtpPort);
            continueSetup(null, error);
        }));
    
        setupTasks.add(stIndex++, () -> rtcpSocket.getPortAsync(rtcpPort -> {
            transportScheme.clientRtcpPort(rtcpPort);
            continueSetup(null, error);
        }));
    
        Consumer<RtspTransportScheme> handleTransport = transport -> {
            if (transport.getServerRtpPort() == null) {
                continueSetup("no client video RTP port provided", error);
                return;
            }
            if (connectUdp) {
                rtpSocket.connect(rtspAddress.getAddress(), transport.getServerRtpPort());
            }
            if (connectUdp && transport.getServerRtcpPort() != null) {
                rtcpSocket.connect(rtspAddress.getAddress(), transport.getServerRtcpPort());
            }
            continueSetup(null, error);
        };
        Runnable setup = () -> client.setup(media.controlName, transportScheme, clientSessionId, true, (sessionId, transport, e) -> {
            LOG.info("%s Set up RTSP %s Session: %s transport: %s", name, media.type, sessionId, transport);
            if (transport == null) {
                continueSetup("no client transport provided", e);
                return;
            }
            if (clientSessionId == null) clientSessionId = sessionId;
            handleTransport.accept(transport);
        });
        setupTasks.add(stIndex++, setup);
        continueSetup(null, error);
        // The socket exists but is not yet connected; the caller initializes the packetizer with
        // it.
        return rtpSocket;
    }
    
    private void startPlaying() {
        // Requests playback from NPT 0 with no end, using the session id obtained during SETUP.
        client.play(clientSessionId, RtspRange.NPT(0d, null).toString(), (rtpInfo, error) -> {
            LOG.info("%s Play result: %s %s", name, rtpInfo, error);
            if (error != null) {
                // Passes null as the AvStreamError, so listeners are not notified of a PLAY
                // failure; the state check in continueSetup also drops the failure if the session
                // is already gone.
                continueSetup(error, null);
                return;
            }
            synchronized (mutex) {
                if (state != State.SETUP) return; // lost the race with (RTSP teardown)
                // PLAYING makes isStreamAvailable return true; the RTP-Info is applied and the
                // heartbeat started while the mutex is still held.
                state = State.PLAYING;
                parseRtpInfo(rtpInfo);
                startHeartbeatTimer();
            }
        });
    }

    /**
     * Matches RTP-Info entries to the media by control name and applies them to the depacketizers;
     * missing entries or fields are skipped.
     */
    private void parseRtpInfo(String rtpInfo) {
        RtspRtpInfo info = RtspRtpInfo.fromHeader(rtpInfo);
        RtspRtpInfo.Entry video = videoMedia == null? null : info.findEntry(videoMedia.controlName);
        RtspRtpInfo.Entry audio = audioMedia == null? null : info.findEntry(audioMedia.controlName);
        RtspRtpInfo.Entry backChannel = backChannelMedia == null? null : info.findEntry(backChannelMedia.controlName);

        if (video != null && videoDecoder != null)
        {
            if (video.seqNo != null) {
                videoDecoder.setInitialSeqNo(video.seqNo);
            }
            if (video.timestamp != null) {
                // Passes the negated starting timestamp; for example, an rtptime of 3000 gives an
                // adjust of -3000.
                videoDecoder.setTimestampAdjust(-video.timestamp.intValue());
            }
            LOG.info("%s RTP-Info: video: devbase=%s", name, video.timestamp);
        }
        if (audio != null && audioDecoder != null)
        {
            if (audio.seqNo != null) {
                audioDecoder.setInitialSeqNo(audio.seqNo);
            }
            if (audio.timestamp != null) {
                audioDecoder.setTimestampAdjust(-audio.timestamp.intValue());
            }
            LOG.info("%s RTP-Info: audio: devbase=%s", name, audio.timestamp);
        }
        
        // The tone source needs both the sequence number and the timestamp to seed its counters.
        if (backChannel != null && backChannelEncoder != null && backChannel.seqNo != null && backChannel.timestamp != null)
        {
            // play something back to the caller
            LOG.info("%s RTP-Info: backchannel: devbase=%s", name, backChannel.timestamp);
            dataSource = new RtspToneGeneratingDataSource(backChannel.seqNo, backChannel.timestamp.intValue());
            try {
                // The tone source does not read the range or the identity.
                dataSource.play(null, null, true, false);
            } catch (InvalidRangeException e) {
                LOG.error(e, "Failed to play backchannel");
            }
        }
    }

    /**
     * Single error path. It stops the heartbeat, and when an AvStreamError is given it records the
     * error and notifies listeners, with useError also setting the error's reason to the message.
     * It then leaves the session according to the state and reports the stream gone; quickRetry is
     * passed on to handleOffline.
     */
    private void rtspError(String error, boolean quickRetry, AvStreamError rtspConnectionError, boolean useError) {
        synchronized (mutex) {
            stopHeartbeatTimer();
            if (rtspConnectionError != null) {
                this.avStreamError = rtspConnectionError;
                if (useError) rtspConnectionError.setReason(error);
                fireListener();
            }
            // OFFLINE needs nothing. SETUP and PLAYING have a session or sockets to tear down.
            // DESCRIBE has only a pending request, whose reply is ignored once the state changes.
            switch (state) {
            case OFFLINE:
                break;
            case SETUP:
            case PLAYING:
                LOG.info("%s Error: %s", name, error);
                teardown(quickRetry);
                break;
            case DESCRIBE:
                LOG.info("%s Error: %s", name, error);
                state = State.OFFLINE;
                handleOffline(quickRetry);
                break;
            }
            // Reported later on the event loop rather than inside the mutex.
            executor.execute(() -> reportStreamGone(error));
        }
    }
        
    /**
     * Releases all session resources, then goes OFFLINE. The client is stopped at once, or after
     * the TEARDOWN reply when a session id exists.
     */
    private void teardown(boolean quickRetry) {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
        for (RtpSocket socket : sockets) {
            socket.close();
        }
        sockets.clear();
        // Clearing the queue drops the steps still waiting; callbacks already in flight are
        // rejected by the state checks.
        setupTasks.clear();
        if (clientSessionId != null && client != null) {
            LOG.info("%s Tearing down RTSP session", name);
            // The field is nulled before TEARDOWN is sent, so the block below skips it and a new
            // connect creates a fresh client while the old one waits for its reply.
            RtspClient delayedClient = client;
            client = null;
            delayedClient.teardown(clientSessionId, err -> {
                LOG.info("%s Tear-down complete %s%s", name, err, delayedClient != null ? " - closing client" : "");
                clientSessionId = null;
                delayedClient.stop();
            });
        }
        if (client != null) {
            client.stop();
            client = null;
        }
        state = State.OFFLINE;
        handleOffline(quickRetry);
    }

    private RtpSocket createRtpSocket(RtpDepacketizer decoder) {
        // Uses a new factory for each socket, on the shared event loop group.
        RtpSocketFactory socketFactory = new NettyRtpSocketFactory(executor);
        try {
            return socketFactory.createClientSocket(decoder, maxUdpPacketSize);
        } catch (Throwable t) {
            LOG.error(t, "Failed to create RTP socket");
            // Any failure yields null, which callers turn into a setup error; if the failure was
            // an interrupt, the interrupt flag is restored.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    private void receiveVideoFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        outputVideoFrame(frameMeta, frame, false);
    }

    private void receiveAudioFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        outputAudioFrame(frameMeta, frame);
    }

    @Override
    protected void sendKeepAlive() {
        // Sent only while a session exists; the reply is ignored.
        if (clientSessionId != null && client != null) {
            client.sendSessionKeepAlive(clientSessionId, () -> {});
        }
    }

    @Override
    protected void receiveTimeout(int secsElapsed) {
        // Handled like the other errors: teardown without a quick retry, and a timeout error for
        // listeners.
        rtspError("No frames received for " + secsElapsed + " secs", false, AvStreamError.rtspTimeoutError(name), true);
    }

    public boolean isVideoMetaComplete() {
        // Missing video meta counts as complete; otherwise the frame size must be known.
        if (videoMeta == null) return true;
        return videoMeta.frameSize != null;
    }
    
    public boolean isAudioMetaComplete() {
        // Audio never holds back early metadata.
        return true;
    }
    
    @Override
    public void addListener(AvErrorListener listener) {
        // Listeners are notified by fireListener, which calls errorNotification with no arguments;
        // they then read getError.
        this.listeners.add(listener);
    }
    
    @Override
    public void removeListener(AvErrorListener listener) {
       this.listeners.remove(listener);
    }
    
    private void fireListener() {
       for (AvErrorListener listener :listeners) {
           listener.errorNotification();
       }
    }
    
    @Override
    public AvStreamError getError() {
        return this.avStreamError;
    }

    /**
     * Carries connection errors from the client into avStreamError and the listeners.
     */
    public class RtspStreamConnectionError implements RtspStreamErrorListener {
        @Override
        public void errorNotification(AvStreamError connectionError) {
            RtspClientAvStream.this.avStreamError = connectionError;
            RtspClientAvStream.this.fireListener();
        }
        @Override
        public void errorNotification(Throwable cause, String name) {
            AvStreamError connectionError = null;
            // An unresolved host maps to an invalid-hostname error and any other IOException to a
            // cannot-connect error. Any other cause leaves connectionError null, and null is then
            // stored as the current error before listeners fire.
            if (cause instanceof UnresolvedAddressException) {
                connectionError = AvStreamError.rtspInvalidHostnameError(name);
            } else if (cause instanceof IOException) {
                connectionError = AvStreamError.rtspCannotConnectError(name);  
            }
            errorNotification(connectionError);
        }
    }

    public void setParameters(boolean keepConnected, Boolean audio, Boolean video, Boolean backChannel,
            StreamLatencyParams latency) {
        // The back-channel flag is kept here because the base class takes only keep-connected,
        // audio, video and latency.
        super.setParameters(keepConnected, audio, video, latency);
        this.enableBackChannel = backChannel;
    }

}
