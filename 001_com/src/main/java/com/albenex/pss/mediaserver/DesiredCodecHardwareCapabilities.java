/*
 * Holds a requested hardware acceleration flag and encoder session limit; create fills both public
 * fields in one call.
 */
package com.albenex.pss.mediaserver;

public class DesiredCodecHardwareCapabilities
{
    public boolean hardwareAccelerationConfigured;
    public int nvencSessionLimit;

    public static DesiredCodecHardwareCapabilities create(boolean hardwareAccelerationConfigured, int nvencSessionLimit)
    {
        DesiredCodecHardwareCapabilities desiredCaps = new DesiredCodecHardwareCapabilities();
        desiredCaps.hardwareAccelerationConfigured = hardwareAccelerationConfigured;
        desiredCaps.nvencSessionLimit = nvencSessionLimit;
        return desiredCaps;
    }
}
