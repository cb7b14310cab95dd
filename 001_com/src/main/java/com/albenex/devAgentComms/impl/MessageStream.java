package com.albenex.devAgentComms.impl;

import static com.albenex.devAgentComms.impl.dto.MessageType.ATTACH;
import static com.albenex.devAgentComms.impl.dto.MessageType.HELLO;
import static com.albenex.devAgentComms.impl.dto.MessageType.HELLO_ACK;
import static com.albenex.devAgentComms.impl.dto.MessageType.NACK;
import static com.albenex.devAgentComms.impl.dto.MessageType.NOOP;
import static com.albenex.devAgentComms.impl.dto.MessageType.REQ_ABORT;
import static com.albenex.devAgentComms.impl.dto.MessageType.REQ_PAYLOAD;
import static com.albenex.devAgentComms.impl.dto.MessageType.REQ_PAYLOAD_ACK;
import static com.albenex.devAgentComms.impl.dto.MessageType.REQ_RESPONSE;
import static com.albenex.devAgentComms.impl.dto.MessageType.REQ_SEND;
import static com.albenex.devAgentComms.impl.dto.MessageType.SOCK_ACK;
import static com.albenex.devAgentComms.impl.dto.MessageType.SOCK_CLOSE;
import static com.albenex.devAgentComms.impl.dto.MessageType.SOCK_DATA;
import static com.albenex.devAgentComms.impl.dto.MessageType.SOCK_ERR;
import static com.albenex.devAgentComms.impl.dto.MessageType.SOCK_OPEN;
import static com.albenex.devAgentComms.impl.dto.MessageType.SOCK_SHUTDOWN;
import static java.lang.Math.min;
import static java.lang.System.currentTimeMillis;
import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.util.concurrent.TimeUnit.SECONDS;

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
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides an API to send and receive messages over a {@link DevAgentCommsMessageStream}.
 * <h2>Protocol encapsulation</h2>
 * Each message in the stream starts with a 16 byte big endian header:
 * 
 * <pre>
 * Seq           // Sequence number. Starts at 0 at hello, increments by 1 for each message.
 * MsgSize       // Total length of the payload
 * ReqId         // Identifies a HTTP request or socket. Zero for other message types.
 * MessageType   // Ordinal of the MessageType
 * Flags         // See Flags below
 * Unused        // Two pad bytes
 * Payload       // Payload for the message
 * </pre>
 * 
 * Flags has the following values:
 * 
 * <pre>
 * 0x01 StartOfMessage
 * 0x02 EndOfMessage
 * 0x04 EndOfStream
 * </pre>
 * 
 * A JSON message too long to fit in a single message is split into chained messages. The first has StartOfMessage set and MsgSize is the total length of all the chained payloads. The last
 * has EndOfMessage set. The data in each payload is concatenated in order to construct the full message.
 * <p>
 * Messages are always sent with an odd size, so the payload may be followed by a pad byte.
 */
public class MessageStream implements DevAgentCommsMessageStreamListener {
    /**
     * True to also dump trace to {@link DevAgentLogger}
     */
    private static final boolean TRACE = false;

    /**
     * Empty payload
     */
    private static final byte[] NO_BYTES = new byte[0];

    /**
     * Used to generate hello sequence numbers
     */
    private static final AtomicInteger HELLO_SEQ = new AtomicInteger();

    /**
     * Largest total message size we accept when receiving.
     */
    static final int MAX_MSG_SIZE = 1000 * 1000;

    /**
     * Part of transmitted messages
     */
    private static final int MESSAGE_PREFIX_LEN = 4;

    /**
     * Number of messages saved for potential retransmission
     */
    private static final int MAX_RETAINED_MESSAGES = 8;

    /**
     * Sent and expected in hello and hello_ack messages
     */
    public static final int PROTOCOL_VERSION = 1;

    /**
     * Set IFF this is the first message in a sequence.
     */
    private static final int START_OF_MESSAGE = 0x01;

