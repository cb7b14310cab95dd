/*
 * Serves the devices collection endpoints: device listing and live subscriptions, name and
 * location lookups, operator choices for assignment, bulk assign and vehicle option lookups,
 * distinct firmware versions, and configuration QR codes. Listing and subscribing follow the same
 * path: operator names are resolved, then permissions are turned into bitmask visibilities for
 * devices and vehicles through the static helpers, and only when some visibility remains are the
 * other request filters cleaned and copied into a DeviceStatusFilter. getDevices runs that filter
 * through the device logic and converts the results with createDeviceJson. subscribe hands the
 * filter to a DeviceSubscription registered on a feed controller. PermittedDeviceVisibility holds
 * the assigned and unassigned masks while they are built up and narrowed.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.M500EConfigGenerationException;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.DeviceStatus.SimpleWebStatus;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.DeviceStatusFilter.ChargeStatusFilter;
import com.albenex.pss.manager.model.DeviceStatusFilter.DeviceFilterGroup;
import com.albenex.pss.manager.model.DeviceStatusFilter.DeviceType;
import com.albenex.pss.manager.model.DeviceStatusFilter.SimStatusFilter;
import com.albenex.pss.manager.model.DeviceVisibility;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.DeviceResource.DeviceSubscriptionAdto;
import com.albenex.pss.manager.webserver.api.dto.AssignDeviceOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceConfigQRCodeResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceFirmwareVersionAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceNameAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleConfigurationAdto;
import com.albenex.pss.manager.webserver.api.feed.DeviceSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

/**
 * Spring-managed controller mounted at the devices path; single-device and bootstrap sub-resources
 * are created per request by the locator methods below, which pass on this resource's context.
 */
@Controller
@PssPermissionRequired({PssPermission.RECORDER_VIEW_ALL_ASSIGNED, PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_VIEW_SUPERVISED, PssPermission.RECORDER_VIEW_UNASSIGNED, PssPermission.VEHICLE_VIEW})
@Path("devices")
@IncludeInOpenApi
@Tag(name = "Devices")
@SecurityRequirements({ @SecurityRequirement(name = "Api-Key-Basic"), @SecurityRequirement(name = "Api-Key-Digest")})
public class DevicesResource extends PssRootResource {

    // Sub-resource locator: it has no HTTP method annotation, so JAX-RS hands the rest of the path
    // to the returned DeviceResource, which receives the path segment as the device's long id.
    @Path("d/{deviceId}")
    public DeviceResource getDevice(@PathParam("deviceId") String deviceLongId) {
        return new DeviceResource(getResourceContext(), deviceLongId);
    }

    // Returns one name entry for each device visible to the current silo, in the order the device
    // logic returns them.
    @GET
    @Path("names")
    @PssPermissionRequired
    @Hidden
    public List<DeviceNameAdto> getDeviceNames() {
        return getLogic().deviceLogic().getDevicesVisibleToSilo(getCurrentSilo()).stream()
                .map(DeviceNameAdto::new)
                .collect(Collectors.toList());
    }

    @GET
    @Path("locations")
    @PssPermissionRequired
    @Hidden
    public List<DeviceLocationAdto> getDeviceLocations() {
        // The client bundle is fetched once and shared by the lambda, so every device's most
        // recent location is localized with the same request bundle.
        UiBundle.Accessor uiResources = getClientBundle();
        return getLogic().deviceLogic().getDevicesVisibleToSilo(getCurrentSilo()).stream()
                .map(dc -> new DeviceLocationAdto(dc.getMostRecentKnownLocation(uiResources)))
                .collect(Collectors.toList());
    }

