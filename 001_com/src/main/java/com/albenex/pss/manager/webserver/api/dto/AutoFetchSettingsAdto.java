/*
 * Copies the automatic fetch settings out of Settings after BaseSettingsAdto takes the settings
 * and read-only flag. These are whether metadata is fetched, the footage fetch mode, and the
 * enabled flags and hour thresholds for congestion warnings and automatic cancellation.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class AutoFetchSettingsAdto extends BaseSettingsAdto {
    public boolean autoFetchMetadata;
    public Settings.AutoFetchFootageMode autoFetchFootage;
    public boolean congestionWarningEnabled;
    public int congestionWarningTimeHours;
    public boolean autoCancelEnabled;
    public int autoCancelTimeHours;

    public AutoFetchSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);

        autoFetchMetadata = settings.getVdsAutoFetchMetadata();
        autoFetchFootage = settings.getVdsAutoFetchFootage();
        congestionWarningEnabled = settings.isVdsCongestionWarningEnabled();
        congestionWarningTimeHours = settings.getVdsCongestionWarningTimeHours();
        autoCancelEnabled = settings.isVdsAutoCancelEnabled();
        autoCancelTimeHours = settings.getVdsAutoCancelTimeHours();
    }
}
