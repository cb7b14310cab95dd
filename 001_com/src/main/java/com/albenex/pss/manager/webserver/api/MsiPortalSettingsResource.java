/*
 * Exposes the MSI portal settings for reading and writing, and both operations need the portal
 * settings edit permission. Reads go through SettingsResource.withLocked and writes through
 * SettingsResource.updateSettings. The PUT returns a fresh read of the stored values.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.MsiPortalSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.MSI_PORTAL_SETTINGS_EDIT)
public class MsiPortalSettingsResource extends PssSubResource {

    protected MsiPortalSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public MsiPortalSettingsAdto getPortalSettings() {
        return SettingsResource.withLocked(this, s -> MsiPortalSettingsAdto.from(s, s.getMsiPortalSettings()));
    }

    @PUT
    public MsiPortalSettingsAdto savePortalSettings(MsiPortalSettingsAdto adto) {

        if (adto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        // The client secret is encrypted only when isPasswordUpdated accepts the submitted value;
        // otherwise it reaches updateMsiPortalSettings as received. If the encryption key is
        // missing or encryption fails, the request fails with errorPortalSecretEncrypt and
        // updateSettings is never called.
        if (PssResource.isPasswordUpdated(adto.clientSecret)) {
            Logic logic = getLogic();
            KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
            try {
                adto.clientSecret = encryptor.encrypt(adto.clientSecret);
            } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
                throw new PssWebApplicationException("errorPortalSecretEncrypt");
            }
        }
        SettingsResource.updateSettings(this,
                adto,
                settings -> settings.updateMsiPortalSettings(adto.tokenEndpoint,
                        adto.endpoint,
                        adto.clientId,
                        adto.clientSecret,
                        adto.pendoConfigEndpoint)
        );
        return getPortalSettings();
    }

}
