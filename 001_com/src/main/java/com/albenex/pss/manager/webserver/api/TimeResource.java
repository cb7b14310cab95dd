/*
 * Serves time endpoints that need no device authentication. POST sync returns the client's
 * clock-sync body. GET tz_db returns a time-zone database from the time-zone logic for the
 * requested zone.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.json.ClockSync;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.springframework.stereotype.Controller;

/**
 * API endpoints for downloading/receiving time related data.
 */
@Controller
@PssPermissionRequired(type = ApiAuthType.NONE_DEVICE)
@Path("time")
public class TimeResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();

    @POST
    @Path("sync")
    public ClockSync syncClock(ClockSync client) {

        LOG.trace("performing clock sync");
        // Returns the same object it received; this method adds nothing to it.
        return client;
    }

    @GET
    @Path("tz_db")
    public SimpleTimeZoneDatabaseAdto getTimeZoneDatabase(@QueryParam("timezone") String timeZone) {
        // The timezone query parameter is passed as-is, so it is null when absent.
        return getLogic().timeZoneLogic().getTimeZoneDatabase(timeZone);
    }
}
