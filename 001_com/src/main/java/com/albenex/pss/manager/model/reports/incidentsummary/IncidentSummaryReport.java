/*
 * Holds one incident's row for the incidents summary report: the constructor copies the incident's
 * id, clip count and owner name out of an IncidentSummary and passes the period and version to
 * Report, and the three values are then read only through getters, since the class has no setters.
 */
package com.albenex.pss.manager.model.reports.incidentsummary;

import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.reports.Report;

import java.util.Date;

public class IncidentSummaryReport extends Report {
   private static final long serialVersionUID = 1L;

   private long incidentId;
   private int numClips;
   private String ownerName;

   /**
    * No-argument constructor that leaves every field at its default, so the period, version and
    * incident values stay unset.
    */
   IncidentSummaryReport() {
   }

   public IncidentSummaryReport(IncidentSummary incident, Date startTime, Date endTime, long version) {
      super(startTime, endTime, version);
      this.incidentId = incident.id;
      this.numClips = incident.numClips;
      this.ownerName = incident.ownerName;
   }

   public long getIncidentId() {
      return incidentId;
   }

   public int getNumClips() {
      return numClips;
   }

   public String getOwnerName() {
      return ownerName;
   }
}
