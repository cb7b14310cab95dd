/*
 * Holds four battery state-of-charge band thresholds as nullable Integers, set together by the
 * public constructor or left null by the protected one.
 */
package com.albenex.pss.uifsm;

public class DeviceUiBatterySocThresholds {
    public Integer band1;
    public Integer band2;
    public Integer band3;
    public Integer band4;

    protected DeviceUiBatterySocThresholds() { }

    public DeviceUiBatterySocThresholds(int band1, int band2, int band3, int band4) {
        this.band1 = band1;
        this.band2 = band2;
        this.band3 = band3;
        this.band4 = band4;
    }
}
