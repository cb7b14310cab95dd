/*
 * Serves REST operations on one user or group, picked by the id given at construction: reading,
 * soft deletion, field-by-field updates, clearing the two-factor key, test notifications, an
 * effective-permissions report, Bluetooth/BLE pairing data and device affinity. Each endpoint
 * first loads a fresh copy through loadUserOrGroup, which answers 404 for missing or deleted
 * entries. It then builds a PssUserOrGroupAllowedActions for that target, which depends on
 * settings and the target's highest role tier, and answers 403 when the needed action is refused.
 * Updates go through the static updateUserOrGroupFromDto, which changes the entity in memory,
 * checks each field, and throws before anything is stored. The static helpers take the calling
 * resource as a parameter.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.WifiProfileAllowedActions;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.WifiNetworkBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserState;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserType;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.api.dto.DeviceAffinityAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileSummaryAdto;
import com.albenex.pss.manager.webserver.api.dto.EffectivePermissionsDeviceProfilesAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.PssEffectivePermissionsAdto;
import com.albenex.pss.manager.webserver.api.dto.PssPermissionAdto;
import com.albenex.pss.manager.webserver.api.dto.PssRoleAdto;
import com.albenex.pss.manager.webserver.api.dto.PssRoleSummaryAdto;
import com.albenex.pss.manager.webserver.api.dto.PssUserOrGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.SiloAdto;
import com.albenex.pss.manager.webserver.api.dto.StaticIpAddressConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.UserBluetoothPairingDatabaseAdto;
import com.albenex.pss.manager.webserver.api.dto.UserExportProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNotificationTestAdto;
import com.albenex.pss.manager.webserver.api.dto.UserWifiNetworkAdto;
import com.albenex.pss.manager.webserver.api.dto.WifiProfileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BlePairingDatabase;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BlePeripheral;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BluetoothPairingDatabase;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BluetoothPeer;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.apache.cxf.jaxrs.model.wadl.DocTarget;
import org.hibernate.Hibernate;

/**
 * Each instance holds only the target id and reloads the entity on every call. The two security
 * requirement names only describe the accepted credential schemes in the generated OpenAPI
 * document.
 */
@Path("user")
@SecurityRequirements({@SecurityRequirement(name="Api-Key-Basic"), @SecurityRequirement(name="Api-Key-Digest")})
public class PssUserResource extends PssSubResource  {
    private static final Log LOG = Log.makeLog();
    // Package-visible and not final, so it can be changed at runtime. While it is false,
    // updateUserOrGroupFromDto rejects group changes on an existing user or group that would make
    // membership circular.
    static boolean ALLOW_GROUP_LOOPS = false;
    // Keeps only the id, never the entity, so each request starts from database state and not from
    // a copy cached by an earlier call.
    private final long userOrGroupId;

    public PssUserResource(PssResourceContext ctxt, long userOrGroupId) {
        super(ctxt);
        this.userOrGroupId = userOrGroupId;
    }

    // Holding any one listed permission lets the request reach the method, but canView still
    // decides for this specific target, so a caller with only a supervised-scope permission can
    // still get 403.
    @PssPermissionRequired({
        PssPermission.USER_VIEW_SUPERVISED,
        PssPermission.USER_VIEW_ALL,
        PssPermission.USER_GROUP_VIEW_SUPERVISED,
        PssPermission.USER_GROUP_VIEW_ALL
    })
    @Description("Get full details of a single user/group")
    @GET
    @Operation(summary = "Get full details of a single user/group", responses = {
                 @ApiResponse(responseCode = "200", description = "User or group", content = @Content(
                   mediaType = "application/json", schema = @Schema(implementation = PssUserOrGroupAdto.class))),
                 @ApiResponse(responseCode = "400", description = "Incomplete request"),
                 @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                 @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
                 @ApiResponse(responseCode = "408", description = "User or group took longer than max allowed time.")
    })
    public PssUserOrGroupAdto get() {

        // A deleted or unknown id stops here with 404, before any permission check runs.
        PssUserOrGroup ug = loadUserOrGroup();
        PssUserOrGroupAllowedActions allowedActions = createAllowedActions(this, ug);

        if (!allowedActions.canView()) {
            throw new WebApplicationException(Status.FORBIDDEN);
        }

        // The response embeds the allowed-action string computed for this caller, so the same
        // entity serialises differently for callers with different rights.
        PssUserOrGroupAdto pssUserOrGroupAdto = PssUserOrGroupAdto.of(ug, ug.getStats(), true, ResourceView.FULL, allowedActions.asString(), false);

        // The agreement text is added only when the optional feature is licensed and the analytics
        // settings are enabled; otherwise the DTO field keeps whatever default the DTO gives it.
        if (PssOptionalFeature.hasPendoAnalytics()) {
            PendoAnalyticsSettings pendoAnalyticsSettings = getLogic().getSettings().getPendoAnalyticsSettings();
            if (pendoAnalyticsSettings.enabled) {
                pssUserOrGroupAdto.analyticsUserAgreement = pendoAnalyticsSettings.userAgreement;
            }
        }

        return pssUserOrGroupAdto;
    }

    // Deletion is soft: the entity is flagged and saved through the normal update path. Afterwards
    // loadUserOrGroup treats it as not found, and creating a new entry with the same name reuses
    // its id.
    @PssPermissionRequired({
        PssPermission.USER_DELETE_SUPERVISED,
        PssPermission.USER_DELETE_ALL,
        PssPermission.USER_GROUP_DELETE_SUPERVISED,
        PssPermission.USER_GROUP_DELETE_ALL
    })
    @DELETE
    @Description("Permanently delete a user/group from the system")
    @Operation(summary = "Permanently delete a user/group from the system", responses = {
                 @ApiResponse(responseCode = "400", description = "Incomplete request"),
                 @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                 @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
                 @ApiResponse(responseCode = "405", description = "Cannot delete self or admin user or group"),
                 @ApiResponse(responseCode = "408", description = "User or group took longer than max allowed time.")
    })
    public void deletePssUser() {

        PssUserOrGroup ug = loadUserOrGroup();
        PssUserOrGroupAllowedActions allowedActions = createAllowedActions(this, ug);

        if (!allowedActions.canDelete()) {
            throw new WebApplicationException(Status.FORBIDDEN);
        }

        // The check runs after the permission check, so a caller without delete rights gets 403
        // even when targeting themselves, while a permitted caller gets 405 with an error key.
        PssUserOrGroup loggedInUser = getLoggedInPssUser();
        if (ug.equals(loggedInUser)) {
            throw new PssWebApplicationException(Status.METHOD_NOT_ALLOWED, "errorCannotDeleteSelf");
        }
        // An admin target can be deleted only by an authenticated admin. A non-admin holding
        // delete permissions still gets 405 here.
        if (getLogic().userAndGroupLogic().isAdmin(ug) && !isAuthenticatedUserAnAdmin()) {
            throw new PssWebApplicationException(Status.METHOD_NOT_ALLOWED, "errorNonAdminCannotDeleteAdminUserOrGroup");
        }

        // setDeleted changes only the in-memory entity; nothing is stored until
        // updatePssUserOrGroup runs with the audit session on the next line.
        ug.setDeleted();
        getLogic().userAndGroupLogic().updatePssUserOrGroup(ug, getAuditSession());
    }

