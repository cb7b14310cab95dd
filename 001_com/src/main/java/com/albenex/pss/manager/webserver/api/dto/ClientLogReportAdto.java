/*
 * Client log report with a title, message, URL and a free-form JSON report.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.google.gson.JsonElement;

public class ClientLogReportAdto {
	
	public String title;
	public String message;
	public String url;
	
	public JsonElement report;

}
