/*
 * Record handler that can also supply a download task.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.download.DownloadTaskDto;

public interface DownloaderSingleFileRecordHandler extends DownloaderFileRecordHandler {
	DownloadTaskDto getDownloadTask();
}
