/*
 * Single-file video handler for snapshots that adds access to the locked destination file. It can
 * save a finished snapshot record with no signature and a snapshot audit entry naming the parent.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.download.TimeRangeFilter;

import java.util.Date;

public class DownloaderSnapshotRecordHandler extends DownloaderSingleFileVideoRecordHandler {

	public DownloaderSnapshotRecordHandler(Logic logic, DeviceController deviceController, String localFilename,
			String remoteFilename, long fileSize, Date mtime, PssFileType fileType,
			GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter,
			boolean preferExistingVideoStartTime, GeoLocation importLocation) {
		super(logic, deviceController, localFilename, remoteFilename, fileSize, mtime, fileType, locationSource,
				gpsFilter, preferExistingVideoStartTime, importLocation);
	}

	/**
	 * Returns the file taken by lockDownloadNode, or null before locking.
	 */
	public ExclusiveFileStoreFile getDestinationFile() {
		return downloadFile;
	}

	public void saveCompletedSnapshot(VideoDownloadInfo vi, String parentName) {
		// Records the size given at construction and a no-signature result. The audit entry links
		// the video and device to the snapshot template, with the local file name and parentName
		// as its arguments.
		saveCompletedRecord(vi, fileSize, DownloadSignatureRetrievalResult.noSignature(), null,
				new LogAuditComponents(AuditEntryBuilder.createWithSystemSession().withAffectedVideo(videoFile)
						.withSafeAffectedDevice(getDevice()), AuditTemplateType.DOWNLOAD_FILE_DOWNLOADED_SNAPSHOT,
						localFilename, parentName),
				null);
	}
}
