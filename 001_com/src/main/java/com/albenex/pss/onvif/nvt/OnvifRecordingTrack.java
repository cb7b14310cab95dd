/*
 * Immutable pair of channel and track type, written as an id that OnvifRecording.getTrack splits
 * back into channel and type.
 */
package com.albenex.pss.onvif.nvt;

public class OnvifRecordingTrack {

    private final int channel;
    private final OnvifTrackType trackType;

    public OnvifRecordingTrack(int channel, OnvifTrackType trackType) {
        this.channel   = channel;
        this.trackType = trackType;
    }

    @Override
    public String toString() {
        // For channel 2 this gives "output_2_" followed by the track type's string form.
        return "output_" + channel + "_" + trackType.toString();
    }

    public String getDescription() {
        return "Output " + channel + " " + trackType.getDescription();
    }

    public int getChannel() {
        return channel;
    }

    public OnvifTrackType getTrackType() {
        return trackType;
    }
}
