/*
 * Extends the shared settings view with export defaults read from Settings, after the base
 * constructor has taken the settings and the readOnly flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;

public class ExportSettingsAdto extends BaseSettingsAdto
{
    public ExportJob.ExportDvdMedia exportsDefaultDvdMedia;
    
    public boolean exportsCanOverrideDvdMedia;

    public boolean incidentAutoExportEnabled;

    public ExportProfileAdto incidentAutoExportProfile;

    public boolean exportsHardwareAcceleration;

    public ExportSettingsAdto(Settings settings, boolean readOnly, Logic logic)
    {
        super(settings, readOnly);

        exportsDefaultDvdMedia = settings.getDefaultDvdMedia();
        exportsCanOverrideDvdMedia = settings.getCanOverrideDvdMedia();
        incidentAutoExportEnabled = settings.getIncidentAutoExportEnabled();
        // Summary shape of the auto-export profile. It is null when no profile is set, and its
        // offsite config stays null when logic is null.
        incidentAutoExportProfile = ExportProfileAdto.fromProfile(settings.getIncidentAutoExportProfile(), logic);
        exportsHardwareAcceleration = settings.isExportsHardwareAccelerated();
    }
}
