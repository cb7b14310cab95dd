/*
 * Builds a summary per dock controller for a date range: the lowest and highest number of
 * available devices from availability rows, and how many device-assigned audit entries occurred.
 * The availability pass and the audit pass share one map keyed by dock controller name, so each
 * location yields one row. Locations without a dock controller name are left out.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScotRailEstateOverviewReport {


    public boolean checkIfDockController(AuditLocation location) {
        // A location counts as a dock controller only when its dock controller name is not empty.
        return (StringUtil.isNotEmpty(location.getDockControllerName()));
    }

    public List<ScotRailEstateOverviewData> getScotRailEstateOverviewData(Date startDate, Date endDate,
            PssHibernateThreadContext ctxt) {
        final HashMap<String, ScotRailEstateOverviewData> overviewDataByLocation = new HashMap<>();

        ctxt.db.deviceAvailabilities.deviceAvailabilityReport(startDate, endDate, row -> {
            // Despite its name, min holds this row's available count, which updates both bounds
            // below.
            final int min = row.getNumAvailable();
            if (this.checkIfDockController(row.getLocationId())) {
                // The first row for a location seeds both bounds with its own count; counts of 5,
                // 3 and 8 end as minimum 3 and maximum 8.
                ScotRailEstateOverviewData overviewData = overviewDataByLocation.computeIfAbsent(row.getLocationId().getDockControllerName(), (x -> new ScotRailEstateOverviewData(row.getLocationId().getDockControllerName(), 0, min, min)));
                if (min < overviewData.minAvailable) {
                    overviewData.minAvailable = min;
                }
                if (min > overviewData.maxAvailable) {
                    overviewData.maxAvailable = min;
                }
            }
        });
        List<AuditEntry> entries = getAuditDeviceAssignedEntries(startDate, endDate, ctxt);
        entries.forEach(entry -> {
            if (this.checkIfDockController(entry.getLocation())) {
                ScotRailEstateOverviewData overviewData = overviewDataByLocation
                        .computeIfAbsent(entry.getLocation().getDockControllerName(),
                                (x -> new ScotRailEstateOverviewData(entry.getLocation().getDockControllerName(), 0, 0,
                                        0)));
                overviewData.numberAssigned++;
            }
        });

        // returning a new ArrayList of ScotRailEstateOverviewData
        return new ArrayList<>(overviewDataByLocation.values());
    }

    // Fetches device-assigned AuditEntries using Start date and End date
    public List<AuditEntry> getAuditDeviceAssignedEntries(Date startDate, Date endDate, PssHibernateThreadContext ctxt) {
        return ctxt.db.auditEntries.findDeviceAssignedEntries(startDate, endDate);
    }

    public static class ScotRailEstateOverviewData {
        public final String location;
        public int numberAssigned;
        public int minAvailable;
        public int maxAvailable;

        public ScotRailEstateOverviewData(String location, int numberAssigned, int minAvailable, int maxAvailable) {
            this.location = location;
            this.numberAssigned = numberAssigned;
            this.minAvailable = minAvailable;
            this.maxAvailable = maxAvailable;
        }
    }

}
