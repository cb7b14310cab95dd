/*
 * Reports server status without authentication: version description, warning count and days until
 * the licence and software assurance expire. It answers only when the setup mode is not
 * NOT_PRIMARY_SERVER and this server is not a standby worker; otherwise it returns 503 with no
 * body.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.webserver.api.dto.PublicServerStatusAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.springframework.stereotype.Controller;

@Controller
@Path("/server/public-status")
public class ServerPublicStatusResource extends PssRootResource {

    @GET
    @PssPermissionRequired(type = ApiAuthType.NONE)
    public Response serverStatus() {
        InitialSetupMode mode = getLogic().getInitialSetupRequired();
        if (mode != InitialSetupMode.NOT_PRIMARY_SERVER && !getLogic().gridLogic().isStandbyWorker()) {
            // Both expiry counts come from licence logic at request time.
            return Response.ok(new PublicServerStatusAdto(Version.desc(null), getLogic().getAppMonitor().getWarningCount(),
                    getLogic().licenceLogic().getDaysUntilNextLicenseExpires(),
                    getLogic().licenceLogic().getDaysUntilSoftwareAssuranceExpires())).build();
        }
        return Response.status(Status.SERVICE_UNAVAILABLE).build();
    }
}