    /**
     * Set IFF this is the last message in a sequence.
     */
    private static final int END_OF_MESSAGE = 0x02;

    /**
     * This is the last message of the stream. Used to flag that upload of a request payload is complete.
     */
    private static final int END_OF_STREAM = 0x04;

    /**
     * Size of the header at the start of each message
     */
    private static final int FRAME_HDR_SIZE = 16;

    /**
     * Protects the outgoing messages
     */
    private final Object txSync = new Object();

    /**
     * Protects the incoming messages
     */
    private final Object rxSync = new Object();

    /**
     * Runs background tasks
     */
    private final ScheduledExecutorService executor;

    /**
     * Logs to us.
     */
    private final DevAgentLogger log;

    /**
     * The stream we send and receive messages to
     */
    private final DevAgentCommsMessageStream stream;

    /**
     * Maximum size of sent messages
     */
    private int maxTxMessageSize;

    /**
     * Listens for events
     */
    private MessageStreamListener listener;

    /**
     * Reads and writes JSON in incoming and outgoing messages
     */
    private final Gson gson = GsonFactory.getGson();

    /**
     * Sequence number for sent messages
     */
    private int txSequenceNumber = 0;

    /**
     * Sequence number of the hello awaiting acknowledgement, or null if none
     */
    private Integer awaitHelloAck;

    /**
     * Expected sequence number of the next received message.
     */
    private int rxSequenceNumber = 0;

    /**
     * Accumulates a set of chained received messages
     */
    private ByteBuffer rxMessage;

    /**
     * List of the most recent messages transmitted. Used to respond to NACKs.
     */
    private LinkedList<ByteBuffer> recentlySentMessages = new LinkedList<>();

    /**
     * Set true between scheduling a flush and running it
     */
    private boolean flushScheduled;

    /**
     * Set true if we've sent data since the flush was last scheduled
     */
    private boolean recentDataSent;

    /**
     * Set from the hello ack message http flags. If false we're to refrain from sending NOOPs.
     */
    private boolean sendNoops;

    /**
     * Used to prevent sending NACKs in rapid succession
     */
    private long suppressNackTime;

    /**
     * Set true if we can send NACK messages - that is we've acknowledged a hello.
     */
    private boolean sendNack;

    /**
     * Set true if we can retransmit messages.
     */
    private boolean canRetransmit;

    /**
     * Creates a new message stream
     * 
     * @param executor Runs background tasks
     * @param log Logs to us.
     * @param stream The stream we send and receive messages on
     */
    public MessageStream(ScheduledExecutorService executor, DevAgentLogger log, DevAgentCommsMessageStream stream) {
        this.executor = executor;
        this.log = log;
        this.stream = stream;
        // The transmit size is capped by the stream's message size, by the USB receive transfer
        // size and by 16384, then reduced by the 4 byte prefix the stream adds. The hello or hello
        // ack exchange replaces this value later.
        maxTxMessageSize = Math.min(stream.getMaxMessageSize(), Math.min(16384, stream.getMaxUsbRxTransferSize())) - MESSAGE_PREFIX_LEN;
        // This has to run after the subtraction: it makes the size odd and throws an Error if it
        // falls below 63 bytes. For example, 16384 - 4 = 16380 becomes 16379.
        fixAndCheckTxMessageSize();
    }

    /**
     * Sets the object that will receive events for this message stream
     */
    public void setListener(MessageStreamListener listener) {
        this.listener = listener;
        // The stream is only hooked up once a listener exists, because receivedMessage calls the
        // listener without checking for null.
        stream.setListener(this);
    }

    /**
     * Returns the largest payload that fits in a single message
     */
    public int getMaxPayloadSize() {
        // With the odd size limit, the payload is one less than the odd limit minus the header.
        // For example, 16379 - 16 = 16363 bytes.
        return maxTxMessageSize - FRAME_HDR_SIZE;
    }

