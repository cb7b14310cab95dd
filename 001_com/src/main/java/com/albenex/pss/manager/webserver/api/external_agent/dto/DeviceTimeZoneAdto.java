/*
 * Pairs a time zone name with a time zone database object.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class DeviceTimeZoneAdto {
	public String timeZone;
	public SimpleTimeZoneDatabaseAdto tzdb;
}
