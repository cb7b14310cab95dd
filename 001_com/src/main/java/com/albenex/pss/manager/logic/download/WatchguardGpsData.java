/*
 * Immutable GPS sample that hands back the time, fix, satellite count and HDOP given to its
 * constructor through the GpsDataProvider interface.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.gps.GpsDataProvider;
import com.albenex.pss.manager.model.GeoFix;

import java.util.Date;

public class WatchguardGpsData implements GpsDataProvider {

	private final Date time;
	private final GeoFix fix;
	private final Integer satelliteCount;
	private final Double hdop;

	public WatchguardGpsData(Date time, GeoFix fix, Integer satelliteCount, Double hdop) {
		this.time = time;
		this.fix = fix;
		this.satelliteCount = satelliteCount;
		this.hdop = hdop;
	}
	
	@Override
	public Date getTimestamp() {
		return time;
	}

	@Override
	public GeoFix getFix() {
		return fix;
	}

	@Override
	public Integer getSatelliteCount() {
		return satelliteCount;
	}

	@Override
	public Double getHdop() {
		return hdop;
	}

	/**
	 * No quality indicator is held, so this always returns null.
	 */
	@Override
	public Integer getGpsQualityIndicator() {
		return null;
	}

}
