package com.albenex.pss.util.http;

/**
 * Paces the upload of request content: how much to read next, and how long to wait before
 * sending what was read.
 */
public interface HttpConnectionRateLimiter {

    /** The size of the next chunk to read, between minSize and maxSize. */
    int getNextChunkSize(int priority, int minSize, int maxSize);

    /** Milliseconds to wait before sending bytesUsed bytes. */
    int getTimeToWait(int priority, int bytesUsed);
}
