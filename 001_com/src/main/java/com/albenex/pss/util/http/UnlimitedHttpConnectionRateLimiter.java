/*
 * Limiter that never throttles: it always grants the largest chunk and never asks for a wait.
 */
package com.albenex.pss.util.http;

public class UnlimitedHttpConnectionRateLimiter implements HttpConnectionRateLimiter {
    @Override
    public int getNextChunkSize(int priority, int minSize, int maxSize) {
        return maxSize;
    }

    @Override
    public int getTimeToWait(int priority, int bytesUsed) {
        return 0;
    }
}
