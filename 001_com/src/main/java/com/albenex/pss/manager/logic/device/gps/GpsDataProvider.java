/*
 * Supplies one GPS reading: its time, position fix and signal quality figures.
 */
package com.albenex.pss.manager.logic.device.gps;

import com.albenex.pss.manager.model.GeoFix;

import java.util.Date;

public interface GpsDataProvider
{
   Date getTimestamp();
   GeoFix getFix();
   Integer getSatelliteCount();
   Double getHdop();
   Integer getGpsQualityIndicator();
}
