/*
 * Lists every configured time zone with a display name localized through the client's UI bundle.
 * Entries are sorted by the display-info type's natural ordering and then reduced to a zone id and
 * a name.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.timezone.TimeZoneLogic;
import com.albenex.pss.manager.webserver.api.dto.TimeZoneAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.TimeZoneUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Arrays;

public class TimeZoneResource extends PssSubResource {

    public TimeZoneResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    @PssPermissionRequired()
    @Produces(MediaType.APPLICATION_JSON)
    public TimeZoneAdto[] getTimeZones() {
        UiBundle.Accessor uiBundle = this.getClientBundle();
        return Arrays.stream(TimeZoneLogic.timeZones)
            .map(tz -> TimeZoneUtil.getDisplayInfo(tz, uiBundle))
            .sorted()
            .map(tzdi -> new TimeZoneAdto(tzdi.tz, tzdi.displayName))
            .toArray(TimeZoneAdto[]::new);
    }
}
