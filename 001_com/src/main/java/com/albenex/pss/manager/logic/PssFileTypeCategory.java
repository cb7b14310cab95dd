/*
 * Groups file types into broad kinds, where media means AV streams or still images.
 */
package com.albenex.pss.manager.logic;

public enum PssFileTypeCategory { 
	OTHER, DEBUG, METADATA, AV_STREAM, SIDE_CAR, STILL_IMAGE;
	
	public boolean isMedia() {
		return this == AV_STREAM || this == STILL_IMAGE;
	}

	public boolean isOther() {
		return this == OTHER;
	}

	public boolean isSideCar() {
		return this == SIDE_CAR;
	}
	
}
