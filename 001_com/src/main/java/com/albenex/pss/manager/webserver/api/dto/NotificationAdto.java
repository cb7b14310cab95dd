/*
 * Serializable carrier for one notification snapshot: a notification type, per-category counters,
 * the lastImportAwkTime timestamp and details of an escalated device. Callers fill the counters
 * first and then call computeTotalCount to set totalCount from them.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.notification.NotificationType;

import java.io.Serializable;
import java.util.Date;

public class NotificationAdto implements Serializable {
    private static final long serialVersionUID = 1815074720035641431L;

    public NotificationType type;

    public int videoShareCount;

    public int videoOwnerCount;

    public int incidentShareCount;

    public int incidentOwnerCount;

    public int videoDownloadedCount;

    public int completeExportsCount;

    public int failedExportsCount;

    public int completeImportsCount;

    public int licenceWarningCount;

    public int appWarningCount;

    public int incidentReadyRedactCount;

    public int incidentRedactionCompleteCount;

    public int incidentRedactionErrorCount;

    /**
     * Not kept in step with the counters automatically; it holds its last assigned value until
     * computeTotalCount runs again.
     */
    public int totalCount;

    public Date lastImportAwkTime;

    public String escalatedDeviceDid;
    public String escalatedDeviceName;
    public UserNameAdto escalatedDeviceOperatorName;
    public boolean multipleEscalatedDevices;

    /**
     * Sums the thirteen int counters with plain int addition, which wraps on overflow; the
     * escalated-device fields are not counted. Example: videoShareCount 2 and failedExportsCount 3
     * with all other counters 0 gives totalCount 5.
     */
    public void computeTotalCount() {
        this.totalCount = this.videoShareCount
            + this.videoOwnerCount
            + this.incidentShareCount
            + this.incidentOwnerCount
            + this.videoDownloadedCount
            + this.completeExportsCount
            + this.failedExportsCount
            + this.completeImportsCount
            + this.licenceWarningCount
            + this.appWarningCount
            + this.incidentReadyRedactCount
            + this.incidentRedactionCompleteCount
            + this.incidentRedactionErrorCount;
    }
}
