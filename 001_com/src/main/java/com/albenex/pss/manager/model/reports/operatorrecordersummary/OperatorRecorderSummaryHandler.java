/*
 * Builds an operator and device recording summary split across two CSV outputs. The data writer
 * receives a metadata block: title, start and end dates with a day count, day start time and a
 * blank line. The main writer receives the column header and then one line per row streamed from
 * the video-file repository. A VideoFileFilter built from the job's timestamps selects the videos,
 * and createReport wraps the work with progress messages and sets the job ready or failed.
 */
package com.albenex.pss.manager.model.reports.operatorrecordersummary;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class OperatorRecorderSummaryHandler extends ReportHandler
{
    private final static Log LOG = Log.makeLog();

    /**
     * The session is used only for the two messages before doReport, because doReport does not
     * receive it and posts no per-row progress.
     */
    @Override
    public ReportJob createReport(
        ReportJob job,
        ReportFileStore reportDir,
        ReportThread.ReportSession session,
        Logic logic)
    {
        session.progressChanged(null, "Initialising...");
        try {
            session.progressChanged(null, "Writing out report...");
            long start = System.currentTimeMillis();
            doReport(job, reportDir, logic);
            LOG.info("Operator Summary report completed in %ss",
                (System.currentTimeMillis() - start) / 1000);
            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();
        } catch (Exception t) {
            LOG.error(t, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
        }

        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(
        ReportJob job,
        ReportThread.ReportSession session, Logic logic)
    {
        return 1000L;
    }

    /**
     * The metadata shows the job's local dates, but the filter uses the system start and end
     * timestamps.
     */
    private void doReport(ReportJob job, ReportFileStore reportDir, Logic logic) throws IOException
    {
        Date startDate = job.getSystemStartDateTime();
        Date endDate = job.getSystemEndDateTime();
        LocalDate localStartDate = job.getStartDate();
        LocalDate localEndDate = job.getEndDate();

        // A read-only context is opened and never committed. Resources close in reverse order:
        // data writer, then main writer, then context.
        try (
            PssHibernateThreadContext ctxt = logic.getReadOnlyContext();
            CSVWriter writer = createCsvWriter(reportDir, job);
            CSVWriter dataWriter = createCsvDataWriter(reportDir, job)
        ) {
            UiBundle.Accessor uiBundle = logic.getServerBundle();
            // One is added to the DateUtil.daysUntil result, so a value of 6 is shown as "(7
            // days)".
            int nDays = DateUtil.daysUntil(localStartDate, localEndDate) + 1;
            dataWriter.writeNext(new String[] {
                uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryTitle)
            });
            dataWriter.writeNext(new String[] {
                uiBundle.getString(UiBundle.Key.ReportStartDate) + ":",
                formatCsvDate(localStartDate)
            });
            dataWriter.writeNext(new String[] {
                uiBundle.getString(UiBundle.Key.ReportEndDate) + ":",
                formatCsvDate(localEndDate),
                "("+nDays+" days)"
            });
            dataWriter.writeNext(new String[] {
                uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":",
                uiBundle.formatTime(job.getReportTime())
            });
            // The single empty cell writes a blank line that separates the metadata block from
            // whatever follows in the data output.
            dataWriter.writeNext(new String[] {
                ""
            });

            // The header order must match the order the callback adds values, for example the date
            // column third.
            List<String> columnHeaders = new ArrayList<>();
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryOperatorName));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryDeviceNumber));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDate));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryNumberOfVideos));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryTimeOfFirstVideo));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryTimeOfLastVideo));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryNumberOfVideosLess20Secs));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryPercentageOfVideosLess20Secs));
            writer.writeNext(columnHeaders.toArray(new String[0]));

            VideoFileFilter filter = new VideoFileFilter();
            filter.start = startDate;
            filter.end = endDate;
            filter.visibility = new OwnedItemVisibility(null, 31, 31, true);
            // Pre-recordings are included in the summary counts.
            filter.includePreRecordings = true;
            AtomicInteger count = new AtomicInteger(0);

            // There is no explicit flush after the stream ends, so rows written after the last
            // 1000-row flush reach the file only when the try block closes the writer.
            ctxt.db.videoFiles.createOperatorRecorderSummary(filter, row -> {
                // The counter is incremented before the row is written, so the flush at count 1000
                // writes rows 1 to 999 and the 1000th row follows it.
                if (count.incrementAndGet() % 1000 == 0) {
                    try {
                        writer.flush();
                    } catch (IOException iox) {
                        throw new RuntimeException("Error saving report to file", iox);
                    }
                }
                List<String> values = new ArrayList<>();
                // Total rows show the literal, untranslated word "Total" in place of a username.
                values.add(row.total ? "Total" : row.username);
                values.add(row.deviceId);
                // A null start timestamp gives an empty cell, and any other value is written via
                // string concatenation.
                values.add(row.startTimeStamp == null ? "" : (row.startTimeStamp + ""));
                values.add(row.numberOfVideos + "");
                values.add(row.timeOfFirstVideo == null ? "" : formatCsvTime(row.timeOfFirstVideo));
                values.add(row.timeOfLastVideo == null ? "" : formatCsvTime(row.timeOfLastVideo));
                // Zero counts and zero percentages are left blank rather than written as 0. A
                // non-zero percentage gets a "%" suffix, so 25 becomes "25%".
                values.add(row.videosLessThan20 == 0 ? "" : (row.videosLessThan20 + ""));
                values.add(row.lessThan20Percentage == 0 ? "" : (row.lessThan20Percentage + "%"));
                writer.writeNext(values.toArray(new String[0]));
            });
        }
    }

}
