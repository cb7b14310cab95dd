package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

/**
 * Storage for a single frame.  Not related to a BufferedFrameReceiver
 * and designed to be shared between multiple receivers.
 */
class BufferedFrame {

    // The group of frames (video or audio + clock) this frame
    // belongs to
    final BufferedFrameGroup frameGroup;

    // frameMeta is for the frame block which includes the frameTime.
    // null for sentinel
    final RtspFrameMeta frameMeta;

    // The media for the timestamp (video or audio)
    final ByteBuf frame;

    // current VM time in ms when this frame arrived
    final long frameTime;

    /**
     * frameTime is compared against recording start and end times and the store's prerecord
     * cut-off, all in the same millisecond clock.
     */
    BufferedFrame(BufferedFrameGroup frameGroup, RtspFrameMeta frameMeta, ByteBuf frame, long frameTime) {
        this.frameGroup = frameGroup;
        this.frameMeta = frameMeta;
        this.frame = frame;
        this.frameTime = frameTime;
    }

    /**
     * Only frameMeta is released; the frame buffer itself is not released here. A sentinel has no
     * meta, so releasing it does nothing.
     */
    void release() {
        if (frameMeta != null) {
            frameMeta.release();
        }
    }

}
