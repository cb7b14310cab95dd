/*
 * Builds a per-user CSV summary of assignment and login days over the job's date range.
 * createReport reads the username from the job's JSON config and turns the job's system start and
 * end into server-local dates. It then calls doReport and, if that succeeds, marks the job ready
 * with CSV as its only format. doReport holds a read-only context and two CSV writers from the
 * base handler. The data writer gets the title and parameter rows, and the main writer gets the
 * column headers plus one row for each user that userSummaryReport passes back through its
 * callback.
 */
package com.albenex.pss.manager.model.reports.usersummary;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.webserver.api.dto.UserSummaryReportConfigAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

public class UsersSummaryReportHandler extends ReportHandler {

    private static final Log LOG = Log.makeLog();
    private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();


    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
        session.progressChanged(null, "Initialising...");
        try {
            UserSummaryReportConfigAdto config = GSON.fromJson(job.getConfig(), UserSummaryReportConfigAdto.class);

            LocalDate startDate = DateUtil.toServerLocalDate(job.getSystemStartDateTime());
            LocalDate endDate = DateUtil.toServerLocalDate(job.getSystemEndDateTime());
            // A blank or whitespace-only username becomes null, so no "User:" row is written and
            // null is passed to the query.
            String username = StringUtil.trimToNull(config.username);

            session.progressChanged(null, "Writing out report...");

            long start = System.currentTimeMillis();

            doReport(job, startDate, endDate, username, reportDir, session, logic);
            
            // Elapsed time is logged in whole seconds because of integer division, so 2999 ms logs
            // as 2.
            LOG.info("Videos report completed in %ss", (System.currentTimeMillis() - start) / 1000);
            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();
            
        } catch (Throwable t) {
            LOG.error(t, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
        }
        // The same job object is returned whether it was marked ready or failed.
        return job;
    }
    

    private void doReport(ReportJob job, LocalDate startDate, LocalDate endDate, String username, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) throws FileNotFoundException, IOException {
        // The context is opened first, so it is closed only after both writers are closed.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            try (
            CSVWriter writer = createCsvWriter(reportDir, job);
            CSVWriter dataWriter = createCsvDataWriter(reportDir, job);
            ) {
                UiBundle.Accessor uiBundle = logic.getServerBundle();

                dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportUsersSummaryTitle) });
                
                if (username != null) {
                    dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportUser) + ":", username });
                }
                dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDate(startDate) });
                // until counts days without the end date, so one is added; 1 March to 7 March
                // gives 6 + 1 = 7 days.
                dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportEndDate) + ":", formatCsvDate(endDate), "(" + (startDate.until(endDate, ChronoUnit.DAYS) + 1) + " " + uiBundle.getString(UiBundle.Key.ReportDays) + ")" });
                dataWriter.writeNext(new String[] { uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":", uiBundle.formatTime(job.getReportTime()) });
                dataWriter.writeNext(new String[] { "" });
                
                // The header order must match the order in which values are added for each row
                // below.
                List<String> columnHeaders = new ArrayList<>();
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsername));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportName));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryUserId));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportState));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryDaysAssignedWithRecording));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryDaysAssignedWithoutRecording));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryDaysNotAssigned));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryDaysLoggedIn));
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsersSummaryDaysNotLoggedIn));
                writer.writeNext(columnHeaders.toArray(new String[0]));

                // This is the same inclusive day count shown in the end-date row, and it is the
                // base for both derived "not" columns.
                long totalDays = startDate.until(endDate, ChronoUnit.DAYS) + 1;
                // A MutableInt is used because the lambda cannot change a local int.
                MutableInt processed = new MutableInt();
                ctxt.db.pssUsers.userSummaryReport(startDate, endDate, username, row -> {
                    processed.increment();

                    List<String> values = new ArrayList<>();
                    values.add(row.username);
                    values.add(row.displayName);
                    values.add("" + row.userId);
                    values.add(row.state);
                    values.add("" + row.daysAssignedWithRecording);
                    values.add("" + row.daysAssignedWithoutRecording);
                    // Days not assigned is what remains of the range; with 7 total days, 3
                    // assigned with recording and 2 without, the cell is 7 - 5 = 2.
                    values.add("" + (totalDays - (row.daysAssignedWithRecording + row.daysAssignedWithoutRecording)));
                    values.add("" + row.daysWithLogin);
                    // Days not logged in works the same way; 7 total days with 4 login days gives
                    // 3.
                    values.add("" + (totalDays - (row.daysWithLogin)));

                    writer.writeNext(values.toArray(new String[0]));
                    
                    // The writer is flushed and progress is reported on every 1000th row only.
                    if (processed.intValue() % 1000 == 0) {
                        try {
                            writer.flush();
                        } catch (IOException iox) {
                            // The lambda cannot throw the checked IOException, so it is wrapped in
                            // an Error, which createReport's Throwable catch turns into a failed
                            // job.
                            throw new Error("Error flushing CSV writer", iox);
                        }
                        session.progressChanged(null, "Processed " + processed + " rows...");
                    }
                });

                // These final flushes and the last progress message cover the rows written after
                // the last multiple of 1000.
                dataWriter.flush();
                writer.flush();
                session.progressChanged(null, "Processed " + processed + " rows...");
            }
        }
    }


    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
        // A fixed estimate is returned whatever the job.
        return 1000;
    }


}
