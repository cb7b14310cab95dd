/*
 * Reads and edits the CC Vault V2 integration settings as a sub-resource, following the same
 * pattern as the CC Aware settings. Enabling validates the payload, builds a full new config and
 * encrypts any new client secret. Disabling clears only the stored enabled flag. Validation
 * failures here return a bare 400 with no message key.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultMode;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.webserver.api.dto.CCVaultV2ConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.eclipse.jetty.util.StringUtil;

@PssPermissionRequired(PssPermission.CC_CONFIG_SETTINGS_VIEW)
public class CCVaultSettingsResource extends PssSubResource {

    protected CCVaultSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }


    @GET
    public CCVaultV2ConfigAdto getSettings() {
        boolean readOnly = !hasPermission(PssPermission.CC_CONFIG_SETTINGS_EDIT);

        return SettingsResource.withLocked(this, s -> {
            // The config comes through ccVaultLogic from the settings snapshot rather than being
            // read straight off it, and the licensed mode is worked out on every call.
            CCVaultV2Config config = getLogic().ccVaultLogic().getCCVaultV2Config(s);
            CCVaultMode licensedMode = CCVaultLogic.computeLicensedVaultMode();
            return new CCVaultV2ConfigAdto(s, readOnly, config, licensedMode, false);
        });
    }

    @PUT
    @PssPermissionRequired(PssPermission.CC_CONFIG_SETTINGS_EDIT)
    public CCVaultV2ConfigAdto updateSettings(CCVaultV2ConfigAdto adto) {
        if (adto == null) {
            // A bare 400 with no error key, unlike the keyed errors used for encryption failures.
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        CCVaultV2Config config;
        if (adto.enabled) {
            this.validateSettings(adto);

            // Building a new object means a field not copied below is not kept on save.
            config = new CCVaultV2Config();
            config.enabled = adto.enabled;
            config.incidentCommitEnabled = adto.incidentCommitEnabled;
            config.agencyId = adto.agencyId;
            config.authEndpoint = adto.authEndpoint;
            config.vaultHost = adto.vaultHost;
            config.clientId = adto.clientId;

            // The sentinel keeps the stored encrypted secret; with no stored V2 config, the secret
            // is left unset.
            if ("-(noChange)-".equals(adto.clientSecret)) {
                CCVaultV2Config vaultV2Config = getLogic().getSettings().get().getCcVaultV2Config();
                if (vaultV2Config != null) {
                    config.clientSecret = vaultV2Config.clientSecret;
                }

            } else {
                try {
                    // A missing key and an encryption failure map to separate error keys.
                    config.clientSecret = getLogic().certificateLogic().getEncryptor().encrypt(adto.clientSecret);
                } catch (ScrambleKeyMissingException sx) {
                    throw new PssWebApplicationException("ccCryptoKeyMissing");
                } catch (EncryptionFailureException e) {
                    throw new PssWebApplicationException("ccCryptoFailure");
                }
            }

            // The commit-user fields are copied even when the type is not MANUAL, so a vaultUser
            // sent with another type is stored as is.
            config.vaultUserType = adto.vaultUserType;
            config.vaultUser = adto.vaultUser;
        } else {
            config = getLogic().getSettings().get().getCcVaultV2Config();
            // Nothing stored or already disabled means there is nothing to turn off, so the
            // current view comes back without a write.
            if (config == null || !config.enabled) {
                return this.getSettings();
            }
        }

        SettingsResource.updateSettings(this, adto, settings -> {
            if (adto.enabled) {
                settings.setCcVaultV2Config(config);
            } else {
                // Only the flag changes, leaving the endpoints, ids and secret in place.
                settings.getCcVaultV2Config().enabled = false;
            }
        });

        // Reads again so the response reflects the saved state and the licensed mode.
        return getSettings();
    }

    private void validateSettings(CCVaultV2ConfigAdto adto) {
        if (StringUtil.isBlank(adto.agencyId)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (StringUtil.isBlank(adto.authEndpoint)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (StringUtil.isBlank(adto.vaultHost)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (StringUtil.isBlank(adto.clientId)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (StringUtil.isBlank(adto.clientSecret)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        // The user type is always required, but vaultUser is required only when the type is
        // MANUAL; for example, MANUAL with a blank user fails, while another type with a blank
        // user passes.
        if (adto.vaultUserType == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (adto.vaultUserType == CCVaultV2Config.VaultCommitUserType.MANUAL &&
                StringUtil.isBlank(adto.vaultUser)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }
}
