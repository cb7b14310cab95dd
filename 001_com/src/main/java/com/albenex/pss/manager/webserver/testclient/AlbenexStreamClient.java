/*
 * Relays frames from an AvStreamSwitch source to a remote peer over a Jetty websocket and accepts
 * audio back streams from that peer. connect registers an AvStreamListener on the switch and opens
 * an AlbenexStreamWebSocket. Once the socket is connected and stream metadata exists, a JSON
 * metadata message is sent. After the peer replies "start", queued and new frames go out as binary
 * packets with a 12-byte header. Each media type keeps one write in flight and buffers the rest in
 * bounded queues. Shared state is guarded by mutex, and a close or error either reconnects (while
 * autoReconnect holds) or tears everything down.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.AvStreamSwitch;
import com.albenex.pss.manager.logic.device.stream.AudioBackStreamStartDto;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto.AudioBackStream;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto.Capability;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspFrame;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.h264.H264ExtraData;

import io.netty.buffer.ByteBuf;
import io.netty.util.internal.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.common.JettyWebSocketRemoteEndpoint;

public class AlbenexStreamClient {

    private static final Log LOG = Log.makeLog();
    /**
     * Stream indices appear both in the metadata message and in byte 2 of every media packet
     * header, so they must match.
     */
    private static final int VIDEO_STREAM_INDEX = 1;
    private static final int AUDIO_STREAM_INDEX = 2;
    /**
     * Video timestamps are rescaled to this 1 MHz clock; e.g. a source timestamp of 180000 on a
     * 90000 Hz clock becomes 180000 * 1000000 / 90000 = 2000000.
     */
    private static final long VIDEO_TIMEBASE = 1000000;
    /**
     * Header bytes are 2 reserved, 1 stream index, 1 flags, 4 timestamp and 4 sequence number,
     * which gives 12.
     */
    private static final int HDR_LEN = 12;
    /**
     * Guards all mutable client, listener and socket state, because websocket callbacks, write
     * callbacks, stream callbacks and the retry timer run on different threads.
     */
    private final Object mutex = new Object();
    private final WebSocketClient webClient;
    private final ScheduledExecutorService executor;
    private AvStreamSwitch avStream = new AvStreamSwitch("albenex-stream-client");
    /**
     * Bumped by every connect call so that a retry timer from an older call cannot clear
     * autoReconnect after a newer call has set it.
     */
    private int connectSeqNo;
    private URI target;
    /**
     * When true, a close, an error or a failed metadata send replaces the socket instead of
     * tearing the client down.
     */
    private boolean autoReconnect;
    private AvStreamListener streamListener;
    private AvStreamReceiverWrapper streamListenerWrapper;
    private AlbenexStreamWebSocket clientSocket;
    private AvStreamConstraints streamConstraints;
    private final AlbenexStreamClientFrameCounter frameCounter;
    /**
     * Statistics for the current socket; the timers start at the first successful write, and all
     * of these are reported and reset in closeWebSocket.
     */
    private StopWatch videoTimer, audioTimer;
    private long videoFramesTransmitted, audioFramesTransmitted, droppedVideoFrames, droppedAudioFrames;
    /**
     * Stamped onto frame metadata as display sequence numbers; unlike the statistics,
     * closeWebSocket does not reset them, so they keep counting across reconnects.
     */
    private int displayVideoSeq, displayAudioSeq;

    /**
     * Both prefixes end in a newline, and the text after it is parsed as a JSON array.
     */
    private static final String BACK_START_PREFIX = "backstart\n";
    private static final String BACK_STOP_PREFIX = "backstop\n";
    private final List<AudioBackStream> audioBackStreams;
    private final AudioBackStreamHandler audioBackStreamHandler;
    /**
     * Set once a valid backstart message has been handled; closeWebSocket uses it to tell the
     * handler to stop every advertised back stream.
     */
    private boolean audioBackStreaming;

    public AlbenexStreamClient(
        WebSocketClient webSocketClient,
        ScheduledExecutorService executor,
        boolean wantAudio,
        AlbenexStreamClientFrameCounter frameCounter,
        List<AudioBackStream> audioBackStreams,
        AudioBackStreamHandler audioBackStreamHandler) {
        // The constraints ask the switch for H264 video and for audio only when wantAudio is set;
        // frameCounter receives the statistics each time a socket closes.
        this.webClient = webSocketClient;
        this.executor = executor;
        this.audioBackStreams = audioBackStreams;
        this.audioBackStreamHandler = audioBackStreamHandler;
        streamConstraints = new AvStreamConstraints();
        streamConstraints.videoCodec = Codec.H264;
        streamConstraints.wantAudio = wantAudio;
        this.frameCounter = frameCounter;
    }

    public void shutdown() {
        // Runs the non-retry teardown: it disables reconnect, unregisters and disposes the
        // listener, and closes the socket.
        synchronized (mutex) {
            webSocketFailed(false);
        }
    }

    public void setSource(AvStream source) {
        // Only the switch's source changes here, so the registered listener and any open socket
        // stay in place.
        avStream.setSource(source);
    }

    public void connect(URI target, int retryTimeoutSecs) {
        synchronized (mutex) {
            connectSeqNo++;
            // A new target closes the current socket and leaves clientSocket null, so the check
            // below opens a socket to the new target; the same target keeps the existing socket.
            if (!ObjectUtil.areEqual(target, this.target)) {
                closeWebSocket();
                this.target = target;

            }
            connectSeqNo++;

            // A positive timeout allows reconnects for that many seconds, e.g. 30 means failures
            // reconnect for 30 s and then the timer clears the flag, unless connect is called
            // again first; 0 or less disables reconnecting.
            autoReconnect = retryTimeoutSecs > 0;
            if (autoReconnect) {
                int seq = connectSeqNo;
                executor.schedule(() -> {
                    synchronized (mutex) {
                        if (seq == connectSeqNo) {
                            autoReconnect = false;
                        }
                    }
                }, retryTimeoutSecs, TimeUnit.SECONDS);
            }

            // The listener is created and registered once and reused across sockets until a
            // non-retry teardown disposes it.
            if (streamListener == null) {
                streamListener = new AvStreamListener();
                streamListenerWrapper = new AvStreamReceiverWrapper(streamListener, streamConstraints);
                avStream.addStreamReceiver(streamListenerWrapper);
            }
            if (clientSocket == null) {
                connectWebSocket();
            }
        }
    }

    private void connectWebSocket() {
        // The new socket starts in CONNECTING, and its websocket callbacks move it forward; an
        // IOException from connect triggers a full teardown.
        clientSocket = new AlbenexStreamWebSocket();
        try {
            webClient.connect(clientSocket, target);
        } catch (IOException e) {
            LOG.error(e, "Failed to connect web socket");
            webSocketFailed(false);
        }
    }

    private void closeWebSocket() {
        // Does nothing without a socket, so a repeated close cannot report statistics twice.
        if (clientSocket != null) {
            if (audioBackStreaming) {
                audioBackStreaming = false;
                try {
                    // Stops every advertised back stream index, not only those the peer started; a
                    // handler exception is logged so the socket is still closed.
                    audioBackStreamHandler.onStop(audioBackStreams.stream().map(s -> s.idx).collect(Collectors.toList()));
                } catch (Exception e) {
                    LOG.error(e, "Error stopping audio back streams");
                }
            }
            clientSocket.close();
            clientSocket = null;

            // Integer division drops fractions, so 1500 ms counts as 1 s; -1 means nothing was
            // sent.
            long videoSeconds = videoTimer == null ? -1 : videoTimer.getMs() / 1000;
            long audioSeconds = audioTimer == null ? -1 : audioTimer.getMs() / 1000;

            // Frames per second is reported only for a positive duration, e.g. 300 video frames
            // over 10 s gives 30.00, and otherwise it is -1.
            double vfps = videoSeconds > 0 ? (double) videoFramesTransmitted / videoSeconds : -1;
            double afps = audioSeconds > 0 ? (double) audioFramesTransmitted / audioSeconds : -1;
            LOG.info("vtx %d, atx %d, vfps %.2f, afps %.2f, vduration %s, aduration %s, dropped vframes %s, dropped aframes %s", videoFramesTransmitted, audioFramesTransmitted, vfps, afps, videoSeconds, audioSeconds, droppedVideoFrames, droppedAudioFrames);
            frameCounter.count(vfps, afps, videoSeconds, audioSeconds, droppedVideoFrames, droppedAudioFrames);
            videoFramesTransmitted = audioFramesTransmitted = 0;
            audioTimer = videoTimer = null;
            droppedAudioFrames = droppedVideoFrames = 0;
        }
    }

    private void webSocketFailed(boolean retry) {
        // On retry the listener stays registered but is paused, which drops its queued frames; the
        // replacement socket then sends metadata again from onWebSocketConnect, because hasMeta is
        // still set.
        if (retry) {
            streamListener.pause();
            closeWebSocket();
            connectWebSocket();
        } else {
            // Without retry the listener is unregistered and disposed, so any frames that still
            // arrive are released at once.
            autoReconnect = false;
            if (streamListenerWrapper != null) {
                avStream.removeStreamReceiver(streamListenerWrapper);
                streamListenerWrapper = null;
                streamListener.dispose();
                streamListener = null;
            }
            closeWebSocket();
        }
    }

    /**
     * Receives stream events from the switch and decides for each frame whether to send it now,
     * queue it or drop it. Each frame's metadata is released when the frame is dropped, when its
     * queue is cleared, or when its write completes or fails.
     */
    private class AvStreamListener implements AvStreamReceiver {

        /**
         * hasMeta is true between streamStarting and streamStopped; play is true after the peer's
         * start and false after a pause.
         */
        boolean hasMeta;
        RtspVideoStreamMetadata videoMeta;
        RtspAudioStreamMetadata audioMeta;
        boolean disposed;
        boolean play;

        private ArrayDeque<RtspFrame> videoQueue = new ArrayDeque<>();
        private boolean writingVideo;
        /**
         * While set, non-keyframes are discarded, so video sent after a stream start or a queue
         * overflow always resumes at an iframe.
         */
        private boolean discardingVideo;

        private ArrayDeque<RtspFrame> audioQueue = new ArrayDeque<>();
        private boolean writingAudio;

        @Override
        public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
            synchronized (mutex) {
                // Setting discardingVideo makes the first video frame sent on the new stream an
                // iframe; if the socket is not connected yet, onWebSocketConnect sends the
                // metadata later.
                if (disposed) {
                    return;
                }
                hasMeta = true;
                discardingVideo = true;
                this.videoMeta = videoMeta;
                this.audioMeta = audioMeta;
                if (clientSocket != null) {
                    clientSocket.sendMetaIfReady();
                }
            }
        }

        @Override
        public void streamStopped(String error) {
            synchronized (mutex) {
                if (disposed) {
                    return;
                }
                // The socket falls back to CONNECTED and pauses this listener, so a later
                // streamStarting must send the metadata again and the peer must send start again.
                hasMeta = false;
                if (clientSocket != null) {
                    clientSocket.metaGone();
                }
            }
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            synchronized (mutex) {
                if (disposed) {
                    frameMeta.release();
                } else if (!play || writingAudio) {
                    if (audioQueue.size() > 5) {
                        RtspFrame f = audioQueue.poll();
                        f.meta.release();
                        LOG.info("dropped audio frame");
                        droppedAudioFrames++;
                    }
                    audioQueue.add(new RtspFrame(0, frameMeta, frame));
                } else {
                    sendAudioFrame(frameMeta, frame);
                }
            }
        }

        private void sendAudioFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            // writingAudio is set before the write so that frames arriving before completion are
            // queued rather than sent concurrently.
            frameMeta.setDisplaySeq(displayAudioSeq++);
            writingAudio = true;
            clientSocket.sendAudioFrame(frameMeta, frame, new WriteCallback() {
                @Override
                public void writeSuccess() {
                    // Success and failure both release the frame and chain the next queued one;
                    // only success starts the timer and counts the frame.
                    frameMeta.release();
                    sendNextAudioFrame();

                    if (audioTimer == null) {
                        audioTimer = StopWatch.createStarted();
                    }
                    audioFramesTransmitted++;
                }

                @Override
                public void writeFailed(Throwable x) {
                    frameMeta.release();
                    sendNextAudioFrame();
                }
            });
        }

        private void sendNextAudioFrame() {
            synchronized (mutex) {
                writingAudio = false;
                // While paused nothing is polled and the queue is left for pause or play to
                // handle.
                RtspFrame f = play ? audioQueue.poll() : null;
                if (f != null) {
                    sendAudioFrame(f.meta, f.frame);
                }
            }
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            synchronized (mutex) {
                if (disposed) {
                    frameMeta.release();
                } else if (!play || writingVideo || (discardingVideo && !frameMeta.iframe)) {
                    // An overflow clears the whole queue, because queued predicted frames are
                    // useless without the frames they depend on. With 2 queued, an arriving iframe
                    // clears them and then starts a fresh queue; a non-iframe needs 21 queued
                    // before the queue is cleared.
                    int limit = frameMeta.iframe ? 1 : 20;
                    if (videoQueue.size() > limit) {
                        for (RtspFrame f : videoQueue) {
                            f.meta.release();
                        }
                        videoQueue.clear();
                        discardingVideo = true;
                        LOG.info("dropped video frame");
                        droppedVideoFrames++;
                    }

                    // After an overflow, or while still discarding, a non-iframe is released here;
                    // the first iframe ends discarding and is queued.
                    if (discardingVideo && !frameMeta.iframe) {
                        frameMeta.release();
                    } else {
                        discardingVideo = false;
                        videoQueue.add(new RtspFrame(0, frameMeta, frame));
                    }
                } else {
                    // Direct sending is allowed when playing and idle, and when either not
                    // discarding or the frame is an iframe.
                    discardingVideo = false;
                    sendVideoFrame(frameMeta, frame);
                }
            }
        }

        private void sendVideoFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            // Mirrors sendAudioFrame: it marks the write in flight, and the callback releases the
            // frame and sends the next queued one.
            frameMeta.setDisplaySeq(displayVideoSeq++);
            writingVideo = true;
            clientSocket.sendVideoFrame(frameMeta, frame, new WriteCallback() {
                @Override
                public void writeSuccess() {
                    frameMeta.release();
                    sendNextVideoFrame();

                    if (videoTimer == null) {
                        videoTimer = StopWatch.createStarted();
                    }
                    videoFramesTransmitted++;
                }

                @Override
                public void writeFailed(Throwable x) {
                    frameMeta.release();
                    sendNextVideoFrame();
                }
            });
        }
        
        /**
         * Clears the in-flight flag and, while playing, sends the next queued frame, keeping
         * exactly one video write outstanding.
         */
        private void sendNextVideoFrame() {
            // Takes the mutex itself because it is also called from write callbacks.
            synchronized (mutex) {
                writingVideo = false;
                RtspFrame f = play ? videoQueue.poll() : null;
                if (f != null) {
                    sendVideoFrame(f.meta, f.frame);
                }
            }
        }

        public void play() {
            // Called under the mutex on the peer's start; it drains whatever was buffered while
            // waiting.
            play = true;
            if (!videoQueue.isEmpty()) {
                sendNextVideoFrame();
            }
            if (!audioQueue.isEmpty()) {
                sendNextAudioFrame();
            }
        }

        public void pause() {
            // Drops every queued frame. Frames that arrive later queue again, within the same
            // bounds, until the next play.
            play = false;
            for (RtspFrame f : videoQueue) {
                f.meta.release();
            }
            videoQueue.clear();

            for (RtspFrame f : audioQueue) {
                f.meta.release();
            }
            audioQueue.clear();
        }

        public void dispose() {
            // After this, every frame callback releases its frame immediately and the start and
            // stop callbacks return without effect.
            disposed = true;
            pause();
        }
    }

    /**
     * CONNECTING becomes CONNECTED on connect, AWAIT_PLAY once the metadata is sent, and PLAYING
     * on the peer's start; metaGone returns to CONNECTED, and CLOSED is final.
     */
    private enum WsState {
        CONNECTING,
        CONNECTED,
        AWAIT_PLAY,
        PLAYING,
        CLOSED
    }

    /**
     * One instance per connection attempt. Once CLOSED, its close, error and text callbacks are
     * ignored, so late events from a replaced socket cannot tear down its successor.
     */
    private class AlbenexStreamWebSocket implements WebSocketListener {

        private WsState state = WsState.CONNECTING;
        private Session session;
        private JettyWebSocketRemoteEndpoint remote;
        /**
         * Taken from the video metadata's clock when the metadata message is built, and used as
         * the divisor when rescaling video timestamps.
         */
        private int srcVideoTimebase;
        /**
         * Packet sequence numbers restart at 0 with each new socket.
         */
        private int videoSeq;
        private int audioSeq;

        public void close() {
            // State is set before disconnecting, so the resulting close callback is ignored; if
            // the session has not arrived yet, onWebSocketConnect sees CLOSED and disconnects the
            // late session.
            state = WsState.CLOSED;
            if (session != null) {
                try {
                    session.disconnect();
                } catch (Throwable e) {
                    LOG.error(e, "Error closing websocket");
                }
            }
            session = null;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            synchronized (mutex) {
                this.session = session;
                remote = (JettyWebSocketRemoteEndpoint) session.getRemote();

                // Only a pending socket advances; any other state is logged and left unchanged.
                switch (state) {
                    case CONNECTING:
                        state = WsState.CONNECTED;
                        sendMetaIfReady();
                        break;
                    case CLOSED:
                        close();
                        break;
                    default:
                        LOG.info("onWebSocketConnect - invalid state %s", state);
                        break;
                }
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            synchronized (mutex) {
                // Only closes this client did not start get a reaction, and they reconnect or tear
                // down depending on autoReconnect.
                if (state != WsState.CLOSED) {
                    LOG.info("WebSocket closed %s %s %s", state, statusCode, reason);
                    webSocketFailed(autoReconnect);
                }
            }
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            synchronized (mutex) {
                if (state != WsState.CLOSED) {
                    LOG.error(cause, "WebSocket error %s", state);
                    webSocketFailed(autoReconnect);
                }
            }
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            // Binary frames from the peer carry back-stream audio and are passed on only after a
            // backstart has been accepted; otherwise they are logged and dropped.
            if (!audioBackStreaming) {
                LOG.info("Ignore binary message %s", len);
                return;
            }

            processAudioBackStreamData(payload, offset, len);
        }

        @Override
        public void onWebSocketText(String message) {
            synchronized (mutex) {
                // Commands are matched by prefix in this order; "backstart\n" does not begin with
                // "start", so the branches do not overlap.
                if (message.startsWith("disconnect")) {
                    if (state != WsState.CLOSED) {
                        LOG.info("WebSocket disconnect requested %s", state);
                        webSocketFailed(false);
                    }
                } else if (message.startsWith("start")) {
                    // start is acted on only in AWAIT_PLAY, i.e. after metadata was sent, and
                    // repeated or early requests are logged and ignored.
                    switch (state) {
                        case CLOSED:
                            break;
                        case AWAIT_PLAY:
                            LOG.info("WebSocket play requested", state);
                            state = WsState.PLAYING;
                            streamListener.play();
                            break;
                        default:
                            LOG.info("Unexpected WebSocket play request %s", state);
                            break;
                    }
                } else if (message.startsWith(BACK_START_PREFIX)) {
                    // A backstart when no back streams were advertised ends the connection without
                    // retry; a repeated backstart is only logged.
                    if (audioBackStreams == null || audioBackStreams.isEmpty()) {
                        LOG.error("Received 'backstart' message while not supporting audio back streams");
                        webSocketFailed(false);
                        return;
                    }
                    if (audioBackStreaming) {
                        LOG.error("Received repetitive 'backstart' message while already audio back streaming");
                        return;
                    }

                    processAudioBackStart(message.substring(BACK_START_PREFIX.length()));
                    audioBackStreaming = true;
                } else if (message.startsWith(BACK_STOP_PREFIX)) {
                    // Same rule for backstop: without advertised back streams the connection ends,
                    // and without active streaming the message is ignored.
                    if (audioBackStreams == null || audioBackStreams.isEmpty()) {
                        LOG.error("Received 'backstop' message while not supporting audio back streams");
                        webSocketFailed(false);
                        return;
                    }
                    if (!audioBackStreaming) {
                        LOG.error("Received unexpected 'backstop' message when no active audio back streaming");
                        return;
                    }

                    processAudioBackStop(message.substring(BACK_STOP_PREFIX.length()));
                    audioBackStreaming = false;
                } else {
                    LOG.info("Ignore unrecognized text message %s", message);
                }
            }
        }

        void sendMetaIfReady() {
            // Called both when the socket connects and when metadata arrives, so whichever of the
            // two happens last sends the metadata.
            if (state == WsState.CONNECTED && streamListener.hasMeta) {
                sendMeta();
            }
        }

        private void sendMeta() {
            // The state moves to AWAIT_PLAY before sending so that the peer's start can be
            // accepted.
            state = WsState.AWAIT_PLAY;

            AlbenexStreamRxMessageDto dto = new AlbenexStreamRxMessageDto();
            dto.ver = 0;
            dto.streams = new ArrayList<>();
            if (streamListener.videoMeta != null) {
                dto.streams.add(createVideoStreamMeta(streamListener.videoMeta));
            }
            if (streamListener.audioMeta != null) {
                dto.streams.add(createAudioStreamMeta(streamListener.audioMeta));
            }
            // Back-stream and stop capabilities are advertised whenever a back stream list was
            // supplied, even an empty one.
            if (audioBackStreams != null) {
                dto.capabilities = Arrays.asList(Capability.backStream, Capability.stop);
                dto.backStreams = audioBackStreams;
            }
            try {
                session.getRemote().sendString(MetadataGsonBuilder.createSimpleGson().toJson(dto));
            } catch (IOException e) {
                LOG.error(e, "Error sending meta");
                // A failed send is treated like a socket error and reconnects or tears down
                // according to autoReconnect.
                webSocketFailed(autoReconnect);
            }
        }

        private AlbenexStreamRxMessageDto.Stream createVideoStreamMeta(RtspVideoStreamMetadata videoMeta) {
            AlbenexStreamRxMessageDto.Stream dto = new AlbenexStreamRxMessageDto.Stream();
            dto.idx = VIDEO_STREAM_INDEX;
            dto.type = "video";
            // The advertised timebase is fixed at 1 MHz whatever the source clock, which is why
            // sendVideoFrame rescales.
            dto.timebase = (int) VIDEO_TIMEBASE;
            dto.dar = videoMeta.dar.getDisplaySize(videoMeta.getSafeFrameSize());

            srcVideoTimebase = videoMeta.clock;
            switch (videoMeta.codec.dbValue()) {
                case Codec.H264_ID:
                    dto.codec = "H264";
                    dto.framing = "length_coded_nals";
                    dto.headers = new ArrayList<>();
                    // For H264, each NAL unit taken from the codec extra data becomes one hex
                    // header string; MPEG4 sends the whole codec data as a single header, if
                    // present.
                    H264ExtraData h264ed = H264ExtraData.fromCodecExtraData(videoMeta.codecData);
                    for (ByteBuffer bb : h264ed.getNals()) {
                        dto.headers.add(Hex.toHexString(IoUtil.toByteArray(bb)));
                    }
                    break;
                case Codec.MPEG4_ID:
                    dto.codec = "MPEG4";
                    dto.headers = new ArrayList<>();

                    if (videoMeta.codecData != null) {
                        dto.headers.add(Hex.toHexString(videoMeta.codecData));
                    }
                    break;
                default:
                    // An unknown codec is still described, with its name prefixed by "unsupported"
                    // and no headers.
                    dto.codec = "unsupported " + videoMeta.codec;
                    break;
            }
            return dto;
        }

        private AlbenexStreamRxMessageDto.Stream createAudioStreamMeta(RtspAudioStreamMetadata audioMeta) {
            AlbenexStreamRxMessageDto.Stream dto = new AlbenexStreamRxMessageDto.Stream();
            dto.idx = AUDIO_STREAM_INDEX;
            dto.type = "audio";
            dto.channels = audioMeta.channels;
            dto.sample_rate = audioMeta.sampleRate;
            // The audio timebase is the source clock itself, so audio timestamps are sent
            // unscaled.
            dto.timebase = audioMeta.clock;
            switch (audioMeta.codec.dbValue()) {
                case Codec.AAC_ID:
                    dto.codec = "AAC";
                    dto.sample_bits = 32;
                    dto.headers = new ArrayList<>();
                    dto.headers.add(StringUtil.toHexString(audioMeta.codecData));
                    break;
                case Codec.MP2_ID:
                    dto.codec = "MP2";
                    dto.sample_bits = 16;
                    break;
                case Codec.ULAW_ID:
                    dto.codec = "ULAW";
                    dto.sample_bits = 8;
                    break;
                default:
                    dto.codec = "unsupported " + audioMeta.codec;
                    break;
            }
            return dto;
        }

        void metaGone() {
            // Only a socket that has sent metadata goes back to CONNECTED and pauses the listener;
            // a pending or closed socket needs nothing.
            switch (state) {
                case CONNECTING:
                case CLOSED:
                    return;
                case AWAIT_PLAY:
                case PLAYING:
                    state = WsState.CONNECTED;
                    streamListener.pause();
                    break;
                default:
                    LOG.info("Unexpected streamStop in state %s", state);
                    break;
            }
        }

        public void sendVideoFrame(RtspFrameMeta frameMeta, ByteBuf frame, WriteCallback cb) {
            // E.g. a timestamp of 90000 on a 90000 Hz clock becomes 1000000; the int cast keeps
            // the low 32 bits, so values wrap after about 2147 seconds of 1 MHz ticks.
            int timestamp = (int) (frameMeta.timestamp * VIDEO_TIMEBASE / srcVideoTimebase);
            sendMediaPacket(VIDEO_STREAM_INDEX, timestamp, videoSeq++, frame, cb);
        }

        public void sendAudioFrame(RtspFrameMeta frameMeta, ByteBuf frame, WriteCallback cb) {
            int timestamp = (int) frameMeta.timestamp;
            sendMediaPacket(AUDIO_STREAM_INDEX, timestamp, audioSeq++, frame, cb);
        }

        private void sendMediaPacket(int streamIndex, int timestamp, int seqNo, ByteBuf frame, WriteCallback cb) {
            // E.g. a 1000-byte frame gives a 1012-byte message. The multi-byte fields use
            // ByteBuffer's default big-endian order, getBytes copies the frame without moving its
            // reader index, and flip bounds the message to what was written.
            ByteBuffer msg = ByteBuffer.allocate(frame.readableBytes() + HDR_LEN);
            msg.put((byte) 0); // Reserved
            msg.put((byte) 0); //  Reserved
            msg.put((byte) streamIndex); //  Stream index (see sent meta)
            msg.put((byte) 0); //  Opt flags, 0 for now
            msg.putInt(timestamp); //  Stream timestamp
            msg.putInt(seqNo); //  Packet sequence number
            frame.getBytes(frame.readerIndex(), msg);
            msg.flip();

            remote.sendBytes(msg, cb);
        }

        private void processAudioBackStart(String value) {
            try {
                // The text after the prefix is a JSON array of start entries, and the handler
                // starts only if the array is non-empty and matches the advertised streams.
                AudioBackStreamStartDto[] backStartStreams = MetadataGsonBuilder.createSimpleGson()
                        .fromJson(value, AudioBackStreamStartDto[].class);

                if (backStartStreams == null || backStartStreams.length == 0) {
                    LOG.error("No audio back streams specified -> streaming cannot be proceeded");
                    return;
                }
                if (!AudioBackStreamHelper.validate(audioBackStreams, List.of(backStartStreams))) {
                    LOG.error("Claimed audio back streams do not match advertised -> streaming cannot be proceeded");
                    return;
                }

                audioBackStreamHandler.onStart(List.of(backStartStreams));
            } catch (IOException e) {
                LOG.error("Error occurred while processing audio 'backstart' message: %s", e.getMessage());
            }
        }

        private void processAudioBackStop(String value) {
            try {
                Integer[] streamIndices = MetadataGsonBuilder.createSimpleGson()
                        .fromJson(value, Integer[].class);

                if (streamIndices == null || streamIndices.length == 0) {
                    LOG.error("No audio back streams specified -> nothing to stop");
                    return;
                }
                // Every index must belong to an advertised stream, e.g. with 3 and 4 advertised,
                // [3] passes and [3,5] is rejected without calling the handler.
                if (!Arrays.stream(streamIndices)
                        .allMatch(x -> audioBackStreams.stream().anyMatch(y -> y.idx == x))) {
                    LOG.error("Audio back streams to stop do not match advertised -> operation aborted");
                    return;
                }

                audioBackStreamHandler.onStop(List.of(streamIndices));
            } catch (IOException e) {
                LOG.error("Error occurred while processing audio 'backstop' message: %s", e.getMessage());
            }
        }

        private void processAudioBackStreamData(byte[] data, int offset, int len) {
            try {
                // A handler IOException is only logged, and the connection and back-streaming
                // state stay as they are.
                audioBackStreamHandler.onReceiveData(data, offset, len);
            } catch (IOException e) {
                LOG.error("Error occurred while processing audio back stream data: %s", e.getMessage());
            }
        }
    }

}
