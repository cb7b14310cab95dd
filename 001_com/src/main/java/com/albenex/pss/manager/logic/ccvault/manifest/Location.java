/*
 * Adds a timestamp to the latitude and longitude kept by LocationBase.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

import com.albenex.pss.manager.logic.ccvault.LocationBase;

public class Location extends LocationBase {
	public TimeData timeData;

	protected Location() {
		super();
	}

	public Location(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
