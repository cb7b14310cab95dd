/*
 * Builds a Gson-serializable list of timed coordinates from geo fixes. fromGeoLocationEntries
 * turns each fix into a WKT point, an offset from the given start time and a UTC timestamp, and
 * keeps the input order.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.util.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GenetecVideoLocationCoords {
	@SerializedName("CoordinateEntries")
	List<CoordinateEntry> entries = new ArrayList<>();

	protected GenetecVideoLocationCoords() {
		// use static factory method
	}

	private void addEntry(String location, double secondsFromStart, String timestamp) {
		entries.add(new CoordinateEntry(location, secondsFromStart, timestamp));
	}

	static GenetecVideoLocationCoords fromGeoLocationEntries(List<GeoFixEntry> entries, Date startTime) {
		GenetecVideoLocationCoords coords = new GenetecVideoLocationCoords();

		// Whole seconds in UTC, ending in a literal Z.
		DateFormat dateFormat = DateUtil.utcDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

		long startTimeInMillis = startTime.getTime();
		for (GeoFixEntry entry : entries) {
			// WKT order is longitude then latitude, with seven decimals; Locale.ROOT keeps the
			// decimal separator a dot, e.g. POINT(4.1234567 51.7654321).
			String location = "POINT(" + String.format(Locale.ROOT, "%.7f", entry.getFix().getLng()) + " " + String.format(Locale.ROOT, "%.7f", entry.getFix().getLat()) + ")";
			// A fix 2,500 ms after startTime gives 2.5; fixes before the start give negative
			// values.
			double secondsFromStart = (entry.getTimeStamp().getTime() - startTimeInMillis) / 1000.0;
			String timestamp = dateFormat.format(entry.getTimeStamp());
			coords.addEntry(location, secondsFromStart, timestamp);
		}
		return coords;
	}

	public static class CoordinateEntry {
		@SerializedName("LocationWKT")
		String locationWKT;

		@SerializedName("SecondsFromStart")
		double secondsFromStart;

		@SerializedName("Timestamp")
		String timestamp;

		public CoordinateEntry(String location, double secondsFromStart, String timestamp) {
			locationWKT = location;
			this.secondsFromStart = secondsFromStart;
			this.timestamp = timestamp;
		}
	}
}
