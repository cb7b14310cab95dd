/*
 * Distinguishes audio segments from video segments; declares no other values.
 */
package com.albenex.pss.mediaserver.response;

public enum DashSegmentType {
	AUDIO,
	VIDEO;
}
