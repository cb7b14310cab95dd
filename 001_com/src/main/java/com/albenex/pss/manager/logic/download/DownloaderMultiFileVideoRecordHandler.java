/*
 * Keeps multi-file download records for a video: one video file record whose asset set holds an
 * AssetFile per element, and one exclusive directory that holds their content. initDeviceFile
 * loads or creates the video record and takes its asset set, and lockDownloadNode obtains the
 * directory. The asset methods change that set or its members and persist each change through
 * video logic. Cleanup deletes the whole directory or only incomplete files, depending on whether
 * any asset is content-okay.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.AuditProcessor;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.util.Log;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

public class DownloaderMultiFileVideoRecordHandler extends DownloaderBaseVideoRecordHandler
implements DownloaderMultiFileRecordHandler {

    private static final Log LOG = Log.makeLog();

    /**
     * Null until lockDownloadNode or setDownloadNode sets it, which is why
     * cleanupIncompleteDownloadFiles checks it.
     */
    private ExclusiveFileStoreDir downloadDir;
    /**
     * The video record's own set, so the records added here appear on the video file as well.
     */
    private Set<AssetFile> assetFiles;

    public DownloaderMultiFileVideoRecordHandler(Logic logic, DeviceController deviceController,
            String localFilename, String remoteFilename, long fileSize, Date mtime,
            PssFileType fileType, GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter,
            boolean preferExistingVideoStartTime, GeoLocation importLocation) {
        super(logic, deviceController, localFilename, remoteFilename, fileSize, mtime, fileType,
                locationSource, gpsFilter, preferExistingVideoStartTime, importLocation);
    }

    // ----------------------------------------------
    // General

    @Override
    public DownloadTaskDto getAssetFileDownloadTask(String localAssetFileName, long fileSize,
            PipeOperationMode pipeOperationMode) {

        // The task targets a file named after the asset inside downloadDir, so downloadDir must
        // already be set; its type is UNKNOWN and its timestamp is the current time.
        return new DownloadTaskDto(deviceController.getDid(), PssFileType.UNKNOWN,
                downloadDir.file(localAssetFileName).toExclusiveRef(), fileSize, null, null,
                localAssetFileName, System.currentTimeMillis(), locationSource, gpsFilter, true,
                pipeOperationMode);
    }

    @Override
    protected void initDeviceFile() {
        // The video record for localFilename is loaded or created, and its asset set is kept for
        // all later asset methods.
        videoFile = logic.videoLogic().saveOrGetVideoFileForLocalFileName(getDevice(), localFilename,
                true);
        assetFiles = videoFile.getFiles();
    }

    @Override
    protected void lockDownloadNode() throws FileStoreLockException {
        downloadDir = logic.getExclusiveFileStoreDir(getDeviceFile());
    }

    @Override
    protected ExclusiveFileStoreNode getDownloadNode() {
        return downloadDir;
    }

    @Override
    public ExclusiveFileStoreDir getDownloadDir() {
        return downloadDir;
    }

    @Override
    protected void setDownloadNode(ExclusiveFileStoreNode node) {
        // The node must be an ExclusiveFileStoreDir, or the cast throws ClassCastException.
        downloadDir = (ExclusiveFileStoreDir) node;
    }

    // ---------------------------------------------
    // Video file asset management

    @Override
    public Collection<AssetFile> getAssetFiles() {
        return assetFiles;
    }

    @Override
    public AssetFile saveNewAssetFile(String name, long size, FileDigest providedDigest) {
        // A digest is attached only when one is provided, and the record is persisted before it
        // joins the set.
        AssetFile af = new AssetFile(videoFile, name, size);
        if (providedDigest != null) {
            af.addDigest(providedDigest);
        }
        logic.videoLogic().saveAssetFile(af);

        // note: this directly updates videoFile.files (it uses the same Set instance)
        assetFiles.add(af);

        return af;
    }

    @Override
    public AssetFile resetAssetFile(AssetFile af, long size, FileDigest providedDigest) {
        // Resetting clears the content-okay flag and replaces all digests with the provided one,
        // if any, so the file counts as incomplete until saveDownloadedAssetFile.
        af.setContentOkay(false);
        af.setSize(size);
        af.getDigests().clear();
        if (providedDigest != null) {
            af.addDigest(providedDigest);
        }
        logic.videoLogic().saveAssetFile(af);
        return af;
    }

    @Override
    public AssetFile saveDownloadedAssetFile(AssetFile af, Digest calculatedDigest) {
        // Marks the content complete; a computed digest is stored as a download-time digest, and
        // without one the record keeps only its earlier digests.
        af.setContentOkay(true);
        if (calculatedDigest != null) {
            af.addDigest(new FileDigest(FileDigest.WhenCreated.DOWNLOAD, calculatedDigest));
        }
        logic.videoLogic().saveAssetFile(af);
        return af;
    }

    @Override
    protected void cleanupIncompleteDownloadFiles() {
        // With no assets or no directory there is nothing to remove.
        if (assetFiles.isEmpty() || downloadDir == null)
            return;

        // With no complete asset the directory is deleted outright; otherwise only files of
        // incomplete assets go, so three assets with one complete leave the directory and delete
        // two files.
        if (!assetFiles.stream().anyMatch(f -> f.isContentOkay())) {
            // no valid files
            // - nuke directory -
            LOG.info("Cleaning up directory with only incomplete assets: %s",
                    downloadDir.getFileName());
            downloadDir.deleteNow();
        } else {
            // only clean up incomplete files
            for (AssetFile af : assetFiles.stream()
                    .filter(f -> !f.isContentOkay())
                    .collect(Collectors.toList())) {
                LOG.info("Cleaning up incomplete asset: %s", af.getName());
                downloadDir.file(af.getName()).deleteNow();
            }
        }
    }

    @Override
    public void cleanupReplacedAssetFiles(AssetFile assetFile) {
        // Removes the asset record through video logic.
        logic.videoLogic().deleteAssetFile(assetFile);
    }

    // ----------------------------------------------
    // Other

    @Override
    public GpsFixProcessor createGpsFixProcessor() {
        // GPS fixes are bounded by the media file's start and end dates and spaced by the
        // configured minimum time between vehicle samples.
        return GpsFixProcessor.create(logic, getDevice(), getMediaFileStartDate(),
                getMediaFileEndDate(),
                logic.getInitSettings().getVehicleGpsFixMinimumTimeBetweenSamplesMs());
    }

    @Override
    public AuditProcessor createAuditProcessor() {
        return new AuditProcessor(logic, getDevice());
    }

    @Override
    public void cleanupDownload() {
        // True only when no asset is complete; an empty set also gives true, because noneMatch on
        // an empty stream is true.
        boolean unreserve = assetFiles.stream().noneMatch(AssetFile::isContentOkay);
        cleanupDownload(unreserve);
    }

}
