/*
 * Device categories in CCAware's JSON form: each constant serializes under its lowercase name, and
 * Gson also reads the all-caps spelling through the alternate names. fromDeviceType maps a device
 * family to one of these categories.
 */
package com.albenex.pss.manager.logic.ccaware.model;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.google.gson.annotations.SerializedName;

public enum CCAwareDeviceType {
	@SerializedName(value="bodyworncamera", alternate={"BODYWORNCAMERA"})
	bodyworncamera,

	@SerializedName(value="incarvideo", alternate={"INCARVIDEO"})
	incarvideo,
	
	@SerializedName(value="uav", alternate={"UAV"})
	uav,

	@SerializedName(value="rotaryaircraft", alternate={"ROTARYAIRCRAFT"})
	rotaryaircraft,
	
	@SerializedName(value="mobiledevice", alternate={"MOBILEDEVICE"})
	mobiledevice,

	@SerializedName(value="watchguardicv", alternate={"WATCHGUARDICV"})
	watchguardicv,
	
	@SerializedName(value="fixedmountvideo", alternate={"FIXEDMOUNTVIDEO"})
	fixedmountvideo,
	
	@SerializedName(value="ccresponder", alternate={"CCRESPONDER"})
	ccresponder,

	@SerializedName(value="taip", alternate={"TAIP"})
	taip,

	@SerializedName(value="nmea", alternate={"NMEA"})
	nmea,
	
	@SerializedName(value="rtsp", alternate={"RTSP"})
	rtsp;

	/**
	 * Families VB, VT, VB_400, V500, V700 and SVX give bodyworncamera, and M500 and M500E give
	 * incarvideo. Any other family returns null, so callers must handle an unmapped device. A null
	 * deviceType, or a null family, throws.
	 */
	public static CCAwareDeviceType fromDeviceType(AuditDeviceType deviceType) {		
		switch (deviceType.getDeviceFamily()) {
		case VB: 
		case VT: 
		case VB_400: 
		case V500:
		case V700:
		case SVX:
			return bodyworncamera;
		case M500: 
		case M500E:
			return incarvideo;
		default:
			return null;
		}
	}
}
