/*
 * Serves the REST collection of users and groups: it lists, counts, creates and renames them,
 * exports them as CSV, returns name lists and new-entry templates, and lets clients subscribe to
 * user-change events. The list and count endpoints map the type specifier through
 * getRequestedUserType and both hand off to getUsersAndGroups. That method builds a UserFilter and
 * narrows it by the caller's view permissions, the silo and the parent group. It then either
 * returns a count or streams a JSON array, with each entry written by userGroupToJson through the
 * shared static Gson. Change notifications go through UsersChangedSubscription, whose pending flag
 * is set by configuration changes and cleared when the feed pulls an event.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.reports.userexportfull.UserExportFullReportHandler;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.IncludeInWadl;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.PssRoleSummaryAdto;
import com.albenex.pss.manager.webserver.api.dto.PssUserOrGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.SiloAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.opencsv.CSVWriter;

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
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.apache.cxf.jaxrs.model.wadl.DocTarget;
import org.hibernate.Hibernate;
import org.springframework.stereotype.Controller;

import static com.albenex.pss.manager.audit.AuditTemplateType.PSS_USER_ANALYTICS_TRACKING_ID_SEARCH;
import static com.albenex.pss.manager.auth.PssPermission.USERS_GROUPS_EXPORT;
import static com.albenex.pss.manager.auth.PssPermission.USER_GROUP_VIEW_ALL;
import static com.albenex.pss.manager.auth.PssPermission.USER_GROUP_VIEW_SUPERVISED;
import static com.albenex.pss.manager.auth.PssPermission.USER_REASSIGN;
import static com.albenex.pss.manager.auth.PssPermission.USER_SEARCH_ANALYTICS_TRACKING_ID;
import static com.albenex.pss.manager.auth.PssPermission.USER_VIEW_ALL;
import static com.albenex.pss.manager.auth.PssPermission.USER_VIEW_SUPERVISED;
import static com.albenex.pss.util.CollectionUtil.list;
import static com.albenex.pss.util.StringUtil.isEmpty;
import static com.albenex.pss.util.StringUtil.isNotEmpty;

/**
 * Root resource for /users; the security requirements only document the API-key schemes in the
 * generated OpenAPI, while the actual checks come from PssPermissionRequired and the explicit
 * hasPermission calls below.
 */
@Path("/users")
@Controller
@Tag(name = "Users")
@IncludeInWadl
@IncludeInOpenApi
@Description(value = "The users resource represents users of the system, and can be used to configure users or to retrieve information about them.",
             title = "Users")
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"), @SecurityRequirement(name = "Api-Key-Digest")})
public class PssUsersResource extends PssRootResource
{

    // Built once and shared by every request; userGroupToJson writes each streamed entry through
    // it, so it must stay usable from several request threads at once.
    private static final Gson gson = MetadataGsonBuilder.createWebApiGson(false);

    // Sub-resource locator: the \d+ pattern means only numeric ids reach it, and the id 0 returns
    // null, so no PssUserResource is created for it.
    @Path("/{userId:\\d+}")
    public PssUserResource getPssUserResource(
            @PathParam("userId")
            long pssUserId
    )
    {
        if (pssUserId != 0)
        {
            return new PssUserResource(getResourceContext(), pssUserId);
        }
        return null;
    }


