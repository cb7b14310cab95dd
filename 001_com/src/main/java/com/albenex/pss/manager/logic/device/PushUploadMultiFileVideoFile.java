/*
 * Tracks a push upload of a video made of several files, holding one status entry per asset keyed
 * by device file name, and turning each declared asset into its own chunk upload. The constructor
 * seeds statuses from asset files the record handler already has, marks the request's elements as
 * required, and matches incoming assets against declared snapshots. While the state is
 * UPLOAD_PENDING, addAsset, addTags and setBookmarks change the shared maps and lists under the
 * object's lock. Once readyToComplete sees every required asset done, startPostProcessing runs
 * analyseFile on the analysis executor. analyseFile analyses the video, saves the record and any
 * snapshots, then sets PROCESSED and calls complete and the callback.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.logic.download.DownloadMultiFileAnalyser;
import com.albenex.pss.manager.logic.download.DownloadSignatureRetrievalResult;
import com.albenex.pss.manager.logic.download.DownloaderMultiFileVideoRecordHandler;
import com.albenex.pss.manager.logic.download.DownloaderSnapshotRecordHandler;
import com.albenex.pss.manager.logic.download.MultiFileAnalysers;
import com.albenex.pss.manager.logic.download.PhotoCaptureUtil;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.download.AuditProcessor;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.webserver.api.dto.DigestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileElementAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushBookmarkAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushMetadataAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushSnapshotAdto;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class PushUploadMultiFileVideoFile extends PushUploadFile {
    private final static Log LOG = Log.makeLog();

    private final VideoFile videoFile;
    private final DownloaderMultiFileVideoRecordHandler recordHandler;
    /**
     * Status per asset, keyed by device file name and created lazily by getOrAddAssetStatus.
     * required means the asset was named in the current request or a later addAsset. done means
     * its content was already okay or its chunk finished.
     */
    private final HashMap<String, PushUploadAssetStatus> assets = new HashMap<>();
    /**
     * Never null after construction; when metadata supplies tags, that map object is used and
     * later mutated by addTags.
     */
    private final Map<String, String> tags;
    /**
     * May stay null, in which case the analyser is given no bookmark list; setBookmarks replaces
     * it as a whole.
     */
    private List<ExternalAgentFilePushBookmarkAdto> bookmarks;
    /**
     * Declared snapshots not yet matched to an uploaded asset; null when the metadata declared no
     * snapshots.
     */
    private List<ExternalAgentFilePushSnapshotAdto> pendingSnapshots;
    /**
     * Snapshots matched to an asset, holding the asset's full name and offset; null exactly when
     * pendingSnapshots is null.
     */
    private List<PhotoSnapshot> readySnapshots;

    private PushUploadMultiFileVideoFile(
        Logic logic,
        DeviceController deviceController,
        DownloaderMultiFileVideoRecordHandler recordHandler,
        VideoFile videoFile,
        String localName,
        List<ExternalAgentFileElementAdto> elements,
        long size,
        ExternalAgentFilePushMetadataAdto metadata
    ) throws PushUploadSetupException {
        super(logic, deviceController, recordHandler, localName, size);
        this.videoFile = videoFile;
        this.recordHandler = recordHandler;
        initialiseDownload();
        // Assets the record handler already holds are counted as done only if their content checks
        // out, so a partial file must be sent again.
        recordHandler.getAssetFiles().forEach((asset) -> {
            PushUploadAssetStatus assetStatus = getOrAddAssetStatus(asset.getName());
            assetStatus.asset = asset;
            assetStatus.done = asset.isContentOkay();
        });
        
        // Each element of this request is required, including names not yet known to the handler.
        elements.forEach((element) -> {
            getOrAddAssetStatus(element.deviceFile).required = true;
        });
        // Entries seeded from the handler but absent from the elements stay not required, so
        // readyToComplete ignores them and the upload completes without them.
        assets.forEach((key, value) -> {
            if (!value.required) {
                LOG.warn("Push upload %s, asset %s was previously added but is now missing, proceeding without it",
                    videoFile.getName(),
                    key
                );
            }
        });

        if (metadata != null) {
            if (metadata.digests != null) {
                for (Map.Entry<String, DigestAdto> digestEntry : metadata.digests.entrySet()) {
                    // A digest for a name that is not in the elements still creates a status
                    // entry, but does not mark it required.
                    getOrAddAssetStatus(digestEntry.getKey()).digest =digestEntry.getValue();
                }
            }

            tags = metadata.tags != null ? metadata.tags : new HashMap<>();
            bookmarks = metadata.bookmarks;
            if (metadata.snapshots != null) {
                pendingSnapshots = initialisePendingSnapshots(metadata.snapshots);
                readySnapshots = new ArrayList<>();
                //Check if any of the assets received already so far are snapshots for this video
                for (PushUploadAssetStatus asset : assets.values()) {
                    // Only required assets whose content is already okay can be snapshots now; the
                    // others are matched later as addAsset receives them.
                    if (asset.asset != null && asset.required && asset.asset.isContentOkay()) {
                        checkIfAssetIsSnapshotAndUpdate(asset.asset.getName());
                    }
                }
            }
        } else {
            tags = new HashMap<>();
        }
    }

    @Override
    protected long getExistingProgress() {
        // Sums the sizes of asset files whose content is okay; for example, assets of 10, 20 and
        // 30 bytes where the 20-byte one is not okay give 40. Null entries count as 0.
        return recordHandler.getAssetFiles().stream()
                .mapToLong((asset) -> asset != null && asset.isContentOkay()
                    ? asset.getSize()
                    : 0
                ).sum();
    }

    /**
     * Keeps only snapshots whose file type passes the photo-capture check and logs the rest. An
     * empty result makes addAsset skip snapshot matching.
     */
    private static List<ExternalAgentFilePushSnapshotAdto> initialisePendingSnapshots(
            List<ExternalAgentFilePushSnapshotAdto> snapshots) {
        var filteredSnapshots = new ArrayList<ExternalAgentFilePushSnapshotAdto>();
        for (var snapshot : snapshots) {
            var fileType = PssFileType.fromFileName(snapshot.fileName);
            if (PhotoCaptureUtil.isFileTypeValidForPhotoCapture(fileType)) {
                filteredSnapshots.add(snapshot);
            } else {
                LOG.warn("Snapshot %s is not a supported file type", snapshot.fileName);
            }
        }

        return filteredSnapshots;
    }

    public PushUploadMultiFileChunk addAsset(ExternalAgentFileElementAdto asset, DigestAdto digest) throws PushUploadUpdateException {
        synchronized(this) {
            // Only UPLOAD_PENDING reaches the default branch, since the other two states throw.
            switch (state) {
                case POST_PROCESSING:
                    LOG.error("%s: Complete has been called and upload is processing, cannot add assets now", identifier);
                    throw new PushUploadUpdateException(
                        PushUploadUpdateException.PushUploadUpdateExceptionReason.ALREADY_POST_PROCESSING,
                        "Currently processing completed upload"
                    );
                case PROCESSED:
                    LOG.warn("%s: Upload is already complete, cannot add new assets", identifier);
                    throw new PushUploadUpdateException(
                        PushUploadUpdateException.PushUploadUpdateExceptionReason.ALREADY_COMPLETE,
                        "Upload is already complete"
                    );
                default:
                    var status = getOrAddAssetStatus(asset.deviceFile);
                    status.required = true;
                    // The digest is replaced even when the new one is null.
                    status.digest = digest;
                    if (pendingSnapshots != null && !pendingSnapshots.isEmpty()) {
                        checkIfAssetIsSnapshotAndUpdate(asset.deviceFile);
                    }

                    // Each call starts a chunk straight away, which is why
                    // scheduleUploadsIfRequired does nothing.
                    return scheduleMultifileUpload(asset);
            }
        }
    }

    private PushUploadAssetStatus getOrAddAssetStatus(String assetName) {
        return assets.computeIfAbsent(assetName, (name) -> {
            return new PushUploadAssetStatus();
        });
    }

    private void checkIfAssetIsSnapshotAndUpdate(String assetName) {
        // Matches on the bare file name, so an asset "dir/snap.x" matches a declared snapshot
        // "snap.x" if its type passes the photo-capture check. The ready entry keeps the full
        // "dir/snap.x" for the later asset lookup.
        var assetFileName = FileUtil.file(assetName).getName();
        var assetFileType = PssFileType.fromFileName(assetFileName);
        if (PhotoCaptureUtil.isFileTypeValidForPhotoCapture(assetFileType)) {
            // checking if the asset is a concrete snapshot or not
            // if it is a snapshot - we mark it as being for this video and the offset
            // then we remove it from the snapshot list and add it to our ready list
            for (var snapshot : new ArrayList<>(pendingSnapshots)) {
                if (StringUtil.areEqual(assetFileName, snapshot.fileName)) {
                    pendingSnapshots.remove(snapshot);
                    readySnapshots.add(new PhotoSnapshot(assetName, snapshot.offset));
                    break;
                }
            }
        }
    }

    public synchronized void addTags(Map<String, String> newTags) throws PushUploadUpdateException {
        switch (state) {
            case UPLOAD_PENDING:
                // Later values overwrite earlier ones for the same key.
                tags.putAll(newTags);
                break;
            case POST_PROCESSING:
                LOG.error("%s: Complete has been called and push upload is processing, cannot add tags now", identifier);
                throw new PushUploadUpdateException(
                    PushUploadUpdateException.PushUploadUpdateExceptionReason.ALREADY_POST_PROCESSING,
                    "Currently processing completed upload"
                );
            // Unlike addAsset, a finished upload logs and ignores the call instead of throwing.
            case PROCESSED:
                LOG.warn("%s: Upload is already complete, ignoring attempt to add new tags", identifier);
                break;
        }
    }

    public synchronized void setBookmarks(List<ExternalAgentFilePushBookmarkAdto> newBookmarks) throws PushUploadUpdateException {
        switch (state) {
            case UPLOAD_PENDING:
                bookmarks = newBookmarks;
                break;
            case POST_PROCESSING:
                LOG.error("%s: Complete has been called and push upload is processing, cannot add bookmarks now", identifier);
                throw new PushUploadUpdateException(
                    PushUploadUpdateException.PushUploadUpdateExceptionReason.ALREADY_POST_PROCESSING,
                    "Currently processing completed upload"
                );
            // As with tags, a finished upload ignores new bookmarks instead of throwing.
            case PROCESSED:
                LOG.warn("%s: Upload is already complete, ignoring attempt to add new bookmarks", identifier);
                break;
        }
    }

    private PushUploadMultiFileChunk scheduleMultifileUpload(ExternalAgentFileElementAdto element) {
       final DownloadTaskDto downloadTask = recordHandler.getAssetFileDownloadTask(
           element.deviceFile,
           element.size,
           PipeOperationMode.AUTONOMOUS
       );
       // The chunk shares this asset's status object and reports back through uploadComplete.
       final PushUploadMultiFileChunk upload = new PushUploadMultiFileChunk(
           logic,
           element.deviceFile,
           downloadTask,
           recordHandler,
           getOrAddAssetStatus(element.deviceFile),
           this::uploadComplete
       );

       // Redeclaring an asset replaces its chunk, and the old chunk is torn down so two transfers
       // don't write the same file.
       final PushUploadChunk previousUpload = uploads.put(element.deviceFile, upload);
       if (previousUpload != null) {
           previousUpload.tearDown("asset redeclared", true);
       }

       return upload;
    }

    @Override
    protected void scheduleUploadsIfRequired() {
        // Uploads are scheduled as each asset is added
    }

    @Override
    protected synchronized void uploadComplete(PushUploadChunk upload) {
        super.uploadComplete(upload);
        // Looked up by the chunk's id; this is what lets readyToComplete turn true.
        getOrAddAssetStatus(upload.getId()).done = true;
    }

    /**
     * Return true only if all required assets received
     */
    @Override
    protected boolean readyToComplete() {
        // For example, with a required and done, b required and not done, and c not required, only
        // b is logged and the result is false. An empty map gives true.
        final List<Map.Entry<String, PushUploadAssetStatus>> incompleteAssets = assets.entrySet().stream()
                .filter(entry -> entry.getValue().required && !entry.getValue().done)
                .collect(Collectors.toList());
        if (!incompleteAssets.isEmpty()) {
            LOG.warn("Assets not yet complete: ");
            for (var asset : incompleteAssets) {
                LOG.warn("%s", asset.getKey());
            }

            return false;
        }

        return true;
    }

    private void analyseFile(Runnable completeCallback, AuditSession auditSession) {
        final CustomField eventCategory = logic.customFieldsLogic().getEventCategory();
        // Shadows the field with a final local for use inside the bookmark lambda.
        final DownloaderMultiFileVideoRecordHandler recordHandler = this.recordHandler;
        final DownloadMultiFileAnalyser analyser = MultiFileAnalysers.create(
            videoFile.getFileType(),
            logic,
            deviceController.getAssignedLocale()
        );
        final ExclusiveFileStoreDir downloadDir = recordHandler.getDownloadDir();
        final Collection<AssetFile> assets = recordHandler.getAssetFiles();
        final GpsFixProcessor gpsFixProcessor = recordHandler.createGpsFixProcessor();
        final AuditProcessor auditProcessor = recordHandler.createAuditProcessor();
        // Client bookmarks become BookmarkInfo entries with the last flag false; a null list stays
        // null.
        final List<BookmarkInfo> bookmarkInfoList = bookmarks == null
                ? null
                : bookmarks.stream().map(bookmark -> new BookmarkInfo(
                        bookmark.offset,
                        bookmark.source,
                        bookmark.label,
                        false
                    )).collect(Collectors.toList());

        // A null start time is passed when the handler does not prefer the stored video start.
        final Date startTime = recordHandler.getPreferExistingVideoStartTime()
                ? videoFile.getStartTimeStamp()
                : null;

        final VideoDownloadInfo results = analyser.analyseMultiFileVideo(
            downloadDir,
            startTime,
            assets,
            tags,
            bookmarkInfoList,
            eventCategory == null ? null : eventCategory.getName(),
            gpsFixProcessor,
            auditProcessor,
            videoFile.getOperator() != null
        );

        try {
            // If any snapshot fails, the method returns before saving the record. The state then
            // stays POST_PROCESSING, and neither complete nor the callback runs.
            if (readySnapshots != null) {
                for (PhotoSnapshot snapshot : readySnapshots) {
                    processSnapshot(assets, downloadDir, results, snapshot);
                }
            }
        } catch (PushUploadCompleteException e) {
            LOG.error(e, "Failed to process snapshots for event %s, cannot complete", videoFile.getName());
            return;
        }

        // Space is summed per file, since the download dir reports how much each file size uses on
        // disk.
        final long spaceUsedOnDisk = assets.stream().mapToLong(f -> downloadDir.getSpaceConsumedByFile(f.getSize())).sum();

        recordHandler.saveCompletedRecord(
            results,
            spaceUsedOnDisk,
            DownloadSignatureRetrievalResult.noSignature(),
            null,
            getLogAuditComponents(
                spaceUsedOnDisk,
                auditSession,
                videoFile,
                AuditTemplateType.DOWNLOAD_VIDEO_FILE_PUSHED
            ),
            deviceController.getAuditLocation()
        );

        // The state is set under the lock, so addAsset, addTags and setBookmarks see PROCESSED
        // before complete and the callback run.
        synchronized(this) {
            state = PushUploadState.PROCESSED;
        }
        complete();
        completeCallback.run();
    }

    private void processSnapshot(Collection<AssetFile> providedAssets, ExclusiveFileStoreDir downloadDir, VideoDownloadInfo parentInfo, PhotoSnapshot snapshot) throws PushUploadCompleteException {
        // Looks the asset up by the full local name stored in the PhotoSnapshot, not by the bare
        // file name.
        final Optional<AssetFile> maybeSnapshotAsset = providedAssets.stream()
            .filter(asset -> StringUtil.areEqual(snapshot.getLocalFileName(), asset.getName()))
            .findFirst();
        
        if (maybeSnapshotAsset.isEmpty()) {
            LOG.warn("No uploaded asset matches snapshot %s, skipping", snapshot.getLocalFileName());
            return;
        }

        String snapshotName = FileUtil.file(snapshot.getLocalFileName()).getName();
        final PssFileType snapshotFileType = PssFileType.fromFileName(snapshotName);
        
        // Checks the file type again because this method works only from the snapshot's stored
        // name.
        if (!PhotoCaptureUtil.isFileTypeValidForPhotoCapture(snapshotFileType)) {
            LOG.warn("%s is not a valid file type for snapshot, skipping", snapshot.getLocalFileName());
            return;
        }
        
        var snapshotAsset = maybeSnapshotAsset.get();
        // For example, video "EV1" with snapshot "dir/snap.x" yields the record name "EV1-snap.x".
        var fileName = videoFile.getName() + "-" + snapshotName;
        // The snapshot's time is the video start plus its offset in milliseconds.
        var timestamp = PhotoCaptureUtil.getTimestampFromStartAndOffset(videoFile.getStartTimeStamp(), snapshot.getOffsetMs());
        var snapshotRecordHandler = new DownloaderSnapshotRecordHandler(
            logic,
            deviceController,
            fileName,
            fileName,
            snapshotAsset.getSize(),
            timestamp,
            snapshotFileType,
            null,
            null,
            true,
            null
        );

        var snapshotHandler = new PhotoSnapshotHandler(
            snapshotRecordHandler,
            videoFile.getOperator(),
            downloadDir,
            parentInfo,
            videoFile.getName(),
            snapshotAsset,
            timestamp
        );

        try {
            snapshotHandler.process();
        } catch (PushUploadCompleteException e) {
            LOG.error(e, "Failed to process snapshot %s for video %s: %s",
                snapshot.getLocalFileName(),
                videoFile.getName(),
                e.getReason()
            );
            // The exception is rethrown after logging so analyseFile abandons the whole
            // completion.
            throw e;
        }
    }

    @Override
    protected void startPostProcessing(Runnable completeCallback, AuditSession auditSession) {
        // Analysis runs on the download manager's executor, so the caller returns before the
        // record is saved.
        logic.getDownloadManager().getAnalysisExecutor().execute(
            () -> analyseFile(completeCallback, auditSession)
        );
    }

    public Map<String, PushUploadAssetStatus> getAssets() {
        // Returns the live internal map rather than a copy, so callers see later changes.
        return assets;
    }

    /**
     * Builds the record handler from the pushed file's description and uses its device file as the
     * upload's local name. The file's elements become the required assets.
     */
    public static PushUploadMultiFileVideoFile create(Logic logic, DeviceController deviceController, ExternalAgentFileAdto file, PssFileType fileType, VideoFile videoFile, ExternalAgentFilePushMetadataAdto metadata) throws PushUploadSetupException {
        return new PushUploadMultiFileVideoFile(
            logic,
            deviceController,
            new DownloaderMultiFileVideoRecordHandler(
                logic,
                deviceController,
                file.importFile,
                file.deviceFile,
                file.size,
                file.startTimestamp,
                fileType,
                null,
                null,
                true,
                null
            ),
            videoFile,
            file.deviceFile,
            file.elements,
            file.size,
            metadata
        );
    }
}
