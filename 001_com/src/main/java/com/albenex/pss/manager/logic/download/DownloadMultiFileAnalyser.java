/*
 * Defines one operation that builds a VideoDownloadInfo for a multi-file video download. It takes
 * the exclusive file store directory, start date, asset files, properties, bookmarks and name,
 * together with a GPS fix processor, an audit processor and a restricted flag.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.download.AuditProcessor;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface DownloadMultiFileAnalyser {

	/** Do analysis on a multi-file download to collect information from all the chunks that have been transferred. */
	VideoDownloadInfo analyseMultiFileVideo(ExclusiveFileStoreDir fileStoreDir, Date startDate,
			Collection<AssetFile> assetFiles, Map<String, String> properties, List<BookmarkInfo> bookmarks, String name,
			GpsFixProcessor gpsProcessor, AuditProcessor auditProcessor, boolean restricted);

}
