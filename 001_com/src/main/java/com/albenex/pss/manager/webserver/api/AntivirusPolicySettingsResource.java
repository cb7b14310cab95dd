/*
 * Reads and saves the antivirus policy settings, including the OPSWAT API URL and key. The GET
 * path adds a read-only flag, the default OPSWAT URL and the current connection state, and builds
 * the DTO under the settings lock via SettingsResource.withLocked. The PUT path validates OPSWAT
 * input only when OPSWAT is enabled. It then builds the model through the certificate logic's
 * encryptor, stores it through SettingsResource.updateSettings and returns a fresh GET. A separate
 * POST asks the import logic to check the stored OPSWAT credentials.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.opswat.OpswatConfigValidateResult;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.AntivirusPolicySettings;
import com.albenex.pss.manager.webserver.api.dto.AntivirusPolicySettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import org.apache.commons.validator.routines.UrlValidator;

public class AntivirusPolicySettingsResource extends PssSubResource {

    public AntivirusPolicySettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    @PssPermissionRequired(PssPermission.ANTIVIRUS_POLICY_VIEW)
    public AntivirusPolicySettingsAdto getAntivirusPolicy() {
        // Viewers without the edit permission get the settings flagged read-only.
        boolean readOnly = !hasPermission(PssPermission.ANTIVIRUS_POLICY_EDIT);
        var opswatDefaultUrl = getLogic().getInitSettings().getDefaultOpswatApiUrl();
        var connectionState = getLogic().importLogic().getOpswatConnectionState();
        return SettingsResource.withLocked(this,
                s -> new AntivirusPolicySettingsAdto(s, readOnly, opswatDefaultUrl, connectionState));
    }

    @PUT
    @PssPermissionRequired(PssPermission.ANTIVIRUS_POLICY_EDIT)
    public AntivirusPolicySettingsAdto saveAntivirusPolicy(AntivirusPolicySettingsAdto adto) {
        // Credentials are checked only when OPSWAT is enabled. Trimming to null makes
        // whitespace-only values count as missing, and the trimmed values are written back so that
        // the trimmed form is what gets stored.
        if (adto.opswatEnabled) {
            adto.opswatApiUrl = StringUtil.trimToNull(adto.opswatApiUrl);
            adto.opswatApiKey = StringUtil.trimToNull(adto.opswatApiKey);
            if (adto.opswatApiUrl == null || adto.opswatApiKey == null) {
                throw new PssWebApplicationException("errorAntivirusOpswatMissingApiCredentials");
            }
            if (!validateUrl(adto.opswatApiUrl)) {
                throw new PssWebApplicationException("errorAntivirusOpswatInvalidApiUrl");
            }
        }
        try {
            // Any failure of the encryptor while building the model is reported to the client as
            // one error key.
            final var antivirusSettings = AntivirusPolicySettings.fromAdto(getLogic().certificateLogic().getEncryptor(), adto);
            SettingsResource.updateSettings(this, adto, settings -> settings.updateAntivirusPolicy(antivirusSettings));
        } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
            throw new PssWebApplicationException("errorAntivirusOpswatEncrypt");
        }
        // Re-reads through the GET path so the response reflects what was stored.
        return getAntivirusPolicy();
    }

    @Path("validate")
    @POST
    @PssPermissionRequired(PssPermission.ANTIVIRUS_POLICY_EDIT)
    public OpswatConfigValidateResult validateOpswatCredentials() {
        return getLogic().importLogic().validateOpswat();
    }

    private boolean validateUrl(String url) {
        return new UrlValidator(new String[]{"http", "https"}).isValid(url);
    }

}
