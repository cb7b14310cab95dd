/*
 * Bridges one track of a live stream, either video or audio as chosen in the constructor, to a
 * browser over a Jetty WebSocket. On connect it registers a receiver on the context's stream. Each
 * stream start builds an adaptor and a flow control object, then sends JSON frame info and binary
 * extra data. After that, frames pass through the flow control wrapper into sendFrame or
 * dropFrame. Client text messages carry acks, frame-rate requests and back-channel commands, while
 * binary messages carry back-channel audio. Close, error or a failed binary write all end in
 * shutdown.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.BackChannelAvStream;
import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.logic.device.stream.AvStreamConsumerAvailability;
import com.albenex.pss.manager.logic.device.stream.AvStreamConsumerListener;
import com.albenex.pss.manager.logic.device.stream.AvStreamGroupTalkToken;
import com.albenex.pss.manager.logic.device.stream.albenex.StreamCommand;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.jetty.websocket.api.BatchMode;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.common.JettyWebSocketRemoteEndpoint;

public class LiveViewAvStreamWebSocket implements WebSocketListener {
    private static final Log LOG = Log.makeLog();

    /**
     * Clock rate that video timestamps are rescaled to before they reach the adaptor and flow
     * control.
     */
    static final int VIDEO_TIMEBASE = 90000;

    /**
     * Back-channel header is a 2-byte message type followed by a 4-byte timestamp, both
     * little-endian, read in onWebSocketBinary.
     */
    private static final int BACK_CHANNEL_MSG_HEADER_LENGTH = 6;

    /**
     * Log label only; the constructor appends " video" or " audio".
     */
    private String path;
    private final LiveViewAvStreamContext streamContext;
    private Session session;
    private JettyWebSocketRemoteEndpoint remote;
    /**
     * Last frame-rate preference sent by the client; it is applied again to each new flow control
     * at stream start.
     */
    private boolean wantFrames;
    private boolean video;
    /**
     * Recomputed at every stream start; frames reach the flow control only while it is true.
     */
    private boolean compatibleStream;
    private LiveViewPlayerCapabilities capabilities;
    private AvStreamReceiverWrapper streamReceiver;
    /**
     * Stable holder, so the flow control can be swapped at each stream start while the frame
     * callbacks and client acks keep using one reference.
     */
    private LiveViewFlowControlWrapper flowControl = new LiveViewFlowControlWrapper();
    private LiveViewAuditHandler auditHandler;

    /**
     * The source clock from the video metadata, used as the divisor when rescaling to
     * VIDEO_TIMEBASE.
     */
    private int videoClock;
    private long lastVideoTimestamp;
    /**
     * Set to lastVideoTimestamp at each video stream start, so rescaled timestamps carry on from
     * where the previous stream ended instead of restarting at zero.
     */
    private long videoTimestampOffset;
    /**
     * Saved from the flow control when a stream stops and handed to the next video adaptor, so the
     * player's timeline continues.
     */
    private LiveViewFlowControl.Timestamps lastMseTimestamps = new LiveViewFlowControl.Timestamps(0, 0);

    private int videoWindowSize;
    private int audioWindowSize;
    private int audioLowerThreshold;
    private AvStreamGroupTalkToken backChannelToken;
    private BackChannelAvStream backChannelStream;
    private AvStreamConsumerListener twoWayAudioAvailabilityListener;

    private static final boolean BACKCHANNELAUDIODEBUG = false;

    /**
     * Maps the header's short id: 1 is DATA, 2 is FLUSH, and any other value is UNKNOWN, which
     * onWebSocketBinary ignores.
     */
    private enum LiveViewMessageType {
        UNKNOWN,
        DATA,
        FLUSH;

        static LiveViewMessageType fromShort(short id) {
            LiveViewMessageType type;

            switch (id) {
                case 1:
                    type = DATA;
                    break;
                case 2:
                    type = FLUSH;
                    break;
                default:
                    type = UNKNOWN;
                    break;
            }

            return type;
        }
    }

    /**
     * Only copies settings. The stream receiver is created in onWebSocketConnect, so no frames
     * arrive before a session exists.
     */
    public LiveViewAvStreamWebSocket(
            String path,
            LiveViewAvStreamContext streamContext,
            boolean video,
            LiveViewAvSettings avSettings,
            LiveViewPlayerCapabilities capabilities,
            LiveViewAuditHandler auditHandler) {
        this.path = path + (video? " video" : " audio");
        this.streamContext = streamContext;
        this.video = video;
        this.videoWindowSize = avSettings.videoWindowSize();
        this.audioWindowSize = avSettings.audioWindowSize();
        this.audioLowerThreshold = avSettings.audioLowerThreshold();
        this.capabilities = capabilities;
        this.auditHandler = auditHandler;
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        LOG.info("%s: web socket close", path);
        shutdown();
    }

    @Override
    public void onWebSocketConnect(Session session) {
        remote = (JettyWebSocketRemoteEndpoint) session.getRemote();
        // With batching off, each send is handed to the connection without being held back to be
        // combined with later messages.
        remote.setBatchMode(BatchMode.OFF);

        LOG.info("%s: connect from %s", path, remote.getRemoteAddress());

        this.session = session;

        // The receiver is built with video constraints derived from the client's codec string, or
        // with the fixed audio constraints.
        streamReceiver = new AvStreamReceiverWrapper(new AvStreamReceiver() {
            @Override
            public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                // Rescales to 90 kHz and adds the offset. For example, a timestamp of 2000 on a
                // 1000 Hz clock with offset 0 gives 2000 * 90000 / 1000 = 180000.
                lastVideoTimestamp = frameMeta.timestamp * VIDEO_TIMEBASE / videoClock + videoTimestampOffset;
                handleFrame(
                        video && compatibleStream,
                        new RtspFrameMeta(frameMeta.iframe, lastVideoTimestamp, frameMeta::release),
                        frame);
            }

            @Override
            public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                handleFrame(!video && compatibleStream, frameMeta, frame);
            }

            // Frames not forwarded have only their meta released here. Forwarded frames pass both
            // meta and buffer to the wrapper.
            private void handleFrame(boolean send, RtspFrameMeta frameMeta, ByteBuf frame) {
                if (send) {
                    flowControl.frameReceived(frameMeta, frame);
                } else {
                    frameMeta.release();
                }
            }

            @Override
            public void streamStarting(
                    RtspVideoStreamMetadata videoMeta,
                    RtspAudioStreamMetadata audioMeta,
                    AvStreamMetadata streamMeta
            ) {
                LiveViewAdaptor adaptor = null;
                LiveViewPlayerFrameInfoAdto frameInfo = null;

                // Frames of the old stream are shut off first. Closing the wrapper nulls its flow
                // control, so frames arriving during the switch only have their meta released.
                compatibleStream = false;
                flowControl.close();

                if (video) {
                    if (videoMeta == null) {
                        // A video socket cannot proceed without video metadata, so the start fails
                        // instead of leaving compatibleStream false.
                        throw new IllegalArgumentException("videoMeta is null");
                    }
                    videoClock = videoMeta.clock;
                    videoTimestampOffset = lastVideoTimestamp;

                    compatibleStream =
                            videoMeta.codec == Codec.JPEG ||
                            videoMeta.codec == Codec.H264;

                    if (compatibleStream) {
                        auditHandler.liveViewStarted();

                        // The adaptor sees metadata rescaled to VIDEO_TIMEBASE plus the saved MSE
                        // timestamps, so its output timeline continues from the last stream.
                        adaptor = LiveViewAdaptorFactory.getAdaptor(
                                new RtspVideoStreamMetadata(videoMeta, VIDEO_TIMEBASE, null),
                                null,
                                streamMeta,
                                capabilities,
                                lastMseTimestamps);
                        frameInfo = adaptor.getFrameInfo();
                        frameInfo.hFlip = streamContext.stream().shouldHflip(videoMeta);
                        // keepAlive is turned off only for a bluescreen stream.
                        frameInfo.keepAlive = !streamMeta.bluescreen;
                        frameInfo.transform = streamMeta.transform;

                        LOG.info(
                                "%s: starting stream %sx%s",
                                LiveViewAvStreamWebSocket.this.path,
                                videoMeta.getSafeFrameSize().width,
                                videoMeta.getSafeFrameSize().height);
                    } else {
                        LOG.info(
                                "%s: ignoring incompatible stream %s",
                                LiveViewAvStreamWebSocket.this.path,
                                videoMeta.codec);
                    }
                } else {
                    // For a bluescreen stream the audio branch does nothing, so compatibleStream
                    // stays false and all audio frames are released.
                    if (!streamMeta.bluescreen) {
                        // PCM_F32LE is accepted with any channel count, but AAC only with one or
                        // two channels.
                        compatibleStream =
                                audioMeta != null && (
                                        audioMeta.codec == Codec.PCM_F32LE ||
                                        audioMeta.codec == Codec.AAC && audioMeta.channels <= 2
                                );

                        if (compatibleStream) {
                            // Audio starts from zero timestamps rather than the saved MSE ones.
                            // The cast expects the factory to return a LiveViewAudioAdaptor for
                            // audio-only metadata.
                            adaptor = LiveViewAdaptorFactory.getAdaptor(
                                    null,
                                    audioMeta,
                                    streamMeta,
                                    capabilities,
                                    new LiveViewFlowControl.Timestamps(0, 0));
                            ((LiveViewAudioAdaptor) adaptor).setLowerThreshold(audioLowerThreshold);
                            frameInfo = adaptor.getFrameInfo();

                            LOG.info(
                                    "%s: starting stream %sHz %s",
                                    LiveViewAvStreamWebSocket.this.path,
                                    audioMeta.sampleRate,
                                    audioMeta.channels == 1? "mono" : "stereo");
                        } else {
                            if (audioMeta == null) {
                                LOG.info(
                                        "%s: ignoring incompatible audio stream null",
                                        LiveViewAvStreamWebSocket.this.path);
                            } else {
                                LOG.info(
                                        "%s: ignoring incompatible audio stream %s@%s %s",
                                        LiveViewAvStreamWebSocket.this.path,
                                        audioMeta.codec,
                                        audioMeta.sampleRate,
                                        audioMeta.channels == 1? "mono" : "stereo");
                            }
                        }
                    }
                }

                if (compatibleStream) {
                    // Window size depends on the track. The flow control calls back into sendFrame
                    // when it forwards a frame and into dropFrame when it discards one.
                    LiveViewFlowControl fc = adaptor.createFlowControl(
                            video? videoWindowSize : audioWindowSize,
                            LiveViewAvStreamWebSocket.this::sendFrame,
                            LiveViewAvStreamWebSocket.this::dropFrame,
                            streamContext.stream());
                    flowControl.setFlowControl(fc);
                    // Re-applies the client's earlier preference, since the new flow control
                    // starts without it.
                    flowControl.setFullFrameRate(wantFrames);

                    // The JSON frame info goes out before the adaptor's extra data, and both are
                    // sent on this start path.
                    sendFrameInfo(frameInfo);
                    sendExtraData(adaptor.getExtraData());

                    if (streamContext.backChannelGroup() != null) {
                        // Removes the listener from an earlier stream start so repeated starts do
                        // not stack listeners on the group.
                        if (twoWayAudioAvailabilityListener != null) {
                            streamContext.backChannelGroup().removeAvailabilityListener(twoWayAudioAvailabilityListener);
                        }
                        twoWayAudioAvailabilityListener = newAvailability -> {
                            // Losing availability releases any held talk token before the new
                            // state is forwarded to the client.
                            if (LiveViewAvStreamWebSocket.this.backChannelToken != null && newAvailability != AvStreamConsumerAvailability.AVAILABLE) {
                                LiveViewAvStreamWebSocket.this.backChannelToken.release();
                            }
                            fireNewAvailabilityUpTheWebSocket(newAvailability);
                        };
                        streamContext.backChannelGroup().addAvailabilityListener(twoWayAudioAvailabilityListener);
                        // Send the initial availability to set two-way audio to whatever it should be
                        fireNewAvailabilityUpTheWebSocket(streamContext.backChannelGroup().getAvailability());
                    }
                }
            }

            @Override
            public void streamStopped(String error) {
                LOG.info("%s: stream stopped", LiveViewAvStreamWebSocket.this.path);

                // The wrapper returns null when no flow control is set, and the base class also
                // returns null; in both cases the previously saved timestamps are kept.
                LiveViewFlowControl.Timestamps timestamps = flowControl.getLastTimestamps();
                if (timestamps != null) {
                    lastMseTimestamps = timestamps;
                }
            }
        }, video? LiveViewAvStream.constraintsForVideo(capabilities.clientCodecString) : LiveViewAvStream.AUDIO_STREAM_CONSTRAINTS);

        streamContext.stream().addStreamReceiver(streamReceiver);
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        LOG.error(cause, "%s: web socket error", path);
        shutdown();
    }

    /**
     * Can run more than once, from close, error or a failed write. The null checks make repeated
     * calls skip the receiver and session steps.
     */
    private void shutdown() {
        if (streamReceiver != null) {
            streamContext.stream().removeStreamReceiver(streamReceiver);
            streamReceiver = null;
        }

        if (session != null) {
            try {
                session.close();
            } catch (Exception e) {
                LOG.error(e, "%s: error closing session", this.path);
            }
            session = null;
            remote = null;
        }

        shutdownBackStream();

        if (streamContext.backChannelGroup() != null) {
            streamContext.backChannelGroup().removeAvailabilityListener(twoWayAudioAvailabilityListener);
        }
        flowControl.close();
    }

    /**
     * Called from handleBackStreamCommand while the lock is held. The stream becomes current only
     * if the group hands out a talk token.
     */
    private void createBackStream(Codec codec, int sampleRate, int sampleBits, int channels) {
        // The close callback may run on another thread, so it releases the token under this
        // object's lock, and only while that token is still the current one.
        final AvStreamGroupTalkToken[] attachedToken = new AvStreamGroupTalkToken[1];
        BackChannelAvStream newBackChannelStream = new BackChannelAvStream(
                streamContext.executor(),
                streamContext.codecManager(),
                path + "-backchannel",
                () -> {
                    synchronized (this) {
                        if (backChannelToken != null && backChannelToken == attachedToken[0]) {
                            backChannelToken.release();
                            backChannelToken = null;
                        }
                    }
                }
        );

        backChannelToken = streamContext.backChannelGroup().attachStream(newBackChannelStream);
        attachedToken[0] = backChannelToken;

        // On failure, backChannelStream is left unchanged and the new stream is not kept.
        if (backChannelToken == null) {
            LOG.warn("failed to attach to back channel stream");
            auditHandler.twoWayAudioFailed("unavailable");
            return;
        }

        backChannelStream = newBackChannelStream;
        backChannelStream.metadataReceived(codec, sampleRate, sampleBits, channels);

        auditHandler.twoWayAudioStarted();
    }

    /**
     * Takes the same lock as the close callback and the start command. The stop audit is only
     * reported when a stream was actually open.
     */
    private void shutdownBackStream() {
        synchronized (this) {
            if (backChannelStream != null) {
                backChannelStream.close();
                backChannelStream = null;
                auditHandler.twoWayAudioStopped();
            }
        }
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        // Reads the field once, so a concurrent stop cannot null it between the check and the use.
        // Without an active back stream, every binary message is ignored.
        BackChannelAvStream activeBackChannelStream = backChannelStream;

        if (activeBackChannelStream != null) {
            if (len < BACK_CHANNEL_MSG_HEADER_LENGTH) {
                LOG.warn("%s: ignoring short back channel message (%s bytes)", path, len);
                return;
            }

            // For example, a 10-byte message yields a 6-byte header and a 4-byte audio payload. A
            // message of exactly 6 bytes still parses and carries an empty payload.
            ByteBuffer header = ByteBuffer.wrap(payload, offset, BACK_CHANNEL_MSG_HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
            LiveViewMessageType type = LiveViewMessageType.fromShort(header.getShort());
            int timestamp = header.getInt();

            if (type == LiveViewMessageType.DATA) {
                // The payload is wrapped over the incoming array rather than copied.
                ByteBuf buffer = Unpooled.wrappedBuffer(payload, offset + BACK_CHANNEL_MSG_HEADER_LENGTH, len - BACK_CHANNEL_MSG_HEADER_LENGTH);
                activeBackChannelStream.audioBufferReceived(timestamp, buffer);
            } else if (type == LiveViewMessageType.FLUSH) {
                // FLUSH is passed on as a null buffer with the header's timestamp.
                activeBackChannelStream.audioBufferReceived(timestamp, null);
            }
        }
    }

    @Override
    public void onWebSocketText(String message) {
        // Gson returns null for empty input, which skips everything below. Each field in the
        // message is optional and acts only when present.
        LiveViewClientMessageAdto msg = MetadataGsonBuilder.createSimpleGson().fromJson(message, LiveViewClientMessageAdto.class);

        if (msg != null) {
            // The flow control is only updated when the requested value differs from the current
            // one.
            if (msg.wantFrames != null && msg.wantFrames != wantFrames) {
                wantFrames = msg.wantFrames;
                flowControl.setFullFrameRate(wantFrames);
            }

            if (msg.ack != null) {
                flowControl.ack(msg.ack);
            }

            if (msg.backStreamCommand != null) {
                handleBackStreamCommand(msg);
            }
        }
    }

    /**
     * For BACKSTART, an already running back stream is closed, its token released and an "in use"
     * failure reported, and then a new stream is still attempted. All of this happens under the
     * lock.
     */
    private void handleBackStreamCommand(LiveViewClientMessageAdto msg) {
        if (msg.backStreamCommand.equals(StreamCommand.BACKSTART.getCommandString())) {
            synchronized (this) {
                if (backChannelStream != null) {
                    LOG.warn("%s: backstream already started", path);
                    backChannelStream.close();
                    backChannelStream = null;
                    if (backChannelToken != null) {
                        backChannelToken.release();
                        backChannelToken = null;
                    }
                    auditHandler.twoWayAudioFailed("in use");
                }

                // A codec name that is not recognised yields null, which reports a failure and
                // starts nothing.
                Codec codec = Codec.forName(msg.codec);
                if (codec != null) {
                    createBackStream(codec, msg.sampleRate, msg.sampleBits, msg.channels);
                } else {
                    LOG.error("%s: unable to start backstream - unknown codec %s", path, msg.codec);
                    auditHandler.twoWayAudioFailed("unknown codec '" + msg.codec + "'");
                }
            }
        } else if (msg.backStreamCommand.equals(StreamCommand.BACKSTOP.getCommandString())){
            // Unlike BACKSTART, this check is done without the lock; shutdownBackStream checks the
            // field again under the lock.
            if (backChannelStream == null) {
                LOG.warn("%s: backstream already stopped", path);
            } else {
                LOG.info("%s: backstream stop command received from browser", path);
                shutdownBackStream();
            }
        } else {
            LOG.warn("%s: unknown backstream command '%s' received ", path, msg.backStreamCommand);
        }
    }

    /**
     * Both buffer and meta are released whether the write succeeds or fails. A failed write shuts
     * down the whole socket.
     */
    private void sendFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        sendBytes(frame, new WriteCallback() {
            @Override
            public void writeSuccess() {
                frame.release();
                frameMeta.release();
            }

            @Override
            public void writeFailed(Throwable cause) {
                LOG.warn("%s: failed to send frame (%s)", path, cause);
                frame.release();
                frameMeta.release();
                shutdown();
            }
        });
    }

    /**
     * The flow control chose not to send this frame, so only its meta is released.
     */
    private void dropFrame(RtspFrameMeta frameMeta) {
        frameMeta.release();
    }

    /**
     * Reads the remote once, so a shutdown that nulls it cannot race with the sends. A null remote
     * is reported as a write failure.
     */
    private void sendBytes(ByteBuf bytes, WriteCallback cb) {
        JettyWebSocketRemoteEndpoint remoteWs = remote;

        if (remoteWs == null) {
            cb.writeFailed(new IOException("session closed"));
        } else {
            try {
                // A buffer made of several NIO pieces goes out as fragments of one binary message.
                // For example, with three pieces the final flags are false, false, true.
                ByteBuffer[] buffers = bytes.nioBuffers();
                for (int i = 0; i < buffers.length; i++) {
                    remoteWs.sendPartialBytes(buffers[i], i == (buffers.length - 1));
                }
            } catch (IOException e) {
                cb.writeFailed(e);
                return;
            }
            // The callback runs on the calling thread once all fragments have been handed to
            // Jetty.
            cb.writeSuccess();
        }
    }

    /**
     * A failed text send is only logged, unlike binary sends, which trigger shutdown through their
     * callbacks.
     */
    private void sendFrameInfo(LiveViewPlayerFrameInfoAdto frameInfo) {
        JettyWebSocketRemoteEndpoint remoteWs = remote;

        if (remoteWs != null) {
            try {
                String str = MetadataGsonBuilder.createSimpleGson().toJson(frameInfo);

                remoteWs.sendString(str);

                LOG.info("%s: Stream started frame info %s", this.path, str);
            } catch (IOException e) {
                LOG.warn("%s: failed to send frame info (%s)", this.path, e);
            }
        }
    }

    private void sendExtraData(ByteBuf extraData) {
        // A null buffer means the adaptor has no extra data, and nothing is sent.
        if (extraData != null) {
            sendBytes(extraData, new WriteCallback() {
                public void writeSuccess() {
                    extraData.release();
                }

                @Override
                public void writeFailed(Throwable cause) {
                    LOG.warn("%s: failed to send extra data (%s)", path, cause);
                    extraData.release();
                    shutdown();
                }
            });
        }
    }

    /**
     * Reuses the frame info message with only twoWayAudioState set; the other fields keep their
     * defaults.
     */
    private void fireNewAvailabilityUpTheWebSocket(AvStreamConsumerAvailability availability) {
        LiveViewPlayerFrameInfoAdto frameInfo = new LiveViewPlayerFrameInfoAdto();
        frameInfo.twoWayAudioState = availability;
        sendFrameInfo(frameInfo);
    }

    /**
     * Client JSON message. Boxed types make absent fields null, so each one is acted on only when
     * sent. The codec and format fields are read for BACKSTART.
     */
    public static class LiveViewClientMessageAdto {
        public Boolean wantFrames;
        public Integer ack;
        public String backStreamCommand;
        public String codec;
        public Integer sampleRate;
        public Integer sampleBits;
        public Integer channels;
        public String codecExtraData;
    }

}
