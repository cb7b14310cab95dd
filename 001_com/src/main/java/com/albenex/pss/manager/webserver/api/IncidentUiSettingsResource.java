/*
 * Reads and updates the incident UI settings, which are clip grouping by recording and the
 * incident label field, through SettingsResource helpers. Reading needs INCIDENT_UI_SETTINGS_VIEW
 * at class level, and updating also needs INCIDENT_UI_SETTINGS_EDIT. A caller without the edit
 * permission gets the settings marked read-only.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.IncidentUiSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.INCIDENT_UI_SETTINGS_VIEW)
public class IncidentUiSettingsResource extends PssSubResource {

    public IncidentUiSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public IncidentUiSettingsAdto getIncidentUiSettings() {
        // Computed outside the lambda so the permission check runs once, before the settings are
        // read.
        boolean readOnly = !hasPermission(PssPermission.INCIDENT_UI_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new IncidentUiSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.INCIDENT_UI_SETTINGS_EDIT)
    public IncidentUiSettingsAdto updateIncidentUiSettings(IncidentUiSettingsAdto adto) {
        if (adto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        // The label field is checked only when it is non-empty. An empty value passes straight to
        // the update, and a name that findIncidentLabelField cannot resolve fails with the
        // settingsGroupIncidentsLabelFieldInvalid key.
        if (StringUtil.isNotEmpty(adto.incidentLabelField)) {
            CustomField f = getLogic().customFieldsLogic().findIncidentLabelField(adto.incidentLabelField);
            if (f == null) {
                throw new PssWebApplicationException("settingsGroupIncidentsLabelFieldInvalid");
            }
        }
        SettingsResource.updateSettings(this, adto, s ->
                s.updateIncidentUiSettings(adto.groupIncidentClipsByRecording, adto.incidentLabelField)
        );
        // Re-reads the settings, so the response shows the stored values and the caller's
        // read-only flag.
        return getIncidentUiSettings();
    }

}
