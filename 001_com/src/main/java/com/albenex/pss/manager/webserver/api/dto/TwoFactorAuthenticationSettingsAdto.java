/*
 * Exposes the two-factor authentication type and the login-by-email settings on top of the shared
 * settings fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;

public class TwoFactorAuthenticationSettingsAdto extends BaseSettingsAdto {

    public TwoFactorAuthenticationType twoFactorAuthenticationType;
    public LoginByEmailSettingsAdto loginByEmailSettings;

    public TwoFactorAuthenticationSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);

        this.twoFactorAuthenticationType = settings.getTwoFactorAuthenticationType();
        // Falls back to LoginByEmailSettings.getDefault() when the stored settings hold none, and
        // always wraps the result. As a result, loginByEmailSettings is never null after
        // construction.
        this.loginByEmailSettings = new LoginByEmailSettingsAdto(settings.getLoginByEmailSettings() != null ? settings.getLoginByEmailSettings() : LoginByEmailSettings.getDefault());
    }
}
