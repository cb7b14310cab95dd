package com.albenex.pss.manager.model;

import com.albenex.pss.manager.export.BookmarkSource;

/**
 * Info about a bookmark to be written to exported file(s)
 */
public class BookmarkInfo {

	/**
	 * Can be negative or past the end; nothing here checks the range.
	 */
	private final long offsetMs;
	private final BookmarkSource source;
	private final String name;
	private final boolean photo;

	/**
	 * Constructor
	 *
	 * @param offsetMs
	 *            time (in milliseconds) relative to the start of the source video
	 *            file
	 * @param source
	 *            the type of object which this bookmark applies to (eg video,
	 *            audio, ...)
	 * @param name
	 *            bookmark name
	 * @param photo
	 *            whether the bookmark is a photo
	 */
	public BookmarkInfo(long offsetMs, BookmarkSource source, String name, boolean photo) {
		this.offsetMs = offsetMs;
		this.source = source;
		this.name = name;
		this.photo = photo;
	}

	public long getOffsetMs() {
		return offsetMs;
	}

	public BookmarkSource getSource() {
		return source;
	}

	public String getName() {
		return name;
	}

	public boolean isPhoto() {
		return photo;
	}
}
