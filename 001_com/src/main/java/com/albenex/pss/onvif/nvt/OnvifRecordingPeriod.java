package com.albenex.pss.onvif.nvt;

/**
 * Time span of the footage behind a recording, in epoch milliseconds. Zero means the bound has not
 * been found.
 */
public class OnvifRecordingPeriod {

    private long startTime;
    private long endTime;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * True once both bounds were found, the rule the recording search applies too.
     */
    public boolean hasFootage() {
        // A bound of exactly the epoch reads as not found, and a recording with only one bound
        // counts as having no footage.
        return startTime != 0 && endTime != 0;
    }
}
