/*
 * Root resource at tvm/walls that passes per-wall requests to TvmWallResource and creates walls
 * tied to the caller's HTTP session. getWall is a sub-resource locator, so JAX-RS routes the rest
 * of the path to a TvmWallResource built for that identifier. createSessionWall generates a new
 * identifier, asks TvmLogic to find or add a wall for it and the session, and replies through
 * TvmWallResource.createAdto. Both paths answer 404 when the TVM optional feature is off.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.tvm.TvmWallAllowedActions;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.TvmWallAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired({PssPermission.TVM_WALL_VIEW,PssPermission.TVM_WALL_UPDATE})
@Path("tvm/walls")
@io.swagger.v3.oas.annotations.security.SecurityRequirements({
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Api-Key-Basic"),
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Api-Key-Digest")
})
public class TvmWallsResource extends PssRootResource {

    // With no HTTP method annotation this acts as a locator. The feature check runs before any
    // wall endpoint, and each request gets its own TvmWallResource.
    @Path("/{wallIdent}")
    public TvmWallResource getWall(@PathParam("wallIdent") String wallIdent) {
        if (!PssOptionalFeature.hasTvm()) {
            throw new NotFoundException();
        }
        return new TvmWallResource(getResourceContext(), wallIdent);
    }

    @POST
    @Path("/create")
    @Operation(summary = "Creates a wall based on the current user session.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Created the user session wall.",
                content = @io.swagger.v3.oas.annotations.media.Content(
                        mediaType = MediaType.APPLICATION_JSON,
                        array = @ArraySchema(
                            schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = TvmWallAdto.class)
                        )
                )
            ),
            @ApiResponse(responseCode = "400", description = "Invalid request."),
            @ApiResponse(responseCode = "401", description = "Missing authentication header."),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token.")
       }
    )
    public TvmWallAdto createSessionWall() {
        if (!PssOptionalFeature.hasTvm()) {
            throw new NotFoundException();
        }
        // A freshly generated signature becomes the new wall's identifier.
        String wallIdent = StringUtil.generateSignature(10);
        // getSession(false) does not create a session and returns null when the request has none.
        TvmWall wall = getLogic().tvmLogic().findOrAddSessionWall(wallIdent, getResourceContext().getHttpRequest().getSession(false));
        // The wall-level allowed actions and the visit are both built from the current visit; the
        // visit also sets each panel's flags inside createAdto.
        return TvmWallResource.createAdto(wall, new TvmWallAllowedActions(wall, getVisit()), getVisit());
    }

    // Empty subclass that gives the wall subscribe body its own type while inheriting feedId from
    // CreateSubscriptionRequestAdto.
    public static class TvmWallSubscriptionAdto extends CreateSubscriptionRequestAdto {
    }
}
