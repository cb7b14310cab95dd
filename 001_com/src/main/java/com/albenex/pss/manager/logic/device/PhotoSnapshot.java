/*
 * Immutable value pairing a snapshot's local file name with a millisecond offset, set once and
 * only read afterwards.
 */
package com.albenex.pss.manager.logic.device;

public class PhotoSnapshot {
    private final String localFileName;
    private final long offsetMs;

    public PhotoSnapshot(String localFileName, long offsetMs) {
        this.localFileName = localFileName;
        this.offsetMs = offsetMs;
    }

    public String getLocalFileName() {
        return this.localFileName;
    }

    public long getOffsetMs() {
        return this.offsetMs;
    }

}
