/*
 * Buffers frames in arrival order at the head of the router's chain, keeping only the pre-record
 * window until a recording takes over. Once replaceWithNewRecording is called it stops discarding,
 * so the drain thread can forward everything to the recording, or release it all when it is the
 * last receiver after shutdown.
 */
package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import com.albenex.pss.util.DateUtil;

import java.util.ArrayDeque;

class BufferedFrameStore implements BufferedFrameReceiver {

    static final int FRAME_PER_GARBAGE = 20;
    private ArrayDeque<BufferedFrame> frames = new ArrayDeque<>();
    private long prerecordMillis;
    private int ungarbagedFrames;
    private boolean autoDisposeOldFrames = true;

    BufferedFrameStore(long videoPrerecordMillis, long audioPrerecordMillis) {
        // One window serves both media: the longer of the two pre-record times.
        prerecordMillis = Math.max(videoPrerecordMillis, audioPrerecordMillis);
    }

    @Override
    public String toString() {
        return "frameStore";
    }

    @Override
    public synchronized RecordingStartTime replaceWithNewRecording(long videoPrerecordMillis, long audioPrerecordMillis) {
        autoDisposeOldFrames = false; // old frames are now kept for the new recording
        long now = DateUtil.currentTimeMillis();
        // Start is clamped to the range from the earliest buffered frame to now: with now 10000
        // and earliest 7000, video pre-record 5000 gives 7000 and audio 2000 gives 8000; an empty
        // store gives now.
        long earliestFrameTime = getEarliestFrameTime(now);
        return new RecordingStartTime(
                Math.min(now, Math.max(earliestFrameTime, now - videoPrerecordMillis)),
                Math.min(now, Math.max(earliestFrameTime, now - audioPrerecordMillis)));
    }

    @Override
    public boolean stopRecording() {
        return false; // no recording to stop
    }

    @Override
    public void aboutToShutdown() {
        // NO-OP
    }

    @Override
    public void drain(BufferedFrameRouter target, boolean isLast, DrainBlocker drainBlocker) {
        if (isLast) {
            releaseAll();
        } else {
            drainFrames(target);
        }
    }

    @Override
    public synchronized boolean addFrame(BufferedFrame f) {
        frames.add(f);
        if (autoDisposeOldFrames) {
            // Trims only every few frames: the counter starts at 0, so the 22nd frame triggers a
            // pass that drops frames at or before now minus the window, and then the counter
            // resets.
            if (ungarbagedFrames++ > FRAME_PER_GARBAGE) {
                long garbageToTime = DateUtil.currentTimeMillis() - prerecordMillis;
                BufferedFrame x;
                while ((x = frames.peek()) != null && x.frameTime <= garbageToTime) {
                    x.release();
                    frames.poll();
                }
                ungarbagedFrames = 0;
            }
        }
        // Always keeps the frame, ending distribution.
        return true;
    }

    private synchronized long getEarliestFrameTime(long defaultIfEmpty) {
        if (frames.isEmpty()) {
            return defaultIfEmpty;
        }
        return frames.getFirst().frameTime;
    }

    private synchronized void releaseAll() {
        BufferedFrame x;
        while ((x = frames.poll()) != null) {
            x.release();
        }
    }
    
    /**
     * Polls one frame at a time under the monitor and forwards it outside, so addFrame is not
     * blocked while the router distributes.
     */
    private void drainFrames(BufferedFrameRouter target) {
        while (true) {
            BufferedFrame f;
            synchronized (this) {
                f = frames.poll();
                if (f == null) {
                    break;
                }
            }
            target.handleFrame(f, this);
        }
    }

}
