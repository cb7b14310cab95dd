/*
 * Collects the per-incident rows of one incidents summary report in the order they are added,
 * together with the period and version kept by Report.
 */
package com.albenex.pss.manager.model.reports.incidentsummary;

import com.albenex.pss.manager.model.reports.Report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Incidents summary report.
 *
 */
public class IncidentsSummaryReport extends Report
{
   private static final long serialVersionUID = 1L;

   /**
    * Starts as an empty list, so instances built by either constructor never return null from
    * getIncidentReports.
    */
   private List<IncidentSummaryReport> incidentReports = new ArrayList<>();

   public IncidentsSummaryReport()
   {
   }

   public IncidentsSummaryReport(Date startDate, Date endDate, long version)
   {
      super(startDate, endDate, version);
   }

   public void addIncidentReport(IncidentSummaryReport report)
   {
      incidentReports.add(report);
   }

   /**
    * Returns the live list itself, so changes made by a caller show up in this report.
    */
   public List<IncidentSummaryReport> getIncidentReports()
   {
      return incidentReports;
   }
}
