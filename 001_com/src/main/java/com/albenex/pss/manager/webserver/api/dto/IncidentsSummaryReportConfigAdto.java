/*
 * Report settings for an incidents summary, adding a username and a row period to the base report
 * config.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class IncidentsSummaryReportConfigAdto extends ReportConfigAdto {

    ////////////////////////////////////////////////////////////////////////////

    public String username;

    public ReportConfigAdto.RowPeriod rowPeriod;

    ////////////////////////////////////////////////////////////////////////////

}
