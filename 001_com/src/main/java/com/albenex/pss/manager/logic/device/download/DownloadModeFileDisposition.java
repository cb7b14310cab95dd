/*
 * Maps a download mode and a file type to download, ignore or delete. Companion-app metadata is
 * treated like footage in every mode, while other non-media files count as the "rest".
 */
package com.albenex.pss.manager.logic.device.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.FileDownloadMode;

public enum DownloadModeFileDisposition {
	IGNORE,
	DOWNLOAD,
	DELETE;

	static DownloadModeFileDisposition fromDownloadMode(FileDownloadMode mode, PssFileType fileType,
			Boolean containsBookmarks) {
		switch (mode) {
		case ALL:
			return DOWNLOAD;

		case ALL_FOOTAGE:
			return ((!fileType.isMedia()) && (fileType != PssFileType.COMPANION_APP_META)) ? IGNORE : DOWNLOAD;

		case BOOKMARKED:
			// containsBookmarks must be exactly TRUE, so a null value counts as not bookmarked.
			return (((!fileType.isMedia()) && (fileType != PssFileType.COMPANION_APP_META))
					|| (!Boolean.TRUE.equals(containsBookmarks)))
							? IGNORE
							: DOWNLOAD;

		case DELETE_FOOTAGE_DOWNLOAD_REST:
			return ((!fileType.isMedia()) && (fileType != PssFileType.COMPANION_APP_META)) ? DOWNLOAD : DELETE;

		case DELETE_FOOTAGE:
			return DELETE;

		default:
			return IGNORE;
		}
	}
}
