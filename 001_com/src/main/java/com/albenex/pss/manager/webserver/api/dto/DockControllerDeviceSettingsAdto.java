/*
 * Groups the per-dock device settings into one object filled only through its constructor. These
 * are: whether defaults are used, the touch-assign charge rules, the auto-change owner's name, the
 * time zone and the offload default fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class DockControllerDeviceSettingsAdto {
    public boolean useDefaultSettings;

    public boolean touchAssignFullBatteryRequired;

    /**
     * Minimum charge time required before touch-assign, in minutes.
     */
    public int touchAssignMinChargeTimeMinutes;

    public String autoChangeOwner;

    public String timeZone;

    public List<CustomFieldAdto> offloadDefaults;

    public DockControllerDeviceSettingsAdto(boolean useDefaultSettings, boolean touchAssignFullBatteryRequired, int touchAssignMinChargeTimeMinutes, String autoChangeOwner, String timeZone, List<CustomFieldAdto> offloadDefaults) {
        this.useDefaultSettings = useDefaultSettings;
        this.touchAssignFullBatteryRequired = touchAssignFullBatteryRequired;
        this.touchAssignMinChargeTimeMinutes = touchAssignMinChargeTimeMinutes;
        this.autoChangeOwner = autoChangeOwner;
        this.timeZone = timeZone;
        this.offloadDefaults = offloadDefaults;
    }
}
