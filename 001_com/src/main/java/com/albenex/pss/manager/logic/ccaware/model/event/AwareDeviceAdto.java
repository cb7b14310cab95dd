/*
 * Fields shared by camera and microphone entries: a name, an on flag, and nested live-streaming
 * and recording status.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public class AwareDeviceAdto {

    public String name;
    public boolean isOn;
    public AwareDeviceLiveStreamingAdto liveStreaming;
    public AwareDeviceRecordingAdto recording;
}
