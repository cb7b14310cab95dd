/*
 * Adapts a JPEG video stream for the live-view player. It reports JPEG frame info with no extra
 * data, and its flow control throttles frames by their timestamps to a target frame rate. Each
 * frame is sent at once if both the schedule and the window allow it, and dropped otherwise;
 * nothing is queued.
 */
package com.albenex.pss.manager.webserver.api.live;

import static com.albenex.pss.manager.webserver.api.live.LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.JPEG;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class LiveViewJpegAdaptor extends LiveViewVideoAdaptor implements LiveViewAdaptor {
    private RtspVideoStreamMetadata videoMeta;

    LiveViewJpegAdaptor(RtspVideoStreamMetadata videoMeta) {
        this.videoMeta = videoMeta;
    }

    @Override
    public LiveViewPlayerFrameInfoAdto getFrameInfo() {
        LiveViewPlayerFrameInfoAdto frameInfo = getFrameInfo(videoMeta);
        frameInfo.codec = JPEG;
        return frameInfo;
    }

    @Override
    public ByteBuf getExtraData() {
        // No extra data is provided for JPEG, so callers get null.
        return null;
    }

    @Override
    public LiveViewFlowControl createFlowControl(int windowSize, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame, Consumer<RtspFrameMeta> dropFrame, LiveViewAvStream stream) {
        return new LiveViewVideoFlowControl(windowSize, sendFrame, dropFrame) {
            private int minTicksBetweenFrames;
            // Earliest timestamp at which the next frame may be sent; it starts at 0.
            private long nextFrameTime;

            @Override
            void setFullFrameRate(boolean fullFrameRate) {
                int fps = fullFrameRate ? stream.getMaxFps() : stream.getMaxThumbnailFps();
                // Example: clock 90000 at 10 fps gives 9000 ticks; an fps of 0 is treated as 1,
                // giving the full clock.
                minTicksBetweenFrames = (videoMeta.clock / Math.max(1, fps));
            }

            boolean hasMinTicksBetweenFramesPassed(long timestamp) {
                // Trace with min 9000 and schedule 18000: timestamp 15000 is dropped and the
                // schedule is kept, timestamp 5000 resets the schedule to 14000 and is dropped,
                // and timestamp 20000 is sent, moving the schedule to max(27000, 24500) = 27000.
                long diff = timestamp - nextFrameTime;
                if (diff < 0) {
                    // frame arrived before schedule
                    // reset schedule if it is more than min-ticks ahead
                    if (-diff > minTicksBetweenFrames) {
                        nextFrameTime = timestamp + minTicksBetweenFrames;
                    }
                    return false;
                } else {
                    // frame arrived on/after schedule
                    // advance schedule by min-ticks
                    // but at least half of min-ticks past this frame
                    nextFrameTime = Math.max(nextFrameTime + minTicksBetweenFrames,
                                             timestamp + (minTicksBetweenFrames >> 1));
                    return true;
                }
            }

            @Override
            synchronized void frameReceived(RtspFrameMeta frameMeta, ByteBuf frame) {
                // The schedule check runs first and advances the schedule even if no window slot
                // is free, in which case the frame is still dropped; a sent frame is retained so
                // the receiver holds its own reference.
                if (hasMinTicksBetweenFramesPassed(frameMeta.timestamp) && obtainWindowSlot())
                    sendFrame.accept(frameMeta, frame.retain());
                else
                    dropFrame.accept(frameMeta);
            }
        };
    }
}
