/*
 * Turns one JPEG asset held in a parent video's file-store directory into a completed download
 * record of its own. process() drives a fixed sequence on the shared record handler. initDownload
 * decides whether to continue, reserveSpaceAndCopyFile reserves space, locks the destination and
 * copies the bytes, and calculateDownloadInfoAndComplete builds metadata from the parent's frame
 * geometry and saves the record. Each failure is rethrown as a PushUploadCompleteException
 * carrying a reason specific to its cause.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloaderSnapshotRecordHandler;
import com.albenex.pss.manager.logic.download.PhotoCaptureUtil;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import static com.albenex.pss.manager.logic.device.PushUploadFile.PushUploadCompleteException.PushUploadCompleteExceptionReason.SNAPSHOT_FILESYSTEM_FULL;
import static com.albenex.pss.manager.logic.device.PushUploadFile.PushUploadCompleteException.PushUploadCompleteExceptionReason.SNAPSHOT_FILE_COPY;
import static com.albenex.pss.manager.logic.device.PushUploadFile.PushUploadCompleteException.PushUploadCompleteExceptionReason.SNAPSHOT_FILE_DELETED;
import static com.albenex.pss.manager.logic.device.PushUploadFile.PushUploadCompleteException.PushUploadCompleteExceptionReason.SNAPSHOT_FILE_STORE_LOCK_ERROR;
import static com.albenex.pss.manager.logic.device.PushUploadFile.PushUploadCompleteException.PushUploadCompleteExceptionReason.SNAPSHOT_FILE_STORE_MISSING;
import static com.albenex.pss.manager.logic.device.PushUploadFile.PushUploadCompleteException.PushUploadCompleteExceptionReason.SNAPSHOT_FILE_STORE_UNAVAILABLE;
import static com.albenex.pss.manager.logic.device.PushUploadFile.PushUploadCompleteException.PushUploadCompleteExceptionReason.SNAPSHOT_FILE_TOO_LARGE;
import static com.albenex.pss.manager.model.FileDigest.WhenCreated.DOWNLOAD;
import static java.lang.String.format;
import static java.util.UUID.randomUUID;

/**
 * Copies snapshot files from a parent video download dir into their own download records.
 */
public class PhotoSnapshotHandler {
    private static final Log LOG = Log.makeLog();

    /**
     * This class calls the handler in a set order: initDownload, then reserveSpaceAndLockFile and
     * getDestinationFile, then saveCompletedSnapshot, then cleanupDownload.
     */
    private final DownloaderSnapshotRecordHandler recordHandler;
    private final PssUserOrGroup parentAssignedUser;
    /**
     * The source JPEG is looked up in this directory by the asset file's name.
     */
    private final ExclusiveFileStoreDir parentVideoDir;
    /**
     * Supplies the frame width, height and transform copied into the snapshot's metadata, and is
     * the first source checked for operator metadata.
     */
    private final VideoDownloadInfo parentDownloadInfo;
    private final String parentName;
    private final AssetFile photoJpgAssetFile;
    private final Date timestamp;

    public PhotoSnapshotHandler(DownloaderSnapshotRecordHandler recordHandler, PssUserOrGroup parentAssignedUser,
                                ExclusiveFileStoreDir parentVideoDir, VideoDownloadInfo parentDownloadInfo,
                                String parentName, AssetFile photoJpgAssetFile, Date timestamp) {
        this.recordHandler = recordHandler;
        this.parentAssignedUser = parentAssignedUser;
        this.parentVideoDir = parentVideoDir;
        this.parentDownloadInfo = parentDownloadInfo;
        this.parentName = parentName;
        this.photoJpgAssetFile = photoJpgAssetFile;
        this.timestamp = timestamp;
    }

    public void process() throws PushUploadFile.PushUploadCompleteException {
        // When initDownload returns false or throws, the try is never entered, so cleanupDownload
        // is not called for skipped or oversized snapshots.
        if (!initDownload()) {
            return;
        }

        try {
            reserveSpaceAndCopyFile();
            calculateDownloadInfoAndComplete();
        } finally {
            // Runs after a successful init whether the copy and save succeed or throw.
            recordHandler.cleanupDownload();
        }
    }

