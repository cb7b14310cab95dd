/*
 * Frames typed messages over a DevAgentCommsMessageStream in both directions and keeps the two
 * ends in sequence. On send, JSON or binary payloads are cut into frames no larger than
 * maxTxMessageSize. Each frame gets a 16-byte big-endian header, padding to an odd length, and the
 * next tx sequence number. Frames are then passed to sendMessage, which keeps recent ones for NACK
 * retransmission and arms the NOOP keepalive timer. On receive, receivedMessage checks sequence
 * numbers, rebuilds multi-frame messages into rxMessage, decodes them and dispatches to the
 * MessageStreamListener. Any decoding failure closes the stream and reports a disconnect. A HELLO
 * / HELLO_ACK exchange resets sequence state and renegotiates the frame size, and until the
 * awaited ack arrives every other received type is dropped.
 */
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgent.impl.GsonFactory;
import com.albenex.devAgentComms.DevAgentCommsMessageStream;
import com.albenex.devAgentComms.DevAgentCommsMessageStreamListener;
import com.albenex.devAgentComms.impl.dto.AttachMsg;
import com.albenex.devAgentComms.impl.dto.HelloAckMsg;
import com.albenex.devAgentComms.impl.dto.HelloMsg;
import com.albenex.devAgentComms.impl.dto.HttpResponseMsg;
import com.albenex.devAgentComms.impl.dto.MessageType;
import com.albenex.devAgentComms.impl.dto.NewHttpRequestMsg;
import com.albenex.devAgentComms.impl.dto.SocketErrMsg;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Framing layer for message delivery to/from streams.
 *
 */
public class MessageStream implements DevAgentCommsMessageStreamListener {
    private static final boolean TRACE = false;

    /**
     * Shared empty payload, used for JSON messages with no body and for header-only binary frames.
     */
    private static final byte[] NO_BYTES = {};

    /**
     * Static, so every hello sent by any instance in this JVM gets a distinct id, which the
     * HELLO_ACK must echo to be accepted.
     */
    private static final AtomicInteger HELLO_SEQ = new AtomicInteger();

    /**
     * Upper bound on the declared size of a received message, checked when its first frame
     * arrives.
     */
    static final int MAX_MSG_SIZE = 1000000;

    /**
     * Bytes subtracted from the negotiated maximum message size.
     */
    private static final int MESSAGE_PREFIX_LEN = 4;

    /**
     * Maximum number of message to retain for potential retransmission.
     */
    private static final int MAX_RETAINED_MESSAGES = 8;

    public static final int PROTOCOL_VERSION = 1;

    /**
     * Flag bits carried in header byte 13; binary frames always set both message bits, while JSON
     * messages split over frames set START only on the first and END only on the last.
     */
    private static final int START_OF_MESSAGE = 1;
    private static final int END_OF_MESSAGE = 2;
    private static final int END_OF_STREAM = 4;

    /**
     * Header layout: sequence (4), size (4), request or socket id (4), type ordinal (1), flags
     * (1), two reserved zero bytes.
     */
    private static final int FRAME_HDR_SIZE = 16;

    /**
     * Held by every send path, the NACK retransmit and the keepalive timer; receivedMessage may
     * take it while already holding rxSync, so the order is always rxSync then txSync.
     */
    private final Object txSync = new Object();
    private final Object rxSync = new Object();

    /**
     * Only used to run the delayed keepalive check in scheduleFlush.
     */
    private final ScheduledExecutorService executor;

    private final DevAgentLogger log;
    private final DevAgentCommsMessageStream stream;
    /**
     * Largest frame this side will send, kept odd by fixAndCheckTxMessageSize; recomputed when a
     * HELLO or accepted HELLO_ACK arrives.
     */
    private int maxTxMessageSize;

    private MessageStreamListener listener;
    private final Gson gson = GsonFactory.getGson();

    /**
     * Incremented once per frame sent, including NOOP and NACK frames, and reset to 0 by
     * sendHello.
     */
    private int txSequenceNumber = 0;

