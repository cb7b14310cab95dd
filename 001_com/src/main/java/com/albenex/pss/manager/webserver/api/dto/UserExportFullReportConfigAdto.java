/*
 * Adds a Wi-Fi networks switch to the shared report configuration fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class UserExportFullReportConfigAdto extends ReportConfigAdto {
	public boolean showWifiNetworks;
}
