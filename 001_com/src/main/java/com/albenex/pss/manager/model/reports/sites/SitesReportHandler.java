/*
 * Builds the sites report for a job's period: for each site account it counts connection history
 * entries and sums their bytes, then writes JSON, a CSV plus a metadata CSV, and an HTML page
 * rendered from a template. The total hour count is worked out once up front and shared by every
 * row through the SitesReport. The files are written in a fixed order, and the job is marked ready
 * only after all three succeed; any failure while writing marks it failed instead.
 */
package com.albenex.pss.manager.model.reports.sites;

import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.Crumb;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteConnectionHistory;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import freemarker.template.Template;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Hours;

public class SitesReportHandler extends ReportHandler {
   private static final Log LOG = Log.makeLog();

   @Override
   public ReportJob createReport(ReportJob reportJob, ReportFileStore reportDir, ReportThread.ReportSession session, Logic logic) {
      session.progressChanged(null, "Initialising...");
      DateTime end = new DateTime(reportJob.getSystemEndDateTime());
      // The total hours run from the job start to its end, or to now if the end lies in the future
      // (see getTotalHours).
      SitesReport sitesReport = new SitesReport(reportJob.getSystemStartDateTime(), end.toDate(), getTotalHours(new DateTime(reportJob.getSystemStartDateTime()), end), reportJob.getVersion());
      List<VdsSiteAccount> sites = logic.getVdsSiteAccounts(true);
      long bytes;
      for (VdsSiteAccount site : sites) {
         // Reset for each site so that byte totals never carry over between sites.
         bytes = 0; // Total for this site.
         List<VdsSiteConnectionHistory> hist = logic.vdsLogic().getSiteManager().getVdsSiteConnectionHistory(site, reportJob.getSystemStartDateTime(), end.toDate());
         for (VdsSiteConnectionHistory h : hist) {
            bytes = bytes + h.getBytes();
         }
         // Sites that are not deleted are always listed, even with no history; deleted sites
         // appear only if they had history in the period.
         if (!site.isDeleted() || !hist.isEmpty()) {
            // The number of history entries is what the row reports as its online hours.
            sitesReport.addSiteReport(new SiteReport(site, reportJob.getSystemStartDateTime(), end.toDate(), hist.size(), bytes, reportJob.getVersion()));
         }
      }
      // Only the writing steps are guarded; an exception while fetching sites or history
      // propagates to the caller. Catching Throwable means Errors also end up as a failed job, and
      // the job is returned in both outcomes.
      try {
         session.progressChanged(null, "Writing out report...");
         writeReportJson(sitesReport, reportDir);
         writeReportCsv(sitesReport, reportDir);
         session.progressChanged(null, "Creating HTML report...");
         createHtmlReport(session, sitesReport, reportDir, reportJob);
         reportJob.setAvailableFormats(ReportJob.ReportFormat.HTML);
         reportJob.reportReady();
      } catch (Throwable e) {
         LOG.error(e, "Error creating report");
         reportJob.reportFailed("Error creating report: " + StringUtil.errorToString(e));
      }
      return reportJob;
   }

   /**
    * Counts the whole hours from start to end, minus the hours still in the future, plus one.
    * Example: start 00:00, end 23:59:59, now 10:30 gives 23 whole hours and 13 future hours, so 23
    * - 13 + 1 = 11. With an end already past, the result is simply 23 + 1 = 24.
    */
   private int getTotalHours(DateTime start, DateTime end) {
      // Must make sure that 'now' is part of the period, and calculate only hours
      // within the past of the period.
      Hours futureHours = Hours.ZERO;
      DateTime now = new DateTime();
      if (end.isAfterNow()) {
         futureHours = Hours.hoursBetween(now, end);
      }
      return Hours.hoursBetween(start, end).minus(futureHours).getHours()+1;
   }

   /**
    * Renders the "sitesReport" template into html/report.html. The model exposes the report, the
    * helper, today's date, the job and a single breadcrumb pointing at that page.
    */
   private void createHtmlReport(ReportThread.ReportSession session, SitesReport report, ReportFileStore reportDir, ReportJob job) throws IOException {
      final ReportFileStore subFolder = reportDir.createSubdir("html");
      final List<Crumb> crumbs = new ArrayList<>();
      crumbs.add(new Crumb("report.html", "Sites report"));
      
      Template temp = getTemplate(getClass(), "sitesReport");
      Map<String, Object> map = new HashMap<>();
      map.put("SITES_REPORT", report);
      map.put("UTIL", FM_HELPER);
      map.put("TODAY", new Date());
      map.put("JOB", job);
      map.put("CRUMBS", crumbs);
      renderTemplate(temp, map, subFolder.getUtf8Writer("report.html"));
   }

   /**
    * Writes report-metadata.csv as one line (start, end, "N hours") and report.csv as a header
    * plus one row per site. Offline is the total hours minus the site's hours; for example, 24
    * total and 20 online gives 4. Try-with-resources closes both writers even when a write fails.
    */
   private void writeReportCsv(SitesReport report, ReportFileStore reportDir) throws FileNotFoundException, IOException {
      int totalHours = report.getTotalHours();
      try (BufferedWriter writer = new BufferedWriter(reportDir.getUtf8Writer("report.csv"));
            BufferedWriter dataWriter = new BufferedWriter(reportDir.getUtf8Writer("report-metadata.csv"))) {
         dataWriter.write(formatCsvDateTime(report.getStartTime()) + ","
               + formatCsvDateTime(report.getEndTime()) + ","
               + totalHours + " hours\n");

         // Header row.
         writer.write("Site Name, Online, Offline, Bytes\n");
         for (SiteReport site : report.getSiteReports()) {
            writer.write(site.getSiteName() + ",");
            writer.write(site.getHours() + ",");
            writer.write((totalHours - site.getHours()) + ",");
            writer.write(site.getBytes() + "\n");
         }
      }
   }

   /**
    * A fixed base plus 400 bytes per site, counting the same site list that createReport uses; for
    * example, 10 sites gives 6900 + 4000 = 10900.
    */
   @Override
   public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
      // Pretty loose!
      return 6900 + (400 * logic.getVdsSiteAccounts(true).size());
   }
}
