/*
 * Reads and changes the system time zone; the class annotation requires SYSTEM_TIME_ZONE_VIEW and
 * the update also requires SYSTEM_TIME_ZONE_EDIT.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.SystemTimeZoneAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;

@PssPermissionRequired(PssPermission.SYSTEM_TIME_ZONE_VIEW)
public class SystemTimeZoneResource extends PssSubResource {

    protected SystemTimeZoneResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SystemTimeZoneAdto getSystemTimeZone() {
        // The last argument is true when the caller lacks edit permission.
        return new SystemTimeZoneAdto(
            getLogic().getSettings().get(),
            getLogic().getInitSettings().getSystemTimeZone(),
            !hasPermission(PssPermission.SYSTEM_TIME_ZONE_EDIT)
        );
    }

    @PUT
    @PssPermissionRequired(PssPermission.SYSTEM_TIME_ZONE_EDIT)
    @Produces(MediaType.APPLICATION_JSON)
    public void updateSystemTimeZone(SystemTimeZoneAdto adto) {
        if (adto == null) {
            throw noData();
        }

        try {
            // A missing or empty zone is passed as null.
            String newTimeZoneId = StringUtil.isEmpty(adto.timeZone) ? null : adto.timeZone;
            // The current zone is read through getSystemTimeZone and passed with the new id; an
            // IOException surfaces as the "errorUpdatingSystemTimeZone" error.
            getLogic().timeZoneLogic().updateSystemTimeZone(newTimeZoneId, getSystemTimeZone().timeZone, getAuditSession());
        } catch (IOException e) {
            throw new PssWebApplicationException("errorUpdatingSystemTimeZone", e);
        }
    }
}
