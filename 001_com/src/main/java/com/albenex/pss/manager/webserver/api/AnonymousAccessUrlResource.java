/*
 * Serves one temporary access URL by numeric id to visits that may be anonymous. Access is gated
 * by a per-object VIEW permission on the visit, checked before the database is read.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.webserver.api.dto.AccessUrlAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

@Controller
@Path("/accessUrls")
public class AnonymousAccessUrlResource extends PssRootResource {

    @GET
    @Path("{id:\\d+}")
    @PssPermissionRequired(value = {}, anon = true)
    public AccessUrlAdto getEntry(@PathParam("id") long id) {
        final PssVisit visit = getVisit();
        // The check runs before the lookup, so a caller without the permission gets 403 even for
        // an id that does not exist.
        if (!visit.hasSpecificPermission(SpecificActionPermission.ObjectType.ACCESS_URL, id,
                SpecificActionPermission.ActionType.VIEW)) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        // A read-only context is enough because the entity is only converted to a DTO.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            TemporaryAccessUrl accessUrl = ctxt.db.temporaryAccessUrls.getById(id);
            if (accessUrl == null) throw new WebApplicationException(Response.Status.NOT_FOUND);

            return new AccessUrlAdto(accessUrl, null);
        }
    }
}
