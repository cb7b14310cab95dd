/*
 * A recording source that combines a channel number, an optional operator and device, and the
 * track types it records, on top of its recording period. It turns a textual track id into an
 * OnvifRecordingTrack for this channel.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.EnumSet;

public class OnvifRecording extends OnvifRecordingPeriod {

    private final int channel;
    private final PssUserOrGroup operator;
    private final Device device;
    private final EnumSet<OnvifTrackType> recordingTrackTypes;

    public OnvifRecording(int channel, PssUserOrGroup operator, Device device, EnumSet<OnvifTrackType> trackTypes) {
        this.channel = channel;
        this.device = device;
        this.operator = operator;
        // The caller's set is copied so later changes to it do not leak in; null stays null.
        this.recordingTrackTypes = (trackTypes != null ? EnumSet.copyOf(trackTypes) : null);
    }

    public int getChannel() {
        return channel;
    }

    /**
     * Returns the stored channel minus one, so channel 3 gives 2.
     */
    public int getActualChannel() {
        return channel - 1;
    }

    public PssUserOrGroup getOperator() {
        return operator;
    }

    public Device getDevice() {
        return device;
    }

    public boolean isDevice() {
        return device != null;
    }

    public boolean isOperator() {
        return operator != null;
    }

    public EnumSet<OnvifTrackType> getRecordingTrackTypes() {
        return recordingTrackTypes;
    }

    /**
     * The id must split on "_" into exactly three parts; the first part is not checked. The second
     * must parse to this recording's channel, and the third must resolve through
     * OnvifTrackType.getTrackType to VIDEO or AUDIO. Any other case, including a parse or lookup
     * exception, returns null.
     */
    public OnvifRecordingTrack getTrack(String trackId) {
        if ((trackId == null) || (trackId.isEmpty())) {
            return null;
        }

        String[] parts = trackId.split("_");
        if (parts.length != 3) {
            return null;
        }

        OnvifTrackType trackType = null;

        try {
            if (Integer.parseInt(parts[1]) != this.channel) {
                return null;
            }

            trackType = OnvifTrackType.getTrackType(parts[2]);
            if ((trackType != OnvifTrackType.VIDEO) && (trackType != OnvifTrackType.AUDIO)) {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }

        return new OnvifRecordingTrack(channel, trackType);
    }

}
