/*
 * Pairs the shared settings fields from the base class with a time zone string that the caller
 * supplies, rather than one read from Settings.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class SystemTimeZoneAdto extends BaseSettingsAdto {

    public String timeZone;

    public SystemTimeZoneAdto(final Settings settings, final String timeZone, final boolean canEditAll) {
        super(settings, canEditAll);
        this.timeZone = timeZone;
    }
}
