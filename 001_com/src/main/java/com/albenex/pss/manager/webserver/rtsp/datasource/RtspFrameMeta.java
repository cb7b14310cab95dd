/*
 * Carries a frame's key-frame flag and timestamp with a reference count; the consumed callback
 * runs once, outside the lock, when the count first falls to zero.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

public class RtspFrameMeta {
    public final boolean iframe;
    public final long timestamp;
    public Integer displaySeq;
    private Runnable consumedFrame;
    /**
     * Starts at one for the creator; each addRef needs a matching release.
     */
    private int refCount = 1;

    public RtspFrameMeta(boolean iframe, long timestamp, Runnable consumedFrame) {
        this.iframe = iframe;
        this.timestamp = timestamp;
        this.consumedFrame = consumedFrame;
    }

    public void setDisplaySeq(int displaySeq) {
        this.displaySeq = displaySeq;
    }

    public synchronized RtspFrameMeta addRef() {
        ++refCount;
        return this;
    }

    public void release() {
        Runnable cf;
        synchronized (this) {
            if (--refCount > 0) {
                return;
            }

            cf = consumedFrame;
            consumedFrame = null;
        }

        if (cf != null) {
            cf.run();
        }
    }
}