    // Supplies a blank, unsaved user or group for a create form; nothing is persisted, and roles
    // and allowed actions are computed for the requested type.
    @Path("/template")
    @GET
    @PssPermissionRequired({PssPermission.USER_CREATE, PssPermission.USER_GROUP_CREATE})
    @Hidden
    public PssUserOrGroupAdto getTemplate(
            @QueryParam("type")
            PssUserOrGroup.PssUserType type)
    {
        // Stays null for groups, because default roles are only gathered for users.
        List<PssRoleSummaryAdto> newUserRoles = null;
        // A missing type query parameter is treated as a user template.
        if (type == null)
            type = PssUserOrGroup.PssUserType.USER;
        if (type == PssUserOrGroup.PssUserType.USER)
        {
            // Pre-selects every role flagged to receive new users, so the form starts with the
            // roles that a created user would get by default.
            newUserRoles = getLogic().roleLogic().getPssRoles().stream()
                    .filter(PssRole::isAddNewUsersToThisRole)
                    .map(PssRoleSummaryAdto::new).collect(Collectors.toList());
        }
        // Starts in the ENABLED state, with allowed actions derived from the type alone (no stored
        // entity exists yet) and the caller's current silo.
        var newUserOrGroup = new PssUserOrGroupAdto(type, null, null, null,
                PssUserOrGroup.PssUserState.ENABLED, null, false, newUserRoles, null, true,
                PssUserResource.createTemplateAllowedActions(this, type).asString(), SiloAdto.of(getCurrentSilo()));

        // Analytics enrolment fields are copied only when the feature is licensed, enabled in
        // settings and requires a user agreement; otherwise they stay at the DTO's defaults.
        if (PssOptionalFeature.hasPendoAnalytics())
        {
            var pendoAnalyticsSettings = getLogic().getSettings().getPendoAnalyticsSettings();
            if (pendoAnalyticsSettings.enabled && pendoAnalyticsSettings.userAgreementRequired)
            {
                newUserOrGroup.analyticsEnrolmentState = pendoAnalyticsSettings.userAnalyticsEnrolmentState;
                newUserOrGroup.analyticsUserAgreement = pendoAnalyticsSettings.userAgreement;
            }
        }
        return newUserOrGroup;
    }

