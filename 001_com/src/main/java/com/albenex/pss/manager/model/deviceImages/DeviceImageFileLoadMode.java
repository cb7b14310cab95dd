/*
 * Tells image parsers how much of a file to read and verify: the two plain HEADER modes check no
 * offsets, only the two FULL modes have data available and check CRCs, and each _ALLOW_UNKNOWN
 * variant also reports allowUnknown.
 */
package com.albenex.pss.manager.model.deviceImages;

public enum DeviceImageFileLoadMode {
	HEADER, HEADER_ALLOW_UNKNOWN, HEADER_OF_FULL_IMG, HEADER_OF_FULL_IMG_ALLOW_UNKNOWN, FULL, FULL_ALLOW_UNKNOWN;
	
	public boolean allowUnknown() {
		return this==FULL_ALLOW_UNKNOWN || this==HEADER_ALLOW_UNKNOWN || this==HEADER_OF_FULL_IMG_ALLOW_UNKNOWN;
	}
	
	public boolean checkOffsets() {
		return this==FULL || this==FULL_ALLOW_UNKNOWN || this==HEADER_OF_FULL_IMG
				|| this==HEADER_OF_FULL_IMG_ALLOW_UNKNOWN;
	}
	
	public boolean dataAvailable() {
		return this==FULL || this==FULL_ALLOW_UNKNOWN;
	}
	
	public boolean checkCrcs() {
		return dataAvailable();
	}
}
