/*
 * Supplies the position shown in burned-in text for an instant. It scans a list of fixes expected
 * in ascending timestamp order, with a remembered cursor, so that requests with increasing times
 * resume where the last call stopped.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.mediaserver.BurninTextFormat;

import java.time.Instant;
import java.util.List;

public class GeoEntryBurninLocationProvider implements BurninTextFormat.BurninLocationProvider {
	private List<GeoFixEntry> entries;
	/**
	 * Index of the latest fix found not after the last requested time.
	 */
	private int position;

	public GeoEntryBurninLocationProvider(List<GeoFixEntry> entries) {
		this.entries = entries;
	}

	@Override
	public BurninTextFormat.BurninGeoLocationAdto getLocation(Instant time) {
		return computeLocation(time);
	}

	private BurninTextFormat.BurninGeoLocationAdto computeLocation(Instant time) {
		// An empty list always yields null.
		if (position >= entries.size() || position < 0) {
			return null;
		}
		GeoFixEntry currentEntry = entries.get(position);
		// requests going backwards in time restart the scan from the first entry
		if (position > 0 && time.isBefore(currentEntry.getTimeStamp().toInstant())) {
			position = 0;
			currentEntry = entries.get(position);
		}
		if (time.isBefore(currentEntry.getTimeStamp().toInstant())) {
			return null;
		}
		// E.g. with fixes at 0, 10 and 20 s, a request at 15 s stops the cursor on the 10 s fix.
		while (position < entries.size() - 1) {
			GeoFixEntry nextEntry = entries.get(position + 1);
			if (time.isBefore(nextEntry.getTimeStamp().toInstant())) {
				break;
			} else {
				++position;
				currentEntry = nextEntry;
				continue;
			}
		}

		// a fix older than 30 seconds is treated as no location
		if (time.isAfter(currentEntry.getTimeStamp().toInstant().plusSeconds(30))) {
			return null;
		}

		return new BurninTextFormat.BurninGeoLocationAdto(currentEntry.getFix().getLat(), currentEntry.getFix().getLng());
	}

}
