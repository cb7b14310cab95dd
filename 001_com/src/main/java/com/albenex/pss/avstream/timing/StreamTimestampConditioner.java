package com.albenex.pss.avstream.timing;

public interface StreamTimestampConditioner {

    public abstract String getName();

    /**
     * First frame timestamp. Note that the first frame should always be clock 0. Use initial latency to get the actual time.
     *
     * @throws StreamSynchronizationLost
     */
    public abstract long getUnsyncedInitialFrameTimestamp() throws StreamSynchronizationLost;

    /**
     * May throw DiscardOutOfSequenceFrame, after which the caller drops that frame.
     */
    public abstract long getFrameTimestamp(long reportedTimestamp) throws StreamSynchronizationLost, DiscardOutOfSequenceFrame;

}
