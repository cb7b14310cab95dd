/*
 * Gathers the three file space warning thresholds from Settings: footage, backup and export. Each
 * is held as an enabled flag plus a threshold value.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class StorageConfigurationAdto extends BaseSettingsAdto {

    public boolean footageThresholdWarningEnabled;
    /**
     * The thresholds are boxed Integers, so each can hold null, separate from its boolean enabled
     * flag.
     */
    public Integer footageThresholdWarning;
    public boolean backupThresholdWarningEnabled;
    public Integer backupThresholdWarning;
    public boolean exportThresholdWarningEnabled;
    public Integer exportThresholdWarning;

    public StorageConfigurationAdto(Settings settings, boolean canEditAll) {
        super(settings, canEditAll);
        this.footageThresholdWarningEnabled = settings.getFileSpaceFootageThresholdEnabled();
        this.footageThresholdWarning = settings.getFileSpaceFootageThreshold();
        this.backupThresholdWarningEnabled = settings.getFileSpaceBackupThresholdEnabled();
        this.backupThresholdWarning = settings.getFileSpaceBackupThreshold();
        this.exportThresholdWarningEnabled = settings.getFileSpaceExportThresholdEnabled();
        this.exportThresholdWarning = settings.getFileSpaceExportThreshold();
    }
}
