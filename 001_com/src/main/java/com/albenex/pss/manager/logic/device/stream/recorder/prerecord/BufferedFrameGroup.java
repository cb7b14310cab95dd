package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import java.time.Instant;

/**
 * A grouping of frames for the same audio/video stream.
 *
 */
class BufferedFrameGroup {

    // true for video, false for audio
    final boolean video;

    // value used to determine playtime for the buffered timestamping uses
    final int clock;

    /**
     * Index into the recorder's channel list; receivers use it to pick per-channel state and
     * output.
     */
    final int channelIndex;

    // The fixed time point corresponding to zero on the media timeline
    // for the frames.
    Instant epoch;

    /**
     * Set alongside epoch by the code that fills in groups; not read by the receivers.
     */
    long epochMillis;

    /**
     * video picks which recording start time applies and which output calls a frame goes to.
     */
    public BufferedFrameGroup(boolean video, int clock, int channelIndex) {
        this.video = video;
        this.clock = clock;
        this.channelIndex = channelIndex;
    }

}
