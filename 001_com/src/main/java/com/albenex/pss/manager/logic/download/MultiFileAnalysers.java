package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.Logic;

/**
 * Picks the analyser that combines the parts of a multi-file download into one video.
 */
public final class MultiFileAnalysers {

	private MultiFileAnalysers() {
	}

	/**
	 * @param locale Locale of the event's tag values, or null for the configured default.
	 * @throws IllegalArgumentException for a file type that is not downloaded as several files.
	 */
	public static DownloadMultiFileAnalyser create(PssFileType fileType, Logic logic, String locale) {
		// Only WATCHGUARD_EVENT has a multi-file analyser; every other type makes create throw.
		switch (fileType) {
			case WATCHGUARD_EVENT:
				return WatchguardEventFileAnalyser.create(logic, locale);
			default:
				throw new IllegalArgumentException("No multi-file analyser for file type " + fileType);
		}
	}
}
