/*
 * Video record handler whose download goes into one exclusive file-store file. initDeviceFile
 * finds or creates the video record for localFilename, and lockDownloadNode takes an exclusive
 * file for that record. getDownloadTask reads both videoFile and downloadFile, so it needs those
 * two steps to have run first. The node accessors expose that same file to the base class.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.download.TimeRangeFilter;

import java.util.Date;

public class DownloaderSingleFileVideoRecordHandler extends DownloaderBaseVideoRecordHandler
		implements DownloaderSingleFileRecordHandler {

	protected ExclusiveFileStoreFile downloadFile;

	public DownloaderSingleFileVideoRecordHandler(Logic logic, DeviceController deviceController, String localFilename,
			String remoteFilename, long fileSize, Date mtime, PssFileType fileType,
			GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter,
			boolean preferExistingVideoStartTime, GeoLocation importLocation) {
		super(logic, deviceController, localFilename, remoteFilename, fileSize, mtime, fileType, locationSource,
				gpsFilter, preferExistingVideoStartTime, importLocation);
	}

	@Override
	public DownloadTaskDto getDownloadTask() {
		// The task carries the video's start and end timestamps, the current clock time and the
		// construction settings, with a fixed true flag and MANAGED mode. A null downloadFile or
		// videoFile throws here.
		return new DownloadTaskDto(deviceController.getDid(), fileType, downloadFile.toExclusiveRef(), fileSize,
				videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(), localFilename,
				System.currentTimeMillis(), locationSource, gpsFilter, true, PipeOperationMode.MANAGED);
	}

	@Override
	protected void initDeviceFile() {
		videoFile = logic.videoLogic().saveOrGetVideoFileForLocalFileName(getDevice(), localFilename, false);
	}

	@Override
	protected void lockDownloadNode() throws FileStoreLockException {
		downloadFile = logic.getExclusiveFileStoreFile(getDeviceFile());
	}

	@Override
	protected ExclusiveFileStoreNode getDownloadNode() {
		return downloadFile;
	}

	@Override
	protected void setDownloadNode(ExclusiveFileStoreNode node) {
		// Only an ExclusiveFileStoreFile can be stored; any other node type throws
		// ClassCastException.
		downloadFile = (ExclusiveFileStoreFile) node;
	}
}
