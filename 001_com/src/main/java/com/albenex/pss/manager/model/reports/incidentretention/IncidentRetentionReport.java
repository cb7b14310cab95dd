/*
 * Serializable result of the incident retention report: the inherited start date, end date and
 * version, plus a list of rows, each holding the scheduled deletion time, label, owner username
 * and id already rendered as strings.
 */
package com.albenex.pss.manager.model.reports.incidentretention;

import com.albenex.pss.manager.model.reports.Report;

import java.io.Serial;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class IncidentRetentionReport extends Report {

    @Serial
    private static final long serialVersionUID = 1886467295726395603L;

    private List<IncidentRetentionReportItem> items;

    /**
     * Leaves items null, so getItems returns null on an instance made this way.
     */
    @SuppressWarnings("unused")
    public IncidentRetentionReport() {
        super();
    }

    public IncidentRetentionReport(Date startDate, Date endDate, long version, List<IncidentRetentionReportItem> items) {
        super(startDate, endDate, version);

        // The list is stored as given, not copied.
        this.items = items;
    }

    public List<IncidentRetentionReportItem> getItems() {
        return items;
    }

    /**
     * This class represents a single item in the report.
     */
    public record IncidentRetentionReportItem(String scheduledDeletionTime, String label, String ownerUsername, String id) implements Serializable {
        @Serial
        private static final long serialVersionUID = 1886467295726395603L;
    }
}
