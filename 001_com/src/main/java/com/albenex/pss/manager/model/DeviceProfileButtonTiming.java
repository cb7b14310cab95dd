/*
 * Three button timing presets, each pairing a hold value with a double-click value. In every
 * preset the hold value is five times the double-click value, e.g. NORMAL has 2000 and 400.
 */
package com.albenex.pss.manager.model;

public enum DeviceProfileButtonTiming {
    SLOW(3000, 600),
    NORMAL(2000, 400),
    FAST(1000, 200);

    private final int holdTiming;
    private final int doubleClickTiming;

    DeviceProfileButtonTiming(int holdTiming, int doubleClickTiming) {
        this.holdTiming = holdTiming;
        this.doubleClickTiming = doubleClickTiming;
    }

    public int getHoldTiming() {
        return holdTiming;
    }

    public int getDoubleClickTiming() {
        return doubleClickTiming;
    }
}
