/*
 * Reads and writes the cryptography settings. A GET builds the DTO inside
 * SettingsResource.withLocked and marks it read-only when the caller lacks edit permission. A PUT
 * needs edit permission, rejects a missing body with noData, applies it through
 * updateCryptographySettings on the settings and returns a fresh GET.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.CryptographyAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.CRYPTOGRAPHY_SETTINGS_VIEW)
public class CryptographySettingsResource extends PssSubResource {

    public CryptographySettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public CryptographyAdto getCryptographySettings() {
        return SettingsResource.withLocked(this, s -> new CryptographyAdto(s, !hasPermission(PssPermission.CRYPTOGRAPHY_SETTINGS_EDIT)));
    }

    @PUT
    @PssPermissionRequired(PssPermission.CRYPTOGRAPHY_SETTINGS_EDIT)
    public CryptographyAdto updateCryptographySettings(CryptographyAdto adto) {
            if (adto == null) throw noData();
            SettingsResource.updateSettings(this, adto, s -> s.updateCryptographySettings(adto));
            // Reading back after the update returns the state as stored, not the request body.
            return getCryptographySettings();
    }
}
