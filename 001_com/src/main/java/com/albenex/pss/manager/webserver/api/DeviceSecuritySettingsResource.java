/*
 * Serves the device security settings over GET and PUT. GET reads the settings under
 * SettingsResource.withLocked and marks the result read-only for callers without
 * DEVICE_SETTINGS_EDIT. PUT encrypts a changed admin password and stores only that encrypted
 * value. Each PUT answers with a fresh GET, so the client sees what was actually stored.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.DeviceSecurityAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.DEVICE_SETTINGS_VIEW)
public class DeviceSecuritySettingsResource extends PssSubResource {
    protected DeviceSecuritySettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public DeviceSecurityAdto getDeviceSecuritySettings() {
        return SettingsResource.withLocked(this, s -> new DeviceSecurityAdto(s, !hasPermission(PssPermission.DEVICE_SETTINGS_EDIT), "-(noChange)-"));
    }

    @PUT
    @PssPermissionRequired(PssPermission.DEVICE_SETTINGS_EDIT)
    public DeviceSecurityAdto saveDeviceSecuritySettings(DeviceSecurityAdto adto) {
        // When the password is not reported as updated, nothing is written at all, other fields in
        // the body included, and the current settings are simply returned.
        if (PssResource.isPasswordUpdated(adto.adminPassword)) {
            Logic logic = getLogic();
            KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
            String encryptedPassword;
            try {
                // Encryption runs before updateSettings, so a missing scramble key or a failed
                // encryption aborts with errorVehicleAdminPasswordEncrypt and leaves the stored
                // password unchanged.
                encryptedPassword = encryptor.encrypt(adto.adminPassword);
            } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
                throw new PssWebApplicationException("errorVehicleAdminPasswordEncrypt");
            }
            SettingsResource.updateSettings(this, adto, settings -> settings.updateDeviceSecurity(encryptedPassword));
        }
        return getDeviceSecuritySettings();
    }
}
