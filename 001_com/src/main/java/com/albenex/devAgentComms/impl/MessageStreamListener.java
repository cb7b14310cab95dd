package com.albenex.devAgentComms.impl;

import com.albenex.devAgentComms.impl.dto.AttachMsg;
import com.albenex.devAgentComms.impl.dto.HelloAckMsg;
import com.albenex.devAgentComms.impl.dto.HelloMsg;
import com.albenex.devAgentComms.impl.dto.HttpResponseMsg;
import com.albenex.devAgentComms.impl.dto.NewHttpRequestMsg;
import com.albenex.devAgentComms.impl.dto.SocketErrMsg;

import java.nio.ByteBuffer;

/**
 * Handles different types of messages. There's a method for each message type.
 */
public interface MessageStreamListener {
    /**
     * Invoked to process an attach message from the peer.
     * 
     * @param stream Identifies the caller
     * @param msg The message received
     */
    void handleAttach(MessageStream stream, AttachMsg msg);

    /**
     * Invoked to process a response from a hello message
     * 
     * @param stream Identifies the caller
     * @param msg The message received
     */
    void handleHelloAck(MessageStream stream, HelloAckMsg msg);

    /**
     * Invoked to process a request to start a session (as the peer)
     * 
     * @param connection Identifies the caller
     * @param msg The message received
     */
    void handleHello(MessageStream connection, HelloMsg msg);

    /**
     * Invoked as the peer to start a new HTTP request
     * 
     * @param stream Identifies the caller
     * @param requestId Identifies the request
     * @param msg The message received
     */
    void handleNewHttpRequest(MessageStream stream, int requestId, NewHttpRequestMsg msg);

    /**
     * Invoked to abort a request
     * 
     * @param stream Identifies the caller
     * @param requestId Identifies the request
     */
    void handleRequestAbort(MessageStream stream, int requestId);

    /**
     * Invoked to provide a HTTP response from the peer
     * 
     * @param stream Identifies the caller
     * @param requestId Identifies the request
     * @param msg The message received
     */
    void handleHttpResponse(MessageStream stream, int requestId, HttpResponseMsg msg);

    /**
     * Invoked to handle socket data
     * 
     * @param stream Identifies the caller
     * @param requestId Identifies the socket
     * @param data Data received from the socket
     */
    void handleSocketData(MessageStream stream, int requestId, ByteBuffer data);

    /**
     * Invoked to confirm receipt of some socket data
     * 
     * @param stream Identifies the caller
     * @param requestId Identifies the socket
     * @param bytesAcked Number of bytes processed
     */
    void handleSocketAck(MessageStream stream, int requestId, int bytesAcked);

    /**
     * Invoked to handle the peer closing a socket
     * 
     * @param stream Identifies the caller
     * @param requestId Identifies the socket
     */
    void handleSocketClose(MessageStream stream, int requestId);

    /**
     * Invoked to handle the peer shutting down output on a socket
     * 
     * @param stream Identifies the caller
     * @param requestId Identifies the socket
     */
    void handleSocketShutdown(MessageStream stream, int requestId);

    /**
     * Invoked to handle a request to open a socket
     * 
     * @param stream Identifies the caller
     * @param requestId Identifies the socket
     */
    void handleSocketOpen(MessageStream stream, int requestId);

    /**
     * Invoked to handle an error on a socket
     * 
     * @param stream Identifies the caller
     * @param socketId Identifies the socket
     * @param msg The message received
     */
    void handleSocketError(MessageStream stream, int socketId, SocketErrMsg msg);

    /**
     * Invoked when the stream has been disconnected.
     * 
     * @param stream Identifies the caller
     * @param reason Reason describing the problem
     */
    void handleDisconnected(MessageStream stream, String reason);

    /**
     * Invoked when request payload data is received
     * @param stream Identifies the caller
     * @param requestId Identifies the request
     * @param payload The payload data received
     * @param endOfStream True if this is the last of the payload
     */
    void handleRequestPayload(MessageStream stream, int requestId, ByteBuffer payload, boolean endOfStream);

    /**
     * Invoked to keep track of the payload data acknowledged
     * 
     * @param stream Identifies the caller
     * @param requestId Identifies the request
     * @param bytesAcked Amount of data the peer acknowledges
     */
    void handlePayloadAck(MessageStream stream, int requestId, int bytesAcked);

}
