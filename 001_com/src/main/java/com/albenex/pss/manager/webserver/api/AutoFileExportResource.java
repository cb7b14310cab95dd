/*
 * Serves reading and changing the system-wide automatic file export configuration. The GET path
 * combines current settings with the default export directory and default file name into an
 * AutoFileExportAdto. It marks that result read-only for callers without edit permission and works
 * out whether clearance and middleware export can be offered. The PUT path validates the path,
 * name and optional metadata templates, writes them into settings, and sets the licence-level
 * clearance and middleware flags to match the chosen mode. It then answers with a fresh GET, so
 * the client sees what was stored.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AutoFileMetadataFile;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.AutoFileExportAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * System-wide auto file export configuration resource.
 */
@PssPermissionRequired(PssPermission.FILE_EXPORTS_SETTINGS_VIEW)
public class AutoFileExportResource extends PssSubResource {
  public AutoFileExportResource(PssResourceContext ctxt) {
    super(ctxt);
  }


  @GET
  public AutoFileExportAdto getAutoFileExportConfig() {
    String defaultExportPath = OsUtil.getDefaultAutoExportDir().getAbsolutePath();
    String defaultExportFileName = getLogic().getInitSettings().getDefaultAutoFileExportName();
    // Computed before the settings callback; a view-only caller still receives the data, flagged
    // so that editing can be disabled.
    boolean readOnly = !hasPermission(PssPermission.FILE_EXPORTS_SETTINGS_EDIT);
    return SettingsResource.withLocked(this,
        s -> {
          Settings.AutoExportMode mode = s.getAutoFileExportMode();
          // The fifth argument requires a default clearance service auth in every case. Beyond
          // that it needs either licensed clearance plus streaming with the RTSP server enabled,
          // or clearance export already being the mode. The sixth argument is true if middleware
          // export is licensed or already selected, so a currently selected mode is still offered
          // when its feature check fails.
          return new AutoFileExportAdto(
              s,
              readOnly,
              defaultExportPath,
              defaultExportFileName,
              (PssOptionalFeature.hasClearance() && PssOptionalFeature.hasStreaming() && s.isRtspServerEnabled() || mode == Settings.AutoExportMode.CLEARANCE_EXPORT) && s.getDefaultClearanceServiceAuth() != null,
              PssOptionalFeature.hasMiddlewareExport() || mode == Settings.AutoExportMode.MIDDLEWARE_EXPORT);
        });
  }


  @PUT
  @PssPermissionRequired(PssPermission.FILE_EXPORTS_SETTINGS_EDIT)
  public AutoFileExportAdto setAutoFileExportConfig(AutoFileExportAdto adto) {
    // All template checks run before updateSettings is called, each reporting with the
    // "exportProfileTemplateSyntaxError" key.
    TemplateUtil.validateTemplate("auto file path", adto.autoFileExportPath, "exportProfileTemplateSyntaxError");
    TemplateUtil.validateTemplate("auto file name", adto.autoFileExportName, "exportProfileTemplateSyntaxError");
    // The metadata template is checked only when it will be used: file export mode with the
    // metadata file enabled.
    if (adto.autoFileExportMode == Settings.AutoExportMode.FILE_EXPORT && adto.metadataFileEnabled) {
      TemplateUtil.validateTemplate("auto file", adto.fileMetadataTemplate, "exportProfileTemplateSyntaxError");
    }

    // Only the mode, path, name and metadata file come from the request; the five null arguments
    // are export parameters this resource does not supply.
    SettingsResource.updateSettings(this, adto,
        settings -> settings.updateExportSettings(
            adto.autoFileExportMode,
            adto.autoFileExportPath,
            adto.autoFileExportName,
            null,
            null,
            null,
            null,
            null,
            new AutoFileMetadataFile(adto.metadataFileEnabled, adto.metadataFileSuffix, adto.fileMetadataTemplate)));

    // At most one of the two flags ends up true; any other mode, such as FILE_EXPORT, turns both
    // off.
    getLogic().licenceLogic().setClearanceExportEnabled(adto.autoFileExportMode == Settings.AutoExportMode.CLEARANCE_EXPORT);
    getLogic().licenceLogic().setMiddlewareExportEnabled(adto.autoFileExportMode == Settings.AutoExportMode.MIDDLEWARE_EXPORT);

    return getAutoFileExportConfig();
  }
}
