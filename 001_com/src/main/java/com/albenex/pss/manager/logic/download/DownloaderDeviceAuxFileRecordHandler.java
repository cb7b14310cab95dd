/*
 * Adapts the shared file-record download workflow to auxiliary device files, keeping one
 * DeviceAuxFile record and one exclusive file-store file as its state. The overridden hooks read
 * and replace these two fields, so each override only needs to cast to or from the aux-specific
 * types. getDownloadTask builds the task from the locked file. On completion, the record is
 * updated here before the base handler finishes saving.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.download.TimeRangeFilter;

import java.util.Date;

public class DownloaderDeviceAuxFileRecordHandler extends DownloaderBaseFileRecordHandler implements DownloaderSingleFileRecordHandler {

    /**
     * The aux-file database record. It is set by initDeviceFile or setDeviceFile and replaced with
     * the updated record after download.
     */
    private DeviceAuxFile auxFile;
    /**
     * The exclusive store file for the download. getDownloadTask reads it, so lockDownloadNode or
     * setDownloadNode must have run first.
     */
    private ExclusiveFileStoreFile downloadFile;

    public DownloaderDeviceAuxFileRecordHandler(Logic logic, DeviceController deviceController, String localFilename,
            String remoteFilename, long fileSize, Date mtime, PssFileType fileType, GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter) {
        super(logic, deviceController, localFilename, remoteFilename, fileSize, mtime, fileType, locationSource, gpsFilter);
    }

    @Override
    protected void initDeviceFile() {
        // Reuses an existing aux record for this device, local filename and mtime, or saves a new
        // one.
        auxFile = logic.saveOrGetDeviceAuxFileForFileName(getDevice(), localFilename, mtime);
    }

    @Override
    public DeviceFile getDeviceFile() {
        return auxFile;
    }

    @Override
    protected void setDeviceFile(DeviceFile df) {
        auxFile = (DeviceAuxFile) df;
    }

    @Override
    public DownloadTaskDto getDownloadTask() {
        // The task is stamped with the current wall-clock time and runs in MANAGED pipe mode.
        return new DownloadTaskDto(deviceController.getDid(), fileType, downloadFile.toExclusiveRef(), fileSize, null, null, localFilename, System.currentTimeMillis(),
                locationSource, gpsFilter, false, PipeOperationMode.MANAGED);
    }

    @Override
    protected void lockDownloadNode() throws FileStoreLockException {
        // Takes the exclusive handle on the record's store file. If another holder has it, this
        // can throw FileStoreLockException.
        downloadFile = logic.getExclusiveFileStoreFile(getDeviceFile());
    }

    @Override
    protected ExclusiveFileStoreNode getDownloadNode() {
        return downloadFile;
    }

    @Override
    protected void setDownloadNode(ExclusiveFileStoreNode node) {
        downloadFile = (ExclusiveFileStoreFile) node;
    }

    @Override
    public void saveCompletedRecord(VideoDownloadInfo videoInfo, long bytesWrittenToStorage,
            DownloadSignatureRetrievalResult signatureResult, VideoFileTrustedTimestamp trustedTimestamp, LogAuditComponents logAuditComponents,
            AuditLocation auditLocation) {

        // Only debug-state files get an audit entry. When the device gave no mtime, the entry
        // falls back to the current time.
        if (fileType == PssFileType.PSS_DEBUG_STATE) {
            logic.auditLogic().logAudit(AuditEntryBuilder.createWithoutSession()
                    .withTimestamp(mtime == null ? new Date() : mtime)
                    .withSafeAffectedDevice(getDevice())
                    .withLocation(auditLocation), AuditTemplateType.DEBUG_STATE_RECORDED, localFilename);
        }

        // The returned record replaces auxFile, so getDeviceFile and the base save see the
        // post-download state.
        auxFile = logic.updateDeviceAuxFileAfterDownload(auxFile, bytesWrittenToStorage);

        super.saveCompletedRecord(videoInfo, bytesWrittenToStorage, signatureResult, trustedTimestamp, logAuditComponents, auditLocation);
    }
}
