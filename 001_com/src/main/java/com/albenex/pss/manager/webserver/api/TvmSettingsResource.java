/*
 * Reads and writes the TVM display settings. GET builds a TvmSettingsAdto inside
 * SettingsResource.withLocked and flags it read-only when the caller lacks TVM_SETTINGS_EDIT. PUT
 * requires that permission, copies the three TVM flags into Settings through
 * SettingsResource.updateSettings, and answers with a fresh GET so the reply reflects what was
 * stored.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.TvmSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.TVM_SETTINGS_VIEW)
public class TvmSettingsResource extends PssSubResource {

    public TvmSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public TvmSettingsAdto getTvmSettings() {
        boolean readOnly = !hasPermission(PssPermission.TVM_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, (Settings s) -> new TvmSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.TVM_SETTINGS_EDIT)
    public TvmSettingsAdto updateTvmSettings(TvmSettingsAdto adto) {
        // A missing body is rejected with 400 before any setting is touched.
        if (adto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        SettingsResource.updateSettings(this, adto, (Settings settings) -> {
            settings.setShowTvmEventsPanel(adto.showTvmEventsPanel);
            settings.setTvmGlobalWallEnabled(adto.tvmGlobalWallEnabled);
            settings.setTvmUserWallEnabled(adto.tvmUserWallEnabled);
        });
        return getTvmSettings();
    }
}
