/*
 * Holds BOX offsite settings, written and read as JSON by ExportProfile.
 */
package com.albenex.pss.manager.model;

public class ExportProfileBoxConfig {
	public String boxFolderId;
	public String boxConfigJson;
	public String boxEmail;
	public String boxProxyHost;
	public Integer boxProxyPort;
}
