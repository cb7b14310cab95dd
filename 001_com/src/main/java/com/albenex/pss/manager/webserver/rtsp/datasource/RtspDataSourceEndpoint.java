/*
 * Serves one RtspDataSource as an RTSP endpoint: it builds the SDP, creates per-client sessions
 * and feeds the source's frames out as RTP. The first SDP or stream request registers a listener
 * on the data source, and every request that arrives before the source answers is queued until it
 * does. The metadata and RTP formats the listener stores on the endpoint are then shared by all
 * sessions. Each Session's play() opens a data stream from the source, may wrap it in pacing and
 * interleaving decorators, and routes its events through a Playback listener into Stream objects.
 * The Stream objects rescale source timestamps to RTP time and compute NTP times.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.manager.webserver.rtsp.MediaDirection;
import com.albenex.pss.manager.webserver.rtsp.RtpFormatInfo;
import com.albenex.pss.manager.webserver.rtsp.RtpPacketizer;
import com.albenex.pss.manager.webserver.rtsp.RtspAuditHandler;
import com.albenex.pss.manager.webserver.rtsp.RtspBackChannelAudioMetaFactory;
import com.albenex.pss.manager.webserver.rtsp.RtspEndpoint;
import com.albenex.pss.manager.webserver.rtsp.RtspGlobals;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.manager.webserver.rtsp.RtspInterleavedChannel;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.manager.webserver.rtsp.RtspRtpBackChannelStream;
import com.albenex.pss.manager.webserver.rtsp.RtspRtpStream;
import com.albenex.pss.manager.webserver.rtsp.RtspSession;
import com.albenex.pss.manager.webserver.rtsp.RtspStream;
import com.albenex.pss.manager.webserver.rtsp.codec.RtspCodecStore;
import com.albenex.pss.manager.webserver.rtsp.codec.UnknownCodecException;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspEndTimePaddingDataStream;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspInterleavingDataStream;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspSubSourceStatusChange;
import com.albenex.pss.manager.webserver.rtsp.sdp.DynamicFormatAllocator;
import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.net.ntp.TimeStamp;

/**
 * The endpoint's format and metadata fields are written once by the data source listener and then
 * only read by the SDP builder and by sessions; backChannelFormat is the exception and is written
 * while the SDP is built.
 */
public class RtspDataSourceEndpoint implements RtspEndpoint {
    private final static Log LOG = Log.makeLog();
    
    private static final String VIDEO_STREAM_NAME = "video";
    private static final String VIDEO_STREAM_CONTROL_NAME = "video";
    private static final String AUDIO_STREAM_NAME = "audio";
    private static final String AUDIO_STREAM_CONTROL_NAME = "audio";
    public  static final String BACKCHANNEL_STREAM_NAME = "backchannel";
    public  static final String BACKCHANNEL_STREAM_CONTROL_NAME = "backchannel";

    /**
     * Shared by every endpoint in the process, so each SDP origin gets a distinct id, counting up
     * from 10000.
     */
    private static final AtomicInteger SESSION_ID = new AtomicInteger(10000); // TODO make random

    private final RtspGlobals rtsp;
    private final String path;
    private RtspDataSource dataSource;
    private final boolean onvifReplay;
    private boolean backChannelAudioEnabled = true;
    private final boolean supportsBackchannel = true;
    
    /**
     * Set only through setBackChannelRequested, which ignores requests while back channel audio is
     * disabled; together with backChannelAudioEnabled it decides whether the SDP offers a back
     * channel.
     */
    private boolean backChannelRequested;
    /**
     * Guarded by the endpoint monitor; flips to true once, in handleHaveInitialState, and is never
     * reset.
     */
    private boolean haveInitialState;
    /**
     * Chain of callers waiting for the first metadata; null both before any request and after the
     * state has arrived.
     */
    private Runnable onHaveInitialState;
    private RtspVideoStreamMetadata videoMeta;
    private RtspAudioStreamMetadata audioMeta;
    private RtspAudioStreamMetadata backChannelMeta;
    /**
     * Open-ended NPT range from zero, kept when the source never reports metadata or reports a
     * null range.
     */
    private RtspRange sourceRange = RtspRange.NPT(0, null);
    /**
     * Non-null once the source reports an unknown codec or closes with an error; any non-null
     * value makes getSessionDescription return null.
     */
    private String sourceError;
    private RtpFormatInfo videoFormat;
    private RtpFormatInfo audioFormat;
    /**
     * Filled only by the callback passed to RtspBackChannelAudioMetaFactory while building an SDP,
     * so a back channel stream can exist only after a session description offering it was
     * produced.
     */
    private RtpFormatInfo backChannelFormat;

