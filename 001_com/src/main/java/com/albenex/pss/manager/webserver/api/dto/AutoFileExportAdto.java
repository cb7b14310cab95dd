/*
 * Gathers the automatic file export settings for display. Mode, path and name come from Settings,
 * while the default path and file name and the two visibility flags come from the caller. The
 * metadata file options come from the settings' AutoFileMetadataFile, and BaseSettingsAdto
 * receives the settings and read-only flag first.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class AutoFileExportAdto extends BaseSettingsAdto {
    public Settings.AutoExportMode autoFileExportMode;
    public String autoFileExportPath;
    public String autoFileExportName;
    public String defaultAutoFileExportPath;
    public String defaultAutoFileExportFileName;
    public boolean canSeeAutoFileClearanceExport;
    public boolean canSeeAutoFileMiddlewareExport;
    public boolean metadataFileEnabled;
    public String metadataFileSuffix;
    public String fileMetadataTemplate;

    public AutoFileExportAdto(Settings settings, boolean readOnly, String defaultExportPath,
            String defaultExportFileName, boolean canSeeAutoFileClearanceExport,
            boolean canSeeAutoFileMiddlewareExport) {
        super(settings, readOnly);

        this.autoFileExportMode = settings.getAutoFileExportMode();
        this.autoFileExportPath = settings.getAutoFileExportPath();
        this.autoFileExportName = settings.getAutoFileExportName();
        this.defaultAutoFileExportPath = defaultExportPath;
        this.defaultAutoFileExportFileName = defaultExportFileName;
        this.canSeeAutoFileClearanceExport = canSeeAutoFileClearanceExport;
        this.canSeeAutoFileMiddlewareExport = canSeeAutoFileMiddlewareExport;
        // getAutoFileMetadataFile() is called once per field, and a null result makes the
        // constructor throw a NullPointerException.
        this.metadataFileEnabled = settings.getAutoFileMetadataFile().enableAutoFileMetadataFile;
        this.metadataFileSuffix = settings.getAutoFileMetadataFile().metadataFileSuffix;
        this.fileMetadataTemplate = settings.getAutoFileMetadataFile().fileMetadataTemplate;
    }
}
