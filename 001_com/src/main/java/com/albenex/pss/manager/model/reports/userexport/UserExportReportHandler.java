/*
 * Exports all users as a CSV report, one row per user, with columns chosen by the job's JSON
 * config. createReport runs doReport and marks the job ready with CSV as its format, or failed on
 * any Throwable. doReport parses the config, writes a localised header, then streams rows from the
 * user export query, flushing and reporting progress every 1000 rows and once more at the end.
 */
package com.albenex.pss.manager.model.reports.userexport;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.UserExportReportConfigAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

public class UserExportReportHandler extends ReportHandler {

    private static final Log LOG = Log.makeLog();
    private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

    @Override
    public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
        
        session.progressChanged(null, "Initialising...");
        
        try {

            session.progressChanged(null, "Writing out report...");
            long start = System.currentTimeMillis();
            doReport(job, reportDir, session, logic);
            LOG.info("Videos report completed in %ss", (System.currentTimeMillis() - start) / 1000);
            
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
        return 1000;
    }

    private void doReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) throws FileNotFoundException, IOException {

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext();
                CSVWriter writer = createCsvWriter(reportDir, job);) {

            // The config decides whether the BLE MAC column appears; it is read once and the same
            // flag shapes both the header and every row.
            UserExportReportConfigAdto config = GSON.fromJson(job.getConfig(), UserExportReportConfigAdto.class);
            
            UiBundle.Accessor uiBundle = logic.getServerBundle();
            
            // Write the header
            List<String> columnHeaders = new ArrayList<>();
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsername));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDisplayName));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUserExportPassword));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportState));
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUserExportRfid));
            // This check must match the one in the row callback, or the values would shift under
            // the wrong headers.
            if (config.showBle) {
                columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUserExportBleMacAddress));
            }
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUserExportRoles));
            writer.writeNext(columnHeaders.toArray(new String[0]));

            // Now make the rows
            // -------------------------------------

            MutableInt processed = new MutableInt();

            // Rows are written as the query supplies them, so the export is never held in memory
            // as a whole.
            ctxt.db.pssUsers.userExportReport(
                    row-> {
                        processed.increment();

                        List<String> values = new ArrayList<>();
                        values.add(row.username);
                        values.add(row.displayName);
                        values.add("");     // Password column is always left empty
                        values.add(row.state.name());
                        values.add(PssUserOrGroup.joinRfidIds(row.rfidIds));
                        if (config.showBle) {
                            values.add(row.hostMacAddress);
                        }
                        // Each role name becomes its own column after the single Roles header, so
                        // users with several roles produce wider rows than the header.
                        for (String r : row.rolenames) {
                            values.add(r);
                        }

                        writer.writeNext(values.toArray(new String[0]));

                        // Every thousandth row (1000, 2000, ...) flushes the writer and updates
                        // progress.
                        if (processed.intValue() % 1000 == 0) {
                            try {
                                // The callback cannot throw a checked IOException, so a flush
                                // failure is wrapped in an Error, which ends the export.
                                writer.flush();
                            } catch (IOException iox) {
                                throw new Error("Error flushing CSV writer", iox);
                            }
                            session.progressChanged(null, "Processed " + processed + " rows...");
                        }
                    });

            // This final flush writes any rows left since the last multiple of 1000, e.g. the last
            // 500 of 2500.
            writer.flush();
            session.progressChanged(null, "Processed " + processed + " rows...");
        }
    }
}
