/*
 * Holds the recording and streaming state of one named camera, with value equality over all four
 * fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Objects;

public class ExternalAgentDeviceCameraAdto {
    public String name;
    public DeviceRecordingState recordingState;
    public DeviceStreamState streamingState;
    public boolean streamingActive;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExternalAgentDeviceCameraAdto that = (ExternalAgentDeviceCameraAdto) o;
        return Objects.equals(name, that.name) && recordingState == that.recordingState
                && streamingState == that.streamingState && streamingActive == that.streamingActive;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, recordingState, streamingState, streamingActive);
    }

    @Override
    public String toString() {
        // streamingActive is left out of the text, so two cameras that differ only in that field
        // print the same.
        return String.format("name [%s], recording state [%s], streaming state [%s]", name, recordingState, streamingState);
    }
}
