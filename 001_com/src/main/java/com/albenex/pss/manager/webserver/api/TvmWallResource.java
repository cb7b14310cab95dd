/*
 * Handles requests for a single TVM wall named by the path segment that TvmWallsResource routes
 * here. Every endpoint first finds the wall again through findWall. Most then derive
 * TvmWallAllowedActions from the wall and the current visit and refuse with 404 or 403 when the
 * needed action is not allowed. Changing endpoints delegate to TvmLogic and, except the live-view
 * switch, reply with a TvmWallAdto built by createAdto. subscribe instead registers a
 * TvmWallSubscription on the caller's feed; that subscription reacts to wall updates.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.tvm.TvmPanelAllowedActions;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.tvm.TvmWallAllowedActions;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.TvmLiveViewAdto;
import com.albenex.pss.manager.webserver.api.dto.TvmWallAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class TvmWallResource extends PssSubResource {

    /**
     * Wall identifier taken from the URL. A new resource is built for each routed request, so this
     * is the only state kept and the wall is looked up again in every method.
     */
    private final String identifier;

    public TvmWallResource(PssResourceContext ctxt, String id) {
        super(ctxt);
        this.identifier = id;
    }

    @GET
    @PssPermissionRequired(anon=true, value=PssPermission.TVM_WALL_VIEW)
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
    public TvmWallAdto get() {
        // The wall is fetched before the visibility check. An unknown identifier fails in findWall
        // with errorWallIsUnavailable, while a known but hidden wall gets 404 Not Found.
        TvmWall wall = findWall();
        TvmWallAllowedActions allowedActions = getAllowedActions(wall);
        if (!allowedActions.isVisible()) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // The allowed actions computed above are reused in the DTO, so the reply's flags match the
        // check just made.
        return createAdto(wall, allowedActions, getVisit());
    }

    @POST
    @Path("subscribe")
    @PssPermissionRequired(anon=true, value=PssPermission.TVM_WALL_VIEW)
    @Operation(summary = "Creates a subscription request to monitor changes to a TVM wall.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Created a subscription to the TVM wall.",
                content = @io.swagger.v3.oas.annotations.media.Content(
                        mediaType = MediaType.APPLICATION_JSON,
                        array = @ArraySchema(
                            schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = CreateSubscriptionResponseAdto.class)
                        )
                )
            ),
            @ApiResponse(responseCode = "400", description = "Invalid request."),
            @ApiResponse(responseCode = "401", description = "Missing authentication header."),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token.")
       }
    )
    public CreateSubscriptionResponseAdto subscribe(TvmWallsResource.TvmWallSubscriptionAdto data) {
        // A missing body fails through noData() before feedId is read.
        if (data == null) {
            throw noData();
        }
        // The wall is looked up before anything is registered, so an unavailable wall fails the
        // request instead of creating a subscription.
        TvmWall wall = findWall();
        FeedController controller = getFeedController(data.feedId);
        // The subscription gets the found wall's own identifier, plus the visit and session it
        // uses to find the wall again and rebuild allowed actions. getSession(false) does not
        // create a session, but findWall has just called getSession(), which does, so here it
        // returns that same session.
        TvmWallSubscription sub = new TvmWallSubscription(controller,
            tvmLogic(),
            getVisit(),
            getResourceContext().getHttpRequest().getSession(false),
            wall.getIdentifier());
        // The controller only holds the subscription after addSubscription; its id goes back to
        // the client.
        controller.addSubscription(sub);
        return new CreateSubscriptionResponseAdto(sub.getId());
    }

    @POST
    @Path("addLiveView")
    @PssPermissionRequired(anon=true, value=PssPermission.TVM_WALL_UPDATE)
    @Operation(summary = "Adds a live streaming view to the TVM wall. " +
        "This will be added to the first empty panel or will replace the oldest panel.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Live stream view added to the panel or replaced the oldest panel",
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
    public TvmWallAdto addLiveView(@QueryParam("d") String deviceId) {
        TvmWall wall = findWall();
        TvmWallAllowedActions allowedActions = getAllowedActions(wall);
        // Adding a live view is gated by its own flag, canAddLiveView, separate from the canUpdate
        // used by the panel endpoints.
        if (!allowedActions.canAddLiveView()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // The device is resolved from the d query parameter through DeviceResource's shared lookup
        // before the wall is changed.
        DeviceController device = DeviceResource.getDeviceController(
            this, 
            deviceId);
        getLogic().tvmLogic().addLiveView(wall, null, device);
        // The DTO is built after addLiveView returns, so it shows the wall after the change;
        // reset, resetPanel and updatePanelCount follow the same order.
        return createAdto(wall, allowedActions, getVisit());
    }

    @POST
    @Path("reset")
    @PssPermissionRequired(anon=true, value=PssPermission.TVM_WALL_UPDATE)
    @Operation(summary = "Resets all the panels in a wall back to an empty view.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "All panels have been reset back to an empty view",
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
    public TvmWallAdto reset() {
        TvmWall wall = findWall();
        TvmWallAllowedActions allowedActions = getAllowedActions(wall);
        // Resetting the whole wall is gated by canReset, not canUpdate.
        if (!allowedActions.canReset()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        getLogic().tvmLogic().resetWall(wall);
        return createAdto(wall, allowedActions, getVisit());
    }

    @POST
    @Path("panels/{panelIndex}/reset")
    @PssPermissionRequired(anon=true, value=PssPermission.TVM_WALL_UPDATE)
    @Operation(summary = "Resets the panel at a particular index back to an empty view.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Panel has been reset back to an empty view",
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
    public TvmWallAdto resetPanel(@PathParam("panelIndex") int panelIndex) {
        TvmWall wall = findWall();
        TvmWallAllowedActions allowedActions = getAllowedActions(wall);
        if (!allowedActions.canUpdate()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // Only negative indexes are refused here with 400. No upper bound is checked in this
        // method, so an index past the last panel is passed on to resetWallPanel.
        if (panelIndex < 0) {
            throw badRequest("PanelIndex out of range");
        }
        getLogic().tvmLogic().resetWallPanel(wall, panelIndex);
        return createAdto(wall, allowedActions, getVisit());
    }

    @PUT
    @Path("panels/{panelIndex}/liveView")
    @PssPermissionRequired(anon=true, value=PssPermission.TVM_WALL_UPDATE)
    @Operation(summary = "Switches the panel at a particular index to a new live view channel.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Panel has been switched to another live view",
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
    public void switchStreamControls(@PathParam("panelIndex") int panelIndex, TvmLiveViewAdto liveView) {
        // The method returns void, which JAX-RS answers with 204 No Content, so unlike the other
        // panel endpoints the client gets no wall DTO back.
        TvmWall wall = findWall();
        TvmWallAllowedActions allowedActions = getAllowedActions(wall);
        if (!allowedActions.canUpdate()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // Same range rule as resetPanel: only negative indexes are refused here.
        if (panelIndex < 0) {
            throw badRequest("PanelIndex out of range");
        }
        getLogic().tvmLogic().updateLiveView(wall, panelIndex, liveView);
    }

    @POST
    @Path("updatePanelCount")
    @PssPermissionRequired(anon=true, value=PssPermission.TVM_WALL_UPDATE)
    @Operation(summary = "Updates the number of panels that can be displayed on the wall. ",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Number of panels on the wall have been updated.",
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
    public TvmWallAdto updatePanelCount(@QueryParam("count") int count) {
        TvmWall wall = findWall();
        TvmWallAllowedActions allowedActions = getAllowedActions(wall);
        if (!allowedActions.canUpdate()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // Accepts 1 through 25 inclusive: 1 and 25 pass, while 0 or 26 get 400 Bad Request. A
        // missing count parameter becomes 0 for the int and is refused too.
        if (count < 1 || count > 25) {
            throw badRequest("PanelCount out of range");
        }
        getLogic().tvmLogic().updateWallPanelCount(wall, count);
        return createAdto(wall, allowedActions, getVisit());
    }

    /**
     * Static so that TvmWallsResource.createSessionWall can build the same DTO. The lambda gives
     * each panel its own TvmPanelAllowedActions from the same visit, while the wall-level actions
     * come from the caller.
     */
    public static TvmWallAdto createAdto(TvmWall wall,
        TvmWallAllowedActions allowedActions,
        UserPermissionProvider visit) {
        return new TvmWallAdto(
            wall, 
            allowedActions,
            p -> new TvmPanelAllowedActions(p, visit));
    }

    /**
     * Looks the wall up by identifier together with the HTTP session; getSession() creates a
     * session when the request has none. A null result becomes a PssWebApplicationException with
     * errorWallIsUnavailable, so callers can use the wall without a null check.
     */
    private TvmWall findWall() {
        TvmWall w = getLogic().tvmLogic().findWall(identifier, getResourceContext().getHttpRequest().getSession());
        if (w == null) {
            throw new PssWebApplicationException("errorWallIsUnavailable");
        }
        return w;
    }

    private TvmLogic tvmLogic() {
        return getLogic().tvmLogic();
    }

    /**
     * Built fresh for each request from the wall and the current visit; nothing is cached between
     * calls.
     */
    private TvmWallAllowedActions getAllowedActions(TvmWall wall) {
        return new TvmWallAllowedActions(wall, getVisit());
    }
}