    // Holding any one of these permissions gets the request in. Which fields actually change is
    // decided field by field in updateUserOrGroupFromDto through the allowed-action checks, and
    // fields the caller cannot edit are skipped rather than rejected.
    @PssPermissionRequired({
        PssPermission.USER_CHANGE_TOUCH_ASSIGN_SUPERVISED,
        PssPermission.USER_CHANGE_TOUCH_ASSIGN_ALL,
        PssPermission.USER_ENABLE_SUPERVISED,
        PssPermission.USER_ENABLE_ALL,
        PssPermission.USER_DISABLE_SUPERVISED,
        PssPermission.USER_DISABLE_ALL,
        PssPermission.USER_EDIT_DISPLAY_NAME_SUPERVISED,
        PssPermission.USER_EDIT_DISPLAY_NAME_ALL,
        PssPermission.USER_GROUP_EDIT_DISPLAY_NAME_SUPERVISED,
        PssPermission.USER_GROUP_EDIT_DISPLAY_NAME_ALL,
        PssPermission.USER_ENFORCE_PASSWORD_CHANGE_SUPERVISED, // Supervised user only
        PssPermission.USER_ENFORCE_PASSWORD_CHANGE_ALL,
        PssPermission.USER_UNENFORCE_PASSWORD_CHANGE_SUPERVISED, // Supervised user only
        PssPermission.USER_UNENFORCE_PASSWORD_CHANGE_ALL,
        PssPermission.USER_ADD_NETWORK_SUPERVISED, // User only
        PssPermission.USER_ADD_NETWORK_ALL, // User only
        PssPermission.USER_GROUP_ADD_NETWORK_SUPERVISED, // Group only
        PssPermission.USER_GROUP_ADD_NETWORK_ALL, // Group only
        PssPermission.USER_EDIT_NETWORK_SUPERVISED, // User only
        PssPermission.USER_EDIT_NETWORK_ALL, // User only
        PssPermission.USER_GROUP_EDIT_NETWORK_SUPERVISED, // Group only
        PssPermission.USER_GROUP_EDIT_NETWORK_ALL, // Group only
        PssPermission.USER_REMOVE_NETWORK_SUPERVISED, // User only
        PssPermission.USER_REMOVE_NETWORK_ALL, // User only
        PssPermission.USER_GROUP_REMOVE_NETWORK_SUPERVISED, // Group only
        PssPermission.USER_GROUP_REMOVE_NETWORK_ALL, // Group only
        PssPermission.USER_CHANGE_PASSWORD_SUPERVISED,
        PssPermission.USER_CHANGE_PASSWORD_ALL,
        PssPermission.USER_EDIT_SHARING_SUPERVISED, // User only
        PssPermission.USER_EDIT_SHARING_ALL, // User only
        PssPermission.USER_GROUP_EDIT_SHARING_SUPERVISED, // Group only
        PssPermission.USER_GROUP_EDIT_SHARING_ALL, // Group only
        PssPermission.USER_EDIT_ROLES_SUPERVISED, // User only
        PssPermission.USER_EDIT_ROLES_ALL, // User only
        PssPermission.USER_GROUP_EDIT_ROLES_SUPERVISED, // Group only
        PssPermission.USER_GROUP_EDIT_ROLES_ALL, // Group only
        PssPermission.USER_EDIT_GROUPS_SUPERVISED, // User only
        PssPermission.USER_EDIT_GROUPS_ALL, // User only
        PssPermission.USER_GROUP_EDIT_GROUPS_SUPERVISED, // Group only
        PssPermission.USER_GROUP_EDIT_GROUPS_ALL, // Group only
        PssPermission.USER_EDIT_EMAIL_SUPERVISED,
        PssPermission.USER_EDIT_EMAIL_ALL,
        PssPermission.USER_EDIT_MOBILE_SUPERVISED,
        PssPermission.USER_EDIT_MOBILE_ALL,
        PssPermission.USER_EDIT_SILO_ALL,
        PssPermission.NOTIFICATION_RECEIVE_LOGIN_ANY,
        PssPermission.NOTIFICATION_RECEIVE_STREAM_ME,
        PssPermission.NOTIFICATION_RECEIVE_STREAM_SUPERVISED,
        PssPermission.USER_EDIT_2FA_ANY,
        PssPermission.USER_EDIT_2FA_SUPERVISED,
        PssPermission.USER_EDIT_AUTHENTICATION_ID_SUPERVISED,
        PssPermission.USER_EDIT_AUTHENTICATION_ID_ALL
    })
    @PUT
    @Description(value = "Update details for a user/group", target = DocTarget.METHOD)
    @Operation(summary = "Update details for a user/group", responses = {
                 @ApiResponse(responseCode = "200", description = "User or group", content = @Content(
                   mediaType = "application/json", schema = @Schema(implementation = PssUserOrGroupAdto.class))),
                 @ApiResponse(responseCode = "400", description = "Incomplete request"),
                 @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                 @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                 @ApiResponse(responseCode = "408", description = "User or group took longer than max allowed time.")
    })
    public PssUserOrGroupAdto update(@Parameter(schema = @Schema(implementation = PssUserOrGroupAdto.class), description = "User or group to update") PssUserOrGroupAdto updateDto) {

        PssUserOrGroup ug = loadUserOrGroup();
        // Every field check happens before the save on the next line. If any check throws, the
        // changes already made to the loaded object are dropped, because that object is never
        // passed to updatePssUserOrGroup.
        updateUserOrGroupFromDto(getAuditUser().getPssUser(), ug, updateDto, this); // check for permissions to edit each field

        getLogic().userAndGroupLogic().updatePssUserOrGroup(ug, getAuditSession(), null, false);
        // Calling get() reloads the stored entity and runs the view check again, so the response
        // shows what was saved rather than the in-memory copy that was edited.
        return get();
    }

    // The endpoint is idempotent: clearing a key that is already absent returns without calling
    // the save path.
    @POST
    @PssPermissionRequired({
        PssPermission.USER_EDIT_2FA_ANY,
        PssPermission.USER_EDIT_2FA_SUPERVISED
    })
    @Path("/clear-key")
    @Operation(summary = "Clear two factor authentication key", responses = {
                 @ApiResponse(responseCode = "400", description = "Incomplete request"),
                 @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                 @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                 @ApiResponse(responseCode = "408", description = "Clearing tfa key took longer than max allowed time.")
    })
    public void clearUserTwoFactorAuthenticationKey() {
        PssUserOrGroup ug = loadUserOrGroup();

        if (!createAllowedActions(this, ug).allowClearUserTfaKey()) {
            throw new WebApplicationException(Status.FORBIDDEN);
        }

        // Returning early skips updatePssUserOrGroup, so a no-op request creates no audited
        // update.
        if (!ug.hasTwoFactorAuthenticationKey()) {
            return;
        }

        // Clearing is done by storing an empty string in place of the key, followed by the normal
        // audited save.
        ug.setTwoFactorAuthenticationKey("");
        getLogic().userAndGroupLogic().updatePssUserOrGroup(ug, getAuditSession());

    }
    // The address comes from the request body, not from the stored email field, so an address can
    // be tested before it is saved on the user.
    @POST
    @PssPermissionRequired({
        PssPermission.USER_TEST_EMAIL_NOTIFICATION_ALL,
        PssPermission.USER_TEST_EMAIL_NOTIFICATION_SUPERVISED
    })
    @Path("/email-test")
    @Operation(summary = "Send test email notification to user", responses = {
                 @ApiResponse(responseCode = "400", description = "Incomplete request"),
                 @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                 @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                 @ApiResponse(responseCode = "408", description = "Email test longer than max allowed time.")
    })
    public void testUserEmailNotification(UserNotificationTestAdto request) {
        PssUserOrGroup ug = loadUserOrGroup();

        // The per-target check comes before body validation, so a caller without rights gets 403
        // even when the body is missing or empty.
        if (!createAllowedActions(this, ug).canTestEmailNotification()) {
            throw new WebApplicationException(Status.FORBIDDEN);
        }

        if (request == null || StringUtil.isEmpty(request.notificationAddress)) {
            throw badRequest("no email");
        }

        getLogic().notificationLogic().sendNotificationTestEmail(request.notificationAddress, ug);
    }

    // Mirrors the email test: the target check runs first, then a 400 when the body or its address
    // is missing, then the SMS is sent to the address in the request.
    @POST
    @PssPermissionRequired({
        PssPermission.USER_TEST_MOBILE_NOTIFICATION_ALL,
        PssPermission.USER_TEST_MOBILE_NOTIFICATION_SUPERVISED
    })
    @Path("/mobile-test")
    @Operation(summary = "Send test SMS to user", responses = {
                 @ApiResponse(responseCode = "400", description = "Incomplete request"),
                 @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                 @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                 @ApiResponse(responseCode = "408", description = "SMS test took longer than max allowed time.")
    })
    public void testUserMobileNotification(UserNotificationTestAdto request) {
        PssUserOrGroup ug = loadUserOrGroup();

        if (!createAllowedActions(this, ug).canTestMobileNotification()) {
            throw new WebApplicationException(Status.FORBIDDEN);
        }

        if (request == null || StringUtil.isEmpty(request.notificationAddress)) {
            throw badRequest("no mobile");
        }

        getLogic().notificationLogic().sendNotificationTestMobile(request.notificationAddress, ug);
    }

