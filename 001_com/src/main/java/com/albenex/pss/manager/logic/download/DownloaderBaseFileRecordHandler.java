package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.FileSpaceObjectSubFile;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.util.Date;

/**
 * Base for per-file download handlers. Subclasses own the device file and download node fields;
 * this class drives reservation, locking, mothballing and cleanup through the abstract accessors.
 */
public abstract class DownloaderBaseFileRecordHandler implements DownloaderFileRecordHandler {

    private static final Log LOG = Log.makeLog();

    protected final Logic logic;
    protected final DeviceController deviceController;
    protected final String localFilename;
    protected final String remoteFilename;
    protected final long fileSize;
    protected final Date mtime;
    protected final PssFileType fileType;
    protected final GeoFixEntry.GeoLocationSource locationSource;
    protected final TimeRangeFilter gpsFilter;

    /**
     * True once file-system space is reserved for this download, so a second
     * reserveSpaceAndLockFile call does not reserve twice. cleanupDownload with unreserve clears
     * it.
     */
    private boolean spaceReserved;

    /**
     * Volatile because it can be set from a different thread than the one that later reads it in
     * saveCompletedRecord.
     */
    protected volatile Long postBookmarkOffset;
    protected String companionAppMetadataFilename;

    protected DownloaderBaseFileRecordHandler(Logic logic, DeviceController deviceController, String localFilename, String remoteFilename, long fileSize, Date mtime, PssFileType fileType, GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter) {
        this.logic = logic;
        this.deviceController = deviceController;
        this.localFilename = localFilename;
        this.remoteFilename = remoteFilename;
        this.fileSize = fileSize;
        this.mtime = mtime;
        this.fileType = fileType;
        this.locationSource = locationSource;
        this.gpsFilter = gpsFilter;
    }

    @Override
    abstract public DeviceFile getDeviceFile();

    @Override
    public void restoreFromMothball(DownloaderMothballedFileRecord record) {
        // A mothballed record was reserved before it was stored, so restoring must not reserve
        // again.
        spaceReserved = true;
        setDeviceFile(record.deviceFile);
        setDownloadNode(record.downloadNode);
    }

    @Override
    public void restoreDeviceFileFromMothball(DownloaderMothballedFileRecord record) {
        setDeviceFile(record.deviceFile);
    }

    @Override
    public DownloaderMothballedFileRecord mothball() {
        // The record takes over the device file and node; clearing both fields afterwards stops
        // this handler from closing or deleting the node it has handed over.
        DownloaderMothballedFileRecord result = new DownloaderMothballedFileRecord(logic, getDeviceFile(), getDownloadNode());
        setDownloadNode(null);
        setDeviceFile(null);
        return result;
    }

    @Override
    public DownloaderFileRecordHandler.InitDownloadResult initDownload() {

        initDeviceFile();

        DeviceFile deviceFile = getDeviceFile();

        // A file already downloaded in full is reported and left alone, with no size check and no
        // reservation.
        if (deviceFile.hasCompletedDownload()) {
            LOG.warn("New already-downloaded download: remoteFile=%s, size=%s, fileSpace=%s",
                    remoteFilename, fileSize, deviceFile.getFileSpace() == null ? "null" : deviceFile.getFileSpace().getPath());
            return DownloaderFileRecordHandler.InitDownloadResult.ALREADY_DOWNLOADED;
        }

        // Enforce file size limit on stills, so for example if we get sent (or request) a corrupted stream
        // of infinite size we won't fill up the entire file system with a hopeless download.

        if (fileType.isStill() && fileSize > 36700160L) {
            // 36700160 bytes is 35 MiB (35 * 1024 * 1024). The limit applies only to stills;
            // videos of any size pass.
            return DownloaderFileRecordHandler.InitDownloadResult.FILE_TOO_LARGE;
        }

        if (!localFilename.equals(remoteFilename)) {
            LOG.info("New normal download: remoteFile=%s, localFile=%s, size=%s, type=%s",
                    remoteFilename, localFilename, fileSize, fileType);
        } else {
            LOG.info("New normal download: file=%s, size=%s, type=%s",
                    remoteFilename, fileSize, fileType);
        }

        return DownloaderFileRecordHandler.InitDownloadResult.READY_FOR_DOWNLOAD;
    }