    /**
     * Called to close the stream
     */
    public void close() {
        stream.close();
    }

    /**
     * Called to signal the start of a session.
     */
    public void sendHello(int maxDelayAck) {
        HelloMsg msg = new HelloMsg();
        // The hello seq comes from a shared static counter, so each hello differs from earlier
        // ones even across instances. Any incoming message other than HELLO_ACK is dropped until
        // an ack with this seq arrives.
        msg.helloSeq = awaitHelloAck = HELLO_SEQ.incrementAndGet();
        msg.protocolVersion = PROTOCOL_VERSION;
        msg.maxMessageSize = stream.getMaxMessageSize();
        msg.maxDelayAck = maxDelayAck;
        msg.maxUsbMessageSize = stream.getMaxUsbRxTransferSize();
        // Sequence numbers restart at 0 with the hello. sendMessage also clears the retained
        // messages for HELLO, so a NACK can only match messages sent after this point.
        txSequenceNumber = 0;
        sendNack = false;
        // Only the side that sends the hello retains messages to retransmit, while only the side
        // that acks a hello sends NACKs.
        canRetransmit = true;
        sendJson(HELLO, 0, msg);
    }

    /**
     * Called in response to a hello message
     */
    public void sendHelloAck(HelloAckMsg msg) {
        // Here the USB receive transfer size is sent as maxMessageSize. The peer caps its own
        // transmit size with it.
        msg.maxMessageSize = stream.getMaxUsbRxTransferSize();
        sendNack = true;
        canRetransmit = false;
        sendJson(HELLO_ACK, 0, msg);
    }

    /**
     * Start sending a HTTP request
     */
    public void sendNewHttpRequest(int requestId, NewHttpRequestMsg msg) {
        sendJson(REQ_SEND, requestId, msg);
    }

    /**
     * Sends the next chunk of data for a request payload
     */
    public void sendHttpRequestPayload(int requestId, ByteBuffer payload, boolean endOfPayload) {
        sendBinary(REQ_PAYLOAD, requestId, payload, endOfPayload);
    }

    /**
     * Sends a reply to a REQ_PAYLOAD message to acknowledge receipt.
     * 
     * @param requestId Identifies the request
     * @param numBytes Number of bytes received
     */
    public void sendHttpPayloadAck(int requestId, int numBytes) {
        sendBinary(REQ_PAYLOAD_ACK, requestId, intToByteBuffer(numBytes), true);
    }

