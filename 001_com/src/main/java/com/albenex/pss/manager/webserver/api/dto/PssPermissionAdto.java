/*
 * Converts a PssPermission into its API form. The caller decides whether the permission is
 * assignable and may attach the roles that granted it; the remaining values are read from the
 * permission itself. The protected no-argument constructor leaves every field at its default.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class PssPermissionAdto {
    @Schema(
            description = "Unique identification"
    )
    public int id;

    @Schema(
            description = "Permission description"
    )
    public String description;

    @Schema(
            description = "Permission category"
    )
    public String category;

    @Schema(
            description = "Permission display order"
    )
    public int displayOrder;

    @Schema(
            description = "Permission action"
    )
    public String action;

    @Schema(
            description = "Relationship"
    )
    public String relationship;

    @Schema(
            description = "Is permission assignable"
    )
    public boolean assignable;

    @Schema(
            description = "Is permission banned for silo users"
    )
    public boolean bannedForSiloUsers;

    @Schema(
            description = "Is permission for an advanced only feature"
    )
    public boolean advOnly;

    @ArraySchema(
            schema = @Schema(implementation = PssRoleSummaryAdto.class, description = "Source roles that led to the user/group having this permission")
    )
    public List<PssRoleSummaryAdto> sourceRoles;

    protected PssPermissionAdto() {
    }

    /**
     * Leaves sourceRoles null, which in toString output shows as no source roles.
     */
    public PssPermissionAdto(PssPermission perm, boolean assignable) {
        this(perm, assignable, null);
    }

    public PssPermissionAdto(PssPermission perm, boolean assignable, List<PssRoleSummaryAdto> sourceRoles) {

        // The id is the permission's database ordinal, which PssRoleAdto also uses to sort
        // permission lists.
        this.id = perm.dbOrdinal;
        this.description = perm.getDescription();
        // The category must be non-null, whereas a missing action or relationship gives a null id.
        this.category = perm.getCategory().getId();
        this.displayOrder = perm.getDisplayOrder();
        this.action = perm.getAction() == null ? null : perm.getAction().getId();
        this.relationship = perm.getRelationship() == null ? null : perm.getRelationship().getId();
        this.assignable = assignable;
        // A permission counts as banned for silo users whenever it is absent from the silo user
        // permission set.
        this.bannedForSiloUsers = !PssPermissions.SILO_USER_PERMISSIONS.contains(perm);
        this.advOnly = perm.isAdvancedOnly();
        this.sourceRoles = sourceRoles;
    }

}
