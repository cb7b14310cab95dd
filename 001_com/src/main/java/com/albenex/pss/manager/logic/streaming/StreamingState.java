/*
 * Per-device streaming flag with wall-clock millis of the last start and stop; a time is recorded
 * only on a real transition, so repeated start or stop calls keep the first timestamp.
 */
package com.albenex.pss.manager.logic.streaming;

public class StreamingState {
    public boolean streaming;
    public long lastStreamingStarted;
    public long lastStreamingStopped;
    public long startedNotificationSent;
    public long stoppedNotificationSent;

    public void streamingStart() {
        if (!streaming) {
            lastStreamingStarted = System.currentTimeMillis();
        }
        streaming = true;
    }

    public void streamingStop() {
        if (streaming) {
            lastStreamingStopped = System.currentTimeMillis();
        }
        streaming = false;
    }
}
