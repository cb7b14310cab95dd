/*
 * Maps the SDP direction strings sendonly and recvonly to constants and back.
 */
package com.albenex.pss.manager.webserver.rtsp;

public enum MediaDirection {
	SENDONLY("sendonly"),
	RECVONLY("recvonly");

	private final String value;

	MediaDirection(String value) {
		this.value = value;

	}
	
	public String getValue() {
		return value;
	}

	/**
	 * Matching ignores case; an unknown or null value throws IllegalArgumentException.
	 */
	public static MediaDirection fromString(String value) {
		for (MediaDirection direction : values()) {
			if (direction.value.equalsIgnoreCase(value)) {
				return direction;
			}
		}

		throw new IllegalArgumentException("Unknown media direction: " + value);
	}
}
