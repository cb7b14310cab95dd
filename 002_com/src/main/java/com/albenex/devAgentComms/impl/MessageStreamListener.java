/*
 * Receives the decoded messages and connection events that MessageStream dispatches from
 * receivedMessage and streamDisconnected. Each call passes the MessageStream so the handler can
 * reply on it. receivedMessage makes its calls while holding the stream's receive lock.
 */
package com.albenex.devAgentComms.impl;

import com.albenex.devAgentComms.impl.dto.AttachMsg;
import com.albenex.devAgentComms.impl.dto.HelloAckMsg;
import com.albenex.devAgentComms.impl.dto.HelloMsg;
import com.albenex.devAgentComms.impl.dto.HttpResponseMsg;
import com.albenex.devAgentComms.impl.dto.NewHttpRequestMsg;
import com.albenex.devAgentComms.impl.dto.SocketErrMsg;

import java.nio.ByteBuffer;

public interface MessageStreamListener {
    /**
     * Called only for an ack matching the pending hello, after the frame size has been updated.
     */
    void handleHelloAck(MessageStream stream, HelloAckMsg msg);

    void handleHttpResponse(MessageStream stream, int rxReqId, HttpResponseMsg msg);

    void handlePayloadAck(MessageStream stream, int rxReqId, int bytesAcked);

    void handleSocketError(MessageStream stream, int rxReqId, SocketErrMsg msg);

    /**
     * endOfStream mirrors the frame's END_OF_STREAM flag; the buffer may be a slice of the
     * received frame, not a copy.
     */
    void handleRequestPayload(MessageStream stream, int rxReqId, ByteBuffer completeMessage, boolean endOfStream);

    void handleHello(MessageStream stream, HelloMsg msg);

    void handleNewHttpRequest(MessageStream stream, int rxReqId, NewHttpRequestMsg msg);

    void handleRequestAbort(MessageStream stream, int rxReqId);

    void handleSocketOpen(MessageStream stream, int rxReqId);

    void handleSocketShutdown(MessageStream stream, int rxReqId);

    void handleAttach(MessageStream stream, AttachMsg attach);

    /**
     * Called after the stream is closed on decode errors and on NACKs that cannot be served, and
     * also for disconnects the stream itself reports.
     */
    void handleDisconnected(MessageStream stream, String reason);

    void handleSocketClose(MessageStream stream, int rxReqId);

    void handleSocketData(MessageStream stream, int rxReqId, ByteBuffer bb);

    void handleSocketAck(MessageStream stream, int rxReqId, int bytesAcked);
}
