package com.albenex.pss.manager.model;

/**
 * Which of its files a device hands over (or deletes) when it connects over Wi-Fi, by power
 * state (see WifiDownloadPolicyMetadata and DownloadModeFileDisposition).
 */
public enum FileDownloadMode {
	/** Nothing. */
	NONE,
	/** Every file. */
	ALL,
	/** Footage only. */
	ALL_FOOTAGE,
	/** Bookmarked footage only. */
	BOOKMARKED,
	/** Footage is deleted from the device, not downloaded. */
	DELETE_FOOTAGE,
	/** Footage is deleted, every other file is downloaded. */
	DELETE_FOOTAGE_DOWNLOAD_REST;

	/**
	 * Whether footage with or without bookmarks is taken off the device in this mode.
	 */
	public boolean shouldDownloadMedia(boolean bookmarked) {
		// NONE, DELETE_FOOTAGE and DELETE_FOOTAGE_DOWNLOAD_REST fall to default: footage is never
		// downloaded in them.
		switch (this) {
			case ALL:
			case ALL_FOOTAGE:
				return true;
			case BOOKMARKED:
				// Only footage that has a bookmark.
				return bookmarked;
			default:
				return false;
		}
	}
}
