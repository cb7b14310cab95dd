/*
 * Wraps the recording status reported for one camera or microphone.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public class AwareDeviceRecordingAdto {
    public AwareDeviceRecordingStatusAdto recording;

}
