/*
 * Three resolution levels, each carrying a maxHeight of 600, 720 or 1080.
 */
package com.albenex.pss.manager.model;

public enum DeviceProfileVideoResolution {
    STANDARD(600),
    HIGH(720),
    FULL_HD(1080);

    public final int maxHeight;

    DeviceProfileVideoResolution(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
