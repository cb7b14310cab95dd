package com.albenex.pss.manager.logic;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.model.OwnedItemVisibility;

/**
 *
 * Shared logic for computing actions a user can choose wrt a import
 *
 * We want someone that can see the job to have more options which are also more impactful
 */
public class ImportAllowedActions {

    UserPermissionProvider permissions;
    long id;
    boolean owner;
    boolean superviser;
    boolean visible;
    boolean updatable;

    /**
     * Constructor
     *
     * @param importJob
     * @param permissions
     */
    public ImportAllowedActions(ImportJob importJob, UserPermissionProvider permissions) {
        this.permissions = permissions;
        this.id = importJob.getId();
        int userRelationship = OwnedItemVisibility.getRelationshipToOwnedItem(permissions.getLoggedInUser(), importJob);
        // relationship flags: 1 = owned, 8 = supervised
        this.owner = (userRelationship & 1) != 0;
        this.superviser = (userRelationship & 8) != 0;
        this.visible = hasPerm(PssPermission.ASSET_IMPORT_MANAGE_ALL)
            || (owner && hasPerm(PssPermission.ASSET_IMPORT_MANAGE_OWN))
            || (superviser && hasPerm(PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED));
        // updatable is captured before the ASSET_IMPORT widening below, so owners with only that
        // permission may see and retry but not delete or update.
        this.updatable = visible;
        // Must stay after the updatable line; moving it earlier would give plain importers delete
        // and update rights.
        this.visible |= (owner && hasPerm(PssPermission.ASSET_IMPORT));
    }

    /**
     * @param has
     * @return true if has perm
     */
    private boolean hasPerm(PssPermission has) {
        return PssPermissions.has(permissions, has);
    }

    /**
     * @return true if visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @return true if can delete
     */
    public boolean canDelete() {
        return updatable;
    }

    /**
     * @return true if can retry
     */
    public boolean canRetry() {
        return visible;
    }

    /**
     * @return true if can update
     */
    public boolean canUpdate() {
        return updatable;
    }

    /**
     * @return true if can view the audit log
     */
    public boolean canViewAuditLog() {
        // Audit access also needs visible, so plain importers may still get "l" through the OWNED
        // audit permission.
        return visible && ((hasPerm(PssPermission.ASSET_IMPORT_VIEW_AUDIT_LOG_ALL))
            || (owner && hasPerm(PssPermission.ASSET_IMPORT_VIEW_AUDIT_LOG_OWNED))
            || (superviser && hasPerm(PssPermission.ASSET_IMPORT_VIEW_AUDIT_LOG_SUPERVISED)));
    }

    /**
     * @return actions as string
     */
    public String asString() {
        StringBuilder sb = new StringBuilder(3);

        if (canDelete()) {
            sb.append("d");
        }
        if (canViewAuditLog()) {
            sb.append("l");
        }
        if (canRetry()) {
            sb.append("r");
        }

        return sb.toString();
    }

}
