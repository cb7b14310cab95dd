package com.albenex.pss.manager.export;

/**
 * How an ffmpeg input is reached.
 */
public enum FileType {
	/** A local file: it must be readable by the ffmpeg process (and inside its sandbox). */
	FILE,
	/** A URL that ffmpeg fetches itself, such as a file the web server streams on loopback. */
	URL
}
