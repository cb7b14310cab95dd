package com.albenex.pss.manager.logic.device;

/**
 * Kind of live stream available from a device.
 */
public enum DeviceStreamAvailability {
    /**
     * No stream available.
     */
    NONE,

    /**
     * A WebSocket-based stream is available.
     */
    WS,

    /**
     * A stream using WebRTC is available.
     */
    WEBRTC,
}
