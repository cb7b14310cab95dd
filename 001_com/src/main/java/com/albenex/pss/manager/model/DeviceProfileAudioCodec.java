/*
 * Enumerates the two audio codec choices, AAC and PCM.
 */
package com.albenex.pss.manager.model;

public enum DeviceProfileAudioCodec {
    AAC,
    PCM
}
