/*
 * Builds one row of dock controller name and user for each device-assigned audit entry in a date
 * range whose location has a dock controller name. There is no grouping, so a user assigned three
 * times gives three rows. The dock controller test is taken from the estate overview report, so
 * both reports count the same locations.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScotRailDetailedUserMonitorReport {

    // start-date end-date manager-context
    public List<ScotRailDetailedUserData> generateScotRailDetailedUserMonitorReport(Date startDate, Date endDate,
            PssHibernateThreadContext ctxt) {
        final ScotRailEstateOverviewReport centralAuthorityReport = new ScotRailEstateOverviewReport();
        List<ScotRailDetailedUserData> detailedUserMonitor = new ArrayList<>();

        // fetch the device-assigned audit entries between the start and end dates
        List<AuditEntry> entries = this.getAuditEntriesBetweenDates(startDate, endDate, ctxt);
        // for each object of type AuditEntry retrieved, check the AuditLocation
        entries.forEach(entry -> {
            // Entries at locations with no dock controller name are left out.
            if (centralAuthorityReport.checkIfDockController(entry.getLocation())) {
                ScotRailDetailedUserData detailedUserData = new ScotRailDetailedUserData();
                detailedUserData.dockController = entry.getLocation().getDockControllerName();
                String username = getUsernameFromAuditEntry(entry);
                // Looks the affected user up by username so the row can show the display name as
                // well.
                PssUserOrGroup user = ctxt.db.pssUsers.find(username, null, null, true, true);
                // For example, username "user1" with display name "Display Name" gives
                // "user1/(Display Name)".
                detailedUserData.userDisplayName = username + "/(" + user.getDisplayName() + ")";
                detailedUserMonitor.add(detailedUserData);
            }
        });

        return detailedUserMonitor;
    }

    public List<AuditEntry> getAuditEntriesBetweenDates(Date startDate, Date endDate, PssHibernateThreadContext ctxt) {
        return ctxt.db.auditEntries.findDeviceAssignedEntries(startDate, endDate);
    }

    public String getUsernameFromAuditEntry(AuditEntry entry) {
        // Takes the user the entry affected, not whoever performed the action.
        return entry.getAffectedUser().getUserName();
    }

    public static class ScotRailDetailedUserData {
        public String dockController;
        public String userDisplayName;
    }

}
