/*
 * Exposes the backup settings: backupEnabled is true only when the backup mode is ENABLED, and
 * retention is given in days and hours as stored.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class BackupSettingsAdto extends BaseSettingsAdto {
    public boolean backupEnabled;
    public int backupRetainDays;
    public int backupRetainHours;

    public BackupSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);

        this.backupEnabled = settings.getBackupMode() == Settings.BackupMode.ENABLED;
        this.backupRetainDays = settings.getBackupRetainDays();
        this.backupRetainHours = settings.getBackupRetainHours();
    }
}
