package com.albenex.pss.manager.export;

/**
 * Type of exported files
 */
public enum CCVaultExportFileType {
	/**
	 * MP4 video file
	 */
	VIDEO_FILE,
	/**
	 * Bookmark file
	 */
	BOOKMARK_FILE,
	/**
	 * VTT file
	 */
	VTT_FILE,
	/**
	 * MPD file
	 */
	MPD_FILE,
	/**
	 * Other file
	 */
	OTHER_FILE,
	/**
	 * MPP file
	 */
	MPP_FILE;

	/**
	 * Returns file type from file extension
	 *
	 * @param ext file extension
	 * @return file type
	 */
	public static CCVaultExportFileType fromExt(String ext) {
		// Matching is case-sensitive; any unlisted extension, including upper case, maps to
		// OTHER_FILE.
		return switch (ext) {
			case "mp4" -> CCVaultExportFileType.VIDEO_FILE;
			case "vtt" -> CCVaultExportFileType.VTT_FILE;
			case "mpd" -> CCVaultExportFileType.MPD_FILE;
			case "mpp" -> CCVaultExportFileType.MPP_FILE;
			default -> CCVaultExportFileType.OTHER_FILE;
		};
	}
}
