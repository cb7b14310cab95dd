package com.albenex.pss.manager.export;

/**
 * The form in which an automatic file export writes the original footage.
 */
public enum FileExportType {
	/** The file as it was downloaded, with its own extension. */
	VERBATIM,
	/** An MP4 file with AAC audio: other containers are recontained, other audio transcoded. */
	MP4_AAC
}
