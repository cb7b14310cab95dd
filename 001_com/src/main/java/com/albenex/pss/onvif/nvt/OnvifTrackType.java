/*
 * Names the three ONVIF track kinds, parses them from text without regard to case, and joins a set
 * of them into one underscore-separated string.
 */
package com.albenex.pss.onvif.nvt;

import java.util.EnumSet;
import java.util.stream.Collectors;

public enum OnvifTrackType {
	VIDEO("Video"), AUDIO("Audio"), METADATA("Metadata");

	public static OnvifTrackType getTrackType(String name) {
		switch (name.toLowerCase()) {
		case "video":
			return VIDEO;
		case "audio":
			return AUDIO;
		case "metadata":
			return METADATA;
		default:
			throw new IllegalArgumentException(name + " is not a valid track type");

		}
	}

	@Override
	public String toString() {
		switch (this) {
		case VIDEO:
			return "video";
		case AUDIO:
			return "audio";
		case METADATA:
			return "metadata";
		}
		throw new IncompatibleClassChangeError();
	}

	private final String description;

	private OnvifTrackType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Joins in declaration order, which is how EnumSet iterates: {METADATA, VIDEO} gives
	 * "video_metadata", and an empty set gives an empty string.
	 */
	public static String setToString(EnumSet<OnvifTrackType> set) {
		return set.stream()
				.map(OnvifTrackType::toString)
				.collect(Collectors.joining("_"));
	}
}
