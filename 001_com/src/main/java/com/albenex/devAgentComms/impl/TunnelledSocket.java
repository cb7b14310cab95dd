package com.albenex.devAgentComms.impl;

import java.nio.ByteBuffer;

/**
 * A tunneled socket with, unlike Java's socket, a non-blocking interface
 */
public interface TunnelledSocket {
    /**
     * The socket reports the size we should write with each message.
     */
    int getSuggestedWriteSize();

    /**
     * Called to read data from the socket.
     */
    void read(ReadResultListener listener);

    /**
     * Called to initiate a write
     */
    void write(ByteBuffer data, WriteResultListener listener);

    /**
     * Called to indicate we've finished writing. There is no listener.
     */
    void shutdown();

    /**
     * Called to close the socket
     */
    void close();

    /**
     * Callbacks report the outcome of a read started with read.
     */
    public interface ReadResultListener {
        void readData(ByteBuffer data);

        void readEof();

        void readError(String reason);
    }

    /**
     * Callbacks report the outcome of a write started with write.
     */
    public interface WriteResultListener {
        void writeComplete();

        void writeFailed(String reason);
    }
}