    // Builds a report of everything the target gets through group membership: the groups above it,
    // the roles from every level, the permissions those roles grant, export profiles, Wi-Fi
    // networks and device profiles by family. Each entry records which user or group it came from.
    @PssPermissionRequired({
        PssPermission.USER_VIEW_PERM_REPORT_SUPERVISED,
        PssPermission.USER_VIEW_PERM_REPORT_ALL
    })
    @Description("Get effective permissions for a single user/group")
    @GET
    @Path("/effective-permissions")
    @Operation(summary = "Get effective permissions for a single user/group", responses = {
                 @ApiResponse(responseCode = "200", description = "User or group", content = @Content(
                   mediaType = "application/json", schema = @Schema(implementation = PssEffectivePermissionsAdto.class))),
                 @ApiResponse(responseCode = "400", description = "Incomplete request"),
                 @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                 @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                 @ApiResponse(responseCode = "408", description = "Effective permissions took longer than max allowed time.")
    })
    public PssEffectivePermissionsAdto getEffectivePermissions() {
        PssUserOrGroup ug = loadUserOrGroup();

        if (!createAllowedActions(this, ug).canViewEffectivePerm()) {
            throw new WebApplicationException(Status.FORBIDDEN);
        }

        // These maps are keyed by id or enum, so anything reached through several membership paths
        // appears once. The lists inside each value collect every source that led to it.
        Map<Long, PssUserOrGroupAdto> groups = new HashMap<>();
        Map<Long, PssRoleAdto> roles = new HashMap<>();
        Map<PssPermission, PssPermissionAdto> perms = new HashMap<>();
        Map<ExportProfile, UserExportProfileAdto> userExportProfiles = new HashMap<>();
        // Tracks the lowest tier number seen so far, starting from MAX_ASSIGNMENT_TIER. The role
        // that set it is reported as the effective assignment tier.
        int assignmentTier = PssRole.MAX_ASSIGNMENT_TIER;
        PssRoleAdto roleAssignmentTierAdto = null;
        // Holds the first role found that is admin or grants
        // INCIDENT_EXPORT_WITH_DISABLED_PROFILE. Once it is set, the report stops listing export
        // profiles gained through access control lists.
        PssRoleAdto roleAnyPermittedExportProfile = null;
        PssEffectivePermissionsAdto effectivePermissions = new PssEffectivePermissionsAdto();
        // ug is reassigned as the walk moves through groups, so this keeps the original target for
        // later queries and for removing the target from the group list at the end.
        PssUserOrGroup targetUg = ug;

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Re-reads the entity inside this context so that its groups and roles can be loaded
            // lazily during the walk below.
            ug = ctxt.db.pssUsersAndGroups.get(ug);
            // Putting a target group into the map also means a membership cycle that leads back to
            // it only adds a source name and never pushes it again. A target user is never put in
            // the map.
            if (ug.isGroup()) {
                // Add the target group only so as to show roles, permissions etc directly assigned to it,
                // then just bubble up from this group to all principal groups
                groups.put(ug.getId(), PssUserOrGroupAdto.of(ug, null, false, ResourceView.SEARCH, null, new ArrayList<>(), false));
            }
            // Export profiles are fetched once, for the target only, and limited to visible ones.
            // The loop below just matches them against each node's access control list.
            List<ExportProfile> exportProfiles = ctxt.db.exportProfiles.getAllProfilesForUserOrGroup(targetUg)
                    .stream()
                    .filter(ExportProfile::isVisible)
                    .toList();

            // This is a depth-first walk upwards through memberships. A group is pushed only
            // inside computeIfAbsent, when its id first enters the map, so every group is
            // processed once and cycles end. Example: user U in G1, G1 in G2, G2 in G1. Popping U
            // pushes G1, popping G1 pushes G2, and popping G2 finds G1 already mapped, adds only a
            // source, and the stack empties.
            Stack<PssUserOrGroup> stack = new Stack<>();
            stack.push(ug);

            while (!stack.isEmpty()) {
                ug = stack.pop();

                UserNameAdto ugName = new UserNameAdto(ug);

                // Lazy-loading happens here, within the transaction, as we walk up the groups
                for (PssUserOrGroup parentGroup : ug.getUserGroups()) {
                    // A group listed as its own parent is skipped, so it neither records itself as
                    // a source nor gets pushed again.
                    if (parentGroup.getId().equals(ug.getId())) {
                        continue;
                    }
                    PssUserOrGroupAdto parentAdto = groups.computeIfAbsent(parentGroup.getId(), id -> {
                        stack.push(parentGroup);
                        return PssUserOrGroupAdto.of(parentGroup, null, false, ResourceView.SEARCH, null, new ArrayList<>(), false);
                    });
                    // Runs on every visit, including when the parent was already known, so a group
                    // reached from two members lists both names as sources.
                    parentAdto.sourceGroups.add(ugName);
                }

                for (PssRole role : ug.getRoles()) {
                    // Strict less-than keeps the first role found at the lowest tier. Example:
                    // roles with tiers 3, 1, 1 in visit order give assignmentTier 1, held by the
                    // first tier-1 role.
                    if (role.getRoleAssignmentTier() < assignmentTier) {
                        roleAssignmentTierAdto = new PssRoleAdto(role, false, null, null, role.getRoleAssignmentTier(), false, new ArrayList<>());
                        assignmentTier = role.getRoleAssignmentTier();
                    }
                    // Permissions are expanded only the first time a role id is seen, so each role
                    // appears once in a permission's sourceRoles. The trailing sourceGroups.add
                    // still records every user or group that holds the role.
                    roles.computeIfAbsent(role.getId(), id -> {
                        PssRoleSummaryAdto roleSummary = new PssRoleSummaryAdto(role);
                        for (PssPermission perm : getLogic().roleLogic().getPermissionsForRole(role)) {
                            perms.computeIfAbsent(perm, p -> new PssPermissionAdto(perm, false, new ArrayList<>())).sourceRoles.add(roleSummary);
                        }
                        return new PssRoleAdto(role, false, null, null, 1, false, new ArrayList<>());
                    }).sourceGroups.add(ugName);

                    // The role's permissions are read again here on every visit, independently of
                    // the expansion above, which happens only once per role.
                    if (role.isAdmin() || getLogic().roleLogic().getPermissionsForRole(role).contains(PssPermission.INCIDENT_EXPORT_WITH_DISABLED_PROFILE)) {
                        // Only the first qualifying role is kept; later qualifying roles do not
                        // replace it.
                        if (roleAnyPermittedExportProfile == null) {
                            roleAnyPermittedExportProfile = new PssRoleAdto(role, false, null, null, 1, false, new ArrayList<>());
                        }
                    }
                }

                // Only give ACL export profile if ANY permitted export profile not applicable
                if (roleAnyPermittedExportProfile == null) {
                    // Every visible profile gets an entry, even one whose source list stays empty.
                    // Processing stops for this node and all later ones once
                    // roleAnyPermittedExportProfile is set, but entries gathered earlier stay in
                    // the map.
                    for (ExportProfile ep : exportProfiles) {
                        UserExportProfileAdto userExportProfile = userExportProfiles.get(ep);
                        if (userExportProfile == null) {
                            userExportProfile = new UserExportProfileAdto(new ExportProfileAdto(ep, true, getLogic()), new ArrayList<>());
                        }
                        // The current node is added as a source only when it appears directly in
                        // the profile's access control list. A null list adds no source.
                        if (ep.getAccessControlList() != null && ep.getAccessControlList().contains(ug)) {
                            userExportProfile.sources.add(ugName);
                        }

                        userExportProfiles.put(ep, userExportProfile);
                    }
                }
            }

            effectivePermissions.roleAssignmentTier = roleAssignmentTierAdto;
            effectivePermissions.roleAnyPermittedExportProfile = roleAnyPermittedExportProfile;
            // Networks are reported for the original target, not for the last group visited, which
            // is why targetUg is used here.
            effectivePermissions.networks = UserWifiNetworkAdto.convert(ctxt.db.pssUsersAndGroups.getWifiNetworkReports(targetUg));
            WifiProfile defaultWifiProfile = getLogic().getDefaultWifiProfile();
            // The same default profile is passed for both profile arguments of the DTO
            // constructor.
            effectivePermissions.defaultWifiProfile = new WifiProfileAdto(defaultWifiProfile, defaultWifiProfile, new WifiProfileAllowedActions(getVisit()), false);

            effectivePermissions.deviceProfiles = new ArrayList<>();
            List<DeviceProfile> deviceProfiles = ctxt.db.deviceProfiles.getAllProfilesForUser(targetUg);

            // One entry is added per family only when selectDefaultProfile returns a profile.
            // Families without a default are left out entirely, even if the target has other
            // profiles in that family.
            for (DeviceProfileFamily family : DeviceProfileFamily.values()) {
                EffectivePermissionsDeviceProfilesAdto deviceProfileAdto = new EffectivePermissionsDeviceProfilesAdto();
                DeviceProfile defaultDeviceProfile = getLogic().deviceLogic().selectDefaultProfile(targetUg, family, false);
                if (defaultDeviceProfile != null) {

                    // Roles are linked to a device profile from the roles gathered in the walk, by
                    // matching ids in their defaultDeviceProfiles.
                    deviceProfileAdto.defaultProfile = new DeviceProfileSummaryAdto(defaultDeviceProfile, getRolesForDeviceProfile(defaultDeviceProfile, roles.values()));
                    deviceProfileAdto.family = family;
                    // otherProfiles holds the target's profiles of the same family with the
                    // default removed, so the default is never listed twice.
                    deviceProfileAdto.otherProfiles = deviceProfiles.stream()
                        .filter(deviceProfile -> deviceProfile.getFamily().equals(family) && !deviceProfile.equals(defaultDeviceProfile))
                        .map(deviceProfile -> new DeviceProfileSummaryAdto(deviceProfile, getRolesForDeviceProfile(deviceProfile, roles.values())))
                        .collect(Collectors.toList());
                    effectivePermissions.deviceProfiles.add(deviceProfileAdto);

                }
            }
        }

