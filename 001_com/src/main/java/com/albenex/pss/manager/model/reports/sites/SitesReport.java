/*
 * Collects the per-site rows of one report period together with the period's total hour count,
 * which the CSV writer uses to derive each site's offline hours.
 */
package com.albenex.pss.manager.model.reports.sites;

import com.albenex.pss.manager.model.reports.Report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SitesReport extends Report {
   private static final long serialVersionUID = 1124494495210546507L;
   private List<SiteReport> siteReports = new ArrayList<>();
   private int totalHours;

   public SitesReport() {}

   public SitesReport(Date start, Date end, int totalHours, long version) {
      super(start, end, version);
      this.totalHours = totalHours;
   }

   public void addSiteReport(SiteReport r) {
      siteReports.add(r);
   }

   /**
    * Returns the field itself rather than a copy, so changes made through it change this report.
    */
   public List<SiteReport> getSiteReports() {
      return siteReports;
   }

   public int getTotalHours() {
      return totalHours;
   }
}
