/*
 * Describes a device download problem for the API: which kind of warning it is, a short string of
 * action letters the user may take, and for unverified devices whether footage exists. The
 * constructor picks the issue type from the warning's runtime class and builds the letters from
 * the permissions object.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.model.monitor.DeviceDownloadCommsWarning;
import com.albenex.pss.manager.model.monitor.DeviceDownloadDiskSpaceWarning;
import com.albenex.pss.manager.model.monitor.DeviceDownloadFailWarning;
import com.albenex.pss.manager.model.monitor.DeviceDownloadFailuresWarning;
import com.albenex.pss.manager.model.monitor.DeviceDownloadUnverifiedWarning;

public class DeviceIssueAdto {

    public static enum IssueType {
        COMMS, //
        DISK_SPACE, //
        UNVERIFIED, //
        FAILURES,
    }

    public IssueType issueType;
    public String allowedActions;
    public Boolean hasFootage;

    public DeviceIssueAdto() {}

    /**
     * Warnings are tested in a fixed order and the first match wins. A warning of none of the four
     * kinds leaves issueType null, allowedActions empty and hasFootage null.
     */
    public DeviceIssueAdto(final DeviceDownloadFailWarning warning, final DeviceAllowedActions permittedActions, final boolean hasFootage) {
        this.allowedActions = "";
        if (warning instanceof DeviceDownloadDiskSpaceWarning) {
            this.issueType = DeviceIssueAdto.IssueType.DISK_SPACE;
            // Disk-space issues start with "ir" and append 'd' only when a factory reset is
            // permitted, giving "ird".
            this.allowedActions = "ir";
            if (permittedActions.canFactoryReset()) {
                this.allowedActions += 'd';
            }
        } else if (warning instanceof DeviceDownloadFailuresWarning) {
            this.issueType = IssueType.FAILURES;
            this.allowedActions = "ir";
        } else if (warning instanceof DeviceDownloadCommsWarning) {
            this.issueType = IssueType.COMMS;
            this.allowedActions = "ir";
        } else if (warning instanceof DeviceDownloadUnverifiedWarning) {
            this.issueType = IssueType.UNVERIFIED;
            // Unverified issues start with no letters: both permissions give "cf", only the reset
            // permission gives "c", and neither gives "".
            final StringBuilder allowedActionsBuilder = new StringBuilder();
            if (permittedActions.canFactoryReset()) {
                allowedActionsBuilder.append('c');
            }
            if (permittedActions.canForceOffloadFromUnverifiedDevice()) {
                allowedActionsBuilder.append('f');
            }
            this.allowedActions = allowedActionsBuilder.toString();
            // hasFootage is assigned only here, so it stays null for every other issue type.
            this.hasFootage = hasFootage;
        }
    }
}
