/*
 * Presents a PssRole for the API. The role's own attributes are always copied. The sorted
 * permission list is filled only when full details are requested. Assignability and login ability
 * are judged against the supplied permission sets and tier. The same object also carries the
 * groups that led to a user having the role.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.RoleTwoFactorAuthenticationType;
import com.albenex.pss.manager.model.users.PssRole;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class PssRoleAdto {

    @Schema(
            description = "Unique identification"
    )
    public Long id;

    @Schema(
            description = "Name"
    )
    public String name;

    @Schema(
            description = "Description"
    )
    public String description;

    @Schema(
            description = "Is role deleted",
            defaultValue = "false"
    )
    public boolean deleted;

    @Schema(
            description = "Is role predefined",
            defaultValue = "false"
    )
    public boolean predefined;

    @Schema(
            description = "Should use the alternate password complexity rules"
    )
    public boolean requiresAlternatePasswordComplexity;

    @Schema(
            description = "Add new users to this group automatically"
    )
    public boolean addNewUsersToThisGroup;

    @ArraySchema(
            schema = @Schema(implementation = PssPermissionAdto.class, description = "List of permissions the user has access to")
    )
    public List<PssPermissionAdto> permissions;

    @Schema(
            description = "not a property of the role, but a property of the logged in user"
    )
    public boolean assignable;

    @Schema(
            description = "Do users in this role have login permissions"
    )
    public boolean hasLoginPermission;

    @ArraySchema(
            schema = @Schema(implementation = DeviceProfileNameAdto.class, description = "List of default device profiles which the users have access to")
    )
    public List<DeviceProfileNameAdto> defaultDeviceProfiles;

    @Schema(
            implementation = PssPermissionAdto.class,
            description = "List of permissions the user has access to"
    )
    public RoleTwoFactorAuthenticationType roleTwoFactorAuthenticationType;

    @Schema(
            description = "Does role require privilege elevation"
    )
    public boolean requiresElevation;

    @ArraySchema(
            schema = @Schema(implementation = UserNameAdto.class, description = "In PermissionsReport, the users/groups that led to target user having this role")
    )
    public List<UserNameAdto> sourceGroups;

    @Schema(
            description = "Users in this role should use alternate password complexity"
    )
    public Boolean alternatePasswordComplexityAvailable;

    @Schema(
            description = "Are users in this role required to login by email"
    )
    public boolean requiresLoginByEmail;

    @Schema(
            description = "Assignment tier - users from lower tiers cannot assign roles in higher tiers"
    )
    public int roleAssignmentTier;

    @Schema(
            description = "Specifies the highest tier that can be assigned"
    )
    public int canAssignRoleAssignmentTierUpTo;

    protected PssRoleAdto() {
    }

    public PssRoleAdto(PssRole role, boolean includeFullDetails, Set<PssPermission> permissions,
                       Set<PssPermission> assignablePermissions, int lowestAssignableTier, boolean alternatePasswordComplexityAvailable) {
        // Delegates with sourceGroups left null.
        this(role, includeFullDetails, permissions, assignablePermissions, lowestAssignableTier, alternatePasswordComplexityAvailable, null);
    }

    /**
     * permissions holds the role's permissions, and assignablePermissions holds what the current
     * user may hand out. lowestAssignableTier is the lowest tier that user may assign.
     */
    public PssRoleAdto(PssRole role, boolean includeFullDetails, Set<PssPermission> permissions,
                       Set<PssPermission> assignablePermissions, int lowestAssignableTier,
                       boolean alternatePasswordComplexityAvailable, List<UserNameAdto> sourceGroups) {

        this.id = role.getId();
        this.name = role.getName();
        this.description = role.getDescription();
        this.deleted = role.getState() == PssRole.PssRoleState.DELETED;
        this.predefined = role.isPredefined();
        this.requiresAlternatePasswordComplexity = role.getRequiresAlternatePassword();
        addNewUsersToThisGroup = role.isAddNewUsersToThisRole();
        this.roleTwoFactorAuthenticationType = role.getTwoFactorAuthenticationType();
        this.sourceGroups = sourceGroups;
        this.requiresElevation = role.getRequiresElevation();
        this.requiresLoginByEmail = role.isRequiresLoginByEmail();
        this.roleAssignmentTier = role.getRoleAssignmentTier();

        // With full details, both permission sets must be non-null. Without full details, the
        // permissions list stays null and alternatePasswordComplexityAvailable stays null.
        if (includeFullDetails) {
            this.permissions = new ArrayList<PssPermissionAdto>(permissions.size());
            for (PssPermission perm : permissions) {
                // Each entry is marked assignable only if the caller's assignable set contains it.
                this.permissions.add(new PssPermissionAdto(perm, assignablePermissions.contains(perm)));
            }
            // Sorting by id puts the permissions in database ordinal order, so the output does not
            // depend on the set's iteration order.
            this.permissions.sort(Comparator.comparing(perm -> perm.id));
            this.alternatePasswordComplexityAvailable = alternatePasswordComplexityAvailable;
        }

        // Default device profiles are filled whether or not full details were requested.
        this.defaultDeviceProfiles = DeviceProfileNameAdto.fromProfiles(role.getDefaultDeviceProfiles());

        // When permissions is null, assignable and hasLoginPermission stay false and
        // canAssignRoleAssignmentTierUpTo stays 0. When permissions is set, assignablePermissions
        // must be non-null too.
        if (permissions != null) {
            // The role is assignable only if the caller can grant every one of its permissions and
            // its tier is high enough. For example, with lowestAssignableTier 2, a tier 3 role
            // qualifies, a tier 2 role also needs USER_ASSIGN_SAME_TIER_ROLES, and a tier 1 role
            // never qualifies.
            assignable = assignablePermissions.containsAll(permissions) &&
                    (role.getRoleAssignmentTier() > lowestAssignableTier ||
                            role.getRoleAssignmentTier() == lowestAssignableTier &&
                                    assignablePermissions.contains(PssPermission.USER_ASSIGN_SAME_TIER_ROLES));
            canAssignRoleAssignmentTierUpTo = lowestAssignableTier;

            // The loop stops at the first login permission found; a role with none keeps
            // hasLoginPermission false.
            Set<PssPermission> loginPermissions = PssPermission.getLoginPermissions();
            for (PssPermission p : permissions) {
                if (loginPermissions.contains(p)) {
                    hasLoginPermission = true;
                    break;
                }
            }
        }
    }
}
