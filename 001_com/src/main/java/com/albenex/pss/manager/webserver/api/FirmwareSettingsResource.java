/*
 * Serves the firmware auto-upgrade settings as a sub-resource. GET reads the settings through
 * SettingsResource.withLocked and wraps them, with the central-manager licence flag, in a
 * FirmwareSettingsAdto. PUT passes the seven firmware fields to SettingsResource.updateSettings
 * and then answers by running GET again, so the client receives the settings as stored rather than
 * an echo of its request. Viewing needs the class-level view permission, and editing also needs
 * the edit permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.FirmwareSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.DEVICE_FIRMWARE_SETTINGS_VIEW)
public class FirmwareSettingsResource extends PssSubResource {

    public FirmwareSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public FirmwareSettingsAdto getFirmwareSettings() {
        // The edit permission does not block reading here; a view-only caller still gets the
        // settings, with the DTO flagged read-only.
        final boolean readOnly = !hasPermission(PssPermission.DEVICE_FIRMWARE_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s ->
                new FirmwareSettingsAdto(s, PssOptionalFeature.hasCentralManager(), readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.DEVICE_FIRMWARE_SETTINGS_EDIT)
    public FirmwareSettingsAdto updateFirmwareSettings(FirmwareSettingsAdto adto) {
        SettingsResource.updateSettings(this, adto, settings ->
                settings.updateFirmwareSettings(adto.autoUpgradeEnabled,
                                                adto.dcAutoUpgradeEnabled,
                                                adto.dcAutoUpgradeWindowStartTime,
                                                adto.dcAutoUpgradeWindowEndTime,
                                                adto.ecAutoUpgradeEnabled,
                                                adto.useLatestByDefault,
                                                adto.vehicleAutoUpgradeEnabled));
        // Reusing GET also recomputes readOnly for the caller, so the PUT response has the same
        // shape as a plain read.
        return getFirmwareSettings();
    }

}
