/*
 * Holds the values taken from one NMEA RMC or GGA sentence and serves them through
 * GpsDataProvider. NMEAParser sets the public fields directly. Sentences that describe the same
 * fix, matched on timeOfDay, can be combined with merge. Only RMC supplies a full date and time,
 * so a GGA record gets a timestamp only by merging.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.logic.device.gps.GpsDataProvider;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;

import java.time.LocalTime;
import java.util.Date;

public class NMEAParsedLine implements GpsDataProvider {

	public Date time;
	public GeoFix fix;
	public LocalTime timeOfDay; // used for merging, should only apply to same fix
	public String type;
	public Long deviceSystemTime;

	/**
	 * Added to time in getTimestamp; the default of 0 returns the GPS time unshifted.
	 */
	public long dateTimeAdjustMs = 0;

	public Integer satelliteCount;
	public Double hdop;
	public Integer gpsQualityIndicator;
	public String rmcStatus;
	
	/**
	 * Fills only the fields that are still null, so values already set win. The fields fix,
	 * timeOfDay, type and dateTimeAdjustMs are never taken from other.
	 */
	public void merge(NMEAParsedLine other) {
		if (time == null) {
			time = other.time;
		}
		if (satelliteCount == null) {
			satelliteCount = other.satelliteCount;
		}
		if (hdop == null) {
			hdop = other.hdop;
		}
		if (gpsQualityIndicator == null) {
			gpsQualityIndicator = other.gpsQualityIndicator;
		}
		if (rmcStatus == null) {
			rmcStatus = other.rmcStatus;
		}
		if (deviceSystemTime == null) {
			deviceSystemTime = other.deviceSystemTime;
		}
	}

	public boolean isGga() {
		// Matches the GPGGA, GNGGA and GLGGA types that NMEAParser registers.
		return type != null && type.contains("GGA");
	}
	
	public boolean isSameFix(NMEAParsedLine other) {
		return other != null && ObjectUtil.areEqual(timeOfDay, other.timeOfDay);
	}

	/**
	 * A null quality indicator or status passes these checks. A fix at exactly 0,0 counts as
	 * invalid.
	 */
	public boolean isInvalid() {
		if (time == null) {
			return true;
		}
		if (fix == null) {
			return true;
		}
		if (gpsQualityIndicator != null && gpsQualityIndicator == 0) {
			return true;
		}
		if (rmcStatus != null && !"A".equals(rmcStatus)) {
			return true;
		}
		if (fix.getLat() == 0 && fix.getLng() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public Date getTimestamp() {
		return DateUtil.plusMillis(time, dateTimeAdjustMs);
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

	@Override
	public Integer getGpsQualityIndicator() {
		return gpsQualityIndicator;
	}
	
}
