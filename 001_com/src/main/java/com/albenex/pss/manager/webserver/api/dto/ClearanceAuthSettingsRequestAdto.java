/*
 * Adds a clearance JSON string to the base settings version and flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class ClearanceAuthSettingsRequestAdto extends BaseSettingsAdto {
	
	public String clearanceJson;
	
}
