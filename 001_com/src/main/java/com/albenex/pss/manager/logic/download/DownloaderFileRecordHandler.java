package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;

/**
 * Handles database operations for a file download.
 */
public interface DownloaderFileRecordHandler {

    /**
     * Set the bookmark value to be posted on completion.
     *
     * @param postBookmark the post bookmark
     */
    void setPostBookmark(Long postBookmark);

    /**
     * Sets the filename to be used by the companion app to generate metadata on completion.
     *
     * @param companionAppMetadataFileName the filename
     */
    void setCompanionAppMetadataFileName(String companionAppMetadataFileName);

    /**
     * Initialises the download.
     *
     * @return result telling Downloader what to do
     */
    InitDownloadResult initDownload();

    /**
     * Restores this handler from a mothballed record.
     *
     * @param mothballedFileRecord the mothballed record
     */
    void restoreFromMothball(DownloaderMothballedFileRecord mothballedFileRecord);

    /**
     * After restoring a mothballed record, call this to restore the database record.
     *
     * @param mothballedFileRecord the mothballed record
     */
    void restoreDeviceFileFromMothball(DownloaderMothballedFileRecord mothballedFileRecord);

    /**
     * Reserve file space for this file. It may fail if there is not enough space for the file.
     * The file must be added to the database before calling this.
     *
     * @throws com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException when the file storage cannot be used
     * @throws FilesystemFull when there's not likely to be enough space for the file
     * @throws FileDeletedException when the DeviceFile is deleted before this is called
     * @throws FileStoreLockException when another download is in progress for the device file
     *
     */
    void reserveSpaceAndLockFile() throws FileStoreUnavailableException, FilesystemFull, FileDeletedException, FileStoreLockException;

    /**
     * Saves the record once the pipe completes, including whatever metadata was extracted from the signature.
     *
     * @param videoInfo video metadata extracted from the signature on the file
     * @param bytesWrittenToStorage the number of bytes written to storage
     * @param signatureResult the result of retrieving the signature
     * @param trustedTimestamp the timestamp retrieved from the signature
     * @param logAuditComponents audit components to log
     * @param auditLocation the audit location to attribute
     */
    void saveCompletedRecord(VideoDownloadInfo videoInfo, long bytesWrittenToStorage, DownloadSignatureRetrievalResult signatureResult,
            VideoFileTrustedTimestamp trustedTimestamp, LogAuditComponents logAuditComponents, AuditLocation auditLocation);

    /**
     * Used by the downloader to save the partially downloaded data.
     *
     * @return the downloader record object to be restored with restoreFromMothball
     */
    DownloaderMothballedFileRecord mothball();

    /**
     * Informs the record handler that the media file has been deleted.
     */
    void mediaFileDeleted();

    /**
     * @return the DeviceFile, or null if no DeviceFile has been initialised.
     */
    DeviceFile getDeviceFile();

    /**
     * ALREADY_DOWNLOADED means there is nothing to fetch. FILE_TOO_LARGE means the download should
     * not start. Only READY_FOR_DOWNLOAD leads on to reserveSpaceAndLockFile.
     */
    enum InitDownloadResult {
        ALREADY_DOWNLOADED, READY_FOR_DOWNLOAD, FILE_TOO_LARGE;
    }

    /**
     * Informs the record handler that the download has been cleaned up completely, so it can do appropriate cleanup.
     */
    void cleanupDownload();
}
