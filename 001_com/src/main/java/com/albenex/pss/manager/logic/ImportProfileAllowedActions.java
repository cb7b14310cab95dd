package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;

/**
 *
 * Shared logic for computing actions a user can choose wrt. a import profile
 *
 */
public class ImportProfileAllowedActions {

    UserPermissionProvider visit;
    boolean visible;

    /**
     * Constructor
     * @param visit
     */
    public ImportProfileAllowedActions(UserPermissionProvider visit) {
        this.visit = visit;
        // Every action needs IMPORT_PROFILE_VIEW first; import or export permission alone grants
        // nothing.
        this.visible = hasPerm(PssPermission.IMPORT_PROFILE_VIEW);
    }

    /**
     * @param has
     * @return true if has perm
     */
    private boolean hasPerm(PssPermission has) {
       return PssPermissions.has(visit, has);
    }

    /**
     * @return true if can import
     */
    public boolean canImport() {
        // Non-short-circuit &, so the permission is checked even when not visible; the result is
        // the same.
        return visible & hasPerm(PssPermission.IMPORT_PROFILE_IMPORT);
    }

    /**
     * @return true if can export
     */
    public boolean canExport() {
        return visible & hasPerm(PssPermission.IMPORT_PROFILE_EXPORT);
    }

    /**
     * All the available actions as a single string
     *
     * @return actions as string
     */
    public String asString() {
        StringBuffer sb = new StringBuffer(2);

        if (canImport()) {
            sb.append("i");
        }
        if (canExport()) {
            sb.append("e");
        }

        return sb.toString();
    }

}
