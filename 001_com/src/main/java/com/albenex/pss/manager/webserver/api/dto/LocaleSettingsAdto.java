/*
 * Locale settings for the API: whether login uses the server locale, the server locale itself, and
 * the caller's permission letters.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class LocaleSettingsAdto extends BaseSettingsAdto {

    ////////////////////////////////////////////////////////////////////////////

    public boolean  useServerLocaleForLogin;

    public String   serverLocale;

    public String permissions;

    ////////////////////////////////////////////////////////////////////////////

    public LocaleSettingsAdto(Settings settings, String permissions) {
        // permissions must be non-null. The base constructor gets true exactly when the letters
        // lack "e".
        super(settings, !permissions.contains("e"));

        useServerLocaleForLogin = settings.getUseServerLocaleForLogin();
        serverLocale = settings.getServerLocale();
        this.permissions = permissions;
    }

    ////////////////////////////////////////////////////////////////////////////

}
