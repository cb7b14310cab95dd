/*
 * Acts as a passive audio/video source fed by a device over a websocket: nothing is dialed out,
 * and the stream only exists once getWebSocketListener hands out a listener and the device sends a
 * JSON announce. Each announce builds fresh video and audio metadata plus one handler per
 * announced stream index; binary packets are then routed by their index byte to those handlers,
 * which emit frames through the base class. An optional audio back channel runs the other way:
 * setBackStream picks the best announced encoding, subscribes to another AvStream and sends its
 * audio to the device over the same socket with a 12-byte header per packet. State is guarded by
 * the base class mutex. Listener callbacks compare themselves to the current listener so that
 * events from a replaced socket are dropped. Reports that the stream is gone, and changes in
 * back-channel availability, are delivered outside the mutex.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.manager.logic.device.stream.AudioBackStreamStartDto;
import com.albenex.pss.manager.logic.device.stream.AvStreamConsumerAvailability;
import com.albenex.pss.manager.logic.device.stream.AvStreamConsumerListener;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange;
import com.albenex.pss.mediaserver.video.AudioBackStreamMetadata;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Sps;
import com.albenex.pss.util.mpeg4part2.Mpeg4Part2ExtraData;
import com.albenex.pss.util.mpeg4part2.Mpeg4Part2VolHeader;
import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class AlbenexStreamPassiveAvStream extends BaseSourceAvStream {

  private final static Log LOG = Log.makeLog();
  /**
   * Size of the header put in front of every back-stream audio packet: 2 zero bytes, 1 index byte,
   * 1 codec byte, a 4-byte timestamp and a 4-byte sequence number.
   */
  private final static int ALBENEX_STREAM_FRAME_HEADER_SIZE = 12;
  private final static Gson GSON = new Gson();
  private final static boolean DEBUG_TIMING = false;

  /**
   * Set once by close(), under the mutex; once true, getWebSocketListener refuses every new
   * socket.
   */
  protected boolean closed = false;
  /**
   * The listener of the socket currently attached, or null when there is none; isStreamAvailable
   * reports exactly whether it is non-null.
   */
  private WsListener wsListener;
  private RtspTimingAnalyzer debugTiming;
  private final AlbenexStreamBackChannelSettings backChannelSettings;
  /**
   * Filled from the announce's capabilities and emptied by clearBackStreams; the backStream entry
   * gates both setBackStream and the AVAILABLE state.
   */
  private final List<AlbenexStreamRxMessageDto.Capability> deviceCapabilities = new ArrayList<>();
  /**
   * Back-channel encodings announced by the device, across all back streams; a hash set, so the
   * code that searches it sees no fixed order.
   */
  private final Set<AudioBackStreamMetadata> acceptedEncodings = new HashSet<>();
  /**
   * Keyed by the device's back stream index; setBackStream refuses while any entry exists, so it
   * holds at most one handler.
   */
  private final Map<Integer, AudioBackStreamHandler> backStreamHandlers = new HashMap<>();
  private AvStreamConsumerListener streamConsumerListener;
  /**
   * Starts UNSUPPORTED and becomes AVAILABLE after an announce with the backStream capability and
   * at least one known encoding; when the socket closes or a new announce arrives, AVAILABLE drops
   * to UNAVAILABLE.
   */
  private AvStreamConsumerAvailability streamConsumerAvailability = AvStreamConsumerAvailability.UNSUPPORTED;

  /**
   * No connection is started here; the stream stays unavailable until a socket attaches through
   * getWebSocketListener.
   */
  public AlbenexStreamPassiveAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name, AlbenexStreamBackChannelSettings backChannelSettings) {
    super(executor, codecManager, name, null);
    setParameters(false, true, true, null);
    this.backChannelSettings = backChannelSettings;
  }

  @Override
  public void close() {
    // Marking closed before tearing down the socket makes any later getWebSocketListener call
    // return null, so no new socket can attach after this one is closed.
    synchronized (mutex) {
      closed = true;
    }
    closeWsListener(wsListener, "stream closed", false);
  }

  @Override
  protected boolean isStreamAvailable() {
    // True as soon as a listener is handed out, even before its socket connects or announces.
    return wsListener != null;
  }

  @Override
  protected boolean canSendEarlyMeta() {
    // Early metadata needs both an attached listener and a parsed announce that produced video or
    // audio metadata.
    return wsListener != null && (videoMeta != null || audioMeta != null);
  }

  @Override
  protected void connect() {
    // passively waiting for web socket to attach so we can stream
  }

  @Override
  protected void stopIfRequired() {
    closeWsListener(wsListener, "last listener disconnected", false);
  }

  @Override
  protected void receiveTimeout(int secsElapsed) {
    // Unlike stopIfRequired, this passes true, so closeWsListener asks the executor to run
    // connectIfRequired afterwards.
    closeWsListener(wsListener, "no frames received", true);
  }

  /**
   * Works in two phases: it reads the old listener under the mutex, closes it outside the mutex,
   * then checks again. Another caller may have installed a listener in between; in that case this
   * caller gets null. A new listener starts with no metadata, capabilities, encodings or back
   * streams.
   */
  public WebSocketListener getWebSocketListener() {
    WsListener closeMe;
    synchronized (mutex) {
      if (closed) {
        return null;
      }

      LOG.info("%s: Accepting web socket", this);
      closeMe = wsListener;
    }

    // Closing the existing WS outside the mutex, as closing reports the stream gone and notifies listeners.
    closeWsListener(closeMe, "new websocket received", false);

    synchronized (mutex) {
      // Re-check after the unlocked close; only the first caller to get here wins.
      if (wsListener != null) {
        return null;
      }

      videoMeta = null;
      audioMeta = null;
      clearBackStreams();
      wsListener = new WsListener();
      return wsListener;
    }
  }

  /**
   * The listener passed in may already be stale. The field is cleared and the session closed only
   * when it is still the current listener, but the heartbeat is stopped and stream-gone is
   * reported either way. So calling this twice for the same listener closes the session once and
   * reports twice. startReportStreamGone runs under the mutex, and completeReportStreamGone and
   * the availability event run after it is released.
   */
  private void closeWsListener(WsListener listener, String reason, boolean initiateReconnectIfRequired) {
    if (listener == null) {
      return;
    }

    AvStreamConsumerAvailability updatedAvailaibility = null;
    ArrayList<AvStreamReceiverWrapper> sendClosed;
    synchronized (mutex) {
      LOG.info("%s: closeWsListener: reason = \"%s\", %s initiate reconnect", this, reason, (initiateReconnectIfRequired ? "" : "DO NOT"));

      // close unconditionally (ok if called twice)
      stopHeartbeatTimer();
      if (wsListener == listener) {
        wsListener.closeSession();
        wsListener = null;
      }

      sendClosed = startReportStreamGone(reason);

      // Only AVAILABLE is downgraded; UNSUPPORTED stays as it is, because a device that never
      // offered a back channel has nothing to lose.
      if (streamConsumerAvailability == AvStreamConsumerAvailability.AVAILABLE) {
        updatedAvailaibility = streamConsumerAvailability = AvStreamConsumerAvailability.UNAVAILABLE;
      }
    }

    completeReportStreamGone(sendClosed);
    if (updatedAvailaibility != null) {
      fireStreamConsumerAvailabilityUpdated(updatedAvailaibility);
    }

    if (initiateReconnectIfRequired) {
      // Queued on the executor rather than called inline, so reconnect logic never runs inside a
      // websocket callback.
      executor.execute(() -> connectIfRequired());
    }
  }

  /**
   * Bridges an AvStream's audio to the device's back channel. setBackStream creates it and
   * attachReceiver subscribes it. streamStarting sends the BACKSTART message and creates the frame
   * queue. Audio frames are batched by the queue and sent as binary packets, and streamStopped
   * sends BACKSTOP. The constraints passed in limit the source to the chosen codec, channel count
   * and sample rate.
   */
  private class AudioBackStreamHandler implements AvStreamReceiver {
    /**
     * Indices of the encoding chosen by setBackStream; streamStarting only warns when the encoding
     * it matches differs from these.
     */
    final int expectedStreamIdx;
    final int expectedEncodingIdx;
    final AvStream avStream;
    final AvStreamReceiverWrapper receiverWrapper;

    /**
     * The index actually written into each packet header; streamStarting sets it from the matched
     * encoding.
     */
    int streamIdx;
    /**
     * Timestamp of the first packet seen; every later header timestamp is relative to it.
     */
    Long baseTimestamp = null;
    long lastTimestamp = 0;
    int lastSentTimestamp = 0;
    /**
     * Starts at 0 and advances by one for each packet built.
     */
    int sequenceNumber = 0;

    /**
     * Set only after BACKSTART was sent successfully; until then sendBackStreamFrame drops frames.
     */
    private boolean isBackStreamInProgress;
    private AudioFrameQueue backChannelFrameQueue;

    public AudioBackStreamHandler(int expectedStreamIdx, int expectedEncodingIdx, AvStream avStream, AvStreamConstraints constraints) {
      this.expectedStreamIdx = expectedStreamIdx;
      this.expectedEncodingIdx = expectedEncodingIdx;
      this.avStream = avStream;
      receiverWrapper = new AvStreamReceiverWrapper(this, constraints);
    }

    void attachReceiver() {
      avStream.addStreamReceiver(receiverWrapper);
    }

    void detachReceiver() {
      avStream.removeStreamReceiver(receiverWrapper);
    }

    /**
     * Adds the delta since the previous packet to a running int. Example: packets at 5000, 5160
     * and 5480 give base 5000 and return 0, 160 and 480.
     */
    private int computeTimestamp(long packetTimestamp) {
      if (baseTimestamp == null) {
        baseTimestamp = packetTimestamp;
      }

      long currentTimestamp = packetTimestamp - baseTimestamp;
      lastSentTimestamp += (int) (currentTimestamp - lastTimestamp);
      lastTimestamp = currentTimestamp;
      return lastSentTimestamp;
    }

    /**
     * Writes the 12-byte header that ALBENEX_STREAM_FRAME_HEADER_SIZE reserves: two zero bytes, the
     * stream idx byte, the codec byte, a 4-byte timestamp and a 4-byte sequence number. The buffer
     * order decides the byte order of the two ints.
     */
    private void writeBackStreamFrameHeader(long timestamp, ByteBuffer buffer) {
      int currentTimestamp = computeTimestamp(timestamp);
      // super part of DIO_HEADER
      buffer.put((byte) 0);
      buffer.put((byte) 0);
      //
      buffer.put((byte) streamIdx); // idx
      buffer.put((byte) 0); // technically, the codec but we only have a single codec here
      buffer.putInt(currentTimestamp); // timestamp
      buffer.putInt(sequenceNumber); // sequence number

      // Advanced even if the packet is later not sent because no socket is attached, so the device
      // can see a gap in the numbers.
      sequenceNumber++;
    }

    private ByteBuffer createBackStreamPacket(long timestamp, ByteBuffer audioData) {
      // Example: 320 bytes of audio give a 332-byte buffer. The order is set before the header is
      // written, so both ints are big-endian. flip() leaves position 0 and limit 332, ready to
      // send. Reading audioData moves its position to its limit.
      ByteBuffer buffer = ByteBuffer.allocate(ALBENEX_STREAM_FRAME_HEADER_SIZE + audioData.remaining());
      buffer.order(ByteOrder.BIG_ENDIAN);
      writeBackStreamFrameHeader(timestamp, buffer);
      buffer.put(audioData);
      return buffer.flip();
    }

    /**
     * The packet is built outside the mutex and sent under it, so the listener and session cannot
     * be swapped out during the send. On an IOException the frame is logged and dropped; there is
     * no retry.
     */
    private void sendBackStreamFrame(ByteBuffer audioData, long timestamp) {
      if (!isBackStreamInProgress) {
        LOG.warn("Back stream is not in progress, ignoring audio frame to stream.idx " + expectedStreamIdx);
        return;
      }

      try {
        ByteBuffer frame = createBackStreamPacket(timestamp, audioData);
        synchronized (AlbenexStreamPassiveAvStream.this.mutex) {
          if (wsListener != null && wsListener.wsSession != null) {
            wsListener.wsSession.getRemote().sendBytes(frame);
          }
        }
      } catch (IOException e) {
        LOG.error(e, "failed to send back stream audio frame to stream.idx " + expectedStreamIdx);
      }
    }

    /**
     * The indices come from the matched encoding; codec, clock, rate, bits and channels come from
     * the source's actual audio metadata.
     */
    private AudioBackStreamStartDto createAudioBackStartMessage(int streamIndex, int encodingIndex, RtspAudioStreamMetadata metadata) {
      AudioBackStreamStartDto message = new AudioBackStreamStartDto();
      message.idx = streamIndex;
      message.encodingIdx = encodingIndex;
      message.type = "audio";
      message.codec = metadata.codec.toString();
      message.timebase = metadata.clock;
      message.sampleRate = metadata.sampleRate;
      message.sampleBits = metadata.sampleBits;
      message.channels = metadata.channels;
      return message;
    }

    /**
     * Returns the first compatible encoding in hash-set order; when several match, which one wins
     * is not fixed.
     */
    private AudioBackStreamMetadata findMatchingEncoding(AudioStreamMetadata metadata) {
      return acceptedEncodings.stream().filter(encoding -> encoding.isCompatible(metadata)).findFirst().orElse(null);
    }

    @Override
    public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
      // fixme: check audioMeta based on negotiated constraints for bug detection purposes
      AudioBackStreamMetadata encoding = findMatchingEncoding(audioMeta);

      if (encoding == null) {
        LOG.error("unable to find acceptable encoding during back stream start");
        return;
      }

      if (encoding.streamIdx != expectedStreamIdx) {
        // maybe this should be an error?
        LOG.warn("expected stream index %s - actual stream index %s", expectedStreamIdx, encoding.streamIdx);
      }
      if (encoding.encodingIdx != expectedEncodingIdx) {
        // maybe this should be an error?
        LOG.warn("expected encoding index %s - actual encoding index %s", expectedEncodingIdx, encoding.encodingIdx);
      }

      streamIdx = encoding.streamIdx;

      AudioBackStreamStartDto message = createAudioBackStartMessage(encoding.streamIdx, encoding.encodingIdx, audioMeta);
      // The queue is created only once BACKSTART succeeds. Its callback sends each batch, with the
      // timestamp of the batch's metadata, then releases that metadata. Batching follows the
      // sample bits and the threshold from the settings.
      synchronized (AlbenexStreamPassiveAvStream.this.mutex) {
        if (wsListener != null) {
          if (wsListener.sendBackStartMsg(Collections.singletonList(message))) {
            isBackStreamInProgress = true;
            backChannelFrameQueue = new AudioFrameQueue(audioMeta.sampleBits, backChannelSettings.txSampleThreshold(), (meta, buffer) -> {
              sendBackStreamFrame(buffer, meta.timestamp);
              meta.release();
            });
          } else {
            LOG.warn("failed to send back stream start message");
          }
        }
      }
    }

    @Override
    public void streamStopped(String error) {
      if (error != null) {
        LOG.error("error on back stream %s", error);
      }

      synchronized (AlbenexStreamPassiveAvStream.this.mutex) {
        if (wsListener != null && isBackStreamInProgress) {
          if (!wsListener.sendBackStopMsg(Collections.singletonList(streamIdx))) {
            LOG.warn("failed to send back stream stop message");
          }
        }
      }
    }

    @Override
    public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
      if (backChannelFrameQueue == null) {
        LOG.warn("back stream frame received but queue is uninitialized");
        return;
      }

      if (frame != null) {
        backChannelFrameQueue.enqueueSamples(frameMeta, frame.nioBuffer());
      } else {
        backChannelFrameQueue.flush();
      }

    }

    @Override
    public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
      throw new UnsupportedOperationException("unexpected video frame received by audio back stream handler");
    }
  }

  /**
   * Maps the announce's framing name to the NAL layout H264StreamHandler expects. An unknown name
   * throws IOException, which fails the whole announce.
   */
  enum H264Framing {
    NAKED_NAL,
    ANNEXB,
    LENGTH;

    static H264Framing fromName(String name) throws IOException {
      H264Framing framing;
      switch (name) {
        case "nal_unit":
          framing = NAKED_NAL;
          break;
        case "annexb_nals":
          framing = ANNEXB;
          break;
        case "length_coded_nals":
          framing = LENGTH;
          break;
        default:
          throw new IOException(String.format("unsupported framing %s", name));
      }
      return framing;
    }
  }

  /**
   * One instance per socket handed out by getWebSocketListener. Every callback first checks that
   * it is still the current listener, so a replaced socket cannot change the stream's state.
   */
  private class WsListener implements WebSocketListener {
    /**
     * Value of byte 1 of a binary packet that marks media; other values are logged and ignored.
     */
    private final static int PACKET_MEDIA = 0;

    private Session wsSession;
    /**
     * Stream index from the announce mapped to the handler for that stream's packets; emptied and
     * rebuilt on every text message.
     */
    private final HashMap<Integer, StreamDataHandler> wsStreams = new HashMap<>();

    /**
     * Returns false both when no session exists and when the send throws; the callers decide
     * whether that is fatal.
     */
    private boolean sendWsString(String message) {
      if (wsSession == null) {
        // log so we know the message was not actually sent
        LOG.error("WsListener.sendWsString: no session");
        return false;
      }

      try {
        wsSession.getRemote().sendString(message);
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    /**
     * DISCONNECT is sent before the session is closed, so the device is told to stop streaming.
     * wsSession is nulled so that a second call skips all of this.
     */
    public void closeSession() {
      LOG.info("WsListener.close");
      if (debugTiming != null) {
        debugTiming.close();
      }

      if (wsSession != null) {
        // gracefully close the stream and websocket connection
        if (!sendWsString(StreamCommand.DISCONNECT.getCommandString())) {
          LOG.error("failed to send 'disconnect' message");
        }
        safeCloseWebSocketSession(executor, wsSession);
        wsSession = null;
      }
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
      StreamDataHandler mediaHdlr = null;
      synchronized (mutex) {
        if (this != wsListener) {
          // This listener was closed and replaced, ignore any remaining messages
          return;
        }

        // At least the 4 header bytes must be present before bytes 1 and 2 are read.
        if (len < 4) {
          LOG.warn("WsListener: short packet (%s)", len);
          return;
        }

        int packetType = payload[offset + 1];
        if (packetType == PACKET_MEDIA) {
          int streamIdx = payload[offset + 2];
          mediaHdlr = wsStreams.get(streamIdx);
        } else {
          LOG.warn("WsListener: unrecognized packet type (%s)", packetType);
        }
      }

      // Process the media packet outside the mutex
      if (mediaHdlr != null) {
        // Example: len 1004 hands the handler 1000 bytes starting at offset + 4. ByteBuffer.wrap
        // shares the payload array rather than copying it.
        mediaHdlr.handleMediaPacket(ByteBuffer.wrap(payload, offset + 4, len - 4));
      }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
      // The session is nulled even on a replaced listener, so a later closeSession does not try to
      // send DISCONNECT on a socket that is already closed.
      synchronized (mutex) {
        // the session is already closed, so don't try to close it again
        wsSession = null;

        if (this != wsListener) {
          return;
        }

        LOG.info("WsListener.onWebSocketClose");
      }

      closeWsListener(this, "web socket closed", true);
    }

    @Override
    public void onWebSocketConnect(Session session) {
      synchronized (mutex) {
        if (this != wsListener) {
          // overlapping connections, just discard this one
          safeCloseWebSocketSession(executor, session);
          return;
        }

        LOG.info("WsListener.onWebSocketConnect");
        wsSession = session;
        streamMeta = new AvStreamMetadata(false, SimpleTransformMatrix.IDENT);
      }
    }

    @Override
    public void onWebSocketError(Throwable cause) {
      // Errors on a current listener close it and request a reconnect; errors on a replaced
      // listener are ignored.
      synchronized (mutex) {
        if (this != wsListener) {
          // we already closed the prior session and created a new session, ignore the error on this session
          return;
        }

        LOG.error(cause, "WsListener.onWebSocketError");
      }

      closeWsListener(this, "web socket error", true);
    }

    @Override
    public void onWebSocketText(String message) {
      AvStreamConsumerAvailability updatedAvailability = null;
      ArrayList<AvStreamReceiverWrapper> sendClosed;
      synchronized (mutex) {
        if (this != wsListener) {
          // we already closed the prior session and created a new session, ignore messages on this session
          return;
        }
        videoMeta = null;
        audioMeta = null;

        sendClosed = startReportStreamGone("meta updated");
        wsStreams.clear();
        clearBackStreams();
        if (streamConsumerAvailability == AvStreamConsumerAvailability.AVAILABLE) {
          streamConsumerAvailability = AvStreamConsumerAvailability.UNAVAILABLE;
          updatedAvailability = AvStreamConsumerAvailability.UNAVAILABLE;
        }
      }

      // must be done outside mutex
      completeReportStreamGone(sendClosed);
      if (updatedAvailability != null) {
        fireStreamConsumerAvailabilityUpdated(updatedAvailability);
        updatedAvailability = null; // needed in case different availability available later in callback
      }

      LOG.info("WsListener.onWebSocketText %s", message);

      String error = null;
      boolean retry = false;
      synchronized (mutex) {
        if (this != wsListener) {
          // we already closed the prior session and created a new session, ignore messages on this session
          return;
        }

        AlbenexStreamRxMessageDto dto = null;
        try {
          dto = GSON.fromJson(message, AlbenexStreamRxMessageDto.class);
        } catch (Throwable t) {
          error = "failed to parse message";
          LOG.error(t, "WsListener: %s", error);
        }

        if (error == null) {
          try {
            parseJsonMessage(dto);
            // AVAILABLE needs both the backStream capability and at least one encoding whose codec
            // was recognised; anything else means UNSUPPORTED.
            boolean canBackStream = deviceCapabilities.contains(AlbenexStreamRxMessageDto.Capability.backStream) && !acceptedEncodings.isEmpty();
            AvStreamConsumerAvailability calculatedAvailability = canBackStream ? AvStreamConsumerAvailability.AVAILABLE : AvStreamConsumerAvailability.UNSUPPORTED;
            if (calculatedAvailability != streamConsumerAvailability) {
              updatedAvailability = streamConsumerAvailability = calculatedAvailability;
            }
          } catch (Throwable t) {
            LOG.error(t, "WsListener: failed to parse announce");
            error = "error parsing metadata";
          }
        }

        // Parsing can succeed while producing no media, for example when there is only an
        // orientation stream or every codec is unknown.
        if (error == null && videoMeta == null && audioMeta == null) {
          LOG.info("No recognized streams found in JSON message");
          error = "no streams";
        }

        if (error == null) {
          if (sendWsString(StreamCommand.START.getCommandString())) {
            // The heartbeat starts only after START has gone out; closeWsListener stops it again.
            startHeartbeatTimer();
          } else {
            error = "failed to send 'start' message";
            LOG.error(error);
            retry = true;
          }
        }
      }

      // outside mutex
      outputMeta();
      if (updatedAvailability != null) {
        fireStreamConsumerAvailabilityUpdated(updatedAvailability);
      }

      if (error != null) {
        // Only a failed START send asks for a reconnect; parse errors close the socket without
        // one.
        closeWsListener(this, error, retry);
      }
    }

    /**
     * ver must be exactly 0 and at least one stream must be present. Any IOException aborts the
     * rest of the parse, including the capabilities and back streams that follow.
     */
    private void parseJsonMessage(AlbenexStreamRxMessageDto dto) throws IOException {
      if (dto == null) {
        throw new IOException("no object in payload");
      }

      if (dto.ver == null || dto.ver != 0) {
        throw new IOException("unexpected ver " + dto.ver);
      }

      if (dto.streams == null || dto.streams.isEmpty()) {
        throw new IOException("no streams");
      }

      // The list position sIndex is used only in error messages; routing uses each stream's own
      // idx.
      for (int sIndex = 0; sIndex < dto.streams.size(); sIndex++) {
        parseStream(dto.streams.get(sIndex), sIndex);
      }

      if (dto.capabilities != null) {
        for (AlbenexStreamRxMessageDto.Capability capability : dto.capabilities) {
          parseCapability(capability);
        }
        LOG.info("Reported device capabilities: %s", deviceCapabilities);
      }

      // Null back stream entries are skipped, but a back stream without encodings makes
      // parseEncodings throw.
      if (dto.backStreams != null) {
        for (AlbenexStreamRxMessageDto.AudioBackStream backStream : dto.backStreams) {
          if (backStream != null) {
            parseEncodings(backStream.idx, backStream.encodings);
          }
        }
        LOG.info("Encodings supported by device: %s", acceptedEncodings);
      }
    }

    /**
     * idx, type and codec are required for every stream, whatever its type. Only the first video
     * and first audio stream are used; later ones of the same type get no handler, so their
     * packets are dropped in onWebSocketBinary.
     */
    private void parseStream(AlbenexStreamRxMessageDto.Stream s, int sIndex) throws IOException {
      if (s.idx == null) {
        throw new IOException("no stream idx for stream " + sIndex);
      }
      if (s.type == null) {
        throw new IOException("no type for stream " + sIndex);
      }
      if (s.codec == null) {
        throw new IOException("no codec for stream " + sIndex);
      }

      switch (s.type) {
        case "video":
          // only a single video stream is supported
          if (videoMeta == null) {
            parseVideoMetadata(s);
          }
          break;
        case "audio":
          // only a single audio stream is supported
          if (audioMeta == null) {
            parseAudioMetadata(s);
          }
          break;
        case "orientation":
          parseStreamMetadata(s);
          break;
        default:
          LOG.info("Ignoring unknown stream type %s", s.type);
          break;
      }
    }

    /**
     * Only AAC carries extra data, taken from exactly one hex header. An unknown codec leaves
     * audioMeta null, so no handler is registered and no audio is produced.
     */
    private void parseAudioMetadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
      switch (s.codec) {
        case "ULAW":
          audioMeta = createAudioMetadata(Codec.ULAW, s);
          break;
        case "MP2":
          audioMeta = createAudioMetadata(Codec.MP2, s);
          break;
        case "PCM_S16LE":
          audioMeta = createAudioMetadata(Codec.PCM_S16LE, s);
          break;
        case "AAC":
          audioMeta = createAudioMetadata(Codec.AAC, s, parseSimpleExtraData(s, "AAC"));
          break;
        default:
          LOG.info("Ignoring unknown audio codec %s", s.codec);
          break;
      }

      if (audioMeta != null) {
        BiConsumer<RtspFrameMeta, ByteBuf> outputFrame = (meta, frame) -> {
          if (debugTiming != null) {
            debugTiming.addAudioPacket(meta, frame.readableBytes());
          }
          outputAudioFrame(meta, frame);
        };

        wsStreams.put(s.idx, new SimpleAudioStreamHandler(outputFrame));
      }
    }

    private void parseVideoMetadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
      // The DAR has to be set first, because createH264Metadata and createMpeg4Metadata both read
      // dar when building the metadata.
      if (s.dar != null) {
        setDar(VideoDar.from(s.dar.width, s.dar.height));
      } else {
        setDar(VideoDar.SQUARE_PIXELS);
      }

      BiConsumer<RtspFrameMeta, ByteBuf> outputFrame = (meta, frame) -> {
        if (debugTiming != null) {
          debugTiming.addVideoPacket(meta, frame.readableBytes());
        }
        outputVideoFrame(meta, frame, false);
      };
      StreamDataHandler handler;
      switch (s.codec) {
        case "H264":
          videoMeta = createH264Metadata(s);
          H264Framing framing = H264Framing.fromName(s.getFraming());
          handler = new H264StreamHandler(outputFrame, framing);
          break;
        case "MPEG4":
          videoMeta = createMpeg4Metadata(s);
          handler = new Mpeg4StreamHandler(outputFrame);
          break;
        default:
          LOG.info("Ignoring unknown video codec %s", s.codec);
          handler = null;
          break;
      }
      if (handler != null) {
        wsStreams.put(s.idx, handler);
      }
    }

    /**
     * Each header is a hex-encoded NAL unit. Both an SPS and a PPS must be present, and the SPS
     * must decode, because the frame size comes from it. A pixel format is set only when the SPS
     * yields one.
     */
    private RtspVideoStreamMetadata createH264Metadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
      ArrayList<ByteBuffer> nals = new ArrayList<>();

      if (s.headers == null) {
        throw new IOException("no headers found for H264 stream");
      }

      for (String header : s.headers) {
        nals.add(ByteBuffer.wrap(Hex.decode(header)));
      }

      H264ExtraData ed = H264ExtraData.fromNals(nals);
      if (!ed.hasSpsAndPps()) {
        throw new IOException("failed to find SPS and PPS nal in H264 extra data");
      }

      H264Sps sps = ed.decodeSps();
      if (sps == null) {
        throw new IOException("failed to decode SPS in H264 extra data");
      }

      PixelFormatAndRange pf = sps.computePixelFormat();
      VideoStreamMetadata vsm = new VideoStreamMetadata(Codec.H264, new Dimension(sps.frameWidth, sps.frameHeight), dar, 0, ed.toExtraData());
      if (pf != null) {
        vsm.setPixelFormat(pf.pixelFormat, pf.range);
      }

      return new RtspVideoStreamMetadata(vsm, s.getTimebase(), null);
    }

    /**
     * Exactly one header is allowed: two headers on an AAC stream throw "expected 1 header for AAC
     * stream, got: 2".
     */
    private byte[] parseSimpleExtraData(AlbenexStreamRxMessageDto.Stream s, String codec) throws IOException {
      if (s.headers == null) {
        throw new IOException("no headers found for " + codec + " stream");
      }

      if (s.headers.size() != 1) {
        throw new IOException("expected 1 header for " + codec + " stream, got: " + s.headers.size());
      }

      return Hex.decode(s.headers.get(0));
    }

    /**
     * The frame size comes from the VOL header parsed out of the single header; the raw header
     * bytes become the extra data.
     */
    private RtspVideoStreamMetadata createMpeg4Metadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
      byte[] extraData = parseSimpleExtraData(s, "MPEG4");

      Mpeg4Part2ExtraData ed = new Mpeg4Part2ExtraData(extraData);
      Mpeg4Part2VolHeader vol;
      vol = ed.volHeader;
      if (vol == null) {
        throw new IOException("failed to decode VideoObjectLayer in MPEG4 extra data");
      }

      return new RtspVideoStreamMetadata(new VideoStreamMetadata(Codec.MPEG4, new Dimension(vol.width, vol.height), dar, 0, extraData), s.getTimebase(), null);
    }

    private RtspAudioStreamMetadata createAudioMetadata(Codec codec, AlbenexStreamRxMessageDto.Stream s) throws IOException {
      return createAudioMetadata(codec, s, null);
    }

    /**
     * Channels and sample rate must be at least 1, and sample bits must be a positive multiple of
     * 8: 16 passes, while 12 and 0 throw.
     */
    private RtspAudioStreamMetadata createAudioMetadata(Codec codec, AlbenexStreamRxMessageDto.Stream s, byte[] extraData) throws IOException {
      if (s.channels < 1) {
        throw new IOException("Invalid audio channel count " + s.channels);
      }
      if (s.sample_rate < 1) {
        throw new IOException("Invalid audio sample rate " + s.sample_rate);
      }
      int bitsPerSample = s.getSampleBits();
      if (bitsPerSample <= 0 || bitsPerSample % 8 != 0) {
        // someday maybe support sub-byte sized samples?
        throw new IOException("Invalid audio sample bits " + bitsPerSample);
      }
      return new RtspAudioStreamMetadata(new AudioStreamMetadata(codec, s.sample_rate, bitsPerSample,
          s.channels, AudioStreamMetadata.getAudioChannelMode(s.channel_desc), extraData, null), s.getTimebase(), null);
    }

    /**
     * Each orientation update replaces streamMeta and reports the stream gone with the new
     * transform as the reason, so receivers start again with the new rotation.
     */
    private void parseStreamMetadata(AlbenexStreamRxMessageDto.Stream s) {
      MetadataStreamHandler handler = new MetadataStreamHandler(metadata -> {
        streamMeta = metadata;
        reportStreamGone(String.format("rotated %s", metadata.transform));
      });
      wsStreams.put(s.idx, handler);
    }

    /**
     * A null entry fails the announce. Only backStream and stop are kept, and the list keeps
     * duplicates if the device repeats one.
     */
    private void parseCapability(AlbenexStreamRxMessageDto.Capability capability) throws IOException {
      if (capability == null) {
        throw new IOException("no capability object");
      }

      switch (capability) {
        case backStream:
        case stop:
          deviceCapabilities.add(capability);
          break;
        default:
          LOG.info("Ignoring unknown capability %s", capability);
          break;
      }
    }

    /**
     * Each encoding needs a codec, channels and at least one sample rate, or the whole announce
     * fails. An unknown codec name only skips that one encoding. All entries get the back stream's
     * idx.
     */
    private void parseEncodings(int streamIdx, List<AlbenexStreamRxMessageDto.AudioBackStream.Encoding> encodings) throws IOException {
      if (encodings == null || encodings.isEmpty()) {
        throw new IOException("no encodings object");
      }

      for (AlbenexStreamRxMessageDto.AudioBackStream.Encoding encoding : encodings) {
        if (encoding == null) {
          throw new IOException("no encoding object");
        }
        if (encoding.codec == null) {
          throw new IOException("no codec for encoding");
        }
        if (encoding.channels == null) {
          throw new IOException("no channels for encoding");
        }
        if (encoding.sampleRates == null || encoding.sampleRates.isEmpty()) {
          throw new IOException("no sample rates for encoding");
        }

        Codec codec = Codec.forName(encoding.codec);
        if (codec == null) {
          LOG.warn("unknown codec discovered when parsing encodings %s", encoding.codec);
          continue;
        }

        acceptedEncodings.add(new AudioBackStreamMetadata(streamIdx, encoding.encodingIdx, codec, encoding.sampleRates, encoding.channels));
      }
    }

    /**
     * The wire format is the command string, a newline, then a JSON array of start objects.
     */
    private boolean sendBackStartMsg(List<AudioBackStreamStartDto> streams) {
      String msgData = GSON.toJson(streams);

      if (sendWsString(StreamCommand.BACKSTART.getCommandString() + '\n' + msgData)) {
        return true;
      }

      LOG.error("WsListener.sendBackStartMsg: failed to send '%s' message", StreamCommand.BACKSTART.getCommandString());
      return false;
    }

    /**
     * The stream indices are sent as a JSON array of ints, for example "[1]" for stream 1.
     */
    private boolean sendBackStopMsg(List<Integer> streams) {
      String msgData = GSON.toJson(streams);

      if (sendWsString(StreamCommand.BACKSTOP.getCommandString() + '\n' + msgData)) {
        return true;
      }

      LOG.error("WsListener.sendBackStopMsg: failed to send '%s' message", StreamCommand.BACKSTOP.getCommandString());
      return false;
    }
  }

  /**
   * Tries a graceful close and logs any failure. A disconnect is scheduled four seconds later
   * either way, and its errors are ignored, so the connection is torn down even if the close
   * handshake never completes.
   */
  public static void safeCloseWebSocketSession(ScheduledExecutorService executor, Session session) {
    if (session == null) {
      return;
    }

    try {
      session.close();
    } catch (Throwable t) {
      LOG.error(t, "Failed to safely close websocket session");
    } finally {
      executor.schedule(() -> {
        try {
          session.disconnect();
        } catch (Throwable ignore) {
        }
      }, 4, TimeUnit.SECONDS);
    }
  }

  /**
   * Pairs an encoding with the score rankAcceptableEncodings gives it; the score starts at 0.
   */
  private static class RankedEncoding {
    int score;
    final AudioBackStreamMetadata encoding;

    private RankedEncoding(AudioBackStreamMetadata encoding) {
      this.encoding = encoding;
    }
  }

  /**
   * Returned by setBackStream; release() stops and detaches the back stream it created.
   */
  @FunctionalInterface
  public interface AlbenexStreamBackStreamToken {
    void release();
  }

  /**
   * Audio only, transcoded if required, with the encoding's channel count; a gain cap applies only
   * when AGC is enabled. The highest announced rate is used, for example 8000, 16000 and 48000
   * give 48000. parseEncodings rejects empty rate lists, so orElseThrow has a value for announced
   * encodings.
   */
  private AvStreamConstraints computeBackStreamConstraints(AudioBackStreamMetadata encoding) {
    AvStreamConstraints constraints = new AvStreamConstraints();
    constraints.wantVideo = false;
    constraints.audioCodec = encoding.codec;
    constraints.atranscode = AvStreamConstraints.Transcode.IFREQUIRED;
    constraints.audioChannels = encoding.channels;

    if (backChannelSettings.agcEnabled()) {
      constraints.maxGain = backChannelSettings.maxGain();
    }

    // Take the maximum sample rate as a starting point
    constraints.audioSampleRate = encoding.sampleRates.stream().max(Integer::compare).orElseThrow();

    return constraints;
  }

  /**
   * Scores are AAC 30, PCM_S16LE 20, ULAW 10 and any other codec 0.
   */
  private List<RankedEncoding> rankAcceptableEncodings(Collection<AudioBackStreamMetadata> encodings) {
    ArrayList<RankedEncoding> rankedEncodings = new ArrayList<>();
    for (AudioBackStreamMetadata encoding : encodings) {
      RankedEncoding rankedEncoding = new RankedEncoding(encoding);

      // Simplest possible way of ranking encodings, favors the codecs in this order aac, pcm_s16le, ulaw
      if (ObjectUtil.areEqual(encoding.codec, Codec.AAC)) {
        rankedEncoding.score += 30;
      } else if (ObjectUtil.areEqual(encoding.codec, Codec.PCM_S16LE)) {
        rankedEncoding.score += 20;
      } else if (ObjectUtil.areEqual(encoding.codec, Codec.ULAW)) {
        rankedEncoding.score += 10;
      }

      rankedEncodings.add(rankedEncoding);
    }

    return rankedEncodings;
  }

  /**
   * Example: a set holding a ULAW and an AAC encoding returns the AAC one, 30 beating 10. Between
   * encodings with equal scores, the choice follows hash-set iteration order.
   */
  private AudioBackStreamMetadata findPreferredEncoding() {
    if (acceptedEncodings.isEmpty()) {
      LOG.info("list of reported back streams is empty");
      return null;
    }

    return rankAcceptableEncodings(acceptedEncodings).stream().max(Comparator.comparingInt(encoding -> encoding.score))
        .map(rankedEncoding -> rankedEncoding.encoding).orElse(null);
  }

  /**
   * Returns null when the device lacks the backStream capability, a back stream already exists, or
   * no encoding is known. Otherwise the handler is registered under the mutex, but attachReceiver
   * runs only after the mutex is released.
   */
  public AlbenexStreamBackStreamToken setBackStream(AvStream avStream) {
    AudioBackStreamHandler handler;
    AlbenexStreamBackStreamToken token;
    synchronized (mutex) {
      if (!deviceCapabilities.contains(AlbenexStreamRxMessageDto.Capability.backStream)) {
        LOG.warn("attempted to start audio back stream on a device without that capability");
        return null;
      }

      if (!backStreamHandlers.isEmpty()) {
        LOG.warn("existing back stream handler - ignoring attempt to attach av stream");
        return null;
      }

      AudioBackStreamMetadata selectedEncoding = findPreferredEncoding();
      if (selectedEncoding == null) {
        LOG.warn("unable to find acceptable encoding for back stream");
        return null;
      }

      AvStreamConstraints avStreamConstraints = computeBackStreamConstraints(selectedEncoding);
      handler = new AudioBackStreamHandler(selectedEncoding.streamIdx, selectedEncoding.encodingIdx, avStream, avStreamConstraints);
      backStreamHandlers.put(selectedEncoding.streamIdx, handler);
      // remove() makes release idempotent. A second call, or a call after clearBackStreams, finds
      // nothing and does nothing. The stop message is sent under the mutex, and the receiver is
      // detached after the mutex is released.
      token = () -> {
        AudioBackStreamHandler stream;
        synchronized (mutex) {
          // using remove so that if the back stream was already removed elsewhere this does nothing
          stream = backStreamHandlers.remove(selectedEncoding.streamIdx);
          if (stream != null) {
            stream.streamStopped(null);
          }
        }
        if (stream != null) {
          stream.detachReceiver();
        }
      };
    }
    handler.attachReceiver();
    return token;
  }

  /**
   * Also forgets the capabilities and encodings, so back-channel support is decided again by the
   * next announce. Handlers are only detached here: no BACKSTOP is sent, and their tokens become
   * no-ops.
   */
  private void clearBackStreams() {
    List<AudioBackStreamHandler> handlers;
    synchronized (mutex) {
      deviceCapabilities.clear();
      acceptedEncodings.clear();

      handlers = new ArrayList<>(backStreamHandlers.values());
      backStreamHandlers.clear();
    }
    handlers.forEach(AudioBackStreamHandler::detachReceiver);
  }

  /**
   * Reports the current availability at once, so a new listener does not wait for the next change.
   */
  public void setStreamConsumerAvailabilityListener(AvStreamConsumerListener listener) {
    streamConsumerListener = listener;
    if (listener != null) {
      listener.consumerAvailabilityChanged(streamConsumerAvailability);
    }
  }

  private void fireStreamConsumerAvailabilityUpdated(AvStreamConsumerAvailability availability) {
    AvStreamConsumerListener listener;
    // The field is read once into a local, so a concurrent change to it between the null check and
    // the call cannot break the call.
    if ((listener = streamConsumerListener) != null) {
      listener.consumerAvailabilityChanged(availability);
    }
  }
}
