/*
 * Base class for per-stream flow control. It holds a window counter and the send and drop
 * callbacks, and subclasses decide in frameReceived whether to send or drop each frame. ack adds
 * credit under the object's lock. The other hooks default to doing nothing or returning null.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

import java.io.Closeable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

abstract class LiveViewFlowControl implements Closeable {
    protected int window;
    protected BiConsumer<RtspFrameMeta, ByteBuf> sendFrame;
    protected Consumer<RtspFrameMeta> dropFrame;

    LiveViewFlowControl(
            int window,
            BiConsumer<RtspFrameMeta, ByteBuf> sendFrame,
            Consumer<RtspFrameMeta> dropFrame) {

        this.window = window;
        this.sendFrame = sendFrame;
        this.dropFrame = dropFrame;
    }

    /**
     * Adds the client's acknowledged amount to the window, under the same lock as any synchronized
     * subclass code.
     */
    synchronized void ack(int ack) {
        window += ack;
    }

    abstract void frameReceived(RtspFrameMeta meta, ByteBuf frame);

    void setFullFrameRate(boolean fullFrameRate) {
    }

    @Override
    public void close() {
    }

    /**
     * The constructor's second argument is stored in nextTxTimestamp.
     */
    public static class Timestamps {
        public long lastRxTimestamp;
        public long nextTxTimestamp;

        public Timestamps(long lastRxTimestamp, long lastTxTimestamp) {
            this.lastRxTimestamp = lastRxTimestamp;
            this.nextTxTimestamp = lastTxTimestamp;
        }
    }

    /**
     * Null means there are no timestamps to carry over; callers then keep their previous values.
     */
    public Timestamps getLastTimestamps() {
        return null;
    }
}
