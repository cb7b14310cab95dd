/*
 * Builds display names for report jobs from the report type and its dates, using the given
 * UiBundle's formatters.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Range;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;

public class ReportNameGenerator {

    private static final String NAME_FORMAT = "%s - %s to %s";

    //TODO refactor method to take ReportJob
    public String create(ReportType reportType, LocalDate startDate, LocalDate endDate, Range<Instant> reportDataRange, UiBundle.Accessor uiBundle) {
        // A type without a date range gets "<type> - <today's date>". Otherwise the name is
        // "<type> - <start> to <end>", using date-time precision when reportDataRange is given and
        // the short start and end dates when it is not. The type is printed through its toString.
        final String reportName;
        if (!reportType.hasDateRange) {
            reportName = reportType + " - " + uiBundle.formatDate(DateUtil.getLocalDate());
        } else {
            final String formattedStart;
            final String formattedEnd;
            if (reportDataRange != null) {
                formattedStart = uiBundle.formatShortDateTime(Date.from(reportDataRange.getStart()));
                formattedEnd = uiBundle.formatShortDateTime(Date.from(reportDataRange.getStop()));
            } else {
                formattedStart = uiBundle.formatShortDate(startDate);
                formattedEnd = uiBundle.formatShortDate(endDate);
            }
            reportName = String.format(NAME_FORMAT, reportType, formattedStart, formattedEnd);
        }
        return reportName;
    }

    /**
     * Passing a null range makes the name depend only on the job's start and end dates, whatever
     * data range it actually covered.
     */
    public String ignoringDataRange(ReportJob reportJob, UiBundle.Accessor uiBundle) {
        return create(reportJob.getType(), reportJob.getStartDate(), reportJob.getEndDate(), null, uiBundle);
    }
}
