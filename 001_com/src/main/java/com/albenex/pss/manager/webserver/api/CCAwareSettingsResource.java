/*
 * Reads and edits the CC Aware integration settings as a sub-resource. Viewing needs the view
 * permission and marks the result read-only when the edit permission is missing; updating needs
 * the edit permission. Enabling validates the payload and builds a whole new config with an
 * encrypted client secret. Disabling only clears the enabled flag on the stored config. Both paths
 * end by reading the settings again through getSettings.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.webserver.api.dto.CCAwareConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

import org.eclipse.jetty.util.StringUtil;

@PssPermissionRequired(PssPermission.CC_CONFIG_SETTINGS_VIEW)
public class CCAwareSettingsResource extends PssSubResource {
    protected CCAwareSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public CCAwareConfigAdto getSettings() {
        // Worked out before the lambda so the permission check runs once per request.
        boolean readOnly = !hasPermission(PssPermission.CC_CONFIG_SETTINGS_EDIT);
        // The DTO also carries whether the CC Aware feature is licensed.
        return SettingsResource.withLocked(this, s -> new CCAwareConfigAdto(s, readOnly, PssOptionalFeature.hasCCAware()));
    }

    @PUT
    @PssPermissionRequired(PssPermission.CC_CONFIG_SETTINGS_EDIT)
    public CCAwareConfigAdto updateSettings(CCAwareConfigAdto adto) {
        if (adto == null) {
            throw noData();
        }

        CCAwareConfig config;
        // A fresh config is built, so stored fields that are not copied here are dropped on save.
        if (adto.enabled) {
            this.validateSettings(adto);

            config = new CCAwareConfig();
            config.enabled = adto.enabled;
            config.agencyId = adto.agencyId;
            config.customerId = adto.customerId;
            config.authenticationHost = adto.authenticationHost;
            config.serviceHost = adto.serviceHost;
            config.clientId = adto.clientId;

            // The sentinel keeps the stored, already-encrypted secret; with no stored config, the
            // new config's secret is left unset.
            if ("-(noChange)-".equals(adto.clientSecret)) {
                CCAwareConfig existingConfig = getLogic().getSettings().get().getCcAwareConfig();
                if (existingConfig != null) {
                    config.clientSecret = existingConfig.clientSecret;
                }
            } else {
                try {
                    // Any other value is treated as new plaintext and encrypted before storing; a
                    // missing key and an encryption failure map to separate error keys.
                    config.clientSecret = getLogic().certificateLogic().getEncryptor().encrypt(adto.clientSecret);
                } catch (ScrambleKeyMissingException sx) {
                    throw new PssWebApplicationException("ccCryptoKeyMissing");
                } catch (EncryptionFailureException e) {
                    throw new PssWebApplicationException("ccCryptoFailure");
                }
            }
        } else {
            // Disabling when nothing is stored or it is already disabled returns the current
            // settings without writing.
            config = getLogic().getSettings().get().getCcAwareConfig();
            if (!CCAwareConfig.isEnabled(config)) {
                return this.getSettings();
            }
        }

        SettingsResource.updateSettings(this, adto, settings -> {
            if (adto.enabled) {
                settings.setCcAwareConfig(config);
            } else {
                // Only the flag changes, so the stored hosts, ids and secret survive for a later
                // re-enable.
                settings.getCcAwareConfig().enabled = false;
            }
        });

        // Reads again so the response shows what was saved.
        return getSettings();
    }

    private void validateSettings(CCAwareConfigAdto adto) {
        // The first blank field wins; Jetty's isBlank treats null, empty and whitespace-only as
        // blank, and the no-change sentinel counts as a non-blank secret.
        if (StringUtil.isBlank(adto.agencyId)) {
            throw badRequest("Agency ID is required");
        }
        if (StringUtil.isBlank(adto.customerId)) {
            throw badRequest("Customer ID is required");
        }
        if (StringUtil.isBlank(adto.authenticationHost)) {
            throw badRequest("Authentication host is required");
        }
        if (StringUtil.isBlank(adto.serviceHost)) {
            throw badRequest("Service host is required");
        }
        if (StringUtil.isBlank(adto.clientId)) {
            throw badRequest("Client ID is required");
        }
        if (StringUtil.isBlank(adto.clientSecret)) {
            throw badRequest("Client secret is required");
        }
    }
}
