/*
 * Microphone entry in a device report: the shared device fields plus a mute flag.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public class AwareMicrophoneAdto extends AwareDeviceAdto {
    public boolean isMuted;
}
