/*
 * Adds a BLE switch to the shared report configuration fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class UserExportReportConfigAdto extends ReportConfigAdto {
	public boolean showBle;
}