    // Builds the list of users a recorder may be assigned to, based on which assign permissions
    // the caller holds.
    @GET
    @Path("assignableOperators")
    @PssPermissionRequired({PssPermission.RECORDER_ASSIGN_ALL, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED})
    @Hidden
    public List<UserNameAdto> getOperatorNames() {
        // Stays empty when the caller lacks RECORDER_ASSIGN_ALL and has no logged-in user, or
        // holds neither of the narrower grants that apply.
        ArrayList<UserNameAdto> result = new ArrayList<>();
        Silo silo = getCurrentSilo();
        // RECORDER_ASSIGN_ALL takes precedence: the other branches are skipped, and the null owner
        // argument returns every user in the silo with RECORDER_OPERATE.
        if (hasPermission(PssPermission.RECORDER_ASSIGN_ALL)) {
            // can assign to any users with recorder operate permission
            result.addAll(getLogic().userAndGroupLogic().getUsersOrGroupsWithPermissions(PssUserOrGroup.PssUserType.USER, false, silo, null, PssPermission.RECORDER_OPERATE));
        } else if (getLoggedInPssUser() != null) {
            // can only assign to self
            if (hasPermission(PssPermission.RECORDER_ASSIGN_OWN) && hasPermission(PssPermission.RECORDER_OPERATE)) {
                // The caller is offered as an assignee only if they also hold RECORDER_OPERATE
                // themselves, matching the permission required of the other candidates.
                result.add(UserNameAdto.convert(getLoggedInPssUser()));
            }
            // can assign to supervised users with recorder operate permission
            if (hasPermission(PssPermission.RECORDER_ASSIGN_SUPERVISED) && getLoggedInPssUser() != null) {
                // The logged-in user's id is passed where the ASSIGN_ALL branch passes null, so
                // candidates are limited relative to that user; the self entry above may be added
                // in the same call.
                result.addAll(getLogic().userAndGroupLogic().getUsersOrGroupsWithPermissions(PssUserOrGroup.PssUserType.USER, false, silo, getLoggedInPssUser().getId(), PssPermission.RECORDER_OPERATE));
            }
        }
        return result;
    }
    
