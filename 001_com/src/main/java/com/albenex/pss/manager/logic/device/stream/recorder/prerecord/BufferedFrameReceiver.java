package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

/**
 * A stage in the router's ordered receiver chain; frames flow from earlier receivers into later
 * ones via draining.
 */
interface BufferedFrameReceiver {

    /**
     * Give a frame to the receiver.
     * @return true if the frame should stop being distributed.
     */
    boolean addFrame(BufferedFrame f);

    /**
     * Called on the current last receiver when a recording is added; the result becomes the new
     * recording's start times.
     */
    RecordingStartTime replaceWithNewRecording(long videoPrerecordMillis, long audioPrerecordMillis);

    /**
     * @return true if a recording was stopped and a new frame store is needed
     */
    boolean stopRecording();

    // called on every receiver when the router shuts down
    void aboutToShutdown();

    /**
     * Block (when drainBlocker is non-null) until ready, then push or drop held frames. isLast
     * means no later receiver will take them.
     */
    void drain(BufferedFrameRouter target, boolean isLast, DrainBlocker drainBlocker) throws InterruptedException;

}
