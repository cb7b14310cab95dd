/*
 * Serves one role, whose id is fixed when the resource is created, through GET, PUT and DELETE.
 * GET reads the non-deleted role in a read-only context and returns it with the permissions the
 * caller may assign and the caller's lowest assignable tier. PUT loads the role, applies the
 * request through updatePssRoleEntityFromDto, saves it with the audit session and returns a fresh
 * GET. DELETE marks the role deleted instead of removing it. The static helper takes any
 * PssResource, so other resources can apply role DTOs with the same checks.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.dto.PssPermissionAdto;
import com.albenex.pss.manager.webserver.api.dto.PssRoleAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@PssPermissionRequired(PssPermission.ROLES_VIEW)
public class RoleResource extends PssSubResource {

  private final long pssRoleId;

  //-----------------------------------------------------------------------------------------------
  //  Ctor
  //-----------------------------------------------------------------------------------------------

  public RoleResource(PssResourceContext ctxt, long pssRoleId) {
    super(ctxt);
    this.pssRoleId = pssRoleId;
  }

  //-----------------------------------------------------------------------------------------------
  //  Standard REST methods
  //-----------------------------------------------------------------------------------------------

  @GET
  public PssRoleAdto getPssRole() {
    // The context is closed when the block exits; a deleted role counts as missing and gives 404.
    try(PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      PssRole pssRole = ctxt.db.pssRoles.getNonDeletedById(pssRoleId);
      if (pssRole == null) {
        throw new WebApplicationException(Response.Status.NOT_FOUND);
      } else {
        return new PssRoleAdto(pssRole, true, getLogic().roleLogic().getPermissionsForRole(pssRole),
                getAssignablePermissions(), getLowestAssignableRoleTier(), getLogic().passwordComplexityLogic().isAlternateComplexityAvailable());
      }
    }
  }

  @PUT
  @PssPermissionRequired(PssPermission.ROLES_EDIT)
  public PssRoleAdto updatePssRole(PssRoleAdto pssRoleDto) {
    PssRole pssRole = getLogic().roleLogic().getPssRole(pssRoleId, true);
    if (pssRole == null) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    } else {
      updatePssRoleEntityFromDto(this, pssRole, pssRoleDto);
      // The entity is changed in memory first, then saved by the role logic with the caller's
      // audit session.
      getLogic().roleLogic().updatePssRole(pssRole, getAuditSession());
      return getPssRole();
    }
  }

  @DELETE
  @PssPermissionRequired(PssPermission.ROLES_EDIT)
  public void deletePssGroup() {
    // Deleting a role that is already deleted returns success without changes, predefined roles
    // give 405, and any other role is marked deleted and saved.
    PssRole pssRole = getLogic().roleLogic().getPssRole(pssRoleId, true);
    if (pssRole == null) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    } else if (pssRole.isDeleted()) {
      // do nothing, already deleted
    } else if (pssRole.isPredefined()) {
      // Not allowed to delete predefined groups
      throw new WebApplicationException(Response.Status.METHOD_NOT_ALLOWED);
    } else {
      pssRole.setDeleted();
      getLogic().roleLogic().updatePssRole(pssRole, getAuditSession());
    }
  }

  //-----------------------------------------------------------------------------------------------
  //  Helper methods
  //-----------------------------------------------------------------------------------------------

  static void updatePssRoleEntityFromDto(PssResource resource, PssRole entity, PssRoleAdto adto) {
    // Checks run in order: name, name uniqueness, assignment tier, then device profiles; only then
    // are fields and permissions written. A check that fails before that point leaves the entity
    // untouched.
    List<DeviceProfile> defaultDeviceProfiles = new ArrayList<>();
    Set<PssPermission> permissions = entity.getPermissions();

    if (StringUtil.isEmpty(adto.name)) {
      throw badRequest("Missing name field");
    }

    // The empty check above comes first, so a null name never reaches length().
    if (adto.name.length() > 255) {
      throw badRequest("Name field is too long");
    }

    try(PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
      // A role with the same name counts as a clash only if it is a different entity, so saving a
      // role under its own name passes.
      PssRole existingGroup = ctxt.db.pssRoles.find(adto.name);
      if (existingGroup != null && !existingGroup.equals(entity)) {
        // Some other group exists with this name, and it isn't the group we are updating
        throw new PssWebApplicationException("errorRoleNameAlreadyTaken", adto.name);
      }

      int lowestAssignableTier = resource.getLowestAssignableRoleTier();
      // The tier is clamped to the range MIN_ASSIGNMENT_TIER to MAX_ASSIGNMENT_TIER and must then
      // be at least the caller's lowest assignable tier; for example, a caller whose lowest tier
      // is 3 can't set 2.
      adto.roleAssignmentTier = Math.max(PssRole.MIN_ASSIGNMENT_TIER, Math.min(PssRole.MAX_ASSIGNMENT_TIER, adto.roleAssignmentTier));
      if (adto.roleAssignmentTier < lowestAssignableTier) {
        throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorRoleAssignmentTierCannotIncrease");
      }

      // Check the default profiles exist
      if (adto.defaultDeviceProfiles != null && !adto.defaultDeviceProfiles.isEmpty()) {
        List<Long> profileIds =
                adto.defaultDeviceProfiles.stream().map(x -> x.id).collect(Collectors.toList());
        if (!profileIds.isEmpty()) {
          defaultDeviceProfiles = ctxt.db.deviceProfiles.get(profileIds);
          // Every requested id must come back from the lookup; if fewer profiles are found than
          // ids were sent, the request fails with 400 and lists the ids.
          if (defaultDeviceProfiles.size() != profileIds.size()) {
            throw new WebApplicationException(Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity("Device profiles " + StringUtil.cList(profileIds) + " not found")
                    .build());
          }
        }
      }
    }

    // For predefined roles, permissions is set to null here so that the permission block below is
    // skipped.
    if (entity.isPredefined()) {
      // Updates to predefined groups are limited to the name, description, elevation and
      // alternate password settings.
      entity.setName(adto.name);
      entity.setDescription(adto.description);
      entity.setRequiresElevation(adto.requiresElevation);
      entity.setRequiresAlternatePassword(adto.requiresAlternatePasswordComplexity);
      adto.permissions = null; // ignore any permissions specified in the ADTO.
    } else {
      // The group is a user-defined group, so update everything
      entity.update(
              adto.name, adto.description, PssRole.PssRoleState.ENABLED,
              adto.requiresAlternatePasswordComplexity, adto.addNewUsersToThisGroup,
              defaultDeviceProfiles, adto.roleTwoFactorAuthenticationType, adto.requiresElevation,
              adto.requiresLoginByEmail, adto.roleAssignmentTier);
    }

    // If the caller of this code does not set permissions in the ADTO, ignore them.
    // Otherwise, check the user is allowed to change them.
    if (adto.permissions != null) {
      Set<PssPermission> newPermissions = new HashSet<>();
      for (PssPermissionAdto permissionAdto : adto.permissions) {
        // unknown permission ids map to null and are skipped
        PssPermission perm = PssPermission.fromDbOrdinal(permissionAdto.id);
        if (perm != null) {
          newPermissions.add(perm);
        }
      }

      // For example, old {A, B} and new {B, C} give added {C} and removed {A}, and the caller must
      // be allowed to assign each of them.
      HashSet<PssPermission> addedPermissions = new HashSet<>(newPermissions);
      addedPermissions.removeAll(permissions);

      HashSet<PssPermission> removedPermissions = new HashSet<>(permissions);
      removedPermissions.removeAll(newPermissions);

      // Now iterate through the changed permission sets to ensure the user is allowed to change them
      PssSubject subject = resource.getAuthenticatedSubject();
      Logic logic = resource.getLogic();
      for (PssPermission perm : addedPermissions) {
        if (subject != null && !logic.roleLogic().canAssignPermission(subject, perm)) {
          throw new PssWebApplicationException("noPermissionToAddRolePermission", perm.getDescription());
        }
      }
      for (PssPermission perm : removedPermissions) {
        if (subject != null && !logic.roleLogic().canAssignPermission(subject, perm)) {
          throw new PssWebApplicationException("noPermissionToRemoveRolePermission", perm.getDescription());
        }
      }
      // The permission set is replaced only after every added and removed permission has passed
      // the check; the fields above have already been changed by then.
      permissions.clear();
      permissions.addAll(newPermissions);
    }
  }

}
