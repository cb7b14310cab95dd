/*
 * Holds the recording and streaming state and the mute flag of one named microphone, with value
 * equality over all five fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Objects;

public class ExternalAgentDeviceMicrophoneAdto {
    public String name;
    public DeviceRecordingState recordingState;
    public DeviceStreamState streamingState;
    public boolean streamingActive;
    public boolean muted;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExternalAgentDeviceMicrophoneAdto that = (ExternalAgentDeviceMicrophoneAdto) o;
        return muted == that.muted && Objects.equals(name, that.name)
                && recordingState == that.recordingState && streamingState == that.streamingState
                && streamingActive == that.streamingActive;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, only in a different order, so equal
        // objects hash alike.
        return Objects.hash(name, recordingState, streamingState, muted, streamingActive);
    }

    @Override
    public String toString() {
        // streamingActive is not printed. When muted is false the text still ends in a trailing
        // space before the empty marker.
        return String.format("name [%s], recording state [%s], streaming state [%s] %s",
                name,
                recordingState,
                streamingState,
                (muted ? "(muted)" : ""));
    }
}
