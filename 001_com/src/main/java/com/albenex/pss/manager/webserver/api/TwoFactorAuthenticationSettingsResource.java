/*
 * Serves the two-factor login settings over REST: reads return them as a DTO, and writes replace
 * them. Callers need the view permission for the resource as a whole and the edit permission for
 * the PUT. A write checks the input first, copies the login-by-email part into a fresh model
 * object, and then hands it to SettingsResource.updateSettings. The reply is produced by
 * re-reading through getSettings, so it shows the stored result.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.webserver.api.dto.LoginByEmailSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.TwoFactorAuthenticationSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.TWO_FACTOR_AUTHENTICATION_SETTINGS_VIEW)
public class TwoFactorAuthenticationSettingsResource extends PssSubResource {

    protected TwoFactorAuthenticationSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public TwoFactorAuthenticationSettingsAdto getSettings() {
        // Callers with view-only permission still get the data, flagged as read-only.
        boolean readOnly = !hasPermission(PssPermission.TWO_FACTOR_AUTHENTICATION_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new TwoFactorAuthenticationSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.TWO_FACTOR_AUTHENTICATION_SETTINGS_EDIT)
    public TwoFactorAuthenticationSettingsAdto updateTwoFactorAuthenticationSettings(TwoFactorAuthenticationSettingsAdto adto) {
        if(adto == null)
            throw noData();
        // Copies only type, subject template, content template and expiry minutes; any other DTO
        // field is not carried over.
        LoginByEmailSettings loginByEmailSettings = sanitiseLoginByEmailFromAdto(adto.loginByEmailSettings);
        // Any type other than DISABLED needs a configured email service, so such a request fails
        // with "loginByEmailServiceError" before anything is stored.
        if(loginByEmailSettings.type != TwoFactorAuthenticationType.DISABLED && getLogic().notificationLogic().getEmailService() == null){
            throw new PssWebApplicationException("loginByEmailServiceError");
        }
        SettingsResource.updateSettings(this, adto, settings -> settings.updateLoginTwoFactorAuthenticationSettings(adto.twoFactorAuthenticationType, loginByEmailSettings));
        // Re-reads after the write, so the reply reflects what was stored and the caller's current
        // edit permission.
        return getSettings();
    }

    private LoginByEmailSettings sanitiseLoginByEmailFromAdto(LoginByEmailSettingsAdto loginByEmailSettingsAdto) {
        LoginByEmailSettings settings = new LoginByEmailSettings();
        settings.type = loginByEmailSettingsAdto.type;
        settings.subjectTemplate = loginByEmailSettingsAdto.subjectTemplate;
        settings.contentTemplate = loginByEmailSettingsAdto.contentTemplate;
        settings.expiryTimeMinutes = loginByEmailSettingsAdto.expiryTimeMinutes;
        return settings;
    }
}
