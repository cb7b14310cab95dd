/*
 * Sub-resource that reads and updates the locale settings together with a string of the caller's
 * language permissions. Reads go through SettingsResource.withLocked; an update goes through
 * SettingsResource.updateSettings, then refreshes the server bundle and time zone data, and
 * returns the new state by reading it again.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.LocaleSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.TimeZoneUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(
{ PssPermission.LANGUAGE_VIEW, PssPermission.AUDIT_LOG_LANGUAGE_VIEW, PssPermission.AUDIT_LOG_LANGUAGE_SELECT })
public class LocaleSettingsResource extends PssSubResource
{
    protected LocaleSettingsResource(PssResourceContext resourceContext)
    {
        super(resourceContext);
    }
    
    @GET
    public LocaleSettingsAdto getLocaleConfig()
    {
        // Permission letters are appended in a fixed order: v view, V audit view, e edit, E audit
        // edit, S audit select; a caller with view and edit gets "ve".
        StringBuilder permissions = new StringBuilder();
        if (hasPermission(PssPermission.LANGUAGE_VIEW))
        {
            permissions.append("v");
        }
        if (hasPermission(PssPermission.AUDIT_LOG_LANGUAGE_VIEW))
        {
            permissions.append("V");
        }
        if (hasPermission(PssPermission.LANGUAGE_EDIT))
        {
            permissions.append("e");
        }
        if (hasPermission(PssPermission.AUDIT_LOG_LANGUAGE_EDIT))
        {
            permissions.append("E");
        }
        if (hasPermission(PssPermission.AUDIT_LOG_LANGUAGE_SELECT))
        {
            permissions.append("S");
        }
        
        return SettingsResource.withLocked(this, settings -> new LocaleSettingsAdto(settings, permissions.toString()));
    }
    
    @PUT
    @PssPermissionRequired(PssPermission.LANGUAGE_EDIT)
    public LocaleSettingsAdto setLocaleConfig(LocaleSettingsAdto adto)
    {
        SettingsResource.updateSettings(this, adto, settings -> settings.updateLocaleSettings(adto.useServerLocaleForLogin, adto.serverLocale));
        
        // After the settings change, the server bundle, the time zone abbreviation locale and the
        // time zone logic are refreshed so they follow the new server locale.
        getLogic().refreshServerBundle();
        TimeZoneUtil.updateTimeZoneAbbreviationLocale(getLogic());
        getLogic().timeZoneLogic().reset();
        
        return getLocaleConfig();
    }
}