    // Lists devices and/or vehicles matching the query filters, limited to what the caller may
    // see; it returns an empty list without querying when permissions leave nothing visible.
    @GET
    @Operation(summary = "Lists all known devices in the system, filtered by user permissions and optionally by query parameters.", responses = {
        @ApiResponse(responseCode = "200", description = "Fetched the list of devices.", content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(implementation = DeviceAdto.class)))),
        @ApiResponse(responseCode = "400", description = "Invalid request"),
        @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
        @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
        @ApiResponse(responseCode = "408", description = "Devices fetch took longer than max allowed time.")
    })
    public List<DeviceAdto> getDevices(
            @QueryParam("name") @Parameter(description = "Only include devices which have an id, serial number or name matching this value.") String name,
            @QueryParam("operator") @Parameter(description = "Only include devices which are assigned to this operator. Can be specified multiple times to match against a list of operators.") List<String> operatorNames,
            @QueryParam("showForgotten") @Parameter(description = "Include devices that have been forgotten.") boolean showForgotten,
            @QueryParam("owned") @Parameter(description = "Include only devices assigned to the user of this request.") boolean owned,
            @QueryParam("supervised") @Parameter(description = "Include only devices assign to a user that the user of this request supervises.") boolean supervised,
            @QueryParam("includeAssigned") @Parameter(description = "Include devices that have already been assigned.") @DefaultValue("true") boolean includeAssigned,
            @QueryParam("includeUnassigned") @Parameter(description = "Include devices that are unassigned.") @DefaultValue("true") boolean includeUnassigned,
            @QueryParam("docked") @Parameter(description = "Only include devices that are docked/undocked. Do not provide a value if you want to include both.") Boolean docked,
            @QueryParam("dockControllerId") @Parameter(description = "Only include devices that have dock controller ID.") String dockControllerId,
            @QueryParam("streamAvailable") @Parameter(description = "Include only devices that have a stream available.") Boolean streamAvailable,
            @QueryParam("escalated") @Parameter(description = "Include only devices that are escalated.") Boolean escalated,
            @QueryParam("assignable") @Parameter(description = "Only include devices that are assignable/unassignable. Do not provide a value if you want to include both.") Boolean assignable,
            @QueryParam("silo") @Parameter(hidden = true) Long silo,
            @QueryParam("status") @Parameter(description = "Include only devices that contain this list of statuses.") List<SimpleWebStatus> statuses,
            @QueryParam("customStatus") @Parameter(description = "Only include devices that contain this custom status message.") String customStatus,
            @QueryParam("showRemote") @DefaultValue("true") @Parameter(description = "Include devices that are associated with a known site.") Boolean showRemote,
            @QueryParam("charge") @Parameter(description = "Only include devices with this charge status.") ChargeStatusFilter charge,
            @QueryParam("simStatus") @Parameter(description = "Only include devices with this SIM status.") SimStatusFilter simStatus,
            @QueryParam("tvmOnly") @Parameter(description = "Only include devices associated with TVM.") boolean tvmOnly,
            @QueryParam("searchAs") @Parameter(description = "Impersonate the search as if you were this user.") String searchAs,
            @QueryParam("includeAnonLink") @Parameter(description = "Include an anonymous video live stream URL with the device results.") boolean includeAnonLink,
            @QueryParam("type") @DefaultValue("BW") @Parameter(description = "Type of device to return.") DeviceType type,
            @QueryParam("detailed") @DefaultValue("false") @Parameter(description = "If true, all details will be provided otherwise only a subset of the details will be provided.") boolean detailed,
            @QueryParam("location") @Parameter(description = "Device current location. This can be the connected Dock Controller name, a WiFI SSID, a basestation name, or USB.") String location,
            @QueryParam("deviceProfileId") @Parameter(description = "(Vehicles only) - only include devices with this Assigned Device Profile.") Long deviceProfileId,
            @QueryParam("deviceGroup") @Parameter(description = "Only return devices within this group") DeviceFilterGroup deviceGroup,
            @QueryParam("maximumResults") @Parameter(description = "Only return up to this many results.") Integer maximumResults,
            @QueryParam("unverifiedOnly") @Parameter(description = "Only return devices that are unverified.") boolean unverifiedOnly
            ) {
        // Operators are resolved before visibility is worked out, so any error this raises happens
        // even for a caller who would see no devices.
        List<PssUserOrGroup> operators = sanitizeUsersFromNames(operatorNames, "errorOperatorIsGroup");

        // The filter is built for the requested type, which defaults to BW; a name that normalizes
        // to empty becomes null, meaning no name filter.
        final DeviceStatusFilter filter = new DeviceStatusFilter(getClientBundle(), type);
        filter.name = sanitizeDeviceName(name);
        filter.setOperators(operators);
        // The type decides which of the two visibilities is computed; the other keeps the value
        // set by the filter's constructor.
        final boolean includeDevices = type.includeDevices();
        final boolean includeVehicles = type.includeVehicles();

        // Passed to the visibility helpers as the impersonated provider; those helpers still take
        // the assigned and unassigned bits from the real visit.
        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(searchAs);
        // The anon-link permission is checked against the visit, even when searchAs is given.
        // The subscribe endpoint checks it the same way.
        if (includeAnonLink && !hasPermission(PssPermission.VIEW_ANON_LINKS)) {
            throw forbidden("No permission to retrieve anon links");
        }

        // Remote devices can be excluded only on a central manager. For example, showRemote=false
        // on a central manager gives false, while on any other install it gives true; either way
        // RECORDER_VIEW_REMOTE or VEHICLE_VIEW_REMOTE is still required later.
        final boolean canShowRemote = showRemote || !getLogic().getSettings().isCentralManager();

        if (includeDevices) {
            filter.deviceVisibility = getPermittedDeviceVisibility(getVisit(), provider, owned, supervised, includeAssigned, includeUnassigned, showForgotten, canShowRemote);
        }

        if (includeVehicles) {
            filter.vehicleVisibility = getPermittedVehicleVisibility(getVisit(), provider, owned, supervised, showForgotten, canShowRemote);
        }

        // The early return also skips the dock controller lookup, so an unknown dockControllerId
        // gives an empty list here rather than a 400.
        if (filter.deviceVisibility.isEmpty() && filter.vehicleVisibility.isEmpty()) {
            return new ArrayList<>();
        } else {
            filter.docked = docked;
            // Resolves the id to a controller object; an unknown id ends the request with a 400.
            filter.dockController = sanitizeDockController(dockControllerId);
            filter.assignable = assignable;
            filter.streamAvailable = streamAvailable;
            filter.escalated = escalated;
            // The hidden silo id is mapped to a silo by the base resource before it goes into the
            // filter.
            filter.silo = getFilterSiloFromId(silo);
            filter.status = sanitizeStatuses(statuses);
            filter.customStatus = sanitizeCustomStatus(customStatus);
            filter.tvmOnly = tvmOnly;
            filter.charge = charge;
            filter.simStatus = simStatus;
            filter.includeAnonLink = includeAnonLink;
            filter.location = sanitizeLocation(location);
            filter.deviceProfileId = deviceProfileId;
            filter.deviceGroup = deviceGroup;
            filter.unverifiedOnly = unverifiedOnly;

            // maximumResults may be null and is passed through unchanged for the device logic to
            // handle.
            List<DeviceController> deviceControllers = deviceLogic().findDevices(filter, maximumResults);

            // Allowed actions and DTO details are built against the real visit, not the searchAs
            // provider.
            return createDeviceJson(getLogic(), deviceControllers, detailed, getVisit(), getClientBundle(), includeAnonLink);
        }
    }

    // Normalizes with DeviceStatusFilter.forMatching and turns an empty result into null, so blank
    // input applies no name filter.
    private String sanitizeDeviceName(String name) {
        return StringUtil.defaultIfEmpty(DeviceStatusFilter.forMatching(name), null);
    }

    // Returns assignment options for a batch of devices, taken from the first device in the list.
    @POST
    @Path("assignOptions")
    @PssPermissionRequired({ PssPermission.RECORDER_ASSIGN_ALL, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED })
    @Hidden
    public AssignDeviceOptionsAdto getBulkAssignOptions(List<DeviceAdto> data) {
        if (data == null || data.isEmpty()) {
            throw noData();
        }

        // Only the first entry's id is used to fetch the options; the other entries add only the
        // device family comparison.
        DeviceAdto first = data.get(0);
        AssignDeviceOptionsAdto options = new DeviceResource(getResourceContext(), first.id).getAssignOptions();

        // allMatch also checks the first entry against itself, so a one-item list always keeps its
        // profiles. For example, two devices of the same family keep the first device's profiles,
        // while a mixed list clears them because they cannot apply to every device.
        boolean useDefault = !data.stream().allMatch(d -> d.deviceType.getDeviceFamily() == first.deviceType.getDeviceFamily());

        if (useDefault) {
            options.defaultDeviceProfile = null;
            options.deviceProfiles = null;
        }

        return options;
    }

    // Vehicle counterpart of getBulkAssignOptions: the first device's vehicle configuration is
    // returned, and its profile fields are cleared when the batch spans more than one device
    // family.
    @POST
    @Path("vehicle-configuration")
    @PssPermissionRequired({PssPermission.VEHICLE_EDIT})
    @Hidden
    public VehicleConfigurationAdto getBulkVehicleConfig(List<DeviceAdto> data) {
        if (data == null || data.isEmpty()) {
            throw noData();
        }

        DeviceAdto first = data.get(0);
        VehicleConfigurationAdto options = new DeviceResource(getResourceContext(), first.id).getVehicleConfiguration();

        boolean useDefault = !data.stream().allMatch(d -> d.deviceType.getDeviceFamily() == first.deviceType.getDeviceFamily());

        if (useDefault) {
            options.defaultDeviceProfile = null;
            options.deviceProfiles = null;
        }

        return options;
    }

    // Lowercases and then trims, turning a blank value into null (no filter). For example, "  Busy
    // " becomes "busy" and "   " becomes null.
    private String sanitizeCustomStatus(String customStatus) {
        return customStatus = customStatus != null ? StringUtil.trimToNull(customStatus.toLowerCase()) : customStatus;
    }

    // An empty list is turned into null so it means no status filter rather than matching no
    // devices.
    private Collection<SimpleWebStatus> sanitizeStatuses(List<SimpleWebStatus> status) {
        return status == null || status.isEmpty() ? null : status;
    }

    // Empty or null ids mean no dock controller filter; any other id must name a known dock
    // controller, otherwise the request fails with a 400 that includes the id.
    private DockControllerController sanitizeDockController(String dcDid) {
        if (StringUtil.isEmpty(dcDid)) {
            return null;
        }
        
        DockControllerController dcc = getLogic().dockControllerLogic().findDockController(dcDid);

        if (dcc == null) {
            throw badRequest("No such dock controller " + dcDid);
        }
        
        return dcc;
    }

    // Public and static so other resources can share it; null or whitespace-only input gives null,
    // meaning no location filter.
    public static String sanitizeLocation(String location) {
        return StringUtil.trimToNull(location);
    }

    // Request body for subscribe, carrying the getDevices query parameters as fields. The field
    // initializers repeat the query defaults: includeAssigned, includeUnassigned and showRemote
    // start true and type starts at BW. It adds frozen and has no maximumResults or
    // deviceProfileId; subscribe also reads feedId and includeAnonLink, which are not declared
    // here.
    public static class DevicesSubscriptionAdto extends DeviceSubscriptionAdto {
        @Schema(description = "Only include devices which have an id, serial number or name matching this value.") public String name;
        @Schema(description = "Only include devices which are assigned to this operator. Can be specified multiple times to match against a list of operators.") public List<String> operatorNames;
        @Schema(description = "Include devices that have been forgotten.") public boolean showForgotten;
        @Schema(description = "Include only devices assigned to the user of this request.") public boolean owned;
        @Schema(description = "Include only devices assign to a user that the user of this request supervises.") public boolean supervised;
        @Schema(description = "Include devices that have already been assigned.", defaultValue = "true") public boolean includeAssigned = true;
        @Schema(description = "Include devices that are unassigned.", defaultValue = "true")public boolean includeUnassigned = true;
        @Schema(description = "Only include devices that are assignable/unassignable. Do not provide a value if you want to include both.") public Boolean assignable;
        @Schema(description = "Only include devices that are docked/undocked. Do not provide a value if you want to include both.") public Boolean docked;
        /**
         * Passed unchanged to the DeviceSubscription, which decides how it limits later results.
         */
        @Schema(description = "Do not include new devices in the subscription result after we have received the first result.") public boolean frozen;
        @Schema(description = "ID") public String dockControllerId;
        @Schema(description = "Include only devices that have a stream available.") public Boolean streamAvailable;
        @Schema(description = "Include only devices that are escalated.") public Boolean escalated;
        @Hidden public Long silo;
        @Schema(description = "Include only devices that contain this list of statuses.") public List<SimpleWebStatus> statuses;
        @Schema(description = "Only include devices that contain this custom status message.") public String customStatus;
        @Schema(description = "Include devices that are associated with a known site.") public boolean showRemote = true;
        @Schema(description = "Only include devices associated with TVM.") public boolean tvmOnly;
        @Schema(description = "Impersonate the search as if you were this user.") public String searchAs;
        @Schema(description = "Only include devices with this charge status.") public ChargeStatusFilter charge;
        @Schema(description = "Only include devices with this sim status.") public SimStatusFilter simStatus;
        @Schema(description = "Type of device to return.") public DeviceType type = DeviceType.BW;
        @Schema(description = "If true, all details will be provided otherwise only a subset of the details will be provided.", defaultValue = "false") public boolean detailed;
        @Schema(description = "Device current location. This can be the connected Dock Controller name, a WiFI SSID, a basestation name, or USB.") public String location;
        @Schema(description = "Device group, such as VB or M500") public DeviceFilterGroup deviceGroup;
        @Schema(description = "Only include devices which are unverified") public boolean unverifiedOnly;
    }

    // Registers a live device subscription on a feed and returns its id. Unlike getDevices it has
    // no early return: when nothing is visible, a subscription is still created with a filter that
    // keeps only its visibility and defaults.
    @POST
    @Path("subscribe")
    @PssPermissionRequired({PssPermission.RECORDER_VIEW_ALL_ASSIGNED, PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_VIEW_SUPERVISED, PssPermission.RECORDER_VIEW_UNASSIGNED,
                            PssPermission.RECORDER_VIEW_ON_DASHBOARD_OWN, PssPermission.RECORDER_VIEW_ON_DASHBOARD_SUPERVISED, PssPermission.VEHICLE_VIEW})
    @Operation(summary = "Creates a subscription request to return a list of devices and all their updates via a websocket feed. "
            + "The devices will be filtered based on the provided.", responses = {
        @ApiResponse(responseCode = "200", description = "Subscription request created.", content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(implementation = CreateSubscriptionResponseAdto.class)))),
        @ApiResponse(responseCode = "400", description = "Invalid request"),
        @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
        @ApiResponse(responseCode = "403", description = "Expired or invalid token")
    })
    public CreateSubscriptionResponseAdto subscribe(DevicesSubscriptionAdto data) {
        // The anon-link permission is checked against the visit before the feed or any filter is
        // looked at.
        if (data == null) {
            throw noData();
        }

        if (data.includeAnonLink && !hasPermission(PssPermission.VIEW_ANON_LINKS)) {
            throw forbidden("No permission to retrieve anon links");
        }

        // An explicit null in the JSON overrides the field initializer, so BW is set again here
        // before the type is read.
        if (data.type == null) {
            data.type = DeviceType.BW;
        }

        boolean includeDevices = data.type.includeDevices();
        boolean includeVehicles = data.type.includeVehicles();

        // The feed is looked up from the body's feedId before any filtering, so the subscription
        // has a controller to register on.
        FeedController controller = getFeedController(data.feedId);
        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(data.searchAs);

        // Operators are resolved even if the visibility check below leaves the filter unused.
        List<PssUserOrGroup> operators = sanitizeUsersFromNames(data.operatorNames, "errorOperatorIsGroup");

        DeviceStatusFilter filter = new DeviceStatusFilter(getClientBundle(), data.type);
        final boolean wantRemote = data.showRemote || !getLogic().getSettings().isCentralManager();

        if (includeDevices) {
            filter.deviceVisibility = getPermittedDeviceVisibility(getVisit(), provider, data.owned, data.supervised, data.includeAssigned, data.includeUnassigned, data.showForgotten, wantRemote);
        }

        if (includeVehicles) {
            filter.vehicleVisibility = getPermittedVehicleVisibility(getVisit(), provider, data.owned, data.supervised, data.showForgotten, wantRemote);
        }

        // The name, operators and other filters are applied only when something is visible; in
        // that case an unknown dockControllerId still fails with a 400.
        if (!filter.deviceVisibility.isEmpty() || !filter.vehicleVisibility.isEmpty()) {
            filter.name = sanitizeDeviceName(data.name);
            filter.setOperators(operators);
            filter.docked = data.docked;
            filter.dockController = sanitizeDockController(data.dockControllerId);
            filter.streamAvailable = data.streamAvailable;
            filter.escalated = data.escalated;
            filter.assignable = data.assignable;
            filter.silo = getFilterSiloFromId(data.silo);
            filter.status = sanitizeStatuses(data.statuses);
            filter.customStatus = sanitizeCustomStatus(data.customStatus);
            filter.tvmOnly = data.tvmOnly;
            filter.charge = data.charge;
            filter.simStatus = data.simStatus;
            filter.includeAnonLink = data.includeAnonLink;
            filter.location = sanitizeLocation(data.location);
            filter.deviceGroup = data.deviceGroup;
            filter.unverifiedOnly = data.unverifiedOnly;
        }

        // The subscription is scoped to the current silo, while filter.silo comes from the
        // optional hidden silo id in the body.
        DeviceSubscription subscription = new DeviceSubscription(controller, data.detailed, filter, getCurrentSilo(), data.frozen, getVisit(), getLogic(), getClientBundle(), false);

        // Registration happens before the id is returned, so the client can use the id on the
        // websocket feed immediately.
        controller.addSubscription(subscription);

        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // Builds device visibility as two bitmasks. Assigned and unassigned bits always come from the
    // visit's permissions, while the forgotten and remote flags and the anchoring user come from
    // the impersonated provider, or the visit when none is given. For example, a visit with
    // RECORDER_VIEW_OWN and RECORDER_VIEW_SUPERVISED and includeAssigned gets assigned = 1 | 8 =
    // 0x09; adding ownedOnly narrows this to 1 and clears unassigned.
    public static DeviceVisibility getPermittedDeviceVisibility(final UserPermissionProvider visit,
                                                                UserPermissionProvider impersonating,
                                                                boolean ownedOnly,
                                                                final boolean supervisedOnly,
                                                                final boolean includeAssigned,
                                                                final boolean includeUnassigned,
                                                                final boolean wantForgotten,
                                                                final boolean wantRemote) {

        // Starts at zero in both masks, meaning nothing is visible until a permission adds bits.
        PermittedDeviceVisibility permittedDeviceVisibility = new PermittedDeviceVisibility();

        // visibility bit masks: 0x1f = all, 1 = owned, 8 = supervised
        if (includeAssigned) {
            // ALL_ASSIGNED sets every bit, so the narrower grants below add nothing more when it
            // is present.
            if (PssPermissions.has(visit, PssPermission.RECORDER_VIEW_ALL_ASSIGNED)) {
                permittedDeviceVisibility.assigned |= 0x1f;
            }

            if (PssPermissions.has(visit, PssPermission.RECORDER_VIEW_OWN) || PssPermissions.has(visit, PssPermission.RECORDER_VIEW_ON_DASHBOARD_OWN)) {
                permittedDeviceVisibility.assigned |= 1;
            }

            if (PssPermissions.has(visit, PssPermission.RECORDER_VIEW_SUPERVISED) || PssPermissions.has(visit, PssPermission.RECORDER_VIEW_ON_DASHBOARD_SUPERVISED)) {
                permittedDeviceVisibility.assigned |= 8;
            }
        }

        // Unassigned visibility is all or nothing: 0x1f when it is requested and permitted,
        // otherwise 0.
        if (includeUnassigned && PssPermissions.has(visit, PssPermission.RECORDER_VIEW_UNASSIGNED)) {
            permittedDeviceVisibility.unassigned |= 0x1f;
        }

        // Narrowing comes after both masks are filled, so owned or supervised can only remove bits
        // the permissions granted; it never adds bits.
        permittedDeviceVisibility.updateWithUserFilter(ownedOnly, supervisedOnly);

        // A null impersonation falls back to the visit, so the forgotten and remote checks and the
        // anchoring user then use the caller's own permissions.
        if (impersonating == null) {
            impersonating = visit;
        }

        // Forgotten devices need both the request flag and the permission; either one alone leaves
        // them hidden.
        final boolean showForgotten = wantForgotten && PssPermissions.has(impersonating, PssPermission.RECORDER_VIEW_FORGOTTEN);
        final boolean showRemote = wantRemote && PssPermissions.has(impersonating, PssPermission.RECORDER_VIEW_REMOTE);

        // The owned and supervised bits are relative to the impersonated provider's logged-in
        // user.
        return new DeviceVisibility(impersonating.getLoggedInUser(), permittedDeviceVisibility.assigned, permittedDeviceVisibility.unassigned,
                            false, showForgotten, showRemote);
    }

    // Vehicle counterpart of getPermittedDeviceVisibility: VEHICLE_VIEW alone grants every
    // assigned and unassigned bit, and there is no includeAssigned or includeUnassigned choice.
    // For example, VEHICLE_VIEW with supervisedOnly gives assigned = 0x1f & 8 = 8 and unassigned =
    // 0.
    public static DeviceVisibility getPermittedVehicleVisibility(final UserPermissionProvider visit,
                                                                 UserPermissionProvider impersonating,
                                                                 final boolean ownedOnly,
                                                                 final boolean supervisedOnly,
                                                                 final boolean wantForgotten,
                                                                 final boolean wantRemote) {

        PermittedDeviceVisibility permittedVehicleVisibility = new PermittedDeviceVisibility();

        // Without VEHICLE_VIEW both masks stay 0, and owned or supervised narrowing cannot add
        // bits back.
        if (PssPermissions.has(visit, PssPermission.VEHICLE_VIEW)) {
            permittedVehicleVisibility.assigned |= 0x1f;
            permittedVehicleVisibility.unassigned |= 0x1f;
        }

        permittedVehicleVisibility.updateWithUserFilter(ownedOnly, supervisedOnly);

        if (impersonating == null) {
            impersonating = visit;
        }

        // Forgotten and remote vehicles use their own vehicle permissions, checked on the
        // impersonated provider as for devices.
        final boolean showForgotten = wantForgotten && PssPermissions.has(impersonating, PssPermission.VEHICLE_VIEW_FORGOTTEN);
        final boolean showRemote = wantRemote && PssPermissions.has(impersonating, PssPermission.VEHICLE_VIEW_REMOTE);

        return new DeviceVisibility(impersonating.getLoggedInUser(), permittedVehicleVisibility.assigned, permittedVehicleVisibility.unassigned,
                false, showForgotten, showRemote);
    }

    // Mutable accumulator for the assigned and unassigned masks, used within a single visibility
    // calculation.
    private static class PermittedDeviceVisibility {

        int assigned = 0;
        int unassigned = 0;

        /**
         * Does nothing unless owned or supervised is set. Otherwise it ANDs the assigned mask with
         * the chosen bits (owned 1, supervised 8) and drops all unassigned visibility. For
         * example, assigned 0x1f with both flags becomes 0x09, while assigned 1 (own only) with
         * supervised alone becomes 1 & 8 = 0.
         */
        private void updateWithUserFilter(boolean owned, boolean supervised) {
            if (owned || supervised) {
                int filter = 0;

                if (owned) {
                    filter |= 1;
                }

                if (supervised) {
                    filter |= 8;
                }

                this.assigned &= filter;
                this.unassigned = 0;
            }
        }
    }

    // Converts controllers to DTOs in input order, computing allowed actions for each device
    // against the visit. A stream URL is fetched only when anon links were asked for, and DTO
    // creation is told whether the visit has no silo.
    public static List<DeviceAdto> createDeviceJson(Logic logic, List<DeviceController> deviceControllers, final boolean detailed, final PssVisit visit, final UiBundle.Accessor uiResources, final boolean includeAnonLink) {
        // Sized to the input, since exactly one DTO is added per controller.
        List<DeviceAdto> result = new ArrayList<>(deviceControllers.size());

        for (DeviceController controller: deviceControllers) {
            DeviceAllowedActions allowedActions = new DeviceAllowedActions(controller, visit);
            String anonLink = includeAnonLink ? logic.streamingLogic().getStreamUrl(controller) : null;
            result.add(DeviceAdto.create(controller, detailed, visit.getSilo() == null, uiResources, allowedActions.asString(), anonLink));
        }

        return result;
    }

    // Locator for the bootstrap sub-resource; it is created per request from this resource's
    // context.
    @Path("bootstrap")
    @Hidden
    public DeviceBootstrapResource getBootstrapResource() {
        return new DeviceBootstrapResource(getResourceContext());
    }

    // Collects the firmware versions of every device from getAllDevices, not only those visible to
    // the silo as in the name and location endpoints. Passing through a set removes duplicates,
    // and Collectors.toSet gives no ordering guarantee, so the list order is unspecified.
    @GET
    @Path("firmwareVersions")
    @Hidden
    public List<DeviceFirmwareVersionAdto> getFirmwareVersions() {
        return getLogic().deviceLogic().getAllDevices()
                .stream()
                .map(d -> d.getDevice().getFirmwareVersion())
                .collect(Collectors.toSet())
                .stream()
                .map(DeviceFirmwareVersionAdto::new)
                .collect(Collectors.toList());
    }

    // Request body for the QR code endpoint, listing the ids of the devices to include.
    public static class DeviceConfigQRCodeRequestAdto {
        @Schema(description="IDs of devices for which to generate the configuration QR code.") public List<String> deviceIds;
    }

    // Generation failures come back in errorCode of a normal response, with qrcode left unset,
    // instead of as an HTTP error. The audit session is passed so the generation can be recorded.
    @Path("/download-config-qr-code")
    @POST
    @PssPermissionRequired({PssPermission.VEHICLE_CONFIG_DOWNLOAD})
    @Operation(summary = "Generates a QR code for the given list of devices.", responses = {
        @ApiResponse(responseCode = "200", description = "QR code created.", content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(implementation = DeviceConfigQRCodeResponseAdto.class)))),
        @ApiResponse(responseCode = "400", description = "Invalid request"),
        @ApiResponse(responseCode = "404", description = "Feature not available")
    })
    public DeviceConfigQRCodeResponseAdto downloadDeviceConfigurationQRCode(DeviceConfigQRCodeRequestAdto request) {
        DeviceConfigQRCodeResponseAdto qrCodeResponse = new DeviceConfigQRCodeResponseAdto();
        try {
            qrCodeResponse.qrcode = getLogic().deviceLogic().generateM500EConfigurationQRCode(request.deviceIds, getAuditSession());
        }
        catch(M500EConfigGenerationException e) {
            qrCodeResponse.errorCode = e.getExceptionReason();
        }
        return qrCodeResponse;
    }
}
