/*
 * Builds a CSV report of user assignment periods between the job's start and end dates, reading
 * through a read-only database context. createReport turns the job's system date-times into
 * server-local dates, runs doReport, then marks the job ready with CSV as its only format, or
 * failed if anything is thrown. doReport writes a title and date-range header through one writer,
 * then column headers and one row per assignment through a second writer. Site and location names
 * are looked up lazily and cached in per-report maps, so each id hits the database at most once
 * per run.
 */
package com.albenex.pss.manager.model.reports.userassignment;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

public class AssignmentReportHandler extends ReportHandler {
    private static final Log LOG = Log.makeLog();

    private static final String LOCAL = "Central";

    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
        
        session.progressChanged(null, "Initialising...");
        
        try {

            LocalDate startDate = DateUtil.toServerLocalDate(job.getSystemStartDateTime());
            LocalDate endDate = DateUtil.toServerLocalDate(job.getSystemEndDateTime());

            session.progressChanged(null, "Writing out report...");
            long start = System.currentTimeMillis();
            doReport(job, startDate, endDate, reportDir, session, logic);
            LOG.info("Report completed in %ss", (System.currentTimeMillis() - start) / 1000);
            
            // The format is set before reportReady so the job never appears ready without a
            // format.
            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();

        } catch (Throwable t) {
            LOG.error(t, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
        }

        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
        // A fixed estimate that does not depend on the job's date range or row count.
        return 1000;
    }

    public void doReport(ReportJob job, LocalDate startDate, LocalDate endDate, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) throws FileNotFoundException, IOException {

        // The context must stay open for the whole block because the row callback resolves site
        // and location names through ctxt.db while the report runs; resources close in reverse
        // order, writers first.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext();
             CSVWriter dataWriter = createCsvDataWriter(reportDir, job);
             CSVWriter writer = createCsvWriter(reportDir, job);) {

            UiBundle.Accessor uiBundle = logic.getServerBundle();

            // Write the header
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportAssignmentTitle) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDateTime(job.getSystemStartDateTime()) });
            Date currentTime = new Date();
            // The end date shown is capped at the current time, so a job whose end lies tomorrow
            // reports the moment it was run rather than a future time.
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportEndDate) + ":",
                    formatCsvDateTime(job.getSystemEndDateTime().after(currentTime) ? currentTime : job.getSystemEndDateTime()) });
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":", uiBundle.formatTime(job.getReportTime()) });
            dataWriter.writeNext(new String[] {""});

            // Column headers
            List<String> columnHeaders = new ArrayList<>();
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsername));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportStartSite));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportEndSite));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportStartLocation));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportEndLocation));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBadgeId));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportStartTime));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportEndTime));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDuration));
            writer.writeNext(columnHeaders.toArray(new String[0]));

            // Now make the raw report data entries
            // -------------------------------------

            MutableInt processed = new MutableInt();
            HashMap<Long, String> siteMapping = new HashMap<>();
            HashMap<Long, String> locationMapping = new HashMap<>();
            // Each row passed to the callback is counted, has its ids mapped to display names, and
            // is written immediately, so rows are not collected in memory first.
            new AssignmentReport(ctxt.db.auditEntries, startDate, endDate,
                    row-> {
                        processed.increment();

                        String startSiteString = getBestBasestationName(siteMapping, row.startBasestationId, ctxt);
                        String endSiteString = getBestBasestationName(siteMapping, row.endBasestationId, ctxt);
                        String startLocation = getLocationString(locationMapping, row.startLocationId, ctxt); 
                        String endLocation = getLocationString(locationMapping, row.endLocationId, ctxt);

                        List<String> values = new ArrayList<>();
                        values.add(row.username);
                        values.add(startSiteString);
                        values.add(endSiteString);
                        values.add(startLocation);
                        values.add(endLocation);
                        values.add(""+row.badgeId);
                        values.add(formatCsvDateTime(row.startDate));
                        // A missing end date means the assignment is still open; such a row shows
                        // "In Field" instead of an end time.
                        values.add(row.endDate == null ? "In Field" : formatCsvDateTime(row.endDate));
                        values.add(""+row.duration);

                        writer.writeNext(values.toArray(new String[0]));
                    }).runReport();

            // Both writers are flushed explicitly before the row count is reported as progress.
            dataWriter.flush();
            writer.flush();
            session.progressChanged(null, "Processed " + processed + " rows");
        }
    }

    /**
     * Resolves a basestation id to a display string: null gives an empty string and is not cached;
     * an unknown id falls back to the id as text (e.g. 42 becomes "42"); a local basestation
     * becomes "Central"; any other uses its display name.
     */
    private String getBestBasestationName(HashMap<Long, String> siteMapping, Long basestationId, PssHibernateThreadContext ctxt) {
        if (basestationId == null) {
            return "";
        }
        // computeIfAbsent caches the fallback too, so a missing basestation is looked up only once
        // per report.
        return siteMapping.computeIfAbsent(basestationId, (id) -> {
            Basestation basestation = ctxt.db.basestation.find(basestationId);
            if (basestation == null) {
                return String.valueOf(basestationId);
            }
            if (basestation.isLocal()) {
                return LOCAL;
            } else {
                return basestation.getDisplayName();
            }
        });
    }

    /**
     * Null ids give an empty string; otherwise the location's toString text is looked up once per
     * id and reused from locationMapping for later rows.
     */
    private String getLocationString(HashMap<Long, String> locationMapping, Long locationId, PssHibernateThreadContext ctxt) {
        if (locationId == null) {
            return "";
        }
        return locationMapping.computeIfAbsent(locationId, (id)->ctxt.db.auditLocation.findById(id).toString());
    }
}
