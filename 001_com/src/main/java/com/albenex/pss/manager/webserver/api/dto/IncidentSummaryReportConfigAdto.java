/*
 * Adds a user name and a row period to the shared report configuration.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class IncidentSummaryReportConfigAdto extends ReportConfigAdto {
    public String username;
    public ReportConfigAdto.RowPeriod rowPeriod;
}
