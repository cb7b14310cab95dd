/*
 * Holds the current flow control so it can be replaced or cleared while callers keep one
 * reference. Each method reads the field once into a local, so a concurrent close cannot null it
 * between the check and the call. When none is set, incoming frames have their meta released and
 * the other calls do nothing.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

public class LiveViewFlowControlWrapper {
    private LiveViewFlowControl flowControl;

    public void setFlowControl(LiveViewFlowControl flowControl) {
        // The previous flow control is closed before it is replaced, so two never run at once.
        close();
        this.flowControl = flowControl;
    }

    public void frameReceived(RtspFrameMeta frameMeta, ByteBuf frame) {
        LiveViewFlowControl fc = flowControl;

        if (fc != null) {
            fc.frameReceived(frameMeta, frame);
        } else {
            frameMeta.release();
        }
    }

    public void close() {
        LiveViewFlowControl fc = flowControl;

        if (fc != null) {
            // The field is cleared before closing, so frames arriving meanwhile take the release
            // path instead of reaching a closing object.
            flowControl = null;
            fc.close();
        }
    }

    public void setFullFrameRate(boolean fullFrameRate) {
        LiveViewFlowControl fc = flowControl;

        if (fc != null) {
            fc.setFullFrameRate(fullFrameRate);
        }
    }

    public LiveViewFlowControl.Timestamps getLastTimestamps() {
        LiveViewFlowControl fc = flowControl;
        return fc == null? null : fc.getLastTimestamps();
    }

    public void ack(Integer ack) {
        LiveViewFlowControl fc = flowControl;
        if (fc != null) {
            // The Integer is unboxed here; callers only pass a non-null ack.
            fc.ack(ack);
        }
    }
}
