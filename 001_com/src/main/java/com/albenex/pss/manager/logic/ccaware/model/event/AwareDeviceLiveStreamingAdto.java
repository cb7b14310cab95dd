/*
 * Wraps the live-streaming status reported for one camera or microphone.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public class AwareDeviceLiveStreamingAdto {
    public AwareDeviceLiveStreamingStatusAdto streamingStatus;
}