    /**
     * The count is written as 4 big endian bytes, which is what the receiver reads with getInt for
     * ACK and NACK messages.
     */
    private ByteBuffer intToByteBuffer(int numBytes) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(numBytes);
        bb.flip();
        return bb;
    }

    /**
     * Called to tell the peer that the HTTP call should be aborted
     */
    public void sendHttpRequestAbort(int requestId) {
        sendJson(REQ_ABORT, requestId, null);
    }

    /**
     * Called to send the response to a HTTP call
     */
    public void sendHttpResponse(int requestId, HttpResponseMsg msg) {
        sendJson(REQ_RESPONSE, requestId, msg);
    }

    /**
     * Called to request a socket be opened
     */
    public void sendSocketOpen(int socketId) {
        sendBinary(SOCK_OPEN, socketId, ByteBuffer.wrap(NO_BYTES), true);
    }

    /**
     * Called to close a socket
     */
    public void sendSocketClose(int socketId) {
        sendBinary(SOCK_CLOSE, socketId, ByteBuffer.wrap(NO_BYTES), true);
    }

    /**
     * Called to shutdown output on a socket
     */
    public void sendSocketShutdown(int socketId) {
        sendBinary(SOCK_SHUTDOWN, socketId, ByteBuffer.wrap(NO_BYTES), true);
    }

    /**
     * Called to send data over a socket
     */
    public void sendSocketData(int socketId, ByteBuffer buffer) {
        sendBinary(SOCK_DATA, socketId, buffer, false);
    }

    /**
     * Called to acknowledge data received over a socket
     */
    public void sendSocketAck(int socketId, int numBytes) {
        sendBinary(SOCK_ACK, socketId, intToByteBuffer(numBytes), true);
    }

    /**
     * Called to report an error on a socket
     */
    public void sendSocketErr(int socketId, SocketErrMsg msg) {
        sendJson(SOCK_ERR, socketId, msg);
    }

    /**
     * Called to send attach information to the peer
     */
    public void sendAttach(AttachMsg msg) {
        sendJson(ATTACH, 0, msg);
    }

    /**
     * Sends a JSON message, chained over several messages if needed.
     */
    private void sendJson(MessageType messageType, int requestId, Object payload) {
        // A null payload sends a single frame with an empty body that has both start and end flags
        // set.
        byte[] jsonBytes = payload == null ? NO_BYTES : gson.toJson(payload).getBytes(StandardCharsets.UTF_8);
        synchronized (txSync) {
            int offset = 0;
            boolean done = false;
            while (!done) {
                int remaining = jsonBytes.length - offset;
                // The frame is either the largest allowed or exactly what remains. With
                // maxTxMessageSize 16379, a 20000 byte JSON goes out as 16363 bytes and then 3637
                // bytes.
                int messageSize = Math.min(maxTxMessageSize, remaining + FRAME_HDR_SIZE);

                // Always send odd sized messages, padding by one byte if needed.
                int payloadSize = messageSize - FRAME_HDR_SIZE;
                // maxTxMessageSize is always odd, so padding only happens on a final short frame.
                // In that case payloadSize is still the real data length.
                boolean pad = (messageSize & 1) == 0; // pad so message size is odd
                if (pad) {
                    messageSize++;
                }
                int txSeq = txSequenceNumber++;

                ByteBuffer bb = ByteBuffer.allocate(messageSize);
                bb.order(BIG_ENDIAN);
                bb.putInt(txSeq);
                // Every chained frame carries the total JSON length, not the length of this frame.
                // The receiver sizes its buffer from the first frame.
                bb.putInt(jsonBytes.length);
                bb.putInt(requestId);
                bb.put((byte) messageType.ordinal());

                // Only start of first message in sequence is set. Only end of last message in
                // sequence is set.
                byte flags = 0;
                if (offset == 0) {
                    flags |= START_OF_MESSAGE;
                }
                // remaining only equals payloadSize on the last frame. Earlier frames are capped
                // at maxTxMessageSize, so their payload is smaller than what remains.
                if (remaining == payloadSize) {
                    flags |= END_OF_MESSAGE;
                }
                bb.put(flags);
                bb.putShort((short) 0); // 16 bit padding value
                bb.put(jsonBytes, offset, payloadSize);
                // An empty payload finishes straight away, because offset 0 already equals a
                // length of 0.
                done = (offset += payloadSize) == jsonBytes.length;
                if (pad) {
                    bb.put((byte) ' ');
                }
                bb.flip();
                sendMessage(messageType, bb);
            }
        }
    }

    /**
     * Called to send a binary message
     */
    private void sendBinary(MessageType messageType, int requestId, ByteBuffer data, boolean endOfStream) {
        synchronized (txSync) {
            int limit = data.limit();
            // An empty buffer sends nothing unless endOfStream is true. In that case a single
            // empty frame carries the end-of-stream flag, as SOCK_OPEN, SOCK_CLOSE and NOOP need.
            if (data.hasRemaining() || endOfStream) {
                while (true) {
                    int remaining = limit - data.position();
                    int messageSize = min(maxTxMessageSize, remaining + FRAME_HDR_SIZE);

                    // Always send odd sized messages, padding by one byte if needed.
                    int payloadSize = messageSize - FRAME_HDR_SIZE;
                    boolean pad = (messageSize & 1) == 0; // pad so message size is odd
                    if (pad) {
                        messageSize++;
                    }

                    // The limit is narrowed so that bb.put copies only this frame's slice. The
                    // next pass works out remaining from the saved original limit.
                    data.limit(data.position() + payloadSize);
                    int seq = txSequenceNumber++;

                    ByteBuffer bb = ByteBuffer.allocate(messageSize);
                    bb.order(BIG_ENDIAN);
                    bb.putInt(seq);
                    // Unlike JSON frames, each binary frame gives its own payload length, because
                    // every frame is complete on its own.
                    bb.putInt(payloadSize);
                    bb.putInt(requestId);
                    bb.put((byte) messageType.ordinal());

                    // Binary messages are never chained, so StartOfMessage and EndOfMessage are
                    // both set.
                    byte flags = START_OF_MESSAGE | END_OF_MESSAGE;
                    // Only the frame holding the last of the data is flagged end-of-stream, so a
                    // payload split over several frames signals completion once.
                    if (endOfStream && remaining == payloadSize) { // last message of the stream
                        flags |= END_OF_STREAM;
                    }
                    bb.put(flags);
                    bb.putShort((short) 0); // 16 bit padding value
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

    /*
     * DevAgentCommsMessageStreamListener
     */

    /**
     * Called when a message is received.
     */
    @Override
    public void receivedMessage(ByteBuffer message) {
        // Frames shorter than the header are dropped silently, with no sequence check and no
        // disconnect.
        if (message.remaining() >= FRAME_HDR_SIZE) {
            message.order(BIG_ENDIAN);

            int rxSeq = message.getInt();
            int rxMsgSize = message.getInt();
            int rxReqId = message.getInt();
            byte rxMsgTypeOrdinal = message.get();
            MessageType rxMsgType = MessageType.decode(rxMsgTypeOrdinal);
            byte rxFlags = message.get();
            // The two pad bytes are skipped, leaving the position at the payload.
            message.position(message.position() + 2);

            // Limit REQ_PAYLOAD size to the data actually present
            if (rxMsgType == REQ_PAYLOAD) {
                // For REQ_PAYLOAD the declared size is clipped to the bytes actually present, so a
                // short or padded frame is not rejected as incomplete.
                rxMsgSize = Math.min(rxMsgSize, message.remaining());
            }
            synchronized (rxSync) {
                try {
                    if (rxMsgType == null) {
                        throw new IOException("Received invalid message type (" + rxMsgTypeOrdinal + ")");
                    }

                    if ((rxFlags & START_OF_MESSAGE) != 0) {
                        // A hello resets receive state to seq 0. A hello ack only resyncs to its
                        // own seq while a hello of ours is outstanding. This has to happen before
                        // the sequence check below.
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

                        default:
                            break;
                        }
                    }

                    // While awaiting a hello ack, ignore all other messages.
                    if (awaitHelloAck == null) {
                        if (rxSequenceNumber != rxSeq) {
                            // One behind means a retransmitted copy of the last accepted frame,
                            // which is dropped without error.
                            if (rxSeq == rxSequenceNumber - 1) {

                                // Ignore a duplicate of the previous message.
                                return;
                            }
                            // Until we have acked a hello we cannot NACK, so a gap ends the
                            // session.
                            if (!sendNack) {
                                throw new IOException("Received out of sequence message (expected" + rxSequenceNumber + ", got " + rxSeq + ")");
                            }

                            // Don't send NACKs more than once a second
                            long now = currentTimeMillis();
                            long timeSinceSuppressNack = now - suppressNackTime;
                            // A difference that is negative or over 1000 ms lets a NACK through,
                            // so a clock that goes backwards does not block NACKs forever.
                            if (timeSinceSuppressNack >= 0 && timeSinceSuppressNack <= 1000) {
                                return;
                            }
                            suppressNackTime = now;
                            // The NACK carries the seq we expect next. The peer retransmits from
                            // that seq onward and the out-of-order frame is dropped.
                            sendBinary(NACK, 0, intToByteBuffer(rxSequenceNumber), true);
                            return;
                        }
                    } else if (rxMsgType != HELLO_ACK) {
                        log.info("Ignored " + rxMsgType + " while waiting for hello ack");
                        return;
                    }
                    // The counter only advances for frames that are accepted. Duplicates, NACKed
                    // frames and frames ignored while waiting for the ack all return before this
                    // point.
                    rxSequenceNumber++;

                    if ((rxFlags & START_OF_MESSAGE) != 0) {
                        if (rxMessage != null) {
                            throw new IOException("Received new message after incomplete message at " + rxSeq);
                        }
                        // A size from 0 to 1000000 is accepted. A negative or larger size is
                        // treated as a protocol error and disconnects.
                        if (rxMsgSize >= 0 && rxMsgSize <= MAX_MSG_SIZE) {
                            // Types that keep their payload, and chained messages, are copied into
                            // a fresh buffer. A single-frame message of any other type is handed
                            // on as a slice of the incoming buffer, so it is only valid during the
                            // callback.
                            if (rxMsgType.retainPayloadData() || (rxFlags & END_OF_MESSAGE) == 0) {
                                rxMessage = ByteBuffer.allocate(rxMsgSize);
                                // Trailing pad bytes beyond the declared size are cut off before
                                // copying.
                                if (message.remaining() > rxMsgSize) {
                                    message.limit(message.position() + rxMsgSize);
                                }
                                rxMessage.put(message);
                            } else {
                                if (message.remaining() < rxMsgSize) {
                                    throw new IOException("Received too short message (expected " + rxMsgSize + ", got " + message.remaining());
                                }
                                message.limit(message.position() + rxMsgSize);
                                rxMessage = message.slice();
                                // The position is moved to the limit so the slice looks fully
                                // written, the same as a copied buffer, before the hasRemaining
                                // check and flip below.
                                rxMessage.position(rxMessage.limit());
                            }
                        } else {
                            throw new IOException("Invalid message size (" + rxMsgSize + ")");
                        }
                    } else {
                        if (rxMessage == null) {
                            throw new IOException("Received continuation message with no in progress message at " + rxSeq);
                        }
                        if (rxMessage.remaining() < message.remaining()) {
                            // A continuation is clipped to the space that is left, which drops the
                            // pad byte. Extra data beyond the declared total is discarded rather
                            // than overflowing.
                            message.limit(message.position() + rxMessage.remaining());
                        }
                        rxMessage.put(message);
                    }

                    if ((rxFlags & END_OF_MESSAGE) != 0) {
                        // A message with an end flag but fewer bytes than its declared total ends
                        // the session.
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
                            // An unsolicited ack with no helloSeq is accepted when we are not
                            // waiting for one. A solicited ack has to echo our seq. Any other ack
                            // is dropped without error.
                            if ((awaitHelloAck == null && msg.helloSeq == null) || awaitHelloAck != null && msg.helloSeq != null && awaitHelloAck.equals(msg.helloSeq)) {
                                awaitHelloAck = null;
                                if (msg.maxMessageSize == null) {
                                    // Default when the peer doesn't give a size
                                    msg.maxMessageSize = 16384;
                                }
                                maxTxMessageSize = min(stream.getMaxMessageSize(), msg.maxMessageSize) - MESSAGE_PREFIX_LEN;
                                // Bit 0x10 of the http flags turns on keep-alive NOOPs.
                                sendNoops = (msg.http & 0x10) != 0;
                                fixAndCheckTxMessageSize();
                                listener.handleHelloAck(this, msg);
                            }
                            break;
                        }

                        case HELLO: {
                            String json = bbToUtf8String(completeMessage);
                            HelloMsg msg = gson.fromJson(json, HelloMsg.class);
                            if (msg == null) {
                                throw new IOException("No payload for hello");
                            }
                            if (!isSupportedProtocolVersion(msg.protocolVersion)) {
                                throw new IOException("Unsupported protocol version " + msg.protocolVersion + ": " + json);
                            }
                            // Zero stands for an absent size here, because the field is compared
                            // as an int, not checked for null.
                            if (msg.maxUsbMessageSize == 0) {
                                // Default when the peer doesn't give a size
                                msg.maxUsbMessageSize = 16384;
                            }
                            maxTxMessageSize = min(stream.getMaxMessageSize(), msg.maxUsbMessageSize) - MESSAGE_PREFIX_LEN;
                            fixAndCheckTxMessageSize();
                            listener.handleHello(this, msg);
                            break;
                        }

                        case REQ_SEND: {
                            NewHttpRequestMsg msg = gson.fromJson(bbToUtf8String(completeMessage), NewHttpRequestMsg.class);
                            if (msg == null) {
                                throw new IOException("No payload for req_send");
                            }
                            listener.handleNewHttpRequest(this, rxReqId, msg);
                            break;
                        }

                        case REQ_PAYLOAD:
                            listener.handleRequestPayload(this, rxReqId, completeMessage, (rxFlags & END_OF_STREAM) != 0);
                            break;

                        case REQ_PAYLOAD_ACK:
                            // An ACK body shorter than 4 bytes is ignored without error.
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
                            break;
                        }

                        case SOCK_OPEN:
                            listener.handleSocketOpen(this, rxReqId);
                            break;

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
                            break;
                        }

                        case ATTACH: {
                            AttachMsg msg = gson.fromJson(bbToUtf8String(completeMessage), AttachMsg.class);
                            if (msg == null) {
                                throw new IOException("No payload for attach");
                            }
                            listener.handleAttach(this, msg);
                            break;
                        }

                        case NACK:
                            if (completeMessage.remaining() >= 4) {
                                int nextExpectedMsgId = completeMessage.getInt();
                                synchronized (txSync) {
                                    // Retransmission happens under txSync, so new sends cannot
                                    // slip in between the resent frames and break the sequence
                                    // order.
                                    List<ByteBuffer> retransmit = getMessagesForRetransmit(nextExpectedMsgId);
                                    if (retransmit != null) {
                                        log.error("Received NACK - retransmitting " + retransmit.size() + " messages from msg id " + nextExpectedMsgId);
                                        for (ByteBuffer bb : retransmit) {
                                            // The resend uses a slice so the retained buffer's
                                            // position is left untouched and it can be sent again
                                            // later.
                                            ByteBuffer copy = bb.slice();
                                            stream.sendData(copy);
                                        }
                                        // A successful retransmit returns without falling through
                                        // to the close below.
                                        break;
                                    }
                                    if (recentlySentMessages.isEmpty()) {
                                        log.error("Received NACK - expected " + nextExpectedMsgId + " - no retained messages");
                                    } else {
                                        log.error("Received NACK - expected " + nextExpectedMsgId + " - no longer available - next available is " + getMessageId(recentlySentMessages.getFirst()));
                                    }
                                }
                            } else {
                                log.error("Received NACK (no msg id)");
                            }
                            // A NACK that cannot be met ends the session, whether the seq is
                            // unknown, no longer retained or missing.
                            stream.close();
                            listener.handleDisconnected(this, "Received NACK");

                            break;

                        case NOOP:
                            break;

                        default:
                            throw new IOException("Unexpected message " + rxMsgType);
                        }
                    }
                } catch (Throwable e) {
                    log.error(e, "Error decoding message");
                    stream.close();
                    listener.handleDisconnected(this, e.getMessage() == null ? e.getClass().getName() : e.getMessage());
                }
            }
        }
    }

    /**
     * Writes a message we've created to the stream.
     */
    private void sendMessage(MessageType messageType, ByteBuffer bb) {
        switch (messageType) {
        case HELLO:
            // A hello starts a new sequence, so earlier retained frames can never be a valid
            // retransmit target, and the hello itself is not retained.
            recentlySentMessages.clear();
            break;

        // A NOOP is retained but does not schedule a flush, otherwise NOOPs would keep
        // rescheduling themselves.
        case NOOP:
            addToRecentlySendMessages(bb);
            break;

        default:
            addToRecentlySendMessages(bb);
            recentDataSent = true;
            scheduleFlush(); // we need to send a noop if nothing's sent out in the next two
                             // seconds
            break;
        }
        stream.sendData(bb);
    }

    /**
     * Adds a message to the list of recently sent. We retain the last n messages sent to be able to retransmit them when the peer sends a NACK.
     */
    private void addToRecentlySendMessages(ByteBuffer bb) {
        if (canRetransmit) {
            // A slice is stored so that sending does not move the retained buffer's position.
            recentlySentMessages.add(bb.slice());
            // At most 8 frames are kept. A NACK for anything older cannot be satisfied.
            if (recentlySentMessages.size() > MAX_RETAINED_MESSAGES) {
                recentlySentMessages.removeFirst();
            }
        }
    }

    /**
     * Creates a timer that ensures we send a noop after two seconds if we don't send anything else.
     */
    private void scheduleFlush() {
        // Only one timer is pending at a time. Sends made while it is pending just set
        // recentDataSent.
        if (!sendNoops || flushScheduled) {
            return;
        }
        flushScheduled = true;
        recentDataSent = false;
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (txSync) {
                    flushScheduled = false;
                    if (awaitHelloAck == null) {
                        // If data went out during the last 2 s, the timer is re-armed instead of
                        // sending. A NOOP goes out only after a full quiet interval.
                        if (recentDataSent) {
                            scheduleFlush();
                        } else if (sendNoops) {
                            sendBinary(NOOP, 0, ByteBuffer.wrap(NO_BYTES), true);
                        }
                    }
                }
            }
        }, 2, SECONDS);
    }

    private int getMessageId(ByteBuffer bb) {
        // The seq is read by absolute index without moving the position. A buffer shorter than 4
        // bytes gives 0.
        return bb.limit() >= bb.position() + 4 ? bb.getInt(bb.position()) : 0;
    }

    private List<ByteBuffer> getMessagesForRetransmit(int expectedId) {
        List<ByteBuffer> result = new ArrayList<>();
        for (ByteBuffer bb : recentlySentMessages) {
            // Everything from the first matching seq to the newest retained frame is collected, in
            // the order it was sent.
            if (result.size() > 0 || getMessageId(bb) == expectedId) {
                result.add(bb);
            }
        }
        // Null means the expected seq is not among the retained frames.
        return result.isEmpty() ? null : result;
    }

    private void fixAndCheckTxMessageSize() {
        // Ensure the total message size is odd
        if ((maxTxMessageSize & 1) == 0) {
            --maxTxMessageSize;
        }

        // Validate we're above the min
        if (maxTxMessageSize < FRAME_HDR_SIZE + 47) {
            throw new Error("maxTxMessageSize is " + maxTxMessageSize + "; minimum is " + (FRAME_HDR_SIZE + 47));
        }
    }

    /**
     * @param bb Some ByteBuffer data
     * @return A UTF-8 string loaded from the data
     */
    private String bbToUtf8String(ByteBuffer bb) {
        String result;
        if (bb.hasArray()) {
            // The backing array is decoded directly with no copy, and the buffer's position is not
            // moved.
            result = new String(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining(), StandardCharsets.UTF_8);
        } else {
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);
            result = new String(bytes, StandardCharsets.UTF_8);
        }
        return result;
    }

    /**
     * @param protocolVersion Protocol version number given in a received hello message
     * @return True IFF we can handle the protocol
     */
    private boolean isSupportedProtocolVersion(int protocolVersion) {
        return protocolVersion == PROTOCOL_VERSION;
    }

    /**
     * Called to inform us that the stream has disconnected
     */
    @Override
    public void streamDisconnected(String reason) {
        listener.handleDisconnected(this, reason);
    }
}