    /**
     * If non-null, this is the helloSeq that we'd 'helloAck' when we receive a hello-ack.
     */
    private Integer awaitHelloAck;

    /**
     * Sequence number expected on the next received frame.
     */
    private int rxSequenceNumber = 0;

    /**
     * Message being rebuilt from frames; null between messages, which is how a continuation
     * without a start, or a start inside an unfinished message, is detected.
     */
    private ByteBuffer rxMessage;

    /**
     * Read-only slices of sent frames in send order, oldest first; cleared by a HELLO.
     */
    private LinkedList<ByteBuffer> recentlySentMessages = new LinkedList<>();

    private boolean flushScheduled;
    private boolean recentDataSent;
    private boolean sendNoops;

    /**
     * Time of the last NACK sent, used to allow at most one NACK per second.
     */
    private long suppressNackTime;

    /**
     * Try to send a nack to the USB when a message is received with the wrong sequence number.
     */
    private boolean sendNack;

    /**
     * Support retransmission on NACK.
     */
    private boolean canRetransmit;

    /**
     * The initial frame size is capped at 16384 and at the USB receive size before any handshake;
     * e.g. stream max 65536 and USB size 512 give 508, made odd as 507, leaving 491 payload bytes
     * per frame.
     */
    public MessageStream(ScheduledExecutorService executor, DevAgentLogger log, DevAgentCommsMessageStream stream) {
        this.executor = executor;
        this.log = log;
        this.stream = stream;
        maxTxMessageSize = Math.min(stream.getMaxMessageSize(), Math.min(16384, stream.getMaxUsbRxTransferSize())) -
            MESSAGE_PREFIX_LEN;
        fixAndCheckTxMessageSize();
    }

    /**
     * Also registers this object as the stream's listener, so the listener must be set here before
     * stream callbacks can arrive; receivedMessage and streamDisconnected call it without a null
     * check.
     */
    public void setListener(MessageStreamListener listener) {
        this.listener = listener;
        stream.setListener(this);
    }

    /**
     * Payload bytes that fit in one frame; it can change after a handshake message resizes
     * maxTxMessageSize.
     */
    public int getMaxPayloadSize() {
        return maxTxMessageSize - FRAME_HDR_SIZE;
    }

    public void close() {
        stream.close();
    }


    // ========== TRANSMIT SECTION ==========

    public void sendHello(int maxDelayAck) {
        // Sequence numbers restart here, so the HELLO frame goes out with seq 0, and a
        // START-flagged HELLO makes the receiver reset its expected number to 0 to match. Until
        // the HELLO_ACK echoing this helloSeq arrives, receivedMessage drops every other type.
        // This side then retains frames for retransmission and raises an error on a sequence gap
        // instead of sending NACKs.
        HelloMsg msg = new HelloMsg();
        msg.helloSeq = awaitHelloAck = HELLO_SEQ.incrementAndGet();
        msg.protocolVersion = PROTOCOL_VERSION;
        msg.maxMessageSize = stream.getMaxMessageSize();
        msg.maxDelayAck = maxDelayAck;
        msg.maxUsbMessageSize = stream.getMaxUsbRxTransferSize();
        txSequenceNumber = 0;
        sendNack = false;
        canRetransmit = true;
        sendJson(MessageType.HELLO, 0, msg);
    }

    public void sendHelloAck(HelloAckMsg msg) {
        // The acking side advertises its USB receive transfer size as maxMessageSize, which the
        // hello sender uses to size its frames. It then answers sequence gaps with NACKs and
        // retains nothing, the opposite of the roles set in sendHello.
        msg.maxMessageSize = stream.getMaxUsbRxTransferSize();
        sendNack = true;
        canRetransmit = false;
        sendJson(MessageType.HELLO_ACK, 0, msg);
    }

    public void sendNewHttpRequest(int requestId, NewHttpRequestMsg msg) {
        sendJson(MessageType.REQ_SEND, requestId, msg);
    }

