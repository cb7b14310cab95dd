/*
 * Flattens device-related values from Settings into a public-field view for the API, on top of
 * what the base settings view already carries. Most fields are read from a single Settings getter.
 * hasActiveDeviceCA comes from the caller, and expectConnectivityOnChargerEnabled is derived from
 * two sources.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.Settings;

public class DeviceSettingsAdto extends BaseSettingsAdto {

    public boolean fullBatteryRequired;
    public int minChargeTime;
    public boolean enableDeviceDiscovery;
    public DeviceAssignmentMode defaultDeviceAssignmentMode;
    public long downloadThrottleSize;
    public boolean externalAppConfigEnabled;
    public boolean showQrCodeBootstrapScreen;
    public boolean mothballedDownloads;
    public boolean partialChargeBattery;
    public boolean deviceExpectConnectivityOnCharger;
    public int deviceConnectionLossRestartTime;
    public boolean shiftLongFieldTrips;
    public int maxShiftTimeMinutes;
    public String bluetoothMacAddressRange;
    public boolean footageSigningEnabled;
    public boolean downloadOldestFirst;
    public String defaultOwnerUsername;
    public boolean deviceMaintenanceDockedEnabled;
    public boolean deviceScheduledMaintenanceEnabled;
    public int deviceScheduledMaintenanceHour;
    public boolean shutdownWhenCharged;
    public boolean expectConnectivityOnChargerEnabled;
    public boolean hasActiveDeviceCA;
    public DeviceProfileFamily deviceDefaultProfileFamily;

    /**
     * All values are read once here, so later changes to settings are not reflected in an existing
     * instance.
     */
    public DeviceSettingsAdto(Settings settings, boolean pssManagerReadOnly, boolean hasActiveDeviceCA) {
        super(settings, pssManagerReadOnly);

        // fullBatteryRequired and minChargeTime come from the touch-assign settings; the API names
        // drop that prefix.
        this.fullBatteryRequired = settings.isTouchAssignFullBatteryRequired();
        this.minChargeTime = settings.getTouchAssignMinChargeTimeMinutes();
        this.enableDeviceDiscovery = settings.isDeviceDiscoveryEnabled();
        this.defaultDeviceAssignmentMode = settings.getDefaultDeviceAssignmentMode();
        this.downloadThrottleSize = settings.getDownloadThrottleSize();
        this.externalAppConfigEnabled = settings.isExternalAppConfigEnabled();
        this.showQrCodeBootstrapScreen = settings.getShowQrCodeBootstrapScreen();
        this.mothballedDownloads = settings.getEnableMothballedDownloads();
        this.partialChargeBattery = settings.getPartialChargeBattery();
        this.deviceExpectConnectivityOnCharger = settings.isDeviceExpectConnectivityOnCharger();
        this.deviceConnectionLossRestartTime = settings.getDeviceConnectionLossRestartTime();
        this.shiftLongFieldTrips = settings.isShiftLongFieldTrips();
        this.maxShiftTimeMinutes = settings.getMaxShiftTimeMinutes();
        this.bluetoothMacAddressRange = settings.getBluetoothMacAddressRange();
        this.footageSigningEnabled = settings.isDeviceFootageSigningEnabled();
        this.downloadOldestFirst = settings.getDownloadOldestFilesFirst();
        this.defaultOwnerUsername = settings.getDefaultOwnerUsername();
        this.deviceMaintenanceDockedEnabled = settings.isDeviceMaintenanceDockedEnabled();
        this.deviceScheduledMaintenanceEnabled = settings.isDeviceScheduledMaintenanceEnabled();
        this.deviceScheduledMaintenanceHour = settings.getDeviceScheduledMaintenanceHour();
        this.shutdownWhenCharged = settings.isShutdownWhenCharged();
        // True when either the init-time settings enable it or the runtime flag is set. For
        // example, init false and runtime true gives true. This line reads
        // deviceExpectConnectivityOnCharger, so it must stay after that field is assigned earlier
        // in this constructor.
        this.expectConnectivityOnChargerEnabled = settings.getInitSettings().getExpectConnectivityOnChargerEnabled() || this.deviceExpectConnectivityOnCharger;
        // Taken from the caller rather than from Settings.
        this.hasActiveDeviceCA = hasActiveDeviceCA;
        this.deviceDefaultProfileFamily = settings.getDefaultDeviceProfileFamily();
    }

}
