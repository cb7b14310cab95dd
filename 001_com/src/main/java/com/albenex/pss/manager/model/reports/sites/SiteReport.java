/*
 * Holds one site's figures for a report period: the name copied from its account at construction,
 * an hour count and a byte total, with the period and version passed to the Report base class.
 */
package com.albenex.pss.manager.model.reports.sites;

import com.albenex.pss.manager.model.reports.Report;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;

import java.util.Date;

public class SiteReport extends Report {
   private static final long serialVersionUID = 7894268452846802045L;
   private String siteName;
   private int onlineHours;
   private long bytes;

   SiteReport() {}

   public SiteReport(VdsSiteAccount acct, Date start, Date end, int onlineHours, long bytes, long version) {
      super(start, end, version);
      siteName = acct.getName();
      this.onlineHours = onlineHours;
      this.bytes = bytes;
   }

   public String getSiteName() {
      return siteName;
   }

   /**
    * Returns the hour count given at construction; the sites handler passes the number of
    * connection history entries found in the period.
    */
   public int getHours() {
      return onlineHours;
   }

   public long getBytes() {
      return bytes;
   }
}
