/*
 * Base for audio adaptors. It builds the common frame info and a flow control that drops frames
 * once the send window is used up, and resumes only after the window rises above a lower
 * threshold.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

abstract class LiveViewAudioAdaptor implements LiveViewAdaptor
{
    private static final boolean LOG_DROPPED_FRAMES = true;

    private static final int LOG_DROPPED_FRAMES_INTERVAL = 2000;

    private static final Log LOG = Log.makeLog();

    /**
     * Resume threshold; it stays 0 unless setLowerThreshold is called, so sending then resumes as
     * soon as the window is above 0.
     */
    private int lowerThreshold;

    LiveViewPlayerFrameInfoAdto getFrameInfo(RtspAudioStreamMetadata audioMeta)
    {
        final LiveViewPlayerFrameInfoAdto frameInfo = new LiveViewPlayerFrameInfoAdto();
        frameInfo.sampleRate = audioMeta.sampleRate;
        frameInfo.channels = audioMeta.channels;
        frameInfo.channelMode = audioMeta.channelMode;
        return frameInfo;
    }

    public void setLowerThreshold(int lowerThreshold)
    {
        this.lowerThreshold = lowerThreshold;
    }

    @Override
    public LiveViewFlowControl createFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame, Consumer<RtspFrameMeta> dropFrame, LiveViewAvStream stream)
    {
        return new LiveViewFlowControl(maxWindow, sendFrame, dropFrame)
        {
            private long lastTimestamp = System.currentTimeMillis();

            private int droppedFrames;

            private boolean overflowed;

            @Override
            public synchronized void frameReceived(RtspFrameMeta frameMeta, ByteBuf frame)
            {
                // Recovery is checked before exhaustion. Example with threshold 5: the window hits
                // 0 and frames drop; at window 3 they still drop; at 6 sending resumes. This code
                // only decrements the window.
                if (this.overflowed && this.window > LiveViewAudioAdaptor.this.lowerThreshold)
                    this.overflowed = false;
                else if (this.window == 0)
                    this.overflowed = true;

                if (this.overflowed)
                {
                    this.droppedFrames++;
                    this.dropFrame.accept(frameMeta);
                }
                else
                {
                    this.window--;
                    // retain adds a reference that the sender now holds; dropped frames are not
                    // retained.
                    this.sendFrame.accept(frameMeta, frame.retain());

                }

                logDroppedFrames();
            }

            private void logDroppedFrames()
            {
                if (!LOG_DROPPED_FRAMES)
                    return;

                final long now = System.currentTimeMillis();
                // Reports only when a frame arrives, at most once per 2000 ms, and resets the
                // count after each report.
                if (now - lastTimestamp > LOG_DROPPED_FRAMES_INTERVAL)
                {
                    LOG.info("Dropped %s frames", this.droppedFrames);
                    this.droppedFrames = 0;
                    this.lastTimestamp = now;
                }
            }
        };
    }
}
