/*
 * Settings view exposing the FIPS flag, copied once at construction alongside the base settings
 * and read-only flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class CryptographyAdto extends BaseSettingsAdto{
    public boolean enabledFips;

    public CryptographyAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        enabledFips = settings.getEnabledFips();
    }
}
