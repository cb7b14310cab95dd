package com.albenex.pss.manager.logic.device.stream.recorder;

/**
 * Receives abnormal stops for live sessions.
 */
public interface RecordChannelErrorListener {

    /**
     * Notification that a given device stopped recording properly
     */
    void recordingFailed(AbnormalRecordingStopReason reason);
}
