package com.albenex.pss.manager.logic.ccvault.manifest;

/**
 * A manifest entry for a file that is neither a video nor a picture.
 */
public class GenericFile {
	/**
	 * Public fields with no defaults; any of them may be null.
	 */
	public String id;

	public TimeData timeData;

	public File file;
}
