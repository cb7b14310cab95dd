/*
 * Passes reported timestamps through unchanged, names itself "?", and starts every stream at
 * timestamp 0 without reading any clock.
 */
package com.albenex.pss.avstream.timing;

public class NoopTimestampConditioner implements StreamTimestampConditioner {

    public NoopTimestampConditioner() {
    }

    @Override
    public long getFrameTimestamp(long reportedTimestamp) {
        return reportedTimestamp;
    }

    @Override
    public String getName() {
        return "?";
    }

    @Override
    public long getUnsyncedInitialFrameTimestamp() throws StreamSynchronizationLost {
        return 0;
    }

}
