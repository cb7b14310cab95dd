/*
 * Enumerates the units in which a GPS speed may be expressed.
 */
package com.albenex.pss.manager.model;

public enum GpsSpeedUnit {
	MPH,
	KPH,
	KNOTS,
	MPS
}
