package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.OwnedItemVisibility;

/**
 *
 * Shared logic for computing actions a user can choose wrt. a export
 *
 * We want someone that can see the job to have more options which are also more impactful
 */
public class ExportAllowedActions {

    UserPermissionProvider permissions;
    long exportId;
    boolean isForDmzServer;
    boolean owner;
    boolean superviser;
    boolean visible;
    boolean isDownloadableProfile;

    /**
     * Constructor
     *
     * @param export
     * @param permissions
     */
    public ExportAllowedActions(ExportJob export, UserPermissionProvider permissions) {
        this.permissions = permissions;
        this.exportId = export.getId();

        int userRelationship = OwnedItemVisibility.getRelationshipToOwnedItem(permissions.getLoggedInUser(), export);
        // relationship flags: 1 = owned, 8 = supervised
        this.owner = (userRelationship & 1) != 0;
        this.superviser = (userRelationship & 8) != 0;
        // Download needs both a downloadable profile type and a file space; without either,
        // downloads and anonymous shares are off even for full managers.
        this.isDownloadableProfile = export.getProfileType().canDownload() && export.getFileSpace() != null;
        this.isForDmzServer = export.isForDmzExportServer();
        // DMZ retrieval makes any DMZ export visible whatever its owner.
        this.visible = hasPerm(PssPermission.EXPORT_MANAGE_ALL)
            || (isForDmzServer && hasPerm(PssPermission.EXPORT_DMZ_RETRIEVE))
            || (owner && hasPerm(PssPermission.EXPORT_MANAGE_OWN))
            || (superviser && hasPerm(PssPermission.EXPORT_MANAGE_SUPERVISED));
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
        return visible;
    }

    /**
     * @return true if can retry
     */
    public boolean canRetry() {
        return visible;
    }

    /**
     * @return true if can download
     */
    public boolean canDownload() {
        // A specific per-export DOWNLOAD grant can stand in for visibility, but never for a
        // downloadable profile.
        return isDownloadableProfile && (visible
            || PssPermissions.hasSpecific(permissions, SpecificActionPermission.ObjectType.EXPORT, exportId,
                SpecificActionPermission.ActionType.DOWNLOAD));
    }

    /**
     * @return true if can update
     */
    public boolean canUpdate() {
        return visible;
    }

    /**
     * @return true if can access anon shares
     */
    public boolean canAccessAnonymousShares() {
        return visible && isDownloadableProfile && (hasPerm(PssPermission.EXPORT_ANON_SHARE_ALL)
            || (isForDmzServer && hasPerm(PssPermission.EXPORT_DMZ_RETRIEVE))
            || (owner && hasPerm(PssPermission.EXPORT_ANON_SHARE_OWN))
            || (superviser && hasPerm(PssPermission.EXPORT_ANON_SHARE_SUPERVISED)));
    }

    /**
     * @return true if can view the audit log
     */
    public boolean canViewAuditLog() {
        return visible && ((hasPerm(PssPermission.EXPORT_VIEW_AUDIT_LOG_ALL))
            || (owner && hasPerm(PssPermission.EXPORT_VIEW_AUDIT_LOG_OWNED))
            || (superviser && hasPerm(PssPermission.EXPORT_VIEW_AUDIT_LOG_SUPERVISED)));
    }

    /**
     * @return actions as string
     */
    public String asString() {
        // Letter order is fixed as d, x, s, l, r; a capacity of 4 just grows when all five are
        // present.
        StringBuffer sb = new StringBuffer(4);

        if (canDelete()) {
            sb.append("d");
        }
        if (canDownload()) {
            sb.append("x");
        }
        if (canAccessAnonymousShares()) {
            sb.append("s");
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