        // Sorting happens after the context is closed and touches only DTO fields, so nothing here
        // triggers lazy loading.
        Comparator<PssUserOrGroupAdto> groupComparator = Comparator.comparing(g -> g.username);
        Comparator<UserNameAdto> sourceGroupComparator = Comparator.comparing(u -> u.name);
        Comparator<PssRoleAdto> roleComparator = Comparator.comparing(r -> r.name);
        Comparator<PssPermissionAdto> permComparator = Comparator.comparing(p -> p.displayOrder);
        Comparator<PssRoleSummaryAdto> sourceRoleComparator = Comparator.comparing(r -> r.name);
        Comparator<UserExportProfileAdto> exportProfileComparator = Comparator.comparing(r -> r.exportProfile.name);

        // The target group put in the map at the start is removed here, so the report lists only
        // groups above the target.
        effectivePermissions.groups = groups.values().stream().filter(g -> !targetUg.getId().equals(g.id)).sorted(groupComparator).collect(Collectors.toList());
        effectivePermissions.groups.forEach(g -> g.sourceGroups.sort(sourceGroupComparator));
        effectivePermissions.roles = roles.values().stream().sorted(roleComparator).collect(Collectors.toList());
        effectivePermissions.roles.forEach(r -> r.sourceGroups.sort(sourceGroupComparator));
        effectivePermissions.permissions = perms.values().stream().sorted(permComparator).collect(Collectors.toList());
        effectivePermissions.permissions.forEach(p -> p.sourceRoles.sort(sourceRoleComparator));
        effectivePermissions.exportProfiles = userExportProfiles.values().stream().sorted(exportProfileComparator).collect(Collectors.toList());
        effectivePermissions.exportProfiles.forEach(r -> r.sources.sort(sourceGroupComparator));
        return effectivePermissions;
    }

    // Returns summaries of the given roles whose defaultDeviceProfiles include the profile's id,
    // sorted by name. Roles with a null list, and null entries inside a list, never match.
    private List<PssRoleSummaryAdto> getRolesForDeviceProfile(DeviceProfile deviceProfile, Collection<PssRoleAdto> roles) {
        return roles.stream()
            .filter(role -> role.defaultDeviceProfiles != null &&
                role.defaultDeviceProfiles.stream().anyMatch(roleDeviceProfile -> roleDeviceProfile != null && roleDeviceProfile.id == deviceProfile.getId()))
            .map(PssRoleSummaryAdto::new)
            .sorted(Comparator.comparing(r -> r.name))
            .toList();
    }

    // The read-only context wraps the whole method, so the pairing profiles and their configs are
    // read while it is open.
    @GET
    @PssPermissionRequired({
        PssPermission.USER_VIEW_BLUETOOTH_PAIRING_SUPERVISED,
        PssPermission.USER_VIEW_BLUETOOTH_PAIRING_ALL
    })
    @Path("/bluetooth-pairings")
    @Hidden
    public UserBluetoothPairingDatabaseAdto getBluetoothPairings() {
        UserBluetoothPairingDatabaseAdto userBluetoothPairingsAdto;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {

            PssUserOrGroup ug = loadUserOrGroup();
            if (!createAllowedActions(this, ug).canViewBluetoothPairings()) {
                throw new WebApplicationException(Status.FORBIDDEN);
            }
            // When the user has no BLE profile, the response carries an empty BLE database and a
            // null host address instead of nulls for the list.
            UserPairingProfile bleProfile = ctxt.db.bleProfileDao.find(ug, UserPairingType.BLE);
            String hostMacAddress = null;
            BlePairingDatabase blePairings = new BlePairingDatabase();
            if (bleProfile != null) {
                hostMacAddress = bleProfile.getHostMacAddress();
                blePairings = bleProfile.getBlePeripheralsConfig();
            }
            // The classic Bluetooth data is looked up in the same DAO with the BLUETOOTH type and
            // follows the same defaults when absent.
            String bluetoothMacAddress = null;
            BluetoothPairingDatabase bluetoothPairings = new BluetoothPairingDatabase();
            UserPairingProfile bluetoothProfile = ctxt.db.bleProfileDao.find(ug, UserPairingType.BLUETOOTH);
            if (bluetoothProfile != null) {
                bluetoothMacAddress = bluetoothProfile.getHostMacAddress();
                bluetoothPairings = bluetoothProfile.getBluetoothPeersConfig();
            }
            // Include which device this person is currently paired with, if any
            String deviceId = null;
            // The device is found by the user's id through the controller that holds the operator
            // pairing mutex. deviceId stays null when no controller holds it.
            DeviceController dc = deviceLogic().findDeviceWithOperatorPairingMutex(ug.getId(), null);
            if (dc != null) {
                deviceId = dc.getDisplayId();
            }
            userBluetoothPairingsAdto = new UserBluetoothPairingDatabaseAdto(hostMacAddress, bluetoothMacAddress, blePairings, bluetoothPairings, deviceId);

        }
        return userBluetoothPairingsAdto;
    }

    // Replaces the peripheral and peer lists of the pairing profiles the user already has, then
    // returns the stored result through getBluetoothPairings.
    @POST
    @PssPermissionRequired({
        PssPermission.USER_REMOVE_BLUETOOTH_PAIRING_SUPERVISED,
        PssPermission.USER_REMOVE_BLUETOOTH_PAIRING_ALL
    })
    @Path("/bluetooth-pairings")
    @Hidden
    public UserBluetoothPairingDatabaseAdto updateBluetoothPairings(UserBluetoothPairingDatabaseAdto userBluetoothPairingsAdto) {

        // Unlike the read endpoints, this uses a writable context that is committed explicitly
        // below.
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {

            PssUserOrGroup ug = loadUserOrGroup();
            if (!createAllowedActions(this, ug).canRemoveBluetoothPairings()) {
                throw new WebApplicationException(Status.FORBIDDEN);
            }
            // Any controller for this operator holding the pairing mutex blocks the whole update,
            // before any profile is read or changed.
            List<DeviceController> controllers = getLogic().deviceLogic().findControllersForOperator(ug.getId());
            if (controllers.stream().anyMatch(DeviceController::getHasOperatorPairingMutex)) {
                // If they are currently assigned to a device, don't allow them to change their BLE/Bluetooth config
                throw new PssWebApplicationException("errorUserOrGroupBluetoothPairingsDeviceAssigned");
            }
            UserPairingProfile bleProfile = ctxt.db.bleProfileDao.find(ug, UserPairingType.BLE);
            UserPairingProfile bluetoothProfile = ctxt.db.bleProfileDao.find(ug, UserPairingType.BLUETOOTH);

            // Only existing profiles are edited; none is created. A request list is required only
            // for a profile type the user has, so a null peripherals list is accepted when there
            // is no BLE profile.
            if (bleProfile != null) {
                if (userBluetoothPairingsAdto.peripherals == null) {
                    throw new PssWebApplicationException(Status.BAD_REQUEST, "errorUserBlePeripheralsList");
                }
                List<BlePeripheral> newPeripheralList = new ArrayList<>();
                // Each DTO entry is copied into a new BlePeripheral with address, type, serial and
                // firmware, keeping request order, before applyManualPeripheralUpdate applies it
                // to the profile.
                userBluetoothPairingsAdto.peripherals
                    .forEach(peripheralAdto -> newPeripheralList.add(new BlePeripheral(peripheralAdto.address, peripheralAdto.type, peripheralAdto.serial, peripheralAdto.firmware)));
                BlePairingDatabase.applyManualPeripheralUpdate(bleProfile, newPeripheralList);
                // Both profiles get a fresh edit time only when they were actually updated in this
                // request.
                bleProfile.setEditTimestamp(DateUtil.getInstantMs());
            }
            if (bluetoothProfile != null) {
                if (userBluetoothPairingsAdto.peers == null) {
                    throw new PssWebApplicationException(Status.BAD_REQUEST, "errorUserBluetoothPeersList");
                }
                List<BluetoothPeer> newPeerList = new ArrayList<>();
                userBluetoothPairingsAdto.peers
                    .forEach(peerAdto -> newPeerList.add(new BluetoothPeer(peerAdto.address, peerAdto.alias)));
                BluetoothPairingDatabase.applyManualPeerUpdate(bluetoothProfile, newPeerList);
                bluetoothProfile.setEditTimestamp(DateUtil.getInstantMs());
            }
            // The callback is registered only when at least one profile changed, so a user with
            // neither profile triggers no replication or change notification.
            if (bleProfile != null || bluetoothProfile != null) {
                ctxt.onCommit(() -> {
                    getLogic().replicationLogic().recordNotifyableChangeAndNotifyVault();
                    ConfigChangeInfo changes = new ConfigChangeInfo();
                    changes.userPairingProfileChanged = true;
                    // The version reported comes from the BLE profile when there is one, otherwise
                    // from the Bluetooth profile.
                    changes.newMaxUserPairingDbVersion = (bleProfile == null ? bluetoothProfile.getVersion() : bleProfile.getVersion());
                    getLogic().fireConfigurationChanged(changes);
                });
            }
            ctxt.commit();
        } // End of tx
        // The response is built in a new read-only context after commit, so it reflects stored
        // data and applies the view check again.
        return getBluetoothPairings();
    }

    // Lists devices that have affinity to this id, with each device's did, short id and affinity
    // start time.
    @GET
    @PssPermissionRequired({
        PssPermission.USER_VIEW_DEVICE_AFFINITY_ALL,
        PssPermission.USER_VIEW_DEVICE_AFFINITY_SUPERVISED
    })
    @Path("/device-affinity")
    @Hidden
    public List<DeviceAffinityAdto> getDeviceAffinity() {

        // The entity is loaded only for the 404 and permission checks. The device lookup below
        // uses the raw id.
        if (!createAllowedActions(this, loadUserOrGroup()).canViewDeviceAffinity()) {
            throw new WebApplicationException(Status.FORBIDDEN);
        }
        return getLogic()
                .deviceLogic()
                .getDevicesWithAffinityToUser(userOrGroupId)
                .stream()
                .map(dc -> new DeviceAffinityAdto(dc.getDid(), dc.getShortId(), dc.getUserAffinityStartTime()))
                .collect(Collectors.toList());
    }

    // The list is not a replacement set: only entries flagged shouldClear are acted on, and all
    // other entries are ignored.
    @POST
    @Path("/device-affinity")
    @PssPermissionRequired({
        PssPermission.USER_CLEAR_DEVICE_AFFINITY_ALL,
        PssPermission.USER_CLEAR_DEVICE_AFFINITY_SUPERVISED
    })
    @Hidden
    public void updateDeviceAffinity(List<DeviceAffinityAdto> newList) {

        if (!createAllowedActions(this, loadUserOrGroup()).canClearDeviceAffinity()) {
            throw new WebApplicationException(Status.FORBIDDEN);
        }
        for (DeviceAffinityAdto adto : newList) {

            if (adto.shouldClear) {

                // Unknown device ids are skipped silently rather than rejected.
                DeviceController dc = deviceLogic().findDeviceController(adto.deviceDid);
                // Clearing happens only when the device currently has affinity to this user or
                // group, so a request cannot clear affinity held by someone else through this
                // endpoint.
                if (dc != null && hasAffinityToUser(dc)) {
                    dc.clearUserAffinity("user affinity manually cleared");
                }
            }
        }
    }

    // Rebuilds the full affinity list for the id on each call, so updateDeviceAffinity does one
    // lookup per flagged entry.
    private boolean hasAffinityToUser(DeviceController dc) {
        return getLogic()
                .deviceLogic()
                .getDevicesWithAffinityToUser(userOrGroupId)
                .stream()
                .anyMatch(d -> ObjectUtil.areEqual(d.getDid(), dc.getDid()));
    }

    // Returns an entity that outlives the read-only context. It is loaded by id and rejected with
    // 404 when null or flagged deleted.
    private PssUserOrGroup loadUserOrGroup() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            PssUserOrGroup ug = ctxt.db.pssUsersAndGroups.getById(userOrGroupId, true);
            if (ug == null || ug.isDeleted()) {
                throw new WebApplicationException(Status.NOT_FOUND);
            }
            // Wi-Fi networks are initialised while the context is open so that callers, such as
            // the network step in updateUserOrGroupFromDto, can read them after it closes.
            Hibernate.initialize(ug.getWifiNetworks());
            return ug;
        }
    }

    // The assert is checked only when assertions are enabled. A null passed here otherwise reaches
    // the private overload as a template request with a null type.
    public static PssUserOrGroupAllowedActions createAllowedActions(PssResource resource, PssUserOrGroup ug) {
        assert ug != null : "Should only be called for non-null Users/Groups";
        return createAllowedActions(resource, null, ug);
    }

    // Builds actions for a user type without an entity, using the default assignment tier and
    // fixed flags instead of any database lookup.
    public static PssUserOrGroupAllowedActions createTemplateAllowedActions(PssResource resource, PssUserType type) {
        return createAllowedActions(resource, type, null);
    }

    // When an entity is given, its type replaces the type argument. External app configuration is
    // offered only for USER, and the user-agreement flag requires the analytics feature to be
    // enabled as well.
    private static PssUserOrGroupAllowedActions createAllowedActions(PssResource resource, PssUserType type, PssUserOrGroup ug) {
        if (ug != null) {
            type = ug.getType();
        }
        SettingsController settings = resource.getLogic().getSettings();
        boolean externalAppConfigEnabled = type == PssUserType.USER && settings.isExternalAppConfigEnabled();
        boolean pendoEnabled = PssOptionalFeature.hasPendoAnalytics() && settings.getPendoAnalyticsSettings().enabled;
        boolean pendoUserAgreementRequired = pendoEnabled && settings.getPendoAnalyticsSettings().userAgreementRequired;

        if (ug == null) {
            // Create template ones
            return new PssUserOrGroupAllowedActions(type, resource.getVisit(), false, false, externalAppConfigEnabled, false, true, PssRole.DEFAULT_ASSIGNMENT_TIER, pendoEnabled, pendoUserAgreementRequired);
        }

        Logic logic = resource.getLogic();
        int targetTier;

        // An unsaved entity, such as a new user in updateUserOrGroupFromDto, gets
        // MAX_ASSIGNMENT_TIER without a query. A stored one gets its highest tier from the
        // database.
        if (ug.isTransient()) {
            targetTier = PssRole.MAX_ASSIGNMENT_TIER;
        } else {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                targetTier = ctxt.db.pssUsersAndGroups.getHighestTierForUser(ug);
            }
        }

        return PssUserOrGroupAllowedActions.of(resource.getVisit(), ug, externalAppConfigEnabled, targetTier, pendoEnabled, pendoUserAgreementRequired);
    }

    /**
     * Update a PssUserOrGroup with changes from DTO
     *
     * @param ug Can be null for creating a new one
     */
    static PssUserOrGroup updateUserOrGroupFromDto(PssUserOrGroup loggedInUser, PssUserOrGroup ug, PssUserOrGroupAdto dto, PssResource resource) {
        Logic logic = resource.getLogic();
        boolean ugIsNew = ug == null;
        // For a new entry ug is still null here, so equals returns false and ugIsCurrentUser is
        // false.
        boolean ugIsCurrentUser = loggedInUser != null && loggedInUser.equals(ug);
        if (dto == null) {
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No pss user data sent").build());
        }
        // A missing, empty or whitespace-only name is rejected, and dto.type picks whether the
        // error mentions a user or a group.
        if (StringUtil.isEmpty(dto.username) || dto.username.trim().length() < 1) {
            String errorString = (dto.type == PssUserType.USER) ? "errorUsernameTooShort" : "errorGroupnameTooShort";
            throw new PssWebApplicationException(errorString, 1);
        }

        // Load user/group
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Only new entries are checked against reserved names and existing names. Existing
            // ones are matched by username further down.
            if (ugIsNew) {
                if (PssUserOrGroup.isReservedUsername(dto.username)) {
                    throw new PssWebApplicationException("errorUsernameReserved", dto.username);
                }
                ug = ctxt.db.pssUsersAndGroups.findByNameInitialized(dto.username, null, true);
                if (ug == null) {
                    // never existed before
                    ug = new PssUserOrGroup(dto.type, null, "");
                } else {
                    // When the name belongs to a deleted entry, only its id and version carry over
                    // to the new object; none of the old fields such as roles or email do.
                    if (!ug.isDeleted()) {
                        throw new PssWebApplicationException("errorUsernameAlreadyTaken", dto.username);
                    } // else deleted; create a fresh one reusing the old ID and version
                    PssUserOrGroup tmpUg = ug;
                    ug = new PssUserOrGroup(dto.type, null, ""); // New One
                    ug.copyIdFrom(tmpUg);
                    ug.setVersion(tmpUg.getVersion());
                }
            }
        }

        // Check current user permissions
        PssUserOrGroupAllowedActions allowedActions = PssUserResource.createAllowedActions(resource, ug);

        // This gate rejects the whole update; every later check only skips or rejects single
        // fields.
        if (!allowedActions.isTierEditableOrSupervised()) {
            throw new PssWebApplicationException("noPermissionToEditUser");
        }

        // Admin status is captured before roles or groups change, so the admin-retention check
        // further down compares against the state before editing.
        boolean ugWasAdmin = logic.userAndGroupLogic().isAdmin(ug);
        boolean loggedInUserIsAdmin = resource.getVisit().isAdmin();
        boolean loggedInUserIsUserImportTool = resource.getVisit().isUserImportTool();

        // (1)state, DISABLED or ENABLED; (2)unlock account flag
        if (allowedActions.canToggleEnabled(isTrue(dto.enabled))) {
            PssUserOrGroup.PssUserState state = isTrue(dto.enabled) ? PssUserState.ENABLED : PssUserState.DISABLED;
            // Self and admin checks apply only when the state really changes, so resubmitting the
            // current state is allowed for anyone.
            if (state != ug.getState()) {
                if (ugIsCurrentUser) {
                    throw new PssWebApplicationException("errorCannotChangeOwnState");
                }
                if (state == PssUserState.DISABLED && ugWasAdmin && !loggedInUserIsAdmin && !loggedInUserIsUserImportTool) {
                    throw new PssWebApplicationException("errorNonAdminCannotDisableAdminUser");
                }
            }
            ug.updateState(state);
            // The unlock flag is written whenever the state may be toggled, so omitting unlock
            // sets it to false.
            ug.setUnlockAccountFlag(isTrue(dto.unlock));
        } else if (ugIsNew) {
            ug.updateState(PssUserState.ENABLED);
        }

        if (StringUtil.containsReplacementCharacter(dto.username) || StringUtil.containsControlCharacter(dto.username)) {
            throw new PssWebApplicationException("errorBadUsernameEncoding");
        }

        // The comparison is case-sensitive, so even a change in letter case is rejected for an
        // existing entry.
        if (!ugIsNew && dto.username != null && !dto.username.equals(ug.getUsername())) {
            // Usernames cannot be edited
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Sorry - usernames cannot be edited.").build());
        }

        if (ugIsNew) {
            ug.updateUsername(dto.username);
        }

        // A null display name leaves the current one, unlike email and mobile, where a missing
        // value clears the field.
        if (allowedActions.canEditDisplayName()) {
            if (dto.displayName != null) {
                ug.setDisplayName(dto.displayName);
            }
        }

        if (allowedActions.canChangeTempPassword(isTrue(dto.temporaryPassword))) {
            ug.setTemporaryPassword(isTrue(dto.temporaryPassword));
        }

        // The email is trimmed to null first, and notifications need a non-empty result. Example:
        // email of only spaces with emailNotification true becomes null and throws.
        if (allowedActions.canEditUserEmail()) {
            ug.setEmail(StringUtil.trimToNull(dto.email));
            if (isTrue(dto.emailNotification) && StringUtil.isEmpty(ug.getEmail())) {
                throw new PssWebApplicationException("errorCannotSetEmailNotification");
            }
            ug.setEmailNotification(isTrue(dto.emailNotification));
        }

        if (allowedActions.canEditUserMobile()) {
            ug.setMobile(StringUtil.trimToNull(dto.mobile));
            if (isTrue(dto.mobileNotification) && StringUtil.isEmpty(ug.getMobile())) {
                throw new PssWebApplicationException("errorCannotSetMobileNotification");
            }
            ug.setMobileNotification(isTrue(dto.mobileNotification));
        }

        // A blank id is stored as null. A clash counts only when the id already belongs to an
        // entry whose username differs ignoring case, so keeping one's own id passes.
        if (allowedActions.canEditUserAuthenticationId() && dto.type == PssUserType.USER) {
            String authenticationId = StringUtil.trimToNull(dto.authenticationId);
            PssUserOrGroup existingUser = logic.userAndGroupLogic().findPssUserByAuthenticationId(authenticationId, true, true);
            if (existingUser != null && !StringUtil.areEqualIgnoringCase(existingUser.getUsername(), dto.username)) {
                throw new PssWebApplicationException("errorAuthenticationIdAlreadyInUse", authenticationId);
            }
            ug.setAuthenticationId(authenticationId);
        }

        // Like the two checks below, this applies only when the DTO declares the USER type.
        if (allowedActions.canEditUserUserProperty() && dto.type == PssUserType.USER) {
            ug.setUserProperty(StringUtil.trimToNull(dto.userProperty));
        }

        if (allowedActions.canEditUserEnrolmentState() && dto.type == PssUserType.USER) {
            ug.setAnalyticsEnrolmentState(dto.analyticsEnrolmentState);
        }

        // (3)rfidIds; (4)roles; (5)groups
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            if (allowedActions.canChangeTouchAssign()) {
                // Runs only when an rfid value is sent and differs from the stored string. Each
                // split id is checked against non-deleted users other than this one, and the first
                // clash names both the id and the user holding it.
                if (dto.rfidId != null && !StringUtil.areEqual(ug.getRfidId(), dto.rfidId)) {
                    // check for duplicates

                    // Get list of rfidIds from dto
                    Set<String> rfidIds = PssUserOrGroup.splitRfidIds(dto.rfidId);

                    for (String id : rfidIds) {
                        List<PssUserOrGroup> pssUsers = ctxt.db.pssUsersAndGroups.findWithNoJoinsExcluding(new PssUserOrGroupDao.UserFilter().type(PssUserType.USER).rfid(id).includeDeleted(false), ug, 1);

                        if (!pssUsers.isEmpty()) {
                            PssUserOrGroup clashingUser = pssUsers.get(0);
                            throw new PssWebApplicationException("errorRfidIdAlreadyTaken", id, clashingUser.getUsername());
                        }
                    }
                    ug.setRfidIds(rfidIds);
                }
            }

            // null means roles are left alone. When roles are editable and dto.roles is null, the
            // set stays empty and every role is removed.
            Set<PssRole> updatedRoles = null;
            if (allowedActions.canEditRoles()) {
                updatedRoles = new HashSet<>();
                if (dto.roles != null) {
                    for (PssRoleSummaryAdto pssGroupAdto : dto.roles) {
                        // Roles are resolved by id. A missing or deleted one is reported by its
                        // DTO name, or by its id when the name is empty.
                        PssRole pssGroup = ctxt.db.pssRoles.getNonDeletedById(pssGroupAdto.id);
                        if (pssGroup == null) {
                            throw new PssWebApplicationException("errorPssGroupUnavailable", StringUtil.defaultIfEmpty(pssGroupAdto.name, "" + pssGroupAdto.id));
                        }
                        updatedRoles.add(pssGroup);
                    }
                }
                // Check these are assignable
                int resourceTier = resource.getLowestAssignableRoleTier();

                // The per-role checks are skipped only when the caller holds both assignment
                // permissions and can assign at or below MIN_ASSIGNMENT_TIER.
                boolean canAssignAnyRole = resource.hasPermission(PssPermission.USER_ASSIGN_HIGHER_PRIVILEGE_ROLES) && resourceTier <= PssRole.MIN_ASSIGNMENT_TIER && resource.hasPermission(PssPermission.USER_ASSIGN_SAME_TIER_ROLES);

                if (!canAssignAnyRole) {
                    Set<PssPermission> assignablePermissions = resource.getAssignablePermissions();
                    for (PssRole newRole : updatedRoles) {
                        LOG.info("New role %s tier: %s, lat: %s", newRole.getName(), newRole.getRoleAssignmentTier(), resourceTier);
                        // Only roles the entity does not already hold are checked, so existing
                        // roles stay even when the caller could not assign them.
                        if (!ug.roles().contains(newRole)) {
                            // If this is a new role, check that this is allowed

                            boolean failed = false;

                            Set<PssPermission> newRolePermissions = logic.roleLogic().getPermissionsForRole(newRole);
                            // Every permission of the new role must be assignable by the caller.
                            // On failure the assignable ones are removed so the log lists only the
                            // missing ones.
                            if (!assignablePermissions.containsAll(newRolePermissions)) { // check permissions
                                newRolePermissions.removeAll(assignablePermissions);
                                LOG.error("User %s does not have permission to assign role %s because they are missing permissions: %s", loggedInUser.getDisplayName(), newRole.getName(), StringUtil.cList(newRolePermissions));
                                failed = true;
                            } else if (newRole.getRoleAssignmentTier() == resourceTier && !resource.getVisit().hasPermission(PssPermission.USER_ASSIGN_SAME_TIER_ROLES)) { //check tier
                                failed = true;
                            } else if (newRole.getRoleAssignmentTier() < resourceTier) {
                                failed = true;
                            }

                            if (failed) {
                                throw new PssWebApplicationException("noPermissionToAddRoleToUser", newRole.getName());
                            }
                        }
                    }
                }
            }

            Set<PssUserOrGroup> updatedGroups = null;
            if (allowedActions.canEditGroups()) {
                // The groups from the DTO are sanitised and must all be of GROUP type. An entry
                // naming itself as its own group is rejected outright.
                updatedGroups = new HashSet<>(resource.sanitizeUsersOrGroupsFromDtos(dto.groups));
                testCollectionsForAddedDeletedUsersOrGroups(ug.getUserGroups(), updatedGroups);
                testCollectionForUserType(updatedGroups, PssUserType.GROUP, "errorAddToGroupTypeUser");

                if (updatedGroups.contains(ug)) {
                    throw new PssWebApplicationException("noSameGroupMembership", ug.getUsername());
                }
                // Check these are assignable; circular membership is only checked for existing users/groups
                int resourceTier = resource.getLowestAssignableRoleTier();

                boolean canAssignAnyMember = resource.hasPermission(PssPermission.USER_ASSIGN_HIGHER_PRIVILEGE_ROLES) && resourceTier <= PssRole.MIN_ASSIGNMENT_TIER && resource.hasPermission(PssPermission.USER_ASSIGN_SAME_TIER_ROLES);

                // Only newly joined groups are checked: the group's effective permissions must be
                // assignable, and the tier test below must pass.
                if (!canAssignAnyMember) {
                    Set<PssPermission> assignablePermissions = resource.getAssignablePermissions();
                    for (PssUserOrGroup newGroup : updatedGroups) {
                        if (!ug.getUserGroups().contains(newGroup)) {
                            Collection<?> targetPerms = logic.userAndGroupLogic().getPermissionsForUserOrGroup(newGroup);
                            if (!assignablePermissions.containsAll(targetPerms)) {
                                throw new PssWebApplicationException("noPermissionToAddGroup", newGroup.getUsername());
                            }
                            // Check tier
                            int groupTier = ctxt.db.pssUsersAndGroups.getHighestTierForUser(newGroup);
                            // && binds tighter than ||. Example with resourceTier 2: a tier 1
                            // group needs USER_EDIT_HIGHER_TIER, a tier 2 group needs either that
                            // or USER_EDIT_SAME_TIER, and a tier 3 group needs neither.
                            if (resourceTier > groupTier && !resource.getVisit().hasPermission(PssPermission.USER_EDIT_HIGHER_TIER) || resourceTier == groupTier && (!resource.getVisit().hasPermission(PssPermission.USER_EDIT_HIGHER_TIER) && !resource.getVisit().hasPermission(PssPermission.USER_EDIT_SAME_TIER))) {
                                throw new PssWebApplicationException("noPermissionToAddGroup", newGroup.getUsername());
                            }
                        }
                    }
                }

                // New entries skip this check. Pending relation updates are flushed before each
                // query, and the error is raised when hasPrincipal links the chosen group under
                // this entry, as the log message states.
                if (!ugIsNew) {
                    if (!ALLOW_GROUP_LOOPS) {
                        for (PssUserOrGroup g : updatedGroups) {
                            logic.userRelationsLogic().flushUpdates();
                            if (logic.userRelationsLogic().hasPrincipal(g.getId(), ug.getId())) {
                                LOG.error("Cannot add %1$s to %2$s; %2$s is a member of %1$s", ug.getUsername(), g.getUsername());
                                throw new PssWebApplicationException("noCircularGroupMembership", g.getUsername(), ug.getUsername());
                            }
                        }
                    }
                }
            }

            // Runs when roles or groups were edited. Nothing is applied to the entity until every
            // admin check has passed.
            if (updatedRoles != null || updatedGroups != null) {
                // Cannot set the wrong admin flags
                if (ugWasAdmin) {
                    // A side not being edited falls back to the entity's current roles or groups,
                    // so the check sees the complete result.
                    Set<PssRole> newRoles = updatedRoles != null ? updatedRoles : ug.getRoles();
                    Set<PssUserOrGroup> newGroups = updatedGroups != null ? updatedGroups : ug.getUserGroups();
                    if (loggedInUserIsAdmin || loggedInUserIsUserImportTool) {
                        // An admin editing themselves must keep admin access through a direct role
                        // or a group chain. Other admin targets may be edited freely by admins,
                        // except groups they belong to.
                        if (ugIsCurrentUser) {
                            // make sure they keep their own admin access
                            if (!containsAdminRole(newRoles, newGroups, ug, resource)) {
                                throw new PssWebApplicationException("errorCannotRemoveSelfFromAdminRole");
                            }
                        } else if (ug.isGroup() && resource.getAuthenticatedUser() != null && resource.getAuthenticatedUser().isInGroup(ug)) {
                            // editing a group the current user belongs to: check the combined roles/groups
                            Set<PssRole> roles = new HashSet<>(newRoles);
                            // Editing one of the caller's own groups counts the caller's own roles
                            // and groups as well, so the change fails only if the caller would
                            // lose admin access altogether.
                            roles.addAll(loggedInUser.getRoles());
                            Set<PssUserOrGroup> groups = new HashSet<>(newGroups);
                            groups.addAll(loggedInUser.getUserGroups());
                            if (!containsAdminRole(roles, groups, ug, resource)) {
                                throw new PssWebApplicationException("errorCannotRemoveSelfFromAdminRole");
                            }
                        }
                    } else if (!containsAdminRole(newRoles, newGroups, ug, resource)) {
                        throw new PssWebApplicationException("errorNonAdminCannotRemoveUserFromAdminGroup");
                    }
                }

                if (updatedRoles != null) {
                    ug.updateRoles(updatedRoles);
                }

                if (updatedGroups != null) {
                    ug.setUserGroups(updatedGroups);
                }
            }

            // (6) password and shares
            if (allowedActions.canChangePassword()) {
                String newPasswordHash = null;
                boolean addPasswordToHistory = true;
                if (StringUtil.areEqual(dto.password, "")) {
                    newPasswordHash = "";
                    addPasswordToHistory = false;
                } else if (isPasswordUpdated(dto.password)) {
                    Credentials newCredentials = Credentials.forAppUser(ug.getUsername(), dto.password.toCharArray());
                    newPasswordHash = PasswordStorage.createPasswordHash(newCredentials);
                }
                if (newPasswordHash != null) {
                    ug.setPassword(newPasswordHash, addPasswordToHistory);
                }
            }

            // All four sharing sets are replaced as a whole from the DTO, so omitting a list
            // empties it. Each set is sanitised and checked against the current one first.
            if (allowedActions.canEditSharing()) {
                Set<PssUserOrGroup> autoShareUsers = new HashSet<>(resource.sanitizeUsersOrGroupsFromDtos(dto.autoShareWithUsers));
                testCollectionsForAddedDeletedUsersOrGroups(ug.getAutoShareWithUsers(), autoShareUsers);

                ug.setAutoShareWithUsers(autoShareUsers);

                HashSet<PssUserOrGroup> createVideoSharesFor = new HashSet<>(resource.sanitizeUsersOrGroupsFromDtos(dto.createVideoSharesFor));
                testCollectionsForAddedDeletedUsersOrGroups(ug.getCreateVideoSharesFor(), createVideoSharesFor);
                ug.setCreateVideoSharesFor(createVideoSharesFor);

                HashSet<PssUserOrGroup> createIncidentSharesFor = new HashSet<>(resource.sanitizeUsersOrGroupsFromDtos(dto.createIncidentSharesFor));
                testCollectionsForAddedDeletedUsersOrGroups(ug.getCreateIncidentSharesFor(), createIncidentSharesFor);
                ug.setCreateIncidentSharesFor(createIncidentSharesFor);

                Set<PssUserOrGroup> supervisedUsers = new HashSet<>(resource.sanitizeUsersOrGroupsFromDtos(dto.supervisedUsers));
                testCollectionsForAddedDeletedUsersOrGroups(ug.getSupervisedUsers(), supervisedUsers);
                ug.setSupervisedUsers(supervisedUsers);
            }

            // (7) wifi networks
            if (allowedActions.canAddNetwork() || allowedActions.canRemoveNetwork() || allowedActions.canEditNetwork()) {
                List<WifiNetworkWithStaticIp> currentWifiNetworks = ug.getWifiNetworks();
                List<WifiNetworkWithStaticIp> wifiNetworks = getNetworkListFromNetworkAdtoList(dto.wifiNetworks, currentWifiNetworks);
                ug.setWifiNetworks(wifiNetworks);
            }

            // (8) external app config
            if (allowedActions.canEditExternalAppConfig()) {
                ug.setExternalAppUsername(dto.externalAppUsername);
                // The username is always overwritten, while the password changes only when it
                // differs from the PASSWORD_NO_CHANGE marker.
                if (!PASSWORD_NO_CHANGE.equals(dto.externalAppPassword)) {
                    ug.setExternalAppPassword(dto.externalAppPassword);
                }
            }

            if (PssOptionalFeature.hasSilos()) {
                // (9) Silo
                if (allowedActions.canEditSilo()) {
                    Silo newSilo = null;
                    SiloAdto siloDto = dto.silo;
                    // No silo, or a silo without an id, leaves newSilo null and clears it. An
                    // unknown id gives 400 and a deleted silo gives an error naming it.
                    if (siloDto != null && siloDto.id != null) {
                        newSilo = ctxt.db.silos.get(dto.silo.id, false);
                        if (newSilo == null) {
                            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Silo ID " + siloDto.id + " not found").build());
                        }
                        if (newSilo.isDeleted()) {
                            throw new PssWebApplicationException("errorSiloUnavailable", newSilo.getName());
                        }
                    }

                    // Users may not move themselves between silos. Setting the same silo again
                    // passes.
                    if (!ObjectUtil.areEqual(ug.getSilo(), newSilo)) {
                        if (ugIsCurrentUser) {
                            throw new PssWebApplicationException("errorCannotChangeOwnSilo");
                        }
                    }

                    ug.setSilo(newSilo);
                }

                // These checks run whenever silos are licensed, even when the silo was not edited.
                // Supervisors, supervised users and auto-share partners in both directions must
                // share the same silo. Example: a user in silo A whose supervisor has no silo is
                // rejected.
                for (PssUserOrGroup supervisor : ctxt.db.pssUsersAndGroups.getSupervisors(ug)) {
                    if (!ObjectUtil.areEqual(ug.getSilo(), supervisor.getSilo())) {
                        throw new PssWebApplicationException("errorCannotChangeSupervisedUserSilo");
                    }
                }

                for (PssUserOrGroup supervised : ug.getSupervisedUsers()) {
                    if (!ObjectUtil.areEqual(ug.getSilo(), supervised.getSilo())) {
                        throw new PssWebApplicationException("errorCannotSuperviseUserInDifferentSilo");
                    }
                }

                for (PssUserOrGroup autoshareWith : ug.getAutoShareWithUsers()) {
                    if (!ObjectUtil.areEqual(ug.getSilo(), autoshareWith.getSilo())) {
                        throw new PssWebApplicationException("errorCannotAutoshareWithUserInDifferentSilo");
                    }
                }

                for (PssUserOrGroup autoshareFrom : ug.getUsersWhoAutoShareWithMe()) {
                    if (!ObjectUtil.areEqual(ug.getSilo(), autoshareFrom.getSilo())) {
                        throw new PssWebApplicationException("errorCannotAutoshareFromUserInDifferentSilo");
                    }
                }

                // An entry with a silo may not hold admin access through roles or groups.
                if (ug.getSilo() != null) {
                    if (containsAdminRole(ug.getRoles(), ug.getUserGroups(), ug, resource)) {
                        throw new PssWebApplicationException("errorCannotSetSiloForSysAdmin");
                    }
                }

            }
        }
        // For a new entry this is the freshly built, unsaved object; the caller is responsible for
        // saving it.
        return ug;
    }

    // Returns true when any given role is admin. Otherwise it walks the given groups and their
    // parent groups depth-first. Seeding explored with the entry being edited keeps the walk from
    // going through that entry's own stored memberships, and explored.add keeps cycles from
    // looping.
    private static boolean containsAdminRole(Set<PssRole> roles, Set<PssUserOrGroup> groups, PssUserOrGroup ignore, PssResource resource) {
        if (roles.stream().anyMatch(PssRole::isAdmin)) {
            return true;
        }

        // Walk up the group hierarchy looking for any admin role
        try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
            HashSet<PssUserOrGroup> explored = new HashSet<>(List.of(ignore));
            Stack<PssUserOrGroup> stack = new Stack<>();
            stack.addAll(groups);
            while (!stack.isEmpty()) {
                PssUserOrGroup ug = stack.pop();
                if (explored.add(ug)) {
                    // Groups whose roles are not loaded and that are not attached are re-read in
                    // this context, so their roles and parent groups can be read.
                    if (!Hibernate.isInitialized(ug.getRoles()) && !ctxt.db.pssUsersAndGroups.isAttached(ug)) {
                        ug = ctxt.db.pssUsersAndGroups.get(ug);
                    }
                    if (ug.getRoles().stream().anyMatch(PssRole::isAdmin)) {
                        return true;
                    }
                    stack.addAll(ug.getUserGroups());
                }
            }

            return false;
        }
    }

    // Wraps the current networks with a default behaviour so that the Wi-Fi profile converter can
    // be reused, then pairs each converted network with the static IP setting at the same index in
    // the request. This relies on the converter returning one network per request entry in request
    // order. Example: two entries where only the second has a static IP give null and a converted
    // config in that order.
    public static List<WifiNetworkWithStaticIp> getNetworkListFromNetworkAdtoList(List<UserWifiNetworkAdto> adto, List<WifiNetworkWithStaticIp> currentNetworksWithIp) {
        List<WifiNetworkWithBehaviour> currentNetworks = new ArrayList<>();
        if (currentNetworksWithIp != null) {
            for (WifiNetworkWithStaticIp n : currentNetworksWithIp) {
                WifiNetworkWithBehaviour network = new WifiNetworkWithBehaviour(n.getWifiNetwork(), new WifiNetworkBehaviour());
                currentNetworks.add(network);
            }
        }

        List<WifiNetworkWithBehaviour> wifiNetworks = WifiProfilesResource.getNetworkListFromNetworkAdtoList(adto, currentNetworks);
        List<WifiNetworkWithStaticIp> result = new ArrayList<>();
        // A null request list gives an empty result, even though the converter is still called
        // with it.
        if (adto != null) {
            for (int i = 0; i < adto.size(); i++) {
                StaticIpAddressConfigAdto staticIpConfigAdto = adto.get(i).staticIpConfig;
                result.add(new WifiNetworkWithStaticIp(wifiNetworks.get(i).getNetwork(), staticIpConfigAdto == null ? null : DeviceResource.getStaticIpAddressConfigFromAdto(staticIpConfigAdto)));
            }
        }
        return result;
    }

}
