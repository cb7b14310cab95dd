package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.OwnedItemVisibility;

/**
 *
 * Shared logic for computing actions a user can choose wrt a computer analysis job
 *
 * We want someone that can see the job to have more options which are also more
 * impactful
 */
public class ComputerAnalysisAllowedActions {

    private UserPermissionProvider permissions;
    private boolean owner;
    private boolean superviser;
    private boolean visible;
    private boolean shared;

    /**
     * Constructor
     *
     * @param job
     * @param permissions
     */
    public ComputerAnalysisAllowedActions(ComputerAnalysisJob job, UserPermissionProvider permissions) {
        this.permissions = permissions;
        // The result is a bit set, so a user can be owner, sharer and supervisor at once and each
        // flag is tested on its own.
        int userRelationship = OwnedItemVisibility.getRelationshipToOwnedItem(permissions.getLoggedInUser(), job);
        // relationship flags: 1 = owned, 2 = shared, 8 = supervised
        this.owner = (userRelationship & 1) != 0;
        this.superviser = (userRelationship & 8) != 0;
        this.shared = (userRelationship & 2) != 0;
        // Being shared alone never makes a job visible; sharing only widens location viewing
        // below, and even that needs visibility first.
        this.visible = hasPerm(PssPermission.COMPUTER_ANALYSIS_MANAGE_ALL) ||
            (owner && hasPerm(PssPermission.COMPUTER_ANALYSIS_MANAGE_OWN)) ||
            (superviser && hasPerm(PssPermission.COMPUTER_ANALYSIS_MANAGE_SUPERVISED));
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
     * @return actions as string
     */
    public String asString() {
        StringBuilder sb = new StringBuilder();

        // Letter order is fixed as "d" then "r"; readers of this string may depend on it.
        if (canDelete()) {
            sb.append("d");
        }
        if (canRetry()) {
            sb.append("r");
        }

        return sb.toString();
    }

    /**
     * @return true if can view a thumbnail location
     */
    public boolean canViewLocation() {
        // Location checks are gated on visible, so a location permission alone grants nothing.
        return (visible) && ((hasPerm(PssPermission.VIDEO_VIEW_LOCATION_ALL)) ||
            (owner && hasPerm(PssPermission.VIDEO_VIEW_LOCATION_OWNED)) ||
            (shared && hasPerm(PssPermission.VIDEO_VIEW_LOCATION_SHARED)) ||
            (superviser && hasPerm(PssPermission.VIDEO_VIEW_LOCATION_SUPERVISED)));
    }

}
