/*
 * Base manifest entry with an id and start and end timestamps.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

public class Item {
	public String id;
	public TimeData startTimeData;
	public TimeData endTimeData;
}
