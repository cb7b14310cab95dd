/*
 * Plain holder for one timed entry: a map of string fields plus start and end times as doubles,
 * filled through public fields.
 */
package com.albenex.pss.importer.model;

import java.util.Map;

public class VttEntry {
	public Map<String, String> data;
	public double startTime;
	public double endTime;

	public VttEntry() {
		// Empty for bean
	}

	public VttEntry(Map<String, String> data, double startTime, double endTime) {
		this.data = data;
		this.startTime = startTime;
		this.endTime = endTime;
 	}
}
