/*
 * Holds the VM-clock millisecond times before which a recording drops video and audio frames;
 * toString shows the audio offset only when the two times differ.
 */
package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import java.time.Instant;

/**
 * Defines the earliest audio/video frames to record
 */
class RecordingStartTime {

    final long videoStartTime;
    final long audioStartTime;

    RecordingStartTime(long videoStartTime, long audioStartTime) {
        this.videoStartTime = videoStartTime;
        this.audioStartTime = audioStartTime;
    }

    @Override
    public String toString() {
        return (videoStartTime == audioStartTime)
                ? Instant.ofEpochMilli(videoStartTime).toString()
                : (Instant.ofEpochMilli(videoStartTime) + " (audio +" + (audioStartTime - videoStartTime) + "ms )");
    }

}
