/*
 * Builds the incidents summary report as CSV. createReport decodes the job's JSON config and, when
 * it names a user, stops with a failed job if that user cannot be found. It then hands an incident
 * list to writeReportCsv, which writes the period and report time to the data writer and writes a
 * three-column table to the main writer, adding one IncidentSummaryReport per incident as it goes.
 * Any throwable raised while writing marks the job failed instead of propagating.
 */
package com.albenex.pss.manager.model.reports.incidentsummary;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.IncidentsSummaryReportConfigAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class IncidentsSummaryReportHandler extends ReportHandler {
   private static final Log LOG = Log.makeLog();

   /**
    * One shared Gson instance, used only to decode the job config into
    * IncidentsSummaryReportConfigAdto.
    */
   private final static Gson gson = MetadataGsonBuilder.createSimpleGson();

   @Override
   public ReportJob createReport(ReportJob job, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
      session.progressChanged(null, "Initialising...");

      // The end time goes through Joda DateTime and back out through toDate(), so the report keeps
      // a Date built from the job's end time.
      DateTime endDate = new DateTime(job.getSystemEndDateTime());

      IncidentsSummaryReport report = new IncidentsSummaryReport(job.getSystemStartDateTime(), endDate.toDate(), job.getVersion());

      List<IncidentSummary> incidents = new ArrayList<>();

      // A null config or an empty username skips the user lookup altogether.
      IncidentsSummaryReportConfigAdto config = gson.fromJson(job.getConfig(), IncidentsSummaryReportConfigAdto.class);
      if (config != null && StringUtil.isNotEmpty(config.username)) {
         PssUserOrGroup user = logic.userAndGroupLogic().findPssUser(config.username);
         // An unknown user fails the job and returns before any CSV writer is created, so no
         // report file is started.
         if (user == null) {
            job.reportFailed("Error creating report: User doesn't exist");
            return job;
         }

         incidents = new ArrayList<IncidentSummary>();
      }
      else {
         incidents = new ArrayList<IncidentSummary>();
      }

      try {
         session.progressChanged(null, "Writing out report...");
         writeReportCsv(report, job, reportDir, incidents, logic);
         job.setAvailableFormats(ReportJob.ReportFormat.CSV);
         job.reportReady();
      }
      catch (Throwable t) {
         LOG.error(t, "Error creating report");
         job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
      }

      return job;
   }

   private void writeReportCsv(IncidentsSummaryReport report, ReportJob job, ReportFileStore reportDir, List<IncidentSummary> incidents, Logic logic) throws FileNotFoundException, IOException {
      // Try-with-resources closes both writers even when a row write throws, and the exception
      // still reaches the catch in createReport.
      try (CSVWriter writer = createCsvWriter(reportDir, job); CSVWriter dataWriter = createCsvDataWriter(reportDir, job);) {
         UiBundle.Accessor uiBundle = logic.getServerBundle();

         // The data writer gets one row: formatted start, formatted end, then the report time.
         dataWriter.writeNext(new String[]{formatCsvDateTime(report.getStartTime()), formatCsvDateTime(report.getEndTime()), uiBundle.formatTime(job.getReportTime())});
         writer.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportIncidentsSummaryIncidentId), uiBundle.getString(UiBundle.Key.ReportIncidentsSummaryNumberOfClips),
               uiBundle.getString(UiBundle.Key.ReportIncidentsSummaryOwner)});

         // Rows appear in list order, and each incident is also added to the report object before
         // its row is written.
         for (IncidentSummary incident : incidents) {
            IncidentSummaryReport incidentReport = new IncidentSummaryReport(incident, report.getStartTime(), report.getEndTime(), report.getVersion());
            report.addIncidentReport(incidentReport);

            writer.writeNext(new String[]{String.valueOf(incidentReport.getIncidentId()), String.valueOf(incidentReport.getNumClips()), incidentReport.getOwnerName()});
         }
      }
   }

   @Override
   public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
      // A fixed estimate of 100 that does not depend on the job or on the number of incidents.
      long numItems = 100; // Just get a ballpark figure.
      return numItems;
   }
}
