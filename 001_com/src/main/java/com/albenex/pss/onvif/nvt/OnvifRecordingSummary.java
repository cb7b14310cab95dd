/*
 * A recording period plus a plain recording count, which stays zero until set.
 */
package com.albenex.pss.onvif.nvt;

public class OnvifRecordingSummary extends OnvifRecordingPeriod {

    private int recordingCount;

    public OnvifRecordingSummary() {
        super();
    }

    public int getRecordingCount() {
        return recordingCount;
    }

    public void setRecordingCount(int recordingCount) {
        this.recordingCount = recordingCount;
    }

}
