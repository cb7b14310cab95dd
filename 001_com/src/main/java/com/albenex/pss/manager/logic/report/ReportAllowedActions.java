/*
 * Works out what a user may do with one report job from their permissions. All flags are computed
 * once in the constructor and then only read. Scheduled jobs check the scheduled-report
 * permissions and can never be retried. Ad-hoc jobs check the general report permissions and can
 * be retried whenever they can be managed. Devices reports can never be retried, whichever kind
 * they are.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;

public class ReportAllowedActions {
    private boolean canManageReport;
    private boolean canViewReportContent;
    private boolean canRetryReport;

    public ReportAllowedActions(ReportJob report, UserPermissionProvider permissions) {
        if (report.getScheduledReport() != null) {
            // Scheduled reports
            canManageReport = PssPermissions.has(permissions, PssPermission.SCHEDULED_REPORTS_MANAGE);
            canViewReportContent = PssPermissions.has(permissions, PssPermission.SCHEDULED_REPORTS_VIEW);
            canRetryReport = false;
        } else {
            // Ad-hoc reports
            canManageReport = PssPermissions.has(permissions, PssPermission.REPORTS_MANAGE);
            canViewReportContent = PssPermissions.has(permissions, PssPermission.REPORTS_VIEW);
            canRetryReport = canManageReport;
        }
        // This runs after both branches, so it overrides the retry flag that an ad-hoc manager
        // would otherwise get.
        if (report.getType() == ReportType.DEVICES) {
            // Devices reports can't be retried
            canRetryReport = false;
        }
    }

    /**
     * A manage-only user still sees the report and can delete it, but gets no content view or
     * download.
     */
    public boolean isVisible() {
        return canManageReport || canViewReportContent;
    }

    public boolean canViewContent() {
        return canViewReportContent;
    }

    public boolean canDownload() {
        return canViewReportContent;
    }

    public boolean canDelete() {
        return canManageReport;
    }

    public boolean canRetry() {
        return canRetryReport;
    }

    /**
     * Builds one letter per allowed action in a fixed order. Download always mirrors view, so a
     * viewer gets "vd" and a full ad-hoc manager of a non-devices report gets "vdDr".
     */
    public String asString() {
        StringBuffer sb = new StringBuffer(4);
        if (canViewContent()) { sb.append("v"); }
        if (canDownload()) { sb.append("d"); }
        if (canDelete()) { sb.append("D"); }
        if (canRetry()) { sb.append("r"); }
        return sb.toString();
    }
}