    // The annotation admits any of the four view permissions; the permission matching the
    // requested type is checked again inside getUsersAndGroups, where supervised-only callers get
    // a narrowed filter.
    @PssPermissionRequired({
            PssPermission.USER_VIEW_SUPERVISED,
            PssPermission.USER_VIEW_ALL,
            PssPermission.USER_GROUP_VIEW_SUPERVISED,
            PssPermission.USER_GROUP_VIEW_ALL
    })
    @GET
    @Description(value = "Reads all users of the system, optionally filtered by query parameters.")
    @Operation(summary = "Reads all users of the system, optionally filtered by query parameters.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Users and Groups",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    array = @ArraySchema(schema = @Schema(implementation = PssUserOrGroupAdto.class)))),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "408",
                            description = "Users and groups took longer than max allowed time.")
            })
    public Response getPssUsersAndGroups(
            @QueryParam("type")
            @Parameter(description = "Only find the users/groups of this type.  For backwards compatibility, if not specified, only users are found.")
            PssUserTypeSpecifier type,
            @QueryParam("username")
            @Parameter(description = "Only find the user/group with this exact username")
            String username,
            @QueryParam("displayName")
            @Parameter(description = "Only find the user/group with this exact display name")
            String displayName,
            @QueryParam("name")
            @Parameter(description = "Only find the user/group with name or username matching this name glob")
            String nameGlob,
            @QueryParam("role")
            @Parameter(description = "Search for users/group with this role")
            Long roleId,
            @QueryParam("silo")
            @Parameter(description = "Search for users/group in this silo")
            Long siloId,
            @QueryParam("rfidId")
            @Parameter(description = "Only find the user with this exact RFID ID")
            String rfidId,
            @QueryParam("group")
            @Parameter(description = "Only find user/groups which are children of this group")
            String groupname,
            @QueryParam("immediateMembersOnly")
            @Parameter(description = "Only include users/groups which are explicitly listed as members of group")
            boolean immediateMembersOnly,
            @QueryParam("includeDisabled")
            @DefaultValue("true")
            @Parameter(description = "Include users/groups who are disabled")
            boolean includeDisabled,
            @QueryParam("lastId")
            @Parameter(description = "The last user/group Id retrieved")
            Long lastId,
            @QueryParam("limit")
            @Parameter(description = "Number of records to retrieve")
            Integer limit,
            @QueryParam("view")
            @Parameter(description = "The 'view' or partial representation to return for each user/group")
            PssResource.ResourceView view,
            @QueryParam("includeWifiPassword")
            @Parameter(description = "Include the clear password text for the user wifi networks")
            @DefaultValue("false")
            boolean includeWifiPassword,
            @QueryParam("searchAs")
            @Parameter(description = "Search as a specific user.")
            String searchAs,
            @QueryParam("email")
            @Parameter(description = "Only find the user/group matching this email address glob")
            String email,
            @QueryParam("authenticationId")
            @Parameter(description = "Only find the user matching this authentication id glob")
            String authenticationId,
            @QueryParam("authenticationIdExact")
            @Parameter(description = "Only find the user matching this exact authentication id")
            String authenticationIdExact,
            @QueryParam("analyticsTrackingId")
            @Parameter(description = "User analytics tracking UUID")
            String analyticsTrackingId
    )
    {
        // An omitted type falls back to USER, while ALL maps to a null type; a null type is
        // checked against the group view permissions in getUsersAndGroups, because only USER takes
        // the user branch there.
        return getUsersAndGroups(getRequestedUserType(type, PssUserOrGroup.PssUserType.USER),
                username, displayName, nameGlob, roleId, siloId, rfidId, groupname, immediateMembersOnly,
                includeDisabled, lastId, limit, view, includeWifiPassword, searchAs, email, authenticationId,
                authenticationIdExact, analyticsTrackingId, false);
    }

    // Count variant of the listing; it accepts only the silo, group, role and disabled filters,
    // and the response body is the bare number.
    @PssPermissionRequired({
            PssPermission.USER_VIEW_SUPERVISED,
            PssPermission.USER_VIEW_ALL,
            PssPermission.USER_GROUP_VIEW_SUPERVISED,
            PssPermission.USER_GROUP_VIEW_ALL
    })
    @GET
    @Path("count")
    @Description(value = "Counts users/groups, optionally filtered by query parameters.")
    @Operation(summary = "Counts users/groups, optionally filtered by query parameters.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Users and Groups",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    array = @ArraySchema(schema = @Schema(implementation = PssUserOrGroupAdto.class)))),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "408",
                            description = "Users and groups took longer than max allowed time.")
            })
    public Response getUsersAndGroupsCount(
            @QueryParam("type")
            @Parameter(description = "Only find the users/groups of this type")
            PssUserTypeSpecifier type,
            @QueryParam("silo")
            @Parameter(description = "Search for users/group in this silo")
            Long siloId,
            @QueryParam("group")
            @Parameter(description = "Only find user/groups which are children of this group")
            String groupname,
            @QueryParam("role")
            @Parameter(description = "Search for users/group with this role")
            Long roleId,
            @QueryParam("immediateMembersOnly")
            @Parameter(description = "Only include users/groups which are explicitly listed as members of group")
            boolean immediateMembersOnly,
            @QueryParam("includeDisabled")
            @DefaultValue("true")
            @Parameter(description = "Include users/groups who are disabled")
            boolean includeDisabled
    )
    {
        // Unlike the listing, an omitted type has no default, so it becomes a null type;
        // count=true also makes getUsersAndGroups skip the per-type permission block and searchAs
        // handling.
        return getUsersAndGroups(getRequestedUserType(type, null), null, null, null,
                roleId, siloId, null, groupname, immediateMembersOnly, includeDisabled, null, null, null, false, null, null, null, null,
                null, true);
    }

    // Writes one entry straight to the open JSON writer, so a large result set is never held as a
    // list; allowed actions come from the per-request cache rather than being recomputed per
    // entity.
    private void userGroupToJson(PssResource.ResourceView view, boolean includeWifiPassword,
                                 PssUserAllowedActionsCache allowedActionsCache, JsonWriter writer, PssUserOrGroup ug)
    {
        var allowedActions = allowedActionsCache.getAllowedActions(ug);
        var ugDto = PssUserOrGroupAdto.of(ug, ug.getStats(), false, view, allowedActions, includeWifiPassword);
        gson.toJson(ugDto, PssUserOrGroupAdto.class, writer);
    }

    // Shared engine for listing and counting: all filters go into one UserFilter, and the count
    // flag decides both whether caller-specific narrowing runs and what the response body is.
    private Response getUsersAndGroups(PssUserOrGroup.PssUserType type,
                                       String username, String displayName, String nameGlob, Long roleId, Long siloId, String rfidId,
                                       String groupname, boolean immediateMembersOnly, boolean includeDisabled,
                                       Long lastId, Integer limit, PssResource.ResourceView view, boolean includeWifiPassword,
                                       String searchAs, String email, String authenticationId, String authenticationIdExact,
                                       String analyticsTrackingId, boolean count)
    {
        var filter = new PssUserOrGroupDao.UserFilter();
        filter.type = type;
        filter.username = username;
        filter.displayName = displayName;
        filter.nameGlob = nameGlob;
        filter.rfidId = rfidId;
        // Deleted entries are excluded on every path here, whatever the caller passes.
        filter.includeDeleted = false;
        filter.includeDisabled = includeDisabled;
        // lastId is the paging cursor: a client passes the last id it received, together with
        // limit, to fetch the next batch.
        filter.lastId = lastId;
        filter.email = email;

        filter.authenticationId = authenticationId;
        filter.authenticationIdExact = authenticationIdExact;

        // The single role id is wrapped in a one-element inner list inside a one-element outer
        // list, which is the shape roleIds holds.
        if (roleId != null)
        {
            filter.roleIds = list(list(roleId));
        }

        // Permission narrowing applies only to listings; counts rely solely on the annotation on
        // the count endpoint.
        if (!count)
        {
            // If caller is searching for users beyond what they can view, 
            // throw a forbidden error
            var provider = getVisitOrImpersonateUserProvider(searchAs);
            var loggedInUser = provider.getLoggedInUser();
            // For users: USER_VIEW_ALL leaves the filter open, USER_VIEW_SUPERVISED with a known
            // logged-in user limits results to that user's supervisees, and anything else is
            // rejected with 403. A supervised-only caller without a logged-in user is also
            // rejected.
            if (type == PssUserOrGroup.PssUserType.USER)
            {
                if (!hasPermission(USER_VIEW_ALL, provider))
                {
                    if (hasPermission(USER_VIEW_SUPERVISED, provider) && loggedInUser != null)
                    {
                        // Can only see the users you supervise
                        filter.supervisedByUserId = loggedInUser.getId();
                    } else
                    {
                        // Can't see anything, throw an error
                        throw new WebApplicationException(Response.Status.FORBIDDEN);
                    }
                }

                // Searching by tracking id requires both the licensed feature and the dedicated
                // permission, or the request fails with 403 even when analytics is switched off in
                // settings.
                if (isNotEmpty(analyticsTrackingId))
                {
                    if (!PssOptionalFeature.hasPendoAnalytics() || !hasPermission(USER_SEARCH_ANALYTICS_TRACKING_ID, provider))
                        throw new WebApplicationException(Response.Status.FORBIDDEN);

                    var pendoAnalyticsSettings = getLogic().getSettings().getPendoAnalyticsSettings();
                    // When analytics is disabled in settings, the tracking id is not applied to
                    // the filter and no audit entry is written, so the search runs as if it had
                    // not been given.
                    if (pendoAnalyticsSettings.enabled)
                    {
                        filter.analyticsTrackingId = analyticsTrackingId;
                        getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), PSS_USER_ANALYTICS_TRACKING_ID_SEARCH, analyticsTrackingId);
                    }
                }
            } else
            {
                // Reached for GROUP and for a null type (ALL); it follows the same three-way rule
                // as users, using the group view permissions.
                if (!hasPermission(USER_GROUP_VIEW_ALL, provider))
                {
                    if (hasPermission(USER_GROUP_VIEW_SUPERVISED, provider) && loggedInUser != null)
                    {
                        // Can only see the user groups you supervise
                        filter.supervisedByUserId = loggedInUser.getId();
                    } else
                    {
                        // Can't see anything, throw an error
                        throw new WebApplicationException(Response.Status.FORBIDDEN);
                    }
                }
            }
        }

        // The caller's current silo always wins; the silo query parameter is consulted only when
        // no current silo is set. An unknown id fails with 400, and with neither present
        // filter.silo stays null.
        if (PssOptionalFeature.hasSilos())
        {
            var silo = getCurrentSilo();
            if (silo == null && siloId != null)
            {
                try (var ctxt = getLogic().getReadOnlyContext())
                {
                    silo = ctxt.db.silos.get(siloId, true);
                    if (silo == null)
                        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Invalid Silo Id").build());
                }
            }
            filter.silo = silo;
        }

        // The group name is resolved through sanitizeUserOrGroupFromDto as a GROUP; if that yields
        // null, the search runs without a group constraint. immediateMembersOnly has an effect
        // only here.
        if (!isEmpty(groupname)) // If a group name is not supplied, don't add a group constraint to the search
        {
            var parentGroup = sanitizeUserOrGroupFromDto(UserNameAdto.forUserName(groupname),
                    false, PssUserOrGroup.PssUserType.GROUP, "errorUserSearchGroup");
            if (parentGroup != null)
            {
                filter.parentGroup(parentGroup.getId(), immediateMembersOnly);
            }
        }

        var logic = getLogic();
        // The count is computed and returned inside the read-only context, so nothing outlives it.
        if (count)
        {
            try (var ctxt = logic.getReadOnlyContext())
            {
                return Response.ok(ctxt.db.pssUsersAndGroups.count(filter)).build();
            }
        } else
        {
            // Settings, feature flags and the visit are read here, on the request thread, and
            // captured by the cache, because the StreamingOutput lambda runs later, when JAX-RS
            // writes the response body.
            var settings = logic.getSettings();
            var externalAppConfigEnabled = settings.isExternalAppConfigEnabled();
            var pendoEnabled = PssOptionalFeature.hasPendoAnalytics() && settings.getPendoAnalyticsSettings().enabled;
            var pendoUserAgreementRequired = pendoEnabled && settings.getPendoAnalyticsSettings().userAgreementRequired;
            var allowedActionsCache = new PssUserAllowedActionsCache(getVisit(), externalAppConfigEnabled,
                    pendoEnabled, pendoUserAgreementRequired);

            // The JSON array is opened before the database context and closed after it, so
            // entities go from processWithNoJoins to the client one at a time. Closing the
            // JsonWriter also closes the response stream.
            return Response.ok((StreamingOutput) outputStream -> {
                try (var writer = new JsonWriter(new OutputStreamWriter(
                        outputStream, StandardCharsets.UTF_8)))
                {
                    writer.beginArray();
                    try (var ctxt = logic.getReadOnlyContext())
                    {
                        // limit is passed through unchanged alongside the lastId cursor held in
                        // the filter; each processed entity is written immediately by
                        // userGroupToJson.
                        ctxt.db.pssUsersAndGroups.processWithNoJoins(filter, limit,
                                ug -> userGroupToJson(view, includeWifiPassword, allowedActionsCache, writer, ug));
                    }
                    writer.endArray();
                    writer.flush();
                }
            }).build();
        }
    }

    // The annotation admits either create permission, so the permission matching the DTO's type is
    // checked explicitly after the type is defaulted.
    @PssPermissionRequired({PssPermission.USER_CREATE, PssPermission.USER_GROUP_CREATE})
    @POST
    @Description(value = "Create a new user/group, returning the new details",
            target = DocTarget.METHOD)
    @Operation(summary = "Create a new user/group, returning the new details",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "User or Group",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = PssUserOrGroupAdto.class))),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "408",
                            description = "Creating user or group took longer than max allowed time.")
            })
    public PssUserOrGroupAdto create(
            @io.swagger.v3.oas.annotations.Parameter(
                    schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = PssUserOrGroupAdto.class))
            PssUserOrGroupAdto dto)
    {
        // A missing type means a user, matching the template endpoint's default.
        if (dto.type == null)
            dto.type = PssUserOrGroup.PssUserType.USER;
        // A caller holding only USER_GROUP_CREATE cannot create a user this way, and the reverse
        // also holds.
        if (!hasPermission(dto.type == PssUserOrGroup.PssUserType.USER
                ? PssPermission.USER_CREATE
                : PssPermission.USER_GROUP_CREATE))
            throw new WebApplicationException(Response.Status.FORBIDDEN);

        // Surrounding whitespace is removed from the username before it is validated and stored.
        if (dto.username != null)
            dto.username = dto.username.trim();
        // The audit user's own PssUser is passed in, with null as the existing entity, so
        // updateUserOrGroupFromDto builds a new user or group from the DTO.
        PssUserOrGroup ug = PssUserResource.updateUserOrGroupFromDto(getAuditUser().getPssUser(), null, dto, this);
        getLogic().userAndGroupLogic().updatePssUserOrGroup(ug, getAuditSession());
        // The entity is re-read in a fresh read-only context after saving, so the response
        // reflects the stored state, including generated ids; the wifi password is never included
        // in the create response.
        try (var ctxt = getLogic().getReadOnlyContext())
        {
            ug = ctxt.db.pssUsersAndGroups.get(ug);
            return PssUserOrGroupAdto.of(ug, null, true, PssResource.ResourceView.FULL, PssUserResource.createAllowedActions(this, ug).asString(), false);
        }
    }


    // Request body for renaming: both names must be non-empty or renameUser answers 400.
    public static class UserRenameAdto
    {
        @io.swagger.v3.oas.annotations.media.Schema(description = "The old username")
        public String oldUsername;
        @io.swagger.v3.oas.annotations.media.Schema(description = "The new username")
        public String newUsername;
    }


    // Renames users only; groups and deleted or unknown usernames are refused before any change is
    // made.
    @POST
    @Path("/rename")
    @PssPermissionRequired(USER_REASSIGN)
    @Description(value = "Rename a user",
            target = DocTarget.METHOD)
    @Operation(summary = "Rename a user",
            responses = {
                    @ApiResponse(responseCode = "204",
                            description = "User renaming successful"),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "404",
                            description = "The user was not found")
            })
    public void renameUser(
            @Parameter(schema = @Schema(implementation = UserRenameAdto.class))
            UserRenameAdto dto)
    {
        // A missing body or an empty old or new name fails early with 400.
        if (dto == null || StringUtil.isEmpty(dto.oldUsername) || StringUtil.isEmpty(dto.newUsername))
            throw badRequest("Missing data");
        PssUserOrGroup ug;
        try (var ctxt = getLogic().getReadOnlyContext())
        {
            // Deleted matches count as not found, so only live users can be renamed.
            ug = ctxt.db.pssUsersAndGroups.findByName(dto.oldUsername, true);
            if (ug == null || ug.isDeleted())
            {
                throw notFound("Username not found");
            }
            if (ug.isGroup())
                throw badRequest("Groups cannot be renamed");

            // Wifi networks are loaded while the context is still open, because the entity is used
            // and saved after the context closes, when lazy loading would no longer work.
            Hibernate.initialize(ug.getWifiNetworks());
        }

        // A mutable holder for the rename details: the fields are filled in step by step below,
        // and the same object is then passed to the update.
        AtomicReference<UserAndGroupLogic.RenamedUserDetails> renamedUserDetails = new AtomicReference<>(new UserAndGroupLogic.RenamedUserDetails());

        String currentUsername = ug.getUsername();
        // The comparison ignores case, so a change that only alters case (alice to Alice) skips
        // this block: updateUsername is not called, and the update below runs with empty details.
        if (dto.newUsername != null && !StringUtil.areEqualIgnoringCase(dto.newUsername, currentUsername))
        {
            // Check this new username isn't already taken
            try (var ctxt = getLogic().getReadOnlyContext())
            {
                // Reserved names are refused before the database is searched.
                if (PssUserOrGroup.isReservedUsername(dto.newUsername))
                    throw badRequest("Cannot change username a reserved name");

                // A live holder of the new name blocks the rename with 400; a deleted holder is
                // allowed, and its name is recorded so the update can deal with the clash.
                var existingUser = ctxt.db.pssUsersAndGroups.findByName(dto.newUsername, null, true);
                if (existingUser != null)
                {
                    if (!existingUser.isDeleted())
                        throw badRequest("The username is already taken");
                    else
                    {
                        // The username is already used by a deleted user
                        renamedUserDetails.get().deletedUsername = dto.newUsername;
                    }
                }
            }

            // The old name is recorded before the entity changes, because updateUsername
            // overwrites it.
            renamedUserDetails.get().previousUsername = currentUsername;
            ug.updateUsername(dto.newUsername);
        }
        // Saving always happens once the earlier checks pass, even when the name did not change.
        getLogic().userAndGroupLogic().updatePssUserOrGroup(ug, getAuditSession(), renamedUserDetails.get(), false);
    }


    // Selects which operate permission getOperatorNames looks for; a null value selects both.
    public enum OperatorType
    {
        DEVICE,
        VEHICLE
    }

    // Returns operator names as a set: with no operatorType, users with RECORDER_OPERATE and users
    // or groups with VEHICLE_OPERATE are merged. Duplicates are dropped according to UserNameAdto
    // equality, and no order is kept.
    @GET
    @Path("names/operators")
    @PssPermissionRequired
    @HideInWadl
    @Hidden
    public Collection<UserNameAdto> getOperatorNames(
            @QueryParam("operatorType")
            OperatorType operatorType
    )
    {
        var results = new HashSet<UserNameAdto>();
        // Device operators are restricted to users; vehicle operators are searched with a null
        // type, so groups can appear too.
        if (operatorType == null || operatorType == OperatorType.DEVICE)
            results.addAll(getUsersAndGroupNames(PssUserOrGroup.PssUserType.USER, PssPermission.RECORDER_OPERATE));
        if (operatorType == null || operatorType == OperatorType.VEHICLE)
            results.addAll(getUsersAndGroupNames(null, PssPermission.VEHICLE_OPERATE));
        return results;
    }

    // Query-level type selector: USER and GROUP map to the entity types, and ALL maps to null in
    // getRequestedUserType.
    public enum PssUserTypeSpecifier
    {
        USER,
        GROUP,
        ALL
    }

    // With no type parameter, getRequestedUserType gets no default, so the name search uses a null
    // type.
    @GET
    @Path("names/all")
    @PssPermissionRequired
    @HideInWadl
    @Hidden
    public List<UserNameAdto> getAllNames(
            @QueryParam("type")
            PssUsersResource.PssUserTypeSpecifier type)
    {
        return getUsersAndGroupNames(getRequestedUserType(type, null));
    }


    // Sub-resource locator that hands every /users/reassign request to a new
    // PssUserReassignResource sharing this request's resource context.
    @Path("reassign")
    @HideInWadl
    @Hidden
    public PssUserReassignResource getReassignResource()
    {
        return new PssUserReassignResource(getResourceContext());
    }

    // Streams a CSV of all users and groups; the file name embeds the server's local date in ISO
    // form, and the download is audited as USERS_SIMPLE_EXPORTED.
    @GET
    @Path("export")
    @PssPermissionRequired(USERS_GROUPS_EXPORT)
    public Response exportUsersAndGroups()
    {
        String filename = String.format("user-export-%s.csv", LocalDate.now());
        return createFileDownloadResponse((StreamingOutput) outputStream ->
        {
            // Fields are comma-separated, quoted with a double quote and escaped by doubling it,
            // with CRLF line ends. Writer and context are closed together in reverse order once
            // the handler finishes.
            try (var writer = new CSVWriter(
                    new OutputStreamWriter(outputStream, StandardCharsets.UTF_8),
                    ',',
                    '"',
                    '"',
                    "\r\n");
                 var ctxt = getLogic().getReadOnlyContext())
            {
                UserExportFullReportHandler handler = new UserExportFullReportHandler();
                handler.userExportFull(ctxt, writer, null, false, false, getLogic());
            }
        }, filename, AuditTemplateType.USERS_SIMPLE_EXPORTED);
    }

    // Subscription request with two flags: changeAlert must be true to be accepted, and
    // sendInitialAlert queues one event at once.
    public static class UsersSubscriptionAdto extends CreateSubscriptionRequestAdto
    {
        public boolean changeAlert;
        public boolean sendInitialAlert;
    }

    /**
     * Registers a callback so that a client will be notified when things about users change.
     */
    @HideInWadl
    @Hidden
    @POST
    @Path("subscribe")
    @PssPermissionRequired({
            PssPermission.USER_VIEW_SUPERVISED,
            PssPermission.USER_VIEW_ALL,
            PssPermission.USER_GROUP_VIEW_SUPERVISED,
            PssPermission.USER_GROUP_VIEW_ALL
    })
    public CreateSubscriptionResponseAdto subscribe(UsersSubscriptionAdto data)
    {
        // A missing body is rejected through noData before any feed lookup.
        if (data == null)
            throw noData();

        var controller = getFeedController(data.feedId);

        // Only change alerts are supported, so a request without changeAlert gets 400 and
        // registers nothing.
        if (data.changeAlert)
        {
            // Once registered with the feed controller, the subscription's id is returned so the
            // client can refer to it.
            UsersChangedSubscription subscription = new UsersChangedSubscription(controller, data.sendInitialAlert);
            controller.addSubscription(subscription);
            return new CreateSubscriptionResponseAdto(subscription.getId());
        } else
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity("changeAlert must be set")
                            .build());
    }

    // Turns configuration-change notifications into UsersUpdated feed events, folding repeated
    // changes into one pending event until the feed collects it.
    static class UsersChangedSubscription extends FeedLogicSubscription implements PssServerListener.ConfigChangeListener
    {
        /**
         * True while an event is pending; set by configurationChanged or at construction, and
         * cleared by createEvent.
         */
        private boolean usersUpdated;

        /**
         * When sendInitialAlert is true, the first createEvent yields an event even if no change
         * has happened yet.
         */
        public UsersChangedSubscription(FeedController feed, boolean sendInitialAlert)
        {
            super(feed);
            this.usersUpdated = sendInitialAlert;
        }

        /**
         * Reads and clears the flag under the object's lock; returns null when nothing is pending,
         * so a second call straight after a change yields no event.
         */
        @Override
        public synchronized FeedEventAdto createEvent()
        {
            if (usersUpdated)
            {
                usersUpdated = false;
                return new FeedEventAdto.UsersUpdated();
            } else
                return null;
        }

        @Override
        public void configurationChanged(ConfigChangeInfo changes)
        {
            // Only changes that report usersUpdated count, and triggerEvent fires only on the
            // switch from not-pending to pending. Three changes before the feed pulls give one
            // event.
            if (changes.usersUpdated && !usersUpdated)
            {
                usersUpdated = true;
                triggerEvent();
            }
        }
    }

    // Name lookup shared by the names endpoints, always limited to the caller's current silo; a
    // null type does not restrict users versus groups.
    private List<UserNameAdto> getUsersAndGroupNames(PssUserOrGroup.PssUserType type,
                                                     PssPermission... permissions)
    {
        return getLogic().userAndGroupLogic()
                .getUsersOrGroupsWithPermissions(type, false, getCurrentSilo(),
                        null, permissions);
    }

    // Turns the query specifier into an entity type: USER and GROUP map directly, ALL gives null,
    // and an absent specifier falls back to the caller's default (USER for listing, null for
    // counts and names).
    private PssUserOrGroup.PssUserType getRequestedUserType(PssUserTypeSpecifier requestedType,
                                                            PssUserOrGroup.PssUserType defaultType)
    {
        if (requestedType != null)
        {
            return switch (requestedType)
            {
                case USER -> PssUserOrGroup.PssUserType.USER;
                case GROUP -> PssUserOrGroup.PssUserType.GROUP;
                case ALL -> null;
            };
        } else
        {
            return defaultType;
        }
    }
}