    public void sendHttpRequestPayload(int requestId, ByteBuffer payload, boolean endOfPayload) {
        sendBinary(MessageType.REQ_PAYLOAD, requestId, payload, endOfPayload);
    }

    public void sendHttpPayloadAck(int requestId, int numBytes) {
        sendBinary(MessageType.REQ_PAYLOAD_ACK, requestId, intToByteBuffer(numBytes), true);
    }

    /**
     * Four big-endian bytes, flipped so the buffer is ready to be read by sendBinary.
     */
    private ByteBuffer intToByteBuffer(int numBytes) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(numBytes);
        bb.flip();
        return bb;
    }

    public void sendHttpRequestAbort(int requestId) {
        sendJson(MessageType.REQ_ABORT, requestId, null);
    }

    public void sendHttpResponse(int requestId, HttpResponseMsg msg) {
        sendJson(MessageType.REQ_RESPONSE, requestId, msg);
    }

    public void sendSocketOpen(int socketId) {
        // endOfStream is true, so even this empty payload still produces one header-only frame (16
        // bytes padded to 17).
        sendBinary(MessageType.SOCK_OPEN, socketId, ByteBuffer.wrap(NO_BYTES), true);
    }

    public void sendSocketClose(int socketId) {
        sendBinary(MessageType.SOCK_CLOSE, socketId, ByteBuffer.wrap(NO_BYTES), true);
    }

    public void sendSocketShutdown(int socketId) {
        sendBinary(MessageType.SOCK_SHUTDOWN, socketId, ByteBuffer.wrap(NO_BYTES), true);
    }

    public void sendSocketData(int socketId, ByteBuffer buffer) {
        // endOfStream is false, so an empty buffer sends no frame at all.
        sendBinary(MessageType.SOCK_DATA, socketId, buffer, false);
    }

    public void sendSocketAck(int socketId, int numBytes) {
        sendBinary(MessageType.SOCK_ACK, socketId, intToByteBuffer(numBytes), true);
    }

    public void sendSocketErr(int socketId, SocketErrMsg msg) {
        sendJson(MessageType.SOCK_ERR, socketId, msg);
    }

    public void sendAttach(AttachMsg msg) {
        sendJson(MessageType.ATTACH, 0, msg);
    }

    private void sendJson(MessageType messageType, int requestId, Object payload) {
        // A null payload gives an empty body, which still goes out as one header-only frame
        // flagged START and END.
        byte[] jsonBytes = payload == null ? NO_BYTES : gson.toJson(payload).getBytes(StandardCharsets.UTF_8);
        synchronized (txSync) {
            int offset = 0;
            for (boolean done = false; !done; ) {
                int remaining = jsonBytes.length - offset;
                // Frames are sized from the remaining JSON, capped at the odd maximum. E.g. 40000
                // JSON bytes with maxTxMessageSize 16379 give frames carrying 16363, 16363 and
                // 7274 bytes; the last is 7290 long and padded to 7291.
                int messageSize = Math.min(maxTxMessageSize, remaining + FRAME_HDR_SIZE);
                int payloadSize = messageSize - FRAME_HDR_SIZE;
                // Only an even size is padded, and because the maximum is odd a full-size frame
                // never needs padding and so never exceeds the limit.
                boolean pad = (messageSize & 1) == 0;
                if (pad) {
                    messageSize++;
                }
                int txSeq = txSequenceNumber++;

                ByteBuffer bb = ByteBuffer.allocate(messageSize);
                bb.order(ByteOrder.BIG_ENDIAN);
                bb.putInt(txSeq);
                // For JSON the size field is the whole message length in every frame, so the
                // receiver can allocate the full buffer on the first frame.
                bb.putInt(jsonBytes.length);
                bb.putInt(requestId);
                bb.put((byte) messageType.ordinal());
                byte flags = 0;
                if (offset == 0) {
                    flags |= START_OF_MESSAGE;
                }
                // END is set on the frame whose payload takes all the remaining bytes, which is
                // the last loop pass.
                if (remaining == payloadSize) {
                    flags |= END_OF_MESSAGE;
                }
                bb.put(flags);
                bb.putShort((short) 0);
                bb.put(jsonBytes, offset, payloadSize);
                if (pad) {
                    // pad JSON frames with a space
                    bb.put((byte) 0x20);
                }
                bb.flip();
                sendMessage(messageType, bb);

                offset += payloadSize;
                done = offset == jsonBytes.length;
            }
        }
    }

    private void sendBinary(MessageType messageType, int requestId, ByteBuffer data, boolean endOfStream) {
        synchronized (txSync) {
            // The original limit is saved because data's limit is narrowed to each frame's share
            // in turn. On return data's position has reached that limit, so the caller's buffer is
            // fully consumed.
            int limit = data.limit();
            // Nothing is sent for an empty buffer unless end of stream must be signalled.
            if (data.hasRemaining() || endOfStream) {
                for (int remaining, payloadSize; ; ) {
                    remaining = limit - data.position();
                    int messageSize = Math.min(maxTxMessageSize, remaining + FRAME_HDR_SIZE);
                    payloadSize = messageSize - FRAME_HDR_SIZE;
                    boolean pad = (messageSize & 1) == 0;
                    if (pad) {
                        messageSize++;
                    }
                    // Lets bb.put(data) copy exactly this frame's share of the data.
                    data.limit(data.position() + payloadSize);

                    int txSeq = txSequenceNumber++;

                    ByteBuffer bb = ByteBuffer.allocate(messageSize);
                    bb.order(ByteOrder.BIG_ENDIAN);
                    bb.putInt(txSeq);
                    // Unlike JSON, the size field here is this frame's payload only, since each
                    // binary frame is a complete message.
                    bb.putInt(payloadSize);
                    bb.putInt(requestId);
                    bb.put((byte) messageType.ordinal());
                    byte flags = START_OF_MESSAGE | END_OF_MESSAGE;
                    // END_OF_STREAM goes only on the final frame of this call.
                    if (endOfStream && remaining == payloadSize) {
                        flags |= END_OF_STREAM;
                    }
                    bb.put(flags);
                    bb.putShort((short) 0);
                    bb.put(data);
                    if (pad) {
                        bb.put((byte) 0);
                    }
                    bb.flip();
                    sendMessage(messageType, bb);

                    if (remaining == payloadSize) {
                        break;
                    }
                }
            }
        }
    }


    // ========== RECEIVE SECTION ==========

    @Override
    public void receivedMessage(ByteBuffer message) {
        // Frames shorter than the header are dropped without a disconnect.
        if (message.remaining() < FRAME_HDR_SIZE) {
            return;
        }

        message.order(ByteOrder.BIG_ENDIAN);
        int rxSeq = message.getInt();
        int rxMsgSize = message.getInt();
        int rxReqId = message.getInt();
        byte rxMsgTypeOrdinal = message.get();
        // An unknown ordinal decodes to null, which is turned into an IOException inside the try
        // so it ends in a disconnect.
        MessageType rxMsgType = MessageType.decode(rxMsgTypeOrdinal);
        byte rxFlags = message.get();

        message.position(message.position() + 2 /* skip padding */);

        if (rxMsgType == MessageType.REQ_PAYLOAD) {
                /*
                 * REQ_PAYLOAD messages: tolerate a declared size larger than the data actually received.
                 */
            rxMsgSize = Math.min(rxMsgSize, message.remaining());
        }

        synchronized (rxSync) {
            try {
                if (rxMsgType == null) {
                    throw new IOException("Received invalid message type (" + rxMsgTypeOrdinal + ")");
                }

                // START-flagged handshake frames resync the receive sequence before the check
                // below. A HELLO_ACK takes the sender's current number, but only while a hello is
                // pending. A HELLO resets it to 0, matching the sender's restart in sendHello, and
                // drops any partial message.
                if ((rxFlags & START_OF_MESSAGE) != 0) {
                    switch (rxMsgType) {
                        case HELLO_ACK:
                            if (awaitHelloAck != null) {
                                rxSequenceNumber = rxSeq;
                                rxMessage = null;
                            }

                            break;

                        case HELLO:
                            rxSequenceNumber = 0;
                            rxMessage = null;

                            break;

                    }
                }

                if (awaitHelloAck == null) {
                    // E.g. expecting 7: a frame numbered 6 repeats the last accepted one and is
                    // dropped. A 9 triggers a NACK asking for 7 on the NACK-sending side, or an
                    // IOException and disconnect on the other.
                    if (rxSequenceNumber != rxSeq) {
                        if (rxSeq == rxSequenceNumber - 1) {
                            return;
                        }

                        if (sendNack) {
                            long now = System.currentTimeMillis();
                            long timeSinceSuppressNack = now - suppressNackTime;
                            // A negative difference, from the clock moving backwards, also allows
                            // a NACK.
                            if (timeSinceSuppressNack < 0 || timeSinceSuppressNack > 1000) { // rate limit NACK msgs
                                suppressNackTime = now;

                                // The NACK body is the sequence number wanted next, and the peer
                                // resends its retained frames from that number on. It is itself a
                                // sequenced frame, sent while rxSync is still held.
                                sendBinary(MessageType.NACK, 0, intToByteBuffer(rxSequenceNumber), true);
                            }
                        } else {
                            throw new IOException("Received out of sequence message (expected" + rxSequenceNumber + ", got " + rxSeq + ")");
                        }

                        return;
                    }
                } else if (rxMsgType != MessageType.HELLO_ACK) {
                    // Wait for the HELLO_ACK msgs
                    log.info("Ignored " + rxMsgType + " while waiting for hello ack");

                    return;
                }

                // The frame is counted as accepted before its content is checked; any later
                // failure disconnects anyway.
                rxSequenceNumber++;
                if ((rxFlags & START_OF_MESSAGE) != 0) {
                    if (rxMessage != null) {
                        throw new IOException("Received new message after incomplete message at " + rxSeq);
                    }

                    if (rxMsgSize < 0 || rxMsgSize > MAX_MSG_SIZE) {
                        throw new IOException("Invalid message size (" + rxMsgSize + ")");
                    }

                    // Types that must keep their data, and any message still missing frames, are
                    // copied into a fresh buffer of the declared size. Others are sliced from the
                    // incoming frame without copying.
                    if (rxMsgType.retainPayloadData() || (rxFlags & END_OF_MESSAGE) == 0) {
                        rxMessage = ByteBuffer.allocate(rxMsgSize);
                        // Drops the pad byte and anything beyond the declared size.
                        if (message.remaining() > rxMsgSize) {
                            message.limit(message.position() + rxMsgSize);
                        }
                        // If this frame holds fewer bytes than declared, rxMessage keeps room for
                        // continuation frames to fill.
                        rxMessage.put(message);
                    } else {
                        if (message.remaining() < rxMsgSize) {
                            throw new IOException("Received too short message (expected " + rxMsgSize + ", got " + message.remaining());
                        }

                        message.limit(message.position() + rxMsgSize);
                        rxMessage = message.slice();
                        // Position is set to the limit so the fullness check and flip below treat
                        // this slice the same as a filled copy.
                        rxMessage.position(rxMessage.limit());
                    }
                } else {
                    if (rxMessage == null) {
                        throw new IOException("Received continuation message with no in progress message at " + rxSeq);
                    }

                    // Caps the copy at the space left in rxMessage, which avoids overflow and
                    // drops the trailing pad byte.
                    if (rxMessage.remaining() < message.remaining()) {
                        message.limit(message.position() + rxMessage.remaining());
                    }

                    rxMessage.put(message);
                }

                if ((rxFlags & END_OF_MESSAGE) != 0) {
                    // E.g. a JSON message declared as 100 bytes whose frames delivered only 90
                    // fails here with 10 remaining.
                    if (rxMessage.hasRemaining()) {
                        throw new IOException("Received incomplete message (" + rxMessage.remaining() + ")");
                    }

                    ByteBuffer completeMessage = rxMessage;
                    rxMessage = null;
                    completeMessage.flip();

                    switch (rxMsgType) {
                        case HELLO_ACK: {
                            HelloAckMsg msg = gson.fromJson(bbToUtf8String(completeMessage), HelloAckMsg.class);
                            if (msg == null) {
                                throw new IOException("No payload for hello_ack");
                            }

                            if (!isSupportedProtocolVersion(msg.protocolVersion)) {
                                throw new IOException("Unsupported protocol version " + msg.protocolVersion);
                            }

                            // The ack is acted on only if it echoes the pending helloSeq, or if
                            // neither side has one. A mismatching ack is ignored without error,
                            // though its sequence number has already been counted.
                            if ((awaitHelloAck == null && msg.helloSeq == null) || (awaitHelloAck != null && msg.helloSeq != null && awaitHelloAck.equals(msg.helloSeq))) {
                                awaitHelloAck = null;

                                if (msg.maxMessageSize == null) {
                                    // A missing size falls back to 16384. E.g. with a larger
                                    // stream limit, 16384 - 4 = 16380 becomes 16379.
                                    msg.maxMessageSize = 16384;
                                }
                                maxTxMessageSize = Math.min(stream.getMaxMessageSize(), msg.maxMessageSize) - MESSAGE_PREFIX_LEN;
                                // Bit 0x10 of the ack's http field turns on the NOOP keepalive;
                                // sends made after this point can arm the timer in scheduleFlush.
                                sendNoops = (msg.http & 0x10) != 0;
                                // Throws an Error if the peer's size leaves under 63 bytes; the
                                // catch below turns that into a disconnect.
                                fixAndCheckTxMessageSize();

                                listener.handleHelloAck(this, msg);
                            }
                        }

                        break;

                        case HELLO: {
                            String json = bbToUtf8String(completeMessage);
                            HelloMsg msg = gson.fromJson(json, HelloMsg.class);
                            if (msg == null) {
                                throw new IOException("No payload for hello");
                            }

                            if (!isSupportedProtocolVersion(msg.protocolVersion)) {
                                throw new IOException("Unsupported protocol version " + msg.protocolVersion + ": " + json);
                            }

                            // A zero USB size is treated as 16384.
                            if (msg.maxUsbMessageSize == 0) {
                                msg.maxUsbMessageSize = 16384;
                            }

                            // The HELLO handler sizes frames from the peer's USB size, not its
                            // maxMessageSize, and leaves any pending hello untouched.
                            maxTxMessageSize = Math.min(stream.getMaxMessageSize(), msg.maxUsbMessageSize) - MESSAGE_PREFIX_LEN;
                            fixAndCheckTxMessageSize();

                            listener.handleHello(this, msg);
                        }

                        break;

                        case REQ_SEND: {
                            NewHttpRequestMsg msg = gson.fromJson(bbToUtf8String(completeMessage), NewHttpRequestMsg.class);
                            if (msg == null) {
                                throw new IOException("No payload for req_send");
                            }

                            listener.handleNewHttpRequest(this, rxReqId, msg);
                        }

                        break;

                        case REQ_PAYLOAD:
                            listener.handleRequestPayload(this, rxReqId, completeMessage, (rxFlags & END_OF_STREAM) != 0);

                            break;

                        case REQ_PAYLOAD_ACK:
                            // Bodies shorter than 4 bytes are ignored without error; the same
                            // applies to SOCK_ACK and NACK below.
                            if (completeMessage.remaining() >= 4) {
                                int bytesAcked = completeMessage.getInt();
                                listener.handlePayloadAck(this, rxReqId, bytesAcked);
                            }

                            break;

                        case REQ_ABORT:
                            listener.handleRequestAbort(this, rxReqId);

                            break;

                        case REQ_RESPONSE: {
                            HttpResponseMsg msg = gson.fromJson(bbToUtf8String(completeMessage), HttpResponseMsg.class);
                            if (msg == null) {
                                throw new IOException("No payload for req_response");
                            }

                            listener.handleHttpResponse(this, rxReqId, msg);
                        }

                        break;

                        case SOCK_OPEN:
                            // A SOCK_OPEN from the peer is treated as a fatal error and
                            // disconnects.
                            throw new IOException("SOCK_OPEN: tunnel mode unsupported by pss-discovery");

                        case SOCK_CLOSE:
                            listener.handleSocketClose(this, rxReqId);

                            break;

                        case SOCK_SHUTDOWN:
                            listener.handleSocketShutdown(this, rxReqId);

                            break;

                        case SOCK_DATA:
                            listener.handleSocketData(this, rxReqId, completeMessage);

                            break;

                        case SOCK_ACK:
                            if (completeMessage.remaining() >= 4) {
                                int bytesAcked = completeMessage.getInt();
                                listener.handleSocketAck(this, rxReqId, bytesAcked);
                            }

                            break;

                        case SOCK_ERR: {
                            SocketErrMsg msg = gson.fromJson(bbToUtf8String(completeMessage), SocketErrMsg.class);
                            if (msg == null) {
                                throw new IOException("No payload for sock_err");
                            }

                            listener.handleSocketError(this, rxReqId, msg);
                        }

                        break;

                        case ATTACH: {
                            AttachMsg msg = gson.fromJson(bbToUtf8String(completeMessage), AttachMsg.class);
                            if (msg == null) {
                                throw new IOException("No payload for attach");
                            }

                            listener.handleAttach(this, msg);
                        }

                        break;

                        case NACK: {
                            if (completeMessage.remaining() >= 4) {
                                int nextExpectedMsgId = completeMessage.getInt();
                                // Taken inside rxSync, keeping the rxSync-then-txSync order used
                                // elsewhere.
                                synchronized (txSync) {
                                    List<ByteBuffer> retransmit = getMessagesForRetransmit(nextExpectedMsgId);
                                    if (retransmit != null) {
                                        log.error("Received NACK - retransmitting " + retransmit.size() + " messages from msg id " + nextExpectedMsgId);
                                        for (ByteBuffer bb : retransmit) {
                                            // Each retained frame is resent as a fresh slice, so
                                            // its stored copy stays positioned at the frame start
                                            // for any later NACK. The frames keep their original
                                            // sequence numbers.
                                            stream.sendData(bb.slice());
                                        }

                                        // A successful retransmit returns before the close below,
                                        // so the connection stays up.
                                        return;
                                    } else {
                                        if (recentlySentMessages.isEmpty()) {
                                            log.error("Received NACK - expected " + nextExpectedMsgId + " - no retained messages");
                                        } else {
                                            log.error("Received NACK - expected " + nextExpectedMsgId + " - no longer available - next available is " + getMessageId(recentlySentMessages.getFirst()));
                                        }
                                    }
                                }
                            } else {
                                log.error("Received NACK (no msg id)");
                            }

                            // A NACK that cannot be served, or one without a number, ends the
                            // connection.
                            stream.close();
                            listener.handleDisconnected(this, "Received NACK");
                        }

                        break;

                        case NOOP:
                            break;

                        default:
                            throw new IOException("Unexpected message " + rxMsgType);
                    }
                }

            } catch (Throwable e) {
                // Catches Error too, so a frame size below the minimum also closes the stream and
                // reports a disconnect. The reason is the exception message, or the class name
                // when that message is null.
                log.error(e, "Error decoding message");
                stream.close();
                listener.handleDisconnected(this, e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            }
        }
    }

    private void sendMessage(MessageType messageType, ByteBuffer bb) {
        switch (messageType) {
            // A HELLO restarts sequence numbering at 0, so frames kept from before can never match
            // a later NACK.
            case HELLO: // already synchronized in sendJson
                recentlySentMessages.clear();
                break;

            // NOOP frames are retained for retransmit but do not count as data, so they never arm
            // another keepalive.
            case NOOP:  // already synchronized in sendBinary
                addToRecentlySendMessages(bb);
                break;

            default:  // already synchronized in sendJson or sendBinary
                addToRecentlySendMessages(bb);
                recentDataSent = true;
                scheduleFlush();
                break;
        }

        // The retained slice was taken before this call, so it does not depend on what the stream
        // does with bb's position.
        stream.sendData(bb);
    }

    private void addToRecentlySendMessages(ByteBuffer bb) {
        if (canRetransmit) {
            // Only the side that sent the hello keeps frames. When a ninth is added, the oldest is
            // dropped.
            recentlySentMessages.add(bb.slice());
            if (recentlySentMessages.size() > MAX_RETAINED_MESSAGES) {
                recentlySentMessages.removeFirst();
            }
        }
    }

    private void scheduleFlush() {
        // Sends one NOOP after 2 quiet seconds. E.g. data at t=0 arms a check for t=2, and more
        // data at t=1 makes that check re-arm for t=4. If nothing is sent between t=2 and t=4, a
        // NOOP goes out at t=4 and no check is pending until the next data.
        if (sendNoops && !flushScheduled) {
            flushScheduled = true;
            // Cleared here so only data sent after arming counts as recent.
            recentDataSent = false;
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (txSync) {
                        flushScheduled = false;
                        // No NOOP or re-arm happens while a hello ack is pending.
                        if (awaitHelloAck == null) {
                            if (recentDataSent) {
                                scheduleFlush();
                            } else if (sendNoops) {
                                sendBinary(MessageType.NOOP, 0, ByteBuffer.wrap(NO_BYTES), true);
                            }
                        }
                    }
                }
            }, 2, TimeUnit.SECONDS);
        }
    }

    private int getMessageId(ByteBuffer bb) {
        // Reads the sequence number from the first 4 bytes without moving the position; a frame
        // shorter than that gives 0.
        if (bb.limit() >= bb.position() + 4) {
            return bb.getInt(bb.position());
        } else {
            return 0;
        }
    }

    private List<ByteBuffer> getMessagesForRetransmit(int expectedId) {
        List<ByteBuffer> result = new ArrayList<>();
        for (ByteBuffer bb : recentlySentMessages) {
            // Takes the frame with the requested number and every frame after it. E.g. retained
            // 10..17 and a request for 14 give 14, 15, 16 and 17; a number no longer retained
            // gives null.
            if (result.size() > 0 || getMessageId(bb) == expectedId) {
                result.add(bb);
            }
        }
        return result.isEmpty() ? null : result;
    }

    private void fixAndCheckTxMessageSize() {
        // An even limit is lowered by one so it stays odd, since sendJson and sendBinary pad even
        // sizes by one byte. E.g. 16380 becomes 16379.
        if ((maxTxMessageSize & 1) == 0) {
            --maxTxMessageSize;
        }

        // Called from the constructor and the handshake handlers; the Error escapes the
        // constructor but is caught in receivedMessage.
        if (maxTxMessageSize < 63) {
            throw new Error("maxTxMessageSize is " + maxTxMessageSize + "; minimum is " + 63);
        }
    }

    private String bbToUtf8String(ByteBuffer bb) {
        String result;
        // The array-backed path leaves bb's position unchanged, while the copying path advances it
        // to the limit.
        if (bb.hasArray()) {
            result = new String(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining(), StandardCharsets.UTF_8);
        } else {
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);
            result = new String(bytes, StandardCharsets.UTF_8);
        }

        return result;
    }

    private boolean isSupportedProtocolVersion(int protocolVersion) {
        // Only version 1 is accepted in HELLO and HELLO_ACK; anything else disconnects.
        return protocolVersion == 1;
    }

    @Override
    public void streamDisconnected(String reason) {
        // Forwards the stream's own disconnect without closing anything here.
        listener.handleDisconnected(this, reason);
    }
}
