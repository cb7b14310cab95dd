/*
 * Enumerates the two video encoder choices, H264 and H265.
 */
package com.albenex.pss.manager.model;

public enum DeviceProfileVideoEncoder {
    H264,
    H265
}
