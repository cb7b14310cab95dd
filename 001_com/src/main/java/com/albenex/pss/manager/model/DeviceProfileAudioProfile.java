/*
 * Enumerates the two audio profile choices, OUTDOOR and INDOOR.
 */
package com.albenex.pss.manager.model;

public enum DeviceProfileAudioProfile {
    OUTDOOR,
    INDOOR
}
