/*
 * Copies the enabled flag, the whole-recording flag and the creation expression from the settings'
 * AutoIncidentCreationSettings, after BaseSettingsAdto takes the settings and read-only flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.model.Settings;

public class AutoIncidentCreationSettingsAdto extends BaseSettingsAdto {
    public boolean enabled;
    public boolean wholeRecording;
    public String autoIncidentCreationExpression;

    public AutoIncidentCreationSettingsAdto(Settings settings,
            boolean readOnly) {
        super(settings, readOnly);
        // A null result here would make the next line throw.
        AutoIncidentCreationSettings as = settings.getAutoIncidentCreationSettings();
        this.enabled = as.enabled;
        this.wholeRecording = as.wholeRecording;
        this.autoIncidentCreationExpression = as.autoIncidentCreationExpression;
    }
}