    @Override
    public void reserveSpaceAndLockFile() throws FileStoreUnavailableException, FilesystemFull, FileDeletedException, FileStoreLockException {
        // A file space object may already hold sub-files from an earlier download; in that case
        // the space has already been reserved and only the download node needs locking.
        boolean hasCompletedSubFiles = getDeviceFile().hasDirectoryEntries() &&
                getDeviceFile().getDirectoryEntries().stream().anyMatch(FileSpaceObjectSubFile::isContentOkay);

        // Needs both a content-okay sub-file and a file space; sub-files without a file space fall
        // through to a fresh reservation.
        if (hasCompletedSubFiles && getDeviceFile().getFileSpace() != null) {
            lockDownloadNode();
            spaceReserved = true;
        } else if (!spaceReserved) {
            // Reserve space on the file system for this download so it can't fill the file system up.
            // An empty file still gets a reservation the first time it is seen.
            boolean emptyFileFirstTime = fileSize == 0 && getDownloadNode() == null;

            // Example: a 10,000,000-byte MP4 reserves 10,000,000 + 1,048,576 = 11,048,576 bytes.
            long filesystemRequiredBytes = fileSize;
            // MP4 and PSS files get an extra 1MB reserved.
            if (fileType == PssFileType.MP4 || fileType == PssFileType.PSS) {
                filesystemRequiredBytes += 1024 * 1024;
            }

            // A zero-byte non-MP4/PSS file is reserved only when no node exists yet, so a repeat
            // call with zero bytes does nothing.
            if (emptyFileFirstTime || filesystemRequiredBytes > 0) {
                // The reserve call returns the device file to use from now on, so it replaces the
                // stored one before the node is locked.
                DeviceFile newDeviceFile = logic.reserveSpaceForDeviceFile(getDeviceFile(),
                        filesystemRequiredBytes, getMediaFileStartDate());
                setDeviceFile(newDeviceFile);
                lockDownloadNode();
                spaceReserved = true;
            }
        }
    }

    @Override
    public void saveCompletedRecord(VideoDownloadInfo videoInfo, long bytesWrittenToStorage, DownloadSignatureRetrievalResult signatureResult, VideoFileTrustedTimestamp trustedTimestamp, LogAuditComponents logAuditComponents, AuditLocation auditLocation) {
        // Base behaviour only releases the node; subclasses record the results first and then call
        // this.
        IoUtil.close(getDownloadNode());
        setDownloadNode(null);
    }

    @Override
    public void cleanupDownload() {
        cleanupDownload(true);
    }

    /**
     * With unreserve false the partial files are still deleted but the reservation is kept. The
     * node is always closed and cleared, even when there is no device file.
     */
    protected void cleanupDownload(boolean unreserve) {
        DeviceFile deviceFile = getDeviceFile();
        if (deviceFile != null) {
            // Cleanup only touches a file that is not complete and has a size; a finished file
            // keeps its content and reservation.
            if (!deviceFile.isFileSpaceObjectComplete() && deviceFile.getSize() != null) {
                cleanupIncompleteDownloadFiles();
                if (unreserve) {
                    deviceFile = this.logic.unreserveDeviceFileSpace(deviceFile);
                    spaceReserved = false;
                }
            }
        }
        IoUtil.close(getDownloadNode());
        setDownloadNode(null);
    }

    /**
     * Delete any files from the file system that may have been created during a partial download.
     */
    protected void cleanupIncompleteDownloadFiles() {
        // Nothing to delete when no node was locked, for example when reservation never happened.
        if (getDownloadNode() != null) {
            getDownloadNode().deleteNow();
        }
    }

    /**
     * Called if the file is deleted off the device whilst trying to download it.
     * Deletes the device file.
     */
    @Override
    public void mediaFileDeleted() {
        DeviceFile deviceFile = getDeviceFile();

        if (deviceFile != null) {
            // Deletes as the system session; the trailing false is passed through unchanged.
            this.logic.deleteDeviceFiles(CollectionUtil.list(new DeviceFile[]{deviceFile}), AuditSession.SYSTEM, false);
        }
    }

    @Override
    public void setPostBookmark(Long postBookmarkOffset) {
        this.postBookmarkOffset = postBookmarkOffset;
    }

    @Override
    public void setCompanionAppMetadataFileName(String companionAppMetadataFilename) {
        this.companionAppMetadataFilename = companionAppMetadataFilename;
    }


    protected AuditLocation getDownloadLocation() {
        return this.deviceController.getLastKnownDeviceLocation();
    }

    protected Device getDevice() {
        return this.deviceController.getDevice();
    }

    /**
     * Set the device file field.
     * Must be overridden.
     * @param df the new Device File
     */
    abstract protected void setDeviceFile(DeviceFile df);

    /**
     * Create new DeviceFile, and assign it using setDeviceFile(). Must be overridden.
     */
    abstract protected void initDeviceFile();

    /**
     * Create and assign the download node. Must be overridden
     */
    abstract protected void lockDownloadNode() throws FileStoreLockException;

    /**
     * Get the download node. Must be overridden.
     * @return the download node
     */
    abstract protected ExclusiveFileStoreNode getDownloadNode();

    /**
     * Set the download node. Must be overridden.
     * @param downloadNode the download node
     */
    abstract protected void setDownloadNode(ExclusiveFileStoreNode downloadNode);

    /**
     * Null by default; used as the media start date when space is reserved. Video handlers
     * override it.
     */
    protected Date getMediaFileStartDate() {
        return null;
    }

    protected Date getMediaFileEndDate() {
        return null;
    }
}
