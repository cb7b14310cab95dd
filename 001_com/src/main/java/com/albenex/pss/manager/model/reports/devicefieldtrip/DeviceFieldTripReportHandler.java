/*
 * Builds a CSV report of device field trips for one job's date range. createReport clamps the end
 * of the range to the current time, times a call to doReport, and then marks the job ready with
 * CSV as its format, or failed with the error text. doReport opens a read-only database context
 * and two CSV writers from the ReportHandler base. It writes a title and date-range block to one
 * writer, then a header row and one row per trip from DeviceFieldTripReport to the other. Site and
 * location names are resolved through maps kept for the length of one report, so a repeated id
 * reuses the earlier lookup.
 */
package com.albenex.pss.manager.model.reports.devicefieldtrip;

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

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

public class DeviceFieldTripReportHandler extends ReportHandler {
    private static final Log LOG = Log.makeLog();
    /**
     * Fixed label written in place of the display name for a basestation that reports itself as
     * local; it is not taken from the UI bundle.
     */
    private static final String LOCAL = "Central";

    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir,
                                  ReportThread.ReportSession session, Logic logic) {
        Instant dataRangeStart = job.getDataRangeStart();
        // An end in the future is cut back to now, so the report never covers time that has not
        // happened yet. For example, a job ending tomorrow is run up to the current instant.
        Instant dataRangeEnd = job.getDataRangeEnd().isAfter(DateUtil.getInstant()) ?
            DateUtil.getInstant() : job.getDataRangeEnd();

        session.progressChanged(null, "Initialising...");

        try {
            session.progressChanged(null, "Writing out report...");

            long start = System.currentTimeMillis();
            doReport(job, dataRangeStart, dataRangeEnd, reportDir, session, logic);

            LOG.info("Report %s completed in %ss. Start date: %s, end date: %s.",
                     job.getSignature(), (System.currentTimeMillis() - start) / 1000L, dataRangeStart, dataRangeEnd);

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
        // A fixed estimate that does not depend on the job or the number of trips.
        return 1000L;
    }

    public void doReport (ReportJob reportJob, Instant dataRangeStart, Instant dataRangeEnd,
                          ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) throws IOException {
        // All three resources close in reverse order when the block ends, including on an
        // IOException. The two writers therefore close before the read-only context.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext();
             CSVWriter dataWriter = createCsvDataWriter(reportDir, reportJob);
             CSVWriter writer = createCsvWriter(reportDir, reportJob)) {

            UiBundle.Accessor uiBundle = logic.getServerBundle();

            // write report title and date range
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportDeviceFieldTripTitle) });

            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDateTime(dataRangeStart)} );
            dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportEndDate) + ":", formatCsvDateTime(dataRangeEnd) } );
            // The "day starts at" line is written only when the job carries a report time.
            if (reportJob.getReportTime() != null) {
                dataWriter.writeNext(new String[] {
                    uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":",
                    uiBundle.formatTime(reportJob.getReportTime())
                });
            }

            // A row with a single empty cell leaves a blank line between the date block and
            // anything after it.
            dataWriter.writeNext(new String[] { "" });

            // header row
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

            // The header order must match the order in which values are added for each trip below,
            // or columns will be mislabelled.
            writer.writeNext(columnHeaders.toArray(new String[0]));

            // MutableInt is used for the row count, which is printed in the final progress
            // message.
            MutableInt processed = new MutableInt();

            HashMap<Long, String> siteMapping = new HashMap<>();
            HashMap<Long, String> locationMapping = new HashMap<>();

            DeviceFieldTripReport tripReport =
                new DeviceFieldTripReport(logic, ctxt.db.auditEntries,
                                          Date.from(dataRangeStart),
                                          Date.from(dataRangeEnd));

            // Each trip becomes one row. Null basestation and location ids become empty cells
            // through the helper methods.
            for (DeviceFieldTripReport.DeviceFieldTripRow trip : tripReport.runReport()) {
                processed.increment();

                String startSiteString = getBestBasestationName(siteMapping, trip.startBasestationId, ctxt);
                String endSiteString = getBestBasestationName(siteMapping, trip.endBasestationId, ctxt);
                String startLocation = getLocationString(locationMapping, trip.startLocationId, ctxt);
                String endLocation = getLocationString(locationMapping, trip.endLocationId, ctxt);

                List<String> values = new ArrayList<>();
                values.add(trip.username);
                values.add(startSiteString);
                values.add(endSiteString);
                values.add(startLocation);
                values.add(endLocation);
                values.add(trip.badgeId);
                values.add(formatCsvDateTime(trip.startDate));
                // A trip with no end date is shown with the localized "in field" text instead of
                // an end time.
                values.add(trip.endDate == null ?
                           uiBundle.getString(UiBundle.Key.ReportDeviceFieldTripInField) :
                           formatCsvDateTime(trip.endDate));
                // A missing duration is written as an empty cell, never as "null".
                values.add(trip.duration == null ? "" : trip.duration);

                writer.writeNext(values.toArray(new String[0]));
            }

            // Both writers are flushed before the progress message, so the counted rows have
            // reached the writers' targets when the message is sent.
            dataWriter.flush();
            writer.flush();

            session.progressChanged(null, "Processed " + processed + " rows");
        }
    }

    private String getBestBasestationName(HashMap<Long, String> siteMapping,
                                          Long basestationId,
                                          PssHibernateThreadContext ctxt) {
        if (basestationId == null)
            return "";

        // The lookup runs only when the id is not already in the map. A trip that starts and ends
        // at the same site therefore needs only one database find.
        return siteMapping.computeIfAbsent(basestationId,
                                           id -> {
                                               Basestation basestation = ctxt.db.basestation.find(basestationId);

                                               if (basestation == null) {
                                                   // A basestation id that no longer resolves is shown
                                                   // as its numeric id, so the row still identifies the
                                                   // site.
                                                   return String.valueOf(basestationId);
                                               } else {
                                                   if (basestation.isLocal()) return LOCAL;
                                                   else return basestation.getDisplayName();
                                               }
                                           });
    }

    private String getLocationString(HashMap<Long, String> locationMapping,
                                     Long locationId,
                                     PssHibernateThreadContext ctxt) {
        if (locationId == null)
            return "";

        return locationMapping.computeIfAbsent(locationId,
                                               id -> {
                                                   // The cached text is whatever toString of the found
                                                   // audit location returns.
                                                   return ctxt.db.auditLocation.findById(id).toString();
                                               });
    }
}
