/*
 * Turns a user's scheduled-report permissions into per-action flags and a short letter code. The
 * constructor reads the manage and view permissions once. Delete, pause and edit follow manage
 * alone, while view is granted by either permission.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.ScheduledReport;

public class ScheduledReportAllowedActions {

    private boolean canManage;
    private boolean canView;

    public ScheduledReportAllowedActions(ScheduledReport scheduledReport, UserPermissionProvider permissions) {
        canManage = PssPermissions.has(permissions, PssPermission.SCHEDULED_REPORTS_MANAGE);
        canView = PssPermissions.has(permissions, PssPermission.SCHEDULED_REPORTS_VIEW);
    }

    public boolean canDelete() {
        return canManage;
    }

    public boolean canPause() {
        return canManage;
    }

    public boolean canView() {
        return canView || canManage;
    }

    public boolean canEdit() {
        return canManage;
    }

    /**
     * Appends letters in the fixed order d, p, v, e. A manager gets "dpve", a view-only user gets
     * "v", and a user with neither permission gets an empty string.
     */
    public String asString() {
        StringBuffer sb = new StringBuffer(2);
        if (canDelete()) { sb.append("d"); }
        if (canPause()) { sb.append("p"); }
        if (canView()) { sb.append("v"); }
        if (canEdit()) { sb.append("e"); }
        return sb.toString();
    }

}
