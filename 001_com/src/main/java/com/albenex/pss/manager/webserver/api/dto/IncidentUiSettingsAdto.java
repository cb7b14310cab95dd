/*
 * Exposes the incident UI options from the system settings: whether clips are grouped by recording
 * and which field labels an incident.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class IncidentUiSettingsAdto extends BaseSettingsAdto {
    public boolean groupIncidentClipsByRecording;
    public String incidentLabelField;

    /**
     * The base class receives the settings and read-only flag first; both incident values are then
     * read once at construction.
     */
    public IncidentUiSettingsAdto(Settings systemSettings, boolean readOnly) {
        super(systemSettings, readOnly);
        groupIncidentClipsByRecording = systemSettings.getGroupIncidentClipsByRecording();
        incidentLabelField = systemSettings.getIncidentLabelField();
    }
}
