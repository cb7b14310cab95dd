/*
 * Groups, as constants, the string keys used for burn-in field capabilities such as battery
 * percentage, operator and device name.
 */
package com.albenex.pss.manager.logic.device;

public class BurninFieldCapability {
	public static final String BATTERY_PERCENTAGE = "bat_pct_level";
	public static final String OPERATOR = "operator";
	public static final String DEVICE_NAME = "short_id";
	public static final String FIELD_LOCATIONS = "fieldLocations";
	public static final String LONG_SERIAL = "longSerial";
}