    public RtspDataSourceEndpoint(RtspGlobals rtsp, String path, RtspDataSource dataSource) {
        this(rtsp, path, dataSource, false);
    }
    
    /**
     * Back channel audio stays enabled when rtsp.logic is null; otherwise the settings value
     * decides it once, here.
     */
    public RtspDataSourceEndpoint(RtspGlobals rtsp, String path, RtspDataSource dataSource, boolean onvifReplay) {
        this.rtsp = rtsp;
        this.path = path;
        this.dataSource = dataSource;
        this.onvifReplay = onvifReplay;
        if (rtsp.logic != null) {
            backChannelAudioEnabled = rtsp.logic.getSettings().isRtspBackChannelAudioEnabled();
        }
    }
    
    /**
     * Stays false until the source has answered, because sourceError is set only by the listener.
     */
    public boolean hasError() {
        return sourceError != null;
    }
    
    @Override
    public synchronized void close() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }

    @Override
    public void getSessionDescription(InetAddress localAddress, RtspIdentity identity, Consumer<SessionDescription> sdReceiver) {
        withInitialState(() -> {
            SessionDescription sd = null;
            if (sourceError == null && (videoFormat != null || audioFormat != null)) {
                try {
                    // Reads the field once, so a concurrent close() nulling it can't change the
                    // value between the checks below.
                    RtspDataSource ds = dataSource;
                    sd = new SessionDescription();
                    String sessionId = SESSION_ID.getAndIncrement() + "";
                    String sessionName = ds == null ? "?" : ds.getName();
                    // A missing source is described as live; only a source reporting isLive()
                    // false becomes "Recorded".
                    String sessionDescription = ds == null || ds.isLive() ? "Live" : "Recorded";
                    sd.setOrigin(sessionId, localAddress);
                    sd.setSessionInfo(sessionName, sessionDescription);
                    sd.setAttribute("type", "broadcast");
                    sd.setAttribute("control", "*");
                    sd.setAttribute("range", sourceRange.toString());
                    if (videoFormat != null) {
                        sd.startMedia(VIDEO_STREAM_NAME, VIDEO_STREAM_CONTROL_NAME);
                        sd.addFormat(videoFormat);
                        // Fixed nominal bitrates are written for each track (700 kbps video here,
                        // 64 kbps audio below), whatever the source actually delivers.
                        sd.setRateKbps(700);
                        if (ds != null) {
                            ds.applyMediaAttributes(sd.getMedia(VIDEO_STREAM_NAME));
                        }
                        // The direction attribute is written only when a back channel is offered;
                        // otherwise the media carries no direction line.
                        if (backChannelAvailable()) { 
                            sd.setDirection(MediaDirection.RECVONLY);
                        }
                    }
                    if (audioFormat != null) {
                        sd.startMedia(AUDIO_STREAM_NAME, AUDIO_STREAM_CONTROL_NAME);
                        sd.addFormat(audioFormat);
                        sd.setRateKbps(64);
                        if (ds != null) {
                            ds.applyMediaAttributes(sd.getMedia(AUDIO_STREAM_NAME));
                        }
                        if (backChannelAvailable()) { 
                            sd.setDirection(MediaDirection.RECVONLY);
                        }
                    }
                    if (backChannelAvailable()) {
                        // The back channel payload type is one above the highest one in use, with
                        // 95 as the floor for a missing track: video 96 and audio 97 give 98, and
                        // video 96 alone gives max(96, 95) + 1 = 97.
                        int formatId = Math.max(videoFormat != null ? videoFormat.formatId : 95, audioFormat != null ? audioFormat.formatId : 95) + 1;
                        // The callback stores the chosen format and metadata on the endpoint,
                        // where createStream later requires them to build the back channel stream.
                        RtspBackChannelAudioMetaFactory.applyBackChannelToSessionDescription(sd, formatId, (metadata, format) -> {
                            backChannelFormat = format;
                            backChannelMeta = metadata;
                        });
                    }
                }
                catch (Throwable t) {
                    // Any failure, including one inside the back channel factory, yields no SDP
                    // rather than a partial one.
                    LOG.error(t, "Failed to create session description for %s", path);
                    sd = null;
                }
            }
            else {
                LOG.info("No session description for %s: %s", path, (sourceError == null ? "no tracks" : sourceError));
            }
            // Called exactly once on every path, with null standing for "no description".
            sdReceiver.accept(sd);
        });
    }
    
    @Override
    public boolean supportTransportScheme(RtspTransportScheme transport) {
        return isSupportedTransportScheme(transport);
    }
    
    /**
     * Static, so it can be used without an endpoint. Unicast TCP is always accepted, unicast UDP
     * only when the client named an RTP port, and any non-unicast routing is rejected.
     */
    static public boolean isSupportedTransportScheme(RtspTransportScheme transport) {
        if (transport.getRoutingScheme() == RtspTransportScheme.RoutingScheme.unicast) {
            switch (transport.getLowerTransport()) {
            case tcp:
                return true;
            case udp:
                return transport.getClientRtpPort() != null;
            }
        }
        return false;
    }

    /**
     * True only while the setting is enabled and a client has asked for the back channel.
     */
    private boolean backChannelAvailable() {
        return backChannelAudioEnabled && backChannelRequested;
    }

    /**
     * Further requires that an SDP build has produced a back channel format.
     */
    private boolean backChannelActive() {
        return backChannelAvailable() && backChannelFormat != null;
    }
    
    @Override
    public RtspSession<?> createSession(String sessionId, RtspIdentity identity) {
        // TODO handle the controlPath + stream-based RtspRtpStream subclass factory pattern here
        return new Session(this, sessionId, identity, dataSource.getBackChannelGroup());
    }
    
    @Override
    public String getPath() {
        return path;
    }
    
    /**
     * Runs the task immediately once the initial state is known; otherwise it chains the task
     * after any earlier waiters. Only the first waiter starts the fetch. For example, task A
     * arrives and starts the fetch; B arrives before the metadata and the chain becomes "run A,
     * then B"; when the source answers, A and then B run in order.
     */
    private void withInitialState(Runnable runnable) {
        boolean runNow;
        synchronized (this) {
            runNow = haveInitialState;
            if (!haveInitialState) {
                // Chain onto any waiters already queued; only the first one starts the fetch
                Runnable previousInitialStateTask = onHaveInitialState;
                onHaveInitialState = () -> {
                    if (previousInitialStateTask != null) {
                        previousInitialStateTask.run();
                    }
                    runnable.run();
                };
                // A non-null previous task means a fetch is already in flight, so starting another
                // would register a second listener.
                if (previousInitialStateTask == null) {
                    fetchInitialState();
                }
            }
        }
        // Run outside the synchronized block so the endpoint lock isn't held during the callback.
        if (runNow) {
            runnable.run();
        }
    }

    /**
     * Registers the one listener on the data source; either streamMeta or sourceClosed completes
     * the initial state and releases the queued waiters.
     */
    private void fetchInitialState() {
        dataSource.setListener(new RtspDataSourceListener() {
            @Override
            public void streamMeta(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, RtspRange range) {
                if (range == null) {
                    range = RtspRange.NPT(0, null);
                }
                RtspDataSourceEndpoint.this.videoMeta = videoMeta;
                RtspDataSourceEndpoint.this.audioMeta = audioMeta;
                RtspDataSourceEndpoint.this.sourceRange = range;
                // Both the video and the audio lookups draw from this single allocator, which is
                // created afresh for each metadata report.
                DynamicFormatAllocator formatAllocator = new DynamicFormatAllocator();
                try {
                    if (videoMeta != null) {
                        videoFormat = RtspCodecStore.getFormatInfo(videoMeta, formatAllocator);
                    }
                    if (audioMeta != null) {
                        audioFormat = RtspCodecStore.getFormatInfo(audioMeta, formatAllocator);
                    }
                }
                catch (UnknownCodecException e) {
                    sourceError = e.getMessage();
                }
                // Called on the error path too, so waiters always get an answer, possibly a null
                // one.
                handleHaveInitialState();
            }

            @Override
            public void sourceClosed(String error) {
                // An error of null leaves sourceError null with no formats, so the SDP request
                // later logs "no tracks" instead of an error.
                sourceError = error;
                handleHaveInitialState();
            }
        });
    }

    /**
     * Takes the whole chain and marks the state as known under the lock, then runs the chain
     * outside it. A later listener call finds the chain null and only updates the fields.
     */
    private void handleHaveInitialState() {
        Runnable thingToRun;
        synchronized (this) {
            thingToRun = onHaveInitialState;
            haveInitialState = true;
            onHaveInitialState = null;
        }
        if (thingToRun != null) {
            thingToRun.run();
        }
    }

    /**
     * Per-client session state. createStream fills the video, audio and back channel stream
     * fields, play() reads them, and Playback reports back through playbackStopped.
     */
    public class Session extends RtspSession<RtspStream> {
        /**
         * May be the raw source stream or that stream wrapped in one or more decorators from
         * play().
         */
        private RtspDataStream playingStream;
        private Playback playback; // set while playingStream is being played
        /**
         * onPaused callbacks held until the current Playback reports that it has stopped;
         * playbackStopped drains them.
         */
        private final List<Runnable> pausedCallbacks = new ArrayList<>();
        private Stream videoStream;
        private Stream audioStream;
        private BackChannelStream backChannelStream;
        
        /**
         * Scheduled only when trace logging is on; cancelled by pause and close.
         */
        private ScheduledFuture<?> statsTimer;
        /**
         * Frame counts at the previous dumpStats call, used to log per-interval deltas.
         */
        private int sentAudioFrames;
        private int sentVideoFrames;
        /**
         * Created only together with a back channel stream and left null for sessions without one.
         */
        private RtspAuditHandler auditHandler;
        
        public Session(RtspEndpoint reportedEndpoint, String sessionId, RtspIdentity identity, AvStreamBackChannelGroup backChannelGroup) {
            super(rtsp, reportedEndpoint, sessionId, identity, backChannelGroup);
        }
        
        @Override
        protected void createStream(String streamId, RtspTransportScheme clientTransport, RtspInterleavedChannel interleaveChannel, InetAddress clientAddress, RtpPacketizer.RtpMode mode, Consumer<RtspStream> streamReceiver) throws InterruptedException, IOException {
            withInitialState(() -> {
                RtspStream stream = null;
                try {
                    switch (streamId) {
                    case VIDEO_STREAM_NAME:
                        if (videoFormat != null) {
                            stream = videoStream = new Stream(this, videoFormat, videoMeta.clock, streamId, clientTransport, interleaveChannel, clientAddress, mode);
                        }
                        break;
                    case AUDIO_STREAM_NAME:
                        if (audioFormat != null) {
                            stream = audioStream = new Stream(this, audioFormat, audioMeta.clock, streamId, clientTransport, interleaveChannel, clientAddress, mode);
                        }
                        break;
                    case BACKCHANNEL_STREAM_NAME:
                        // Requires a back channel format, which exists only if an SDP offering the
                        // back channel was built first.
                        if (backChannelAudioEnabled && backChannelFormat != null) {
                            stream = backChannelStream = new BackChannelStream(this, backChannelFormat, backChannelMeta.clock, streamId, clientTransport, interleaveChannel, clientAddress, mode, backChannelMeta);
                            // The audit handler is attached only after the back channel stream was
                            // constructed without throwing.
                            auditHandler = new RtspAuditHandler(rtsp.logic, dataSource, getIdentity().getAuditSession(), 
                                    "RTSP Back Channel - " + dataSource.getName());
                        }
                        break;
                    }

                    RtspStream finalStream = stream;
                    if (stream != null) {
                        if (stream instanceof Stream) {
                            ((Stream)stream).updateServerTransportPorts(() -> streamReceiver.accept(finalStream));
                        }
                        else if (stream instanceof BackChannelStream) {
                            ((BackChannelStream)stream).updateServerTransportPorts(() -> streamReceiver.accept(finalStream));
                        }
                    }
                    else {
                        streamReceiver.accept(null);
                    }
                }
                catch (IOException | InterruptedException t) {
                    // Stream construction failed; the audit is told only if a back channel handler
                    // was already made, and the client gets null.
                    String message = "Failed to create RTP stream: " + t.getMessage();
                    LOG.error(t, message);
                    if (auditHandler != null) {
                        auditHandler.twoWayAudioFailed(message);
                    }
                    streamReceiver.accept(null);
                }
            });
        }

        @Override
        public void removeStream(RtspStream stream) {
            if (videoStream == stream) {
                videoStream = null;
            }
            if (audioStream == stream) {
                audioStream = null;
            }
            if (backChannelStream == stream) {
                backChannelStream = null;
            }
            super.removeStream(stream);
        }

        @Override
        public void close() throws IOException {
            super.close();
            stopStatsTimer();
            if (playback != null) {
                playback.kill();
                playback = null;
            }
            videoStream = null;
            audioStream = null;
            backChannelStream = null;
            if (playingStream != null) {
                playingStream.close();
                playingStream = null;
            }
        }

        @Override
        public void play(RtspRange range, double speed, int cseq, RtspIdentity identity, Consumer<RtspRange> onPlayStarted) throws InvalidRangeException {
            
            LOG.info("play %s x%s (%s) ", range, speed, playingStream == null || playback == null || range != null ? "no resume" : "can resume");
            
            // Started once per play cycle; pause and close cancel it, so a later play can start it
            // again.
            if (statsTimer == null && LOG.doTrace()) {
                statsTimer = rtsp.executor.scheduleWithFixedDelay(this::dumpStats, 1, 1, TimeUnit.SECONDS);
            }
            
            if (range == null && playingStream != null && playback != null) {
                // no range, we are PAUSING or RUNNING, so resume
                if (playingStream instanceof RtspResumableDataStream) {
                    // A non-resumable stream just keeps running; the client is still told that
                    // play started.
                    RtspResumableDataStream resumable = (RtspResumableDataStream)playingStream;
                    resumable.resume();
                }
                onPlayStarted.accept(null);
            }
            else {
                // TODO make sure we're IN_SESSION?
                if (playback != null) {
                    // Killing first makes the old Playback ignore every event the closing stream
                    // still delivers.
                    playback.kill();
                    playback = null;
                }
                if (playingStream != null) {
                    playingStream.close();
                }
                // Only tracks the client set up are requested from the source.
                boolean wantAudio = audioStream != null;
                boolean wantVideo = videoStream != null;
                playingStream = dataSource.play(range, identity, wantAudio, wantVideo);
                if (playingStream == null) {
                    // A source that can't serve the range returns null, which this call turns into
                    // InvalidRangeException.
                    throw new InvalidRangeException(); // TODO make the RtspSession handle this gracefully (maybe an onError argument to play())
                }
                // A clock of 1 stands in for a missing track, so the pacing wrapper always
                // receives a non-zero clock.
                int audioClock = audioMeta != null ? audioMeta.clock : 1;
                int videoClock = videoMeta != null ? videoMeta.clock : 1;
                // Decorators apply to recorded sources only, innermost first: interleaving for
                // speeds above 1 with both tracks, end-time padding for UTC ranges, and real-time
                // pacing outermost. A speed of 1,000,000 or more skips pacing.
                if (!dataSource.isLive()) {
                    if (speed > 1 && wantAudio && wantVideo) {
                        playingStream = new RtspInterleavingDataStream(playingStream);
                    }
                    if (range != null && range.isUtc()) {
                        playingStream = new RtspEndTimePaddingDataStream(playingStream);
                    }
                    if (speed < 1_000_000) {
                        playingStream = new RtspForcedRealTimeDataStream(rtsp, videoClock, audioClock, playingStream, speed);
                    }
                }

                if (videoStream != null) {
                    videoStream.setPlaybackCseq(cseq);
                    // Streams whose data source has no flow control drop frames they can't send,
                    // so a slow client doesn't queue without bound.
                    videoStream.setAutoDiscardFrames(!playingStream.isFlowControlled());
                    videoStream.startRtcpSenderReports();
                }
                if (audioStream != null) {
                    audioStream.setPlaybackCseq(cseq);
                    audioStream.setAutoDiscardFrames(!playingStream.isFlowControlled());
                    audioStream.startRtcpSenderReports();
                }
                
                // Attached only after the streams are configured, so the first events find the
                // cseq, discard mode and sender reports in place.
                playback = new Playback(onPlayStarted);
                playingStream.setListener(playback);
                // Reached only on a fresh play, so a resume does not log a second two-way audio
                // start.
                if (auditHandler != null) {
                    auditHandler.twoWayAudioStarted();
                }
            }
        }

        /**
         * Logs frames sent since the previous call; for example, video counts of 250 then 280 log
         * 30 video frames.
         */
        private void dumpStats() {
            int af = audioStream != null ? audioStream.sentFrames.get() : 0;
            int vf = videoStream != null ? videoStream.sentFrames.get() : 0;
            int adiff = af - sentAudioFrames;
            int vdiff = vf - sentVideoFrames;
            sentAudioFrames = af;
            sentVideoFrames = vf;
            LOG.trace("Send %s audio %s video frames", adiff, vdiff);
        }

        @Override
        public void pause(Runnable onPaused) {
            stopStatsTimer();
            if (playingStream != null) {
                if (playingStream instanceof RtspResumableDataStream) {
                    LOG.info("pausing");
                    RtspResumableDataStream resumable = (RtspResumableDataStream)playingStream;
                    resumable.pause();
                }
                else {
                    // TODO deliver end of range RTP info to streams
                    LOG.info("pausing (closed stream)");
                    playingStream.close();
                    playingStream = null;
                }
            }
            // Same monitor as playbackStopped, so a callback can't be added after that method has
            // drained the list.
            synchronized (this) {
                if (playback != null) {
                    pausedCallbacks.add(onPaused);
                }
                else {
                    onPaused.run();
                }
                if (auditHandler != null) {
                    auditHandler.twoWayAudioStopped();
                }
            }
        }

        /**
         * Cancels without interrupting a running dump, then dumps once more so the last partial
         * interval is still logged.
         */
        private void stopStatsTimer() {
            if (statsTimer != null) {
                statsTimer.cancel(false);
                statsTimer = null;
                dumpStats();
            }
        }

        /**
         * Listener for one play request. It keeps its own references to the streams and their base
         * RTP timestamps as they stood at construction; kill() drops them, after which frames are
         * released instead of sent.
         */
        private class Playback implements RtspDataStreamListener {
            private Consumer<RtspRange> onPlayStarted;
            private Stream videoStream;
            private Stream audioStream;
            private int videoBaseTimestamp;
            private int audioBaseTimestamp;
            /**
             * False after kill() or after a non-pause end; playbackEnded then ignores further
             * calls.
             */
            private boolean live = true;

            Playback(Consumer<RtspRange> onPlayStarted) {
                this.onPlayStarted = onPlayStarted;
                this.videoStream = Session.this.videoStream;
                if (videoStream != null) {
                    videoBaseTimestamp = videoStream.getBaseTimestamp();
                }
                this.audioStream = Session.this.audioStream;
                if (audioStream != null) {
                    audioBaseTimestamp = audioStream.getBaseTimestamp();
                }
            }
            
            void kill() {
                live = false;
                videoStream = null;
                audioStream = null;
            }

            @Override
            public void playbackStarted(RtspRange range) {
                if (range == null) {
                    range = RtspRange.NPT(0, null);
                }
                long baseClockTime = range.isUtc() ? (long)range.start : System.currentTimeMillis();
                if (videoStream != null) {
                    videoStream.setPlaybackBaseClockTime(baseClockTime);
                }
                if (audioStream != null) {
                    audioStream.setPlaybackBaseClockTime(baseClockTime);
                }
                if (onPlayStarted != null) {
                    onPlayStarted.accept(range);
                    onPlayStarted = null;
                }
            }

            @Override
            public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                if (videoStream != null) {
                    videoStream.send(frameMeta, videoBaseTimestamp, frame);
                } else {
                    // No target stream (killed playback or track not set up): only the frame
                    // metadata is released here.
                    frameMeta.release();
                }
            }

            @Override
            public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                if (audioStream != null) {
                    audioStream.send(frameMeta, audioBaseTimestamp, frame);
                } else {
                    frameMeta.release();
                }
            }

            @Override
            public void playbackEnded(RtspDataStreamEndReason endReason, String error, int videoTimestamp, int audioTimestamp) {
                LOG.info("playbackEnded(%s, %s) - %s", endReason, error, live ? "live" : "dead");
                if (live) {
                    if (onPlayStarted != null) {
                        onPlayStarted.accept(null);
                        onPlayStarted = null;
                    }
                    if (endReason == RtspDataStreamEndReason.PAUSED) {
                        if (videoStream != null) {
                            videoStream.pause();
                        }
                        if (audioStream != null) {
                            audioStream.pause();
                        }
                    }
                    else {
                        if (videoStream != null) {
                            videoStream.endPlayback();
                        }
                        if (audioStream != null) {
                            audioStream.endPlayback();
                        }
                        String byeReason = endReason.toString(error);
                        if (videoStream != null) {
                            videoStream.stopRtcpSenderReports();
                            videoStream.sendBye(byeReason);
                            videoStream.setBaseTimestamp(videoBaseTimestamp + videoTimestamp);
                        }
                        if (audioStream != null) {
                            audioStream.stopRtcpSenderReports();
                            audioStream.sendBye(byeReason);
                            audioStream.setBaseTimestamp(audioBaseTimestamp + audioTimestamp);
                        }
                        videoStream = null;
                        audioStream = null;
                        live = false;
                    }
                    // Runs for pauses too, so waiting onPaused callbacks fire either way.
                    playbackStopped(this, endReason == RtspDataStreamEndReason.PAUSED);
                }
            }

            @Override
            public void subSourceStarted(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, Date start) {
                long baseTimestamp = start.getTime();
                if (videoStream != null) {
                    if (videoMeta != null) {
                        videoStream.setVideoCodecData(videoMeta.codecData);
                        videoStream.setSourceClock(videoMeta.clock);
                    }
                    videoStream.setHistoricBaseClockTime(baseTimestamp);
                    if (videoStream.lastFrameWallClock > 0) {
                        // Continue past the last sent timestamp so the switch between sources doesn't repeat a timestamp
                        videoBaseTimestamp = videoStream.lastFrameRtpTime + 1;
                    }
                }
                if (audioStream != null) {
                    if (audioMeta != null) {
                        audioStream.setSourceClock(audioMeta.clock);
                    }
                    audioStream.setHistoricBaseClockTime(baseTimestamp);
                    if (audioStream.lastFrameWallClock > 0) {
                        // Continue past the last sent timestamp so the switch between sources doesn't repeat a timestamp
                        audioBaseTimestamp = audioStream.lastFrameRtpTime + 1;
                    }
                }
            }

            @Override
            public void subSourceStatusChanged(RtspSubSourceStatusChange change, long paddedEndTimestamp, Runnable currentSourceConsumed) {
                switch (change) {
                case VIDEO_EOF:
                    if (videoStream != null) {
                        videoStream.playbackDiscontinuity();
                    }
                    break;
                case AUDIO_EOF:
                    if (audioStream != null) {
                        audioStream.playbackDiscontinuity();
                    }
                    break;
                case EOF:
                    if (currentSourceConsumed != null) {
                        currentSourceConsumed.run();
                    }
                    break;
                }
            }

            /**
             * Ignores a playback that has already been replaced. A pause only drains the waiting
             * callbacks; a stop also detaches the playback and closes the data stream, and the
             * callbacks then run outside the lock.
             */
            private void playbackStopped(Playback stoppedPlayback, boolean paused) {
                LOG.info("playbackStopped(%s)", paused ? "paused" : "stopped");
                List<Runnable> callbacks;
                // This locks the Session, the same lock pause() holds while adding to
                // pausedCallbacks, so the two are mutually exclusive.
                synchronized (Session.this) {
                    if (stoppedPlayback != playback) {
                        return;
                    }
                    if (paused) {
                        callbacks = new ArrayList<Runnable>(pausedCallbacks);
                        pausedCallbacks.clear();
                    }
                    else {
                        callbacks = new ArrayList<>(pausedCallbacks);
                        pausedCallbacks.clear();
                        playback = null;
                        if (playingStream != null) {
                            playingStream.close();
                            playingStream = null;
                        }
                    }
                }
                for (Runnable r : callbacks) {
                    r.run();
                }
            }
        }

    }
    
    /**
     * RTP stream for a source track. It rescales source timestamps to the RTP clock, computes
     * per-frame NTP times in ONVIF playback mode, and extrapolates current RTP time between frames
     * for sender reports.
     */
    protected static class Stream extends RtspRtpStream {
        /**
         * Ticks per second of the source's frame timestamps; it must be non-zero, since send()
         * divides by it.
         */
        private int srcClock;
        /**
         * Wall-clock milliseconds at playback start; RTCP NTP times are counted from it.
         */
        private long basePlaybackClockTime;
        private int lastFrameRtpTime;
        private long lastFrameWallClock;
        /**
         * Gap between the last frame and the pause, frozen while paused; null while frames flow.
         */
        private Long pausedMsSinceLastFrame;
        /**
         * 64-bit NTP value of the current segment start; set only in ONVIF playback mode.
         */
        private long baseFrameNtpTimestamp;
        
        protected Stream(Session session, RtpFormatInfo formatInfo, int srcClock, String streamId,
                         RtspTransportScheme transport, RtspInterleavedChannel interleaveChannel,
                         InetAddress clientAddress, RtpPacketizer.RtpMode mode) throws InterruptedException, IOException {
            super(session, formatInfo, streamId, transport, interleaveChannel, clientAddress, mode);
            this.srcClock = srcClock;
        }
        
        int getBaseTimestamp() {
            // Truncates the base timestamp to the 32-bit RTP range.
            return (int) baseTimestamp;
        }
        
        void setBaseTimestamp(int timestamp) {
            baseTimestamp = timestamp;
        }
        
        void setPlaybackBaseClockTime(long baseClockTime) {
            basePlaybackClockTime = baseClockTime;
        }
        
        void setSourceClock(int srcClock) {
            this.srcClock = srcClock;
        }
        
        void setHistoricBaseClockTime(long baseClockTime) {
            if (mode == RtpPacketizer.RtpMode.ONVIF_PLAYBACK) {
                baseFrameNtpTimestamp = TimeStamp.getNtpTime(baseClockTime).ntpValue();
            }
        }
        
        void send(RtspFrameMeta frameMeta, int baseTimestamp, ByteBuf frame) {
            // Source ticks are rescaled to the RTP clock and offset by the base, for example base
            // 500, source time 3000 at 1000 ticks/s and RTP clock 90000 give 500 + 3000 * 90000 /
            // 1000 = 270500; the int cast wraps as 32-bit RTP time does.
            int timestamp = (int) (baseTimestamp + (frameMeta.timestamp * formatInfo.clock / srcClock));
            lastFrameRtpTime = timestamp;
            lastFrameWallClock = System.currentTimeMillis();
            pausedMsSinceLastFrame = null;
            long ntpTimestamp;
            switch (mode) {
                case NORMAL:
                    ntpTimestamp = 0; // Sends a zero NTP timestamp (1900 epoch)
                    break;
                case ONVIF_PLAYBACK:
                    // Calculate the NTP timestamp for this frame.
                    // TODO Test what happens with sub-second frame timing overlaps (ensure sub-second timestamp carries to MSW correctly)
                    long wholeSecs = frameMeta.timestamp / srcClock;
                    // Splits source time into seconds and a 32-bit binary fraction: 2500 ticks at
                    // 1000/s give 2 seconds and a remainder of 500, and (500 << 32) / 1000 = 2^31,
                    // half a second.
                    long ntpFracs = ((frameMeta.timestamp - (wholeSecs * srcClock)) << 32) / srcClock;
                    ntpTimestamp = baseFrameNtpTimestamp + (wholeSecs << 32) + ntpFracs;
                    break;
                default:
                    // Any mode other than the two handled above fails hard.
                    throw new Error("Unknown playback mode " + mode);
            }
            super.sendRtpFrame(timestamp, ntpTimestamp, frame, frameMeta);
        }
        
        void pause() {
            // Freezes the gap so getCurrentRtpTime stops advancing while paused.
            pausedMsSinceLastFrame = System.currentTimeMillis() - lastFrameWallClock;
        }

        @Override
        public int getCurrentRtpTime() {
            if (lastFrameWallClock == 0) {
                return (int) baseTimestamp; // TODO hacky
            }
            long msSinceLastFrame = Objects.requireNonNullElseGet(pausedMsSinceLastFrame, () -> System.currentTimeMillis() - lastFrameWallClock);
            return (int) (lastFrameRtpTime + (msSinceLastFrame * formatInfo.clock / 1000));
        }
        
        @Override
        public long getPlaybackNtpTime() {
            // RTP ticks since the base, turned into milliseconds, are added to the playback start:
            // 180000 ticks at 90000 Hz add 2000 ms.
            long delta = (getCurrentRtpTime() - (int)baseTimestamp) * 1000L / formatInfo.clock;
            return TimeStamp.getNtpTime(basePlaybackClockTime + delta).ntpValue();
        }
    }
    
    /**
     * Receive-side back channel stream. Its RTP time is pinned to the base timestamp, so the NTP
     * delta below is always zero.
     */
    public static class BackChannelStream extends RtspRtpBackChannelStream {
        private int srcClock;
        private long basePlaybackClockTime;
        private long baseFrameNtpTimestamp;
        
        protected BackChannelStream(Session session, RtpFormatInfo formatInfo, int srcClock, String streamId,
                         RtspTransportScheme transport, RtspInterleavedChannel interleaveChannel,
                         InetAddress clientAddress, RtpPacketizer.RtpMode mode, RtspAudioStreamMetadata audioStreamMetadata) 
                                 throws InterruptedException, IOException {
            super(session, formatInfo, streamId, transport, interleaveChannel, clientAddress, mode, audioStreamMetadata);
            this.srcClock = srcClock;
        }

        @Override
        public int getCurrentRtpTime() {
            return (int) baseTimestamp; // TODO hacky
        }
        
        @Override
        public long getPlaybackNtpTime() {
            long delta = (getCurrentRtpTime() - (int)baseTimestamp) * 1000L / formatInfo.clock;
            return TimeStamp.getNtpTime(basePlaybackClockTime + delta).ntpValue();
        }
    }

    @Override
    public boolean supportsOnvifReplay() {
        return onvifReplay;
    }

    @Override
    public boolean supportsRtspBackChannel() {
        return backChannelAudioEnabled;
    }

    @Override
    public boolean isBackChannelRequested() {
        return backChannelRequested;
    }

    @Override
    public void setBackChannelRequested(boolean backChannelRequested) {
        // While disabled the request is dropped, so backChannelRequested keeps its last value and
        // no back channel is offered.
        if (!backChannelAudioEnabled) {
            return;
        }
        LOG.info("backChannelRequested %s", backChannelRequested);
        this.backChannelRequested = backChannelRequested;
    }

    public AvStreamBackChannelGroup getBackChannelGroup() {
        // Reads through the data source field, which close() sets to null.
        return dataSource.getBackChannelGroup();
    }


}
