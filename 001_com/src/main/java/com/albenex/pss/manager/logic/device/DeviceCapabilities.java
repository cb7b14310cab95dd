package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceProfileFamily;

/**
 * Represents possible capabilities of a particular device. Not all devices will have every capability.
 */
public interface DeviceCapabilities {

    public boolean hasWifi();

    /**
     * Every capability defaults to off unless a default below says otherwise; implementers
     * override what their device supports.
     */
    public default boolean hasCaLegacyWifiDirect() { return false; };

    public default boolean hasWifiApMode() {
        return false;
    }

    public default boolean shouldAutoUpdateProfiles() {
        return false;
    }

    /**
     * Get the default limit in bits/sec for downloading files from a device.
     */
    public default long getDefaultMaxDownloadBandwidthBps() { return 100_000_000; }

    public DeviceProfileFamily getFamily();

    /**
     * device can have 4G/LTE support.
     */
    public default boolean hasLte() { return false; }

    /**
     * device can use eSIM for data connectivity.
     */
    public default boolean canEsimProvision() { return false; }

    /**
     * device can have external agent remote start remote stop.
     */
    public default boolean canRemoteControlRecording() { return false; }

    public default boolean supportBlePairing() { return false; }

    public default boolean supportDualRecordLowBitrate() { return false; }

    public default boolean supportBluetoothPairing() { return false; }

    /**
     * With no override, no burn-in field is supported whatever the name.
     */
    public default boolean supportsBurninField(String fieldName) { return false; }

    public default boolean isVehicle() { return false; }

    public default boolean willFetchConfig() { return false; };

    public default boolean willSelfUpgrade() { return false; };

    public default boolean supportRatf() { return false; };

    /**
     * Touch assign, service required and firmware auto-upgrade are on unless a device turns them
     * off.
     */
    public default boolean hasTouchAssign() { return true; }

    public default boolean hasServiceRequired() { return true; }

    public default boolean supportStateCapture() { return false; }

    public default boolean supportsTwoWayAudio() { return false; }

    public default boolean supportsTwoWayAudioAcousticEchoCancellation() { return false; }

    public default boolean supportsParv2() { return false; }

    /**
     * Whether the device can handle firmware autoupgrade.
     */
    public default boolean hasAutoUpgrade() { return true; }

}
