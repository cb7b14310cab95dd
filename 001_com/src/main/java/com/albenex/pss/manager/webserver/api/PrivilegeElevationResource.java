/*
 * Provides the REST endpoints a logged-in user calls to take on, extend or drop an elevated role,
 * and to ask whether elevation needs a password. The PUT call matches the requested role id
 * against the user's roles that require elevation, then hands the role, password, audit session
 * and client name to the role logic. The refresh call either extends the current elevation or,
 * when no timeout is configured, clears the visit's timeout and timer task and reapplies the
 * elevation.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.dto.PrivilegeElevationAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Date;

import org.springframework.stereotype.Controller;

@Controller
@Path("/privilege-elevation")
@PssPermissionRequired
public class PrivilegeElevationResource extends PssRootResource {    
    private static final Log LOG = Log.makeLog();

    public PrivilegeElevationResource() {
    }
    
    @PUT
    public Date elevatePrivilege(PrivilegeElevationAdto adto) {
        PssRole groupRole = null;
        // No role given: drop any current elevation
        if (adto == null || adto.roleAdto == null) {
            getLogic().roleLogic().clearElevation(getVisit(), getAuditSession());
            return null;
        }
        if (getVisit().hasPssUser()) {
            // Only roles on the user's requiring-elevation list can match, by id equality. A visit
            // without a PSS user, or an id not on that list, leaves groupRole null and produces
            // the 400 below.
            groupRole = getVisit().getLoggedInUser().getRolesRequiringElevation().stream()
                .filter(x -> x.getId().equals(adto.roleAdto.id))
                .findFirst()
                .orElse(null);
        }
        if (groupRole == null) {
            throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorRoleElevationNoGroup");
        }
        try {
            return getLogic().roleLogic().elevatePrivilege(getVisit(), groupRole, adto.password, 
                getAuditSession(), getClientName());
        } catch (Exception ex) {
                // Any failure from the role logic becomes a 400 that carries the exception's
                // message.
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, ex.getMessage());
        }
    }
    
    @GET()
    @Path("refresh")
    @PssPermissionRequired
    public Long refreshElevation() {
        // An elevated user with a null timeout setting has no expiry, so the visit's timeout and
        // its pending task are dropped and the elevation is set again. The method then returns
        // null rather than a time.
        if (getVisit().getLoggedInUser().getElevatedRole() != null && 
            getLogic().getSettings().getElevationPrivilegeTimeout() == null) {
                getVisit().setElevationTimeout(null);
                getVisit().cancelElevationTimeoutTask();
                getLogic().roleLogic().setElevation(getVisit(), 
                    getVisit().getLoggedInUser().getElevatedRole(), 
                    getAuditSession());
                return null;
        }

        Date timeoutDate = getLogic().roleLogic().refreshEscalateRole(getVisit(), getAuditSession());
        // A null date from the refresh means there was no timed elevation to extend.
        if (timeoutDate == null) {
            throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorNoElevationTimeout");
        }
        
        LOG.info("Escalation Role has been refreshed");
        // The new expiry is returned as epoch milliseconds. For example, a Date one second after
        // the epoch returns 1000.
        return timeoutDate.getTime();
    }
    
    @GET()
    @Path("reauthenticate")
    @PssPermissionRequired
    public boolean requiresReauthentication(){
        return getLogic().getSettings().get().getElevationRequiresPassword();   
    }
}
