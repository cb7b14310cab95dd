/*
 * Serves reading and changing the automatic incident creation settings. GET wraps the current
 * settings with a read-only flag derived from the edit permission. PUT cleans the creation
 * expression against the MEDIA custom field set, but only when the feature is enabled. It then
 * writes a modified copy of the current settings and returns the re-read result.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.AutoIncidentCreationSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_VIEW)
public class AutoIncidentCreationResource extends PssSubResource {
  public AutoIncidentCreationResource(PssResourceContext ctxt) {
    super(ctxt);
  }


  @GET
  public AutoIncidentCreationSettingsAdto getAutoIncidentCreationSettings() {
    boolean readOnly = !hasPermission(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_EDIT);
    return SettingsResource.withLocked(this, 
        s -> new AutoIncidentCreationSettingsAdto(s, readOnly));
  }


  @PUT
  @PssPermissionRequired(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_EDIT)
  public AutoIncidentCreationSettingsAdto setAutoIncidentCreationSettings(AutoIncidentCreationSettingsAdto adto) {
    // The expression is cleaned outside the update callback, with errors reported under
    // "errorExpression" in the caller's locale. Every field family is mapped to MEDIA_SEARCH
    // processing. When disabled, the empty string is never stored, because only the enabled branch
    // assigns it.
    String expressionClean = adto.enabled 
        ? CustomFieldResource.cleanExpression(adto.autoIncidentCreationExpression, 
            true, 
            getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA),
            fieldFamily -> ExpressionParser.ProcessType.MEDIA_SEARCH, 
            "errorExpression", 
            getLocale())
        : "";

    SettingsResource.updateSettings(this, adto, settings -> {
      AutoIncidentCreationSettings currentSettings = settings.getAutoIncidentCreationSettings();
      // Copying the current settings keeps fields this request does not touch. Disabling changes
      // only the enabled flag, leaving the earlier wholeRecording and expression in place.
      AutoIncidentCreationSettings newSettings = new AutoIncidentCreationSettings(currentSettings);

      newSettings.enabled = adto.enabled;
      if (adto.enabled) {
        newSettings.wholeRecording = adto.wholeRecording;
        newSettings.autoIncidentCreationExpression = expressionClean;
      }

      settings.updateAutoIncidentCreationSettings(newSettings);
    });

    return getAutoIncidentCreationSettings();
  }
}
