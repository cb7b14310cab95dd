/*
 * Enumerates two video tuning profiles, CINEMATIC and STANDARD.
 */
package com.albenex.pss.manager.model;

public enum DeviceProfileVideoTuningProfile {
    CINEMATIC,
    STANDARD
}
