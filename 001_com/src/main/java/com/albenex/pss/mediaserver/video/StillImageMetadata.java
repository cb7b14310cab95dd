/*
 * Holds a still image's video metadata and the locations of its embedded thumbnails, which
 * StillFileVideoSource serves for stream indexes 1 and up.
 */
package com.albenex.pss.mediaserver.video;

public class StillImageMetadata {

	public final VideoStreamMetadata			videoMeta;
	/**
	 * When null, StillFileVideoSource serves the whole file for every stream index.
	 */
	public final MediaFileLocation[]			thumbnailLocations;
	
	public StillImageMetadata(
			VideoStreamMetadata							videoMeta,
			MediaFileLocation[]				locations) {
		this.videoMeta = videoMeta;
		this.thumbnailLocations = locations;
	}
}