    private boolean initDownload() throws PushUploadFile.PushUploadCompleteException {
        // ALREADY_DOWNLOADED gives false after a warning, so processing the same snapshot twice
        // does nothing the second time. FILE_TOO_LARGE throws, and every other result continues.
        switch (recordHandler.initDownload()) {
            case ALREADY_DOWNLOADED:
                LOG.warn("Snapshot %s has already been processed, skipping", photoJpgAssetFile.getName());
                return false;
            case FILE_TOO_LARGE:
                throw new PushUploadFile.PushUploadCompleteException(
                    SNAPSHOT_FILE_TOO_LARGE,
                    format("Cannot process snapshot %s, file is too large", photoJpgAssetFile.getName())
                );
            default:
                return true;
        }
    }

    private void reserveSpaceAndCopyFile() throws PushUploadFile.PushUploadCompleteException {
        try {
            // Reservation and locking come first. The lock, full-filesystem, deleted-file and
            // unavailable-store failures they can raise map to the matching reasons below.
            recordHandler.reserveSpaceAndLockFile();

            ExclusiveFileStoreFile destinationFileStoreFile = recordHandler.getDestinationFile();
            ExclusiveFileStoreFile sourceFileStoreFile = parentVideoDir.file(photoJpgAssetFile.getName());
            // The source is read as a stream from the parent directory. If it is absent, the
            // resulting FileNotFoundException becomes SNAPSHOT_FILE_STORE_MISSING.
            destinationFileStoreFile.copyFrom(sourceFileStoreFile.read());
        } catch (FileStoreLockException e) {
            throw new PushUploadFile.PushUploadCompleteException(SNAPSHOT_FILE_STORE_LOCK_ERROR,
                e, "Failed to lock download file for snapshot");
        } catch (FilesystemFull e) {
            throw new PushUploadFile.PushUploadCompleteException(SNAPSHOT_FILESYSTEM_FULL,
                e, "Failed to reserve space for download snapshot file, filesystem full");
        } catch (FileDeletedException e) {
            throw new PushUploadFile.PushUploadCompleteException(SNAPSHOT_FILE_DELETED,
                e, "Failed to reserve space for download snapshot file, file is already deleted");
        } catch (FileStoreUnavailableException e) {
            throw new PushUploadFile.PushUploadCompleteException(SNAPSHOT_FILE_STORE_UNAVAILABLE,
                e, "Failed to reserve space for download snapshot file, file store is unavailable");
        } catch (FileNotFoundException e) {
            throw new PushUploadFile.PushUploadCompleteException(SNAPSHOT_FILE_STORE_MISSING,
                e, "Source snapshot file is missing from file store");
        } catch (IOException e) {
            throw new PushUploadFile.PushUploadCompleteException(SNAPSHOT_FILE_COPY,
                e, "Source snapshot file is missing from file store");
        }
    }

    private void calculateDownloadInfoAndComplete() {
        DeviceOperatorMetadata operator = getOperatorMetadata();
        // The metadata combines the operator (possibly null), the asset's SHA-256 digest recorded
        // at download time, the capture timestamp and the parent's geometry. It also gets a fresh
        // random UUID, so each call produces a distinct id.
        VideoDownloadInfo vi = PhotoCaptureUtil.getDownloadInfoForPhotoCapture(
                operator,
                photoJpgAssetFile.findDigest(Digest.DigestType.SHA_256, DOWNLOAD).digest,
                timestamp,
                parentDownloadInfo.getFrameWidth(), parentDownloadInfo.getFrameHeight(),
                parentDownloadInfo.getTransform(), randomUUID()
        );

        // Passing the parent's name lets the saved snapshot record refer back to the video it came
        // from.
        recordHandler.saveCompletedSnapshot(vi, parentName);
    }

    /**
     * Precedence is the parent's own metadata, then the device's assigned user, then null. For
     * example, a parent with no operator metadata and an assigned user yields new metadata
     * wrapping that user.
     */
    private DeviceOperatorMetadata getOperatorMetadata() {
        if (parentDownloadInfo.getOperator() != null) {
            // Parent download already has operator metadata.
            return parentDownloadInfo.getOperator();
        } else if (parentAssignedUser != null) {
            // Device had an assigned user when photo taken.
            return new DeviceOperatorMetadata(parentAssignedUser);
        } else {
            return null;
        }
    }

}
