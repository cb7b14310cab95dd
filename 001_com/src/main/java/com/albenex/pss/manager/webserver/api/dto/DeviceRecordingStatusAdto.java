/*
 * Wraps a device's recording flag for API output, read either from a DeviceController or given
 * directly. Two instances are equal when their flags match.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceController;

public class DeviceRecordingStatusAdto {

    public boolean isRecording;

    public DeviceRecordingStatusAdto(DeviceController dc) {
        this(dc.isRecording());
    }

    public DeviceRecordingStatusAdto(boolean isRecording) {
        this.isRecording = isRecording;
    }

    /**
     * A different type, including null, gives false, because instanceof is false for null.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceRecordingStatusAdto)) {
            return false;
        }
        DeviceRecordingStatusAdto o = (DeviceRecordingStatusAdto) obj;
        return isRecording == o.isRecording;
    }

    @Override
    public String toString() {
        return "DevRecStatus [ rec=" + isRecording + " ]";
    }
}
