/*
 * Report configuration that adds a single username to the shared report fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class UserSummaryReportConfigAdto extends ReportConfigAdto
{
	public String username;
}
