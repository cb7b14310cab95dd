/*
 * Builds a battery audit CSV report from three read-only database passes: charge entries showing
 * high self-discharge, audit entries showing limited capacity, and battery status events carrying
 * a bad-battery id. Each finding becomes a BatteryAnalysis subclass and is written as one row by
 * writeReportAnalysis. That method counts rows in a MutableInt shared by all three passes, and
 * every tenth row it flushes and reports progress. createReport builds the static BatteryAuditUtil
 * from init settings when it is absent, because its thresholds feed the queries. It then runs
 * doReport and marks the job ready as CSV, or failed with the error text. Title, date-range and
 * day-start lines go to a separate data writer, while column headers and finding rows go to the
 * main writer.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.BatteryStatusEvent;
import com.albenex.pss.manager.model.ChargeEntry;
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
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.hibernate.Hibernate;

public class BatteryAuditReportHandler extends ReportHandler {

    private static final Log LOG = Log.makeLog();

    /**
     * Static, so it is shared by every handler instance; createReport builds it only while it is
     * null, so the settings read at that moment stay in force while it is set.
     */
    public static BatteryAuditUtil batteryAuditUtil;

    /**
     * Only these two bad-battery ids produce rows; status events with any other id are skipped.
     */
    private static EnumSet<BatteryStatusEvent.BadBatteryId> badBatteryIds
            = EnumSet.of(BatteryStatusEvent.BadBatteryId.BB, BatteryStatusEvent.BadBatteryId.DB);

    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
        session.progressChanged(null, "Initialising...");

        try {
            // lazily create the shared battery audit util
            synchronized (this) {
                if (batteryAuditUtil == null) {
                    batteryAuditUtil = new BatteryAuditUtil(logic.getInitSettings());
                }
            }

            // Write out the report
            session.progressChanged(null, "Writing out report...");
            long start = System.currentTimeMillis();
            doReport(job, reportDir, session, logic);
            LOG.info("Battery audit report completed in %ss", (System.currentTimeMillis() - start) / 1_000L);

            // Update job to indicate its ready
            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();
        } catch (Throwable t) {
            LOG.error(t, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
        }

        return job;
    }

    private void doReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic)
            throws FileNotFoundException, IOException {

        // The context and both writers are closed in reverse order when the report finishes or
        // throws, which also flushes any rows still buffered.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext();
             CSVWriter writer = createCsvWriter(reportDir, job);
             CSVWriter dataWriter = createCsvDataWriter(reportDir, job)) {
            UiBundle.Accessor uiBundle = logic.getServerBundle();

            // report title
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportBatteryAuditTitle)});

            // report date range
            final LocalDate startDate = DateUtil.toServerLocalDate(job.getSystemStartDateTime());
            final LocalDate endDate = DateUtil.toServerLocalDate(job.getSystemEndDateTime());
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDate(startDate)});
            // The day count is inclusive: a start of the 1st and an end of the 3rd gives until() =
            // 2, plus 1, so the line reads "3 days".
            dataWriter.writeNext(
                    new String[]{uiBundle.getString(UiBundle.Key.ReportEndDate) + ":", formatCsvDate(endDate),
                            "(" + (startDate.until(endDate, ChronoUnit.DAYS) + 1) + " " + uiBundle.getString(UiBundle.Key.ReportDays) + ")"});
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":", uiBundle.formatTime(job.getReportTime())});
            dataWriter.writeNext(new String[]{""});

            // Write column headers
            final List<String> columnHeaders = new ArrayList<>();
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBatteryAuditDevice));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportName));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBatteryAuditEventDate));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBatteryAuditEventType));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBatteryAuditSummary));
            writer.writeNext(columnHeaders.toArray(new String[0]));

            // Write out the report
            MutableInt processed = new MutableInt();

            // Expects entries that arrive grouped by device and in time order; it starts a new
            // finding on the first entry, on a device change, or when an entry is not within 12
            // hours of the previous entry of the current run.
            ctxt.db.chargeEntries.highSelfDischargeReport(
                    startDate,
                    endDate,
                    batteryAuditUtil.getMinDischargeVoltage(),
                    batteryAuditUtil.getDischargeTimeSeconds(),
                    batteryAuditUtil.getMinDroopVoltage(),
                    batteryAuditUtil.getDroopTimeSeconds(),
                    new QueryResultProcessor<ChargeEntry>() {
                        private ChargeEntry firstEntry;
                        private ChargeEntry lastEntry;
                        @Override
                        public void process(ChargeEntry entry) {
                            // firstEntry == null short-circuits the chain, so lastEntry is never
                            // read before it has been set.
                            if (firstEntry == null ||
                                    !firstEntry.getDevice().getId().equals(entry.getDevice().getId()) ||
                                    !DateUtil.isAfter(DateUtil.nHoursAfter(lastEntry.getLogTimestamp(), 12, TimeZone.getDefault(), Locale.getDefault()), entry.getLogTimestamp())) {
                                // create report and process
                                Hibernate.initialize(entry.getDevice());
                                // The finding is built from the first entry of a run only; the
                                // later entries that chain onto it produce no row.
                                HighSelfDischargeReport report = new HighSelfDischargeReport(entry);
                                writeReportAnalysis(session, writer, processed, report.analyse());
                                // Only this branch resets firstEntry; the else branch just moves
                                // lastEntry forward, so the 12-hour gap is measured from the most
                                // recent entry, and a series of entries each 6 hours apart stays
                                // one finding.
                                firstEntry = entry;
                                lastEntry = entry;
                            } else {
                                // ignore
                                lastEntry = entry;
                            }
                        }
                    });

            // limited battery capacity

            ctxt.db.auditEntries.processEntriesWithLimitedCapacities(
                    startDate,
                    endDate.plusDays(1),
                    3600,
                    (entry) -> {
                        // For each limited-capacity audit entry, the device is loaded and the
                        // charge-log events up to the configured max report time are attached to
                        // the report. A row is written only when analyse returns a result. The
                        // query end is endDate plus one day, so it reaches a day past the report's
                        // last date.
                        Hibernate.initialize(entry.getAffectedDevice());
                        LimitedBatteryCapacityReport report = new LimitedBatteryCapacityReport(entry);
                        ctxt.db.chargeEntries.getLimitedBatteryCapacityReportEvents(report, batteryAuditUtil.getMaxCapacityReportTimeSeconds());

                        LimitedBatteryCapacityAnalysis analysis = report.analyse();
                        if (analysis != null) {
                            writeReportAnalysis(session, writer, processed, analysis);
                        }
                    });

            // bad batteries

            final List<BatteryAnalysis> badBatteries = new ArrayList<>();
            // Uses the same one-day-widened end as the capacity pass.
            ctxt.db.batteryStatusEvent.processBatteryStatusEvents(
                    startDate,
                    endDate.plusDays(1),
                    (batteryStatusEventEntry) -> {
                        // getBadBatteryId is checked against the set before anything is loaded, so
                        // other events cost no device fetch.
                        if (badBatteryIds.contains(batteryStatusEventEntry.getBadBatteryId())) {
                            Hibernate.initialize(batteryStatusEventEntry.getDevice());
                            BatteryAnalysis analysis = new BatteryStatusEventAnalysis(batteryStatusEventEntry.getBadBatteryId());
                            analysis.device = batteryStatusEventEntry.getDevice();
                            analysis.timestamp = batteryStatusEventEntry.getTimestamp();
                            // Findings are collected instead of written at once so that only the
                            // latest one per device is output. toMap keys them by device, using
                            // Device equality, and on a duplicate key keeps the later timestamp.
                            // For example, BB at 09:00 and DB at 14:00 for one device leave only
                            // the DB row. Rows then come out in the map's order, not in time
                            // order.
                            badBatteries.add(analysis);
                        }
                    });

            // only output latest battery status events
            badBatteries.stream()
                    .collect(Collectors.toMap(bb -> bb.device, Function.identity(),
                            BinaryOperator
                                    .maxBy(Comparator.comparing(bb -> bb.timestamp))))
                    .values()
                    .forEach(analysis -> writeReportAnalysis(session, writer, processed, analysis));
        }
    }

    /**
     * Columns follow the header order built in doReport: long id, short id, timestamp, type label,
     * then the analysis's toString as the summary.
     */
    private void writeReportAnalysis(ReportThread.ReportSession session, CSVWriter writer, MutableInt processed, BatteryAnalysis analysis) {
        // The counter is incremented before the row is written, so the check below fires right
        // after rows 10, 20, 30 and so on.
        processed.increment();

        final List<String> values = new ArrayList<>();
        values.add(analysis.device.getLongId());
        values.add(analysis.device.getShortId());
        values.add(formatCsvDateTime(analysis.timestamp));
        values.add(analysis.getType());
        values.add(analysis.toString());
        writer.writeNext(values.toArray(new String[0]));

        // Every tenth row, the CSV is flushed so partial output reaches the file, and progress is
        // updated. A flush IOException is rethrown as an Error, which passes through the query
        // callbacks unchecked and is caught by the Throwable handler in createReport.
        if (processed.intValue() % 10 == 0) {
            try {
                writer.flush();
            } catch (IOException iox) {
                throw new Error("Error flushing CSV writer", iox);
            }
            session.progressChanged(null, "Processed " + processed + " rows...");
        }
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
        // Returns a fixed 1000 whatever the job's date range or device count.
        return 1_000;
    }

}
