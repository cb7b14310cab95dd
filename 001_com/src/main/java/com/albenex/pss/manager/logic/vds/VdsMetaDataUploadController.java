/*
 * Imports the metadata, and optionally the attached footage, that a site uploads for a
 * VdsSiteExport. It first builds the export request sent to the site client. After the upload it
 * opens metadata.json in the export temp folder and stream-parses it with Gson, sending each named
 * section to Logic in batches. Video files are grouped by device and recording UUID; any attached
 * original or footage file is size-checked, given reserved space and copied into an exclusive file
 * store node. The importedWindow field is set while parsing and read afterwards to record the
 * site's replication version window. Failures surface as VdsExportPostProcessingException carrying
 * an ExportFailReason.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileSpaceFileSize;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.RemoteVideoException;
import com.albenex.pss.manager.metadata.AssetFileMetadata;
import com.albenex.pss.manager.metadata.AttachedFilesMetadata;
import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.metadata.ChargeEntryMetadata;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.GeoFixEntryMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.vds.DeviceChargeLogMetadataProcessor;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.webserver.data.ExportRequest;
import com.albenex.pss.manager.webserver.data.VdsVideoFileShim;
import com.albenex.pss.manager.webserver.vds.VdsExportHandler;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.Range;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Export controller for metadata and footage uploads; the base VdsExportController drives the flow
 * and calls the overridden hooks below (submit request, upload folder, post-upload processing,
 * cleanup).
 */
public class VdsMetaDataUploadController extends VdsExportController {
    private final static Log LOG = Log.makeLog();
    /**
     * Every batching loop flushes when the list grows past this size, so full batches hold 101
     * entries, not 100.
     */
    private final static int MAX_IMPORT_BATCH_SIZE = 100;
    /**
     * Set only when the parsed JSON contains a "replicationVersionWindow" field and stays null
     * otherwise; doPostUploadProcessing records the window and writes the audit entry only when it
     * is non-null. No code in this class clears it.
     */
    private Range<Long> importedWindow;

    public VdsMetaDataUploadController(VdsSiteExport export, Logic logic, VdsSiteExportManager exportManager) {
        super(export, logic, exportManager);
    }

    /**
     * Builds the request the site client receives. A clip is added only for FOOTAGE_UPLOAD exports
     * that have a video file, and a version window start is set only for incremental
     * META_DATA_UPLOAD exports; every other case sends an empty clip list and no window start.
     */
    private ExportRequest getExportRequest() {
        ExportRequest exportRequest = new ExportRequest();

        exportRequest.setVaultExportSignature(export.getSignature());
        exportRequest.setDescription(export.getExportProfileType().name());
        exportRequest.setCreatedBy(export.getCreatedBy());
        exportRequest.setExportProfileType(export.getExportProfileType());
        exportRequest.setWebRequest(true);

        // An empty list is set first so the FOOTAGE_UPLOAD branch can add to getClips(), and so
        // every other profile type still sends a non-null list.
        exportRequest.setClips(new ArrayList<>());

        if (export.getExportProfileType() == ExportProfileType.FOOTAGE_UPLOAD) {
            if (export.getVideoFile() != null) {
                exportRequest.getClips().add(new ExportRequest.ExportRequestClip(new VdsVideoFileShim(export.getVideoFile())));
            }
        }

        if (export.getExportProfileType() == ExportProfileType.META_DATA_UPLOAD) {
            if (export.isIncremental()) {
                // Reads the window start stored for this site from Logic; a non-incremental export
                // leaves the request field unset.
                Long metadataVersionWindowStart = logic.getVdsSiteMetadataVersionWindowStart(export.getSite());
                exportRequest.setMetadataVersionWindowStart(metadataVersionWindowStart);
            }
        }

        return exportRequest;
    }

    @Override
    protected VdsClientEventResponse submitVdsClientRequest(VdsClientSession session) {
        // The request is rebuilt on every submission, so it picks up the site's current window
        // start at that moment.
        ExportRequest exportRequest = getExportRequest();

        // Waits for the site client's reply for up to the inherited SITE_REQUEST_TIMEOUT_MS.
        return session.requestClientExport(exportRequest, SITE_REQUEST_TIMEOUT_MS);
    }

    @Override
    protected boolean supportsOfflineCreation() {
        // Returning true lets the base controller create this export while the site is offline.
        return true;
    }

    @Override
    protected boolean shouldWaitForSiteUpload() {
        // Returning true makes the base controller wait for the site's upload before
        // post-processing.
        return true;
    }

    @Override
    protected File getUploadFolder() throws VdsResponseException {
        try {
            // The upload folder is the export temp dir; an IOException while getting it becomes a
            // VdsResponseException with code ERR.
            return getExportTempDir();
        } catch (IOException iox) {
            throw new VdsResponseException(VdsResponse.error(VdsExportHandler.VdsResponseCode.ERR, "Cannot create upload directory"));
        }
    }

    @Override
    public void cleanUpIncompletePostUploadProcessing() {
        VideoFile vf = export.getVideoFile();
        if (vf != null) {
            if (vf.isContentLocal()) {
                LOG.info("Skip cleanup of imported upload file %s (%s) from site %s (already marked content_local)",
                        export.getSignature(),
                        export.getSiteExportSignature(),
                        export.getSite().getIdentifier()
                );
                return;
            }
            try (PssHibernateThreadContext ctxt = logic.getContext();
                 ExclusiveFileStoreFile downloadingFile = logic.getExclusiveFileStoreFile(ctxt.db.videoFiles.get(vf))
            ) {
                LOG.info("Deleting and unreserving partially imported upload file %s (%s) from site %s",
                        export.getSignature(),
                        export.getSiteExportSignature(),
                        export.getSite().getIdentifier()
                );
                downloadingFile.deleteNow();
                logic.unreserveDeviceFileSpace(vf);
                // Commits so the unreserve done in this context is saved.
                ctxt.commit();
            } catch (RemoteVideoException e) {
                LOG.info("Failed to delete and unreserve partially imported upload file %s (%s) from site %s (already deleted?)",
                        export.getSignature(),
                        export.getSiteExportSignature(),
                        export.getSite().getIdentifier()
                );
            } catch (FileStoreLockException e) {
                LOG.info("Failed to delete and unreserve partially imported upload file %s (%s) from site %s",
                        export.getSignature(),
                        export.getSiteExportSignature(),
                        export.getSite().getIdentifier()
                );
            }
        }
    }

    @Override
    protected void doPostUploadProcessing() throws InterruptedException, VdsExportPostProcessingException {

        // Simulate delay processing "large" files
        if (logic.getInitSettings().simulatedMetadataUploadDelayEnabled()) {
            // Sleeps 20 seconds when the simulated-delay setting is on; an interrupt ends
            // processing with InterruptedException.
            Thread.sleep(20 * 1000);
        }

        // Import the parsed data
        File tempDir;
        try {
            tempDir = getUploadFolder();
        } catch (VdsResponseException e) {
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_IO,
                    e.getMessage(),
                    e
            );
        }
        // The site upload must contain the metadata under this fixed name at the top of the upload
        // folder.
        File metaDataFile = new File(tempDir, "metadata.json");
        try (JsonReader reader = new JsonReader(IoUtil.utf8BufferedReader(metaDataFile))) {
            importMetadataJson(reader, export.getSite());
            // If importMetadataJson throws, which also covers errors collected in the import
            // cache, these steps are skipped and no window is recorded, even if importedWindow was
            // already parsed.
            if (importedWindow != null) {
                logic.recordVdsSiteMetadataVersionWindowAfterImport(export.getSite(), importedWindow);
                logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
                logic.log(AuditLog.event(AuditSession.SYSTEM, AuditEntry.EventType.METADATA_UPLOADED,
                        "Uploaded metadata from site " + safeGetSiteName() + " " + importedWindow));
            }
        } catch (FileNotFoundException e) {
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_MISSING_FILE,
                    "Could not find file " + metaDataFile,
                    e
            );
        } catch (IOException e) {
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_IO,
                    "Error importing file: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * Enforces field order: the next token must be a name equal to expectedName, otherwise parsing
     * stops with an IOException.
     */
    private void expectName(JsonReader reader, String expectedName) throws IOException {
        String name = reader.nextName();
        if (!name.equals(expectedName))  {
            throw new IOException("Expected '" + expectedName + "' field in JSON, got '" + name + "'");
        }
    }

    /**
     * Parses the top-level object. "version" and then "requiredVersion" must be its first two
     * fields, in that order, and named sections may follow in any order. Example: version 3 with
     * requiredVersion 1 is imported, while requiredVersion 2 is rejected. The version value is
     * only logged. The summary is logged before collected errors are thrown, so the counts appear
     * even for a failed import.
     */
    void importMetadataJson(JsonReader reader, VdsSiteAccount vdsSiteAccount) throws IOException, VdsExportPostProcessingException {
        reader.beginObject();
        expectName(reader, "version");
        int version = reader.nextInt();
        expectName(reader, "requiredVersion");
        int minSupportedVersion = reader.nextInt();

        LOG.info("Importing metadata file %s (%s) from site %s; version = %d, minVersion = %d, ourVersion = %d",
                export.getSignature(),
                export.getSiteExportSignature(),
                export.getSite().getIdentifier(),
                version,
                minSupportedVersion,
                1
        );

        // Fail if the file requires a newer format than ours (version 1); otherwise import on a best-effort basis.
        if (1 < minSupportedVersion) {
            throw new IOException("Cannot import this file; file format requires version " +
                    minSupportedVersion + "; vault only understands version 1");
        }

        // One cache is shared by all sections, so devices configured for one section are reused by
        // later ones and errors from every section are counted together.
        MetadataImportCache importCache = new MetadataImportCache();
        Gson gson = MetadataGsonBuilder.createRefGson();
        int videoFiles = 0;
        int incidents = 0;
        int logEntries = 0;
        int geoLocations = 0;
        int pairingProfiles = 0;
        int officerPreferences = 0;

        // The loop runs until the object's closing brace is the next token, which endObject
        // consumes at the end.
        while (reader.peek() == JsonToken.NAME) {
            String name = reader.nextName();
            try {
                switch (name) {
                    case "videoFiles":
                        videoFiles += importVideoFileMetaDataJson(reader, gson, importCache);
                        break;
                    case "incidents":
                        incidents += importIncidentMetaDataJson(reader, gson, importCache, vdsSiteAccount);
                        break;
                    case "logEntries":
                        logEntries += importIncidentLogEntryJson(reader, gson, importCache);
                        break;
                    case "geoLocationEntries":
                        geoLocations += importGeoLocationEntryJson(reader, gson, importCache);
                        break;
                    case "replicationVersionWindow":
                        // A TypeToken keeps the Range<Long> generic type for Gson. If the field
                        // appears more than once, the last value wins.
                        importedWindow = gson.fromJson(reader, new TypeToken<Range<Long>>() {}.getType());
                        break;
                    case "chargeEntries":
                        // Charge entries are added to the logEntries counter, so the summary's log
                        // entry count includes both audit and charge entries.
                        logEntries += importChargeLogEntryJson(reader, gson, importCache);
                        break;
                    case "pairingProfiles":
                        pairingProfiles += importUserPairingProfileEntryJson(reader, gson, importCache);
                        break;
                    case "officerPreferences":
                        officerPreferences += importOfficerPreferencesEntryJson(reader, gson, importCache);
                        break;
                    default:
                        // Unknown sections are skipped as a whole value, so newer files with extra
                        // sections still import.
                        reader.skipValue();
                        break;
                }
            } catch (VdsExportPostProcessingException t) {
                // Rethrown unchanged so its specific fail reason survives. Any other Throwable,
                // including runtime exceptions and Errors, is wrapped in an IOException that names
                // the section, and doPostUploadProcessing turns that into PP_IO.
                throw t;
            } catch (Throwable t) {
                throw new IOException("Error importing metadata " + name + ": " + t.getMessage(), t);
            }
        }

        LOG.info("Importing metadata file %s (%s) from site %s: rvn %s, %s videos, %s incidents, %s log entries, %s geo locations %s pairing profiles %s officer preferences %s errors",
                export.getSignature(),
                export.getSiteExportSignature(),
                export.getSite().getIdentifier(),
                importedWindow,
                videoFiles,
                incidents,
                logEntries,
                geoLocations,
                pairingProfiles,
                officerPreferences,
                importCache.getErrorCount()
        );

        // Per-entry errors recorded in the cache do not stop parsing. The first one is thrown only
        // after every section has been read and the summary logged, which also means endObject is
        // not reached.
        if (importCache.getFirstError() != null) {
            throw importCache.getFirstError();
        }

        reader.endObject();
    }

    /**
     * Imports audit log entries in batches. Entries rejected by a fresh
     * DeviceChargeLogMetadataProcessor are neither counted nor imported, so the returned count
     * covers accepted entries only.
     */
    private int importIncidentLogEntryJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException {
        int count = 0;

        reader.beginArray();

        // Entries are submitted for import in batches
        ArrayList<AuditEntryMetadata> pendingImportAuditEntries = new ArrayList<>();
        DeviceChargeLogMetadataProcessor filter =  new DeviceChargeLogMetadataProcessor();


        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            AuditEntryMetadata metadata = gson.fromJson(reader, AuditEntryMetadata.class);
            // The entry object has already been consumed by fromJson, so skipping it still moves
            // the reader forward.
            if (!filter.filter(metadata)) {
                // Skip entries rejected by the filter
                continue;
            }
            count++;
            pendingImportAuditEntries.add(metadata);

            // Example: 250 accepted entries are imported as batches of 101, 101 and then 48 after
            // the loop.
            if (pendingImportAuditEntries.size() > MAX_IMPORT_BATCH_SIZE ) {
                logic.importAuditEntryMetadata(pendingImportAuditEntries, importCache);
                pendingImportAuditEntries.clear();
            }
        }

        // Flushes the final partial batch; an empty array makes no import call.
        if (!pendingImportAuditEntries.isEmpty()) {
            logic.importAuditEntryMetadata(pendingImportAuditEntries, importCache);
        }

        reader.endArray();

        return count;
    }

    /**
     * Imports geo fix entries in batches of up to 101; every parsed entry is counted and imported,
     * with no filtering.
     */
    private int importGeoLocationEntryJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException {
        int count = 0;

        reader.beginArray();

        ArrayList<GeoFixEntryMetadata> pendingImports = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            GeoFixEntryMetadata metadata = gson.fromJson(reader, GeoFixEntryMetadata.class);
            pendingImports.add(metadata);
            count++;
            if (pendingImports.size() > MAX_IMPORT_BATCH_SIZE ) {
                logic.importGeoLocationEntryMetadata(pendingImports, importCache);
                pendingImports.clear();
            }
        }

        if (!pendingImports.isEmpty()) {
            logic.importGeoLocationEntryMetadata(pendingImports, importCache);
        }

        reader.endArray();

        return count;
    }

    /**
     * Imports incidents in batches of up to 101. Each batch call gets the current auto-fetch mode
     * and the site account passed in from importMetadataJson.
     */
    private int importIncidentMetaDataJson(JsonReader reader, Gson gson, MetadataImportCache importCache, VdsSiteAccount vdsSiteAccount) throws IOException {
        int count = 0;

        reader.beginArray();

        ArrayList<IncidentMetadata> pendingImportIncidents = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            IncidentMetadata incidentMetadata = gson.fromJson(reader, IncidentMetadata.class);
            pendingImportIncidents.add(incidentMetadata);
            count++;
            if (pendingImportIncidents.size() > MAX_IMPORT_BATCH_SIZE ) {
                logic.importIncidentMetadata(pendingImportIncidents, importCache, getAutoFetchMode(), vdsSiteAccount);
                pendingImportIncidents.clear();
            }
        }

        if (!pendingImportIncidents.isEmpty()) {
            logic.importIncidentMetadata(pendingImportIncidents, importCache, getAutoFetchMode(), vdsSiteAccount);
        }

        reader.endArray();

        return count;
    }

    /**
     * Imports video file metadata, grouping consecutive entries that share a device and recording
     * UUID. A batch is submitted before adding a new entry if that entry starts a new group or the
     * batch already holds more than 100 files.
     */
    private int importVideoFileMetaDataJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException, VdsExportPostProcessingException {
        int count = 0;

        reader.beginArray();
        // Collect a 'set' of files from the same device / recording UUID and import them together

        ArrayList<VideoFileMetadata> pendingImportVideoFiles = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            VideoFileMetadata videoFileMetadata = gson.fromJson(reader, VideoFileMetadata.class);
            if (!pendingImportVideoFiles.isEmpty()) {
                VideoFileMetadata pendingMetadata = pendingImportVideoFiles.get(0);
                // The device is compared by reference, not equals, while recording UUIDs use a
                // null-safe equality check. Example: files (d,u), (d,u), (d,v) produce the batch
                // [(d,u),(d,u)], and (d,v) is submitted after the loop.
                if (pendingImportVideoFiles.size() > MAX_IMPORT_BATCH_SIZE
                        || pendingMetadata.getDevice() != videoFileMetadata.getDevice()
                        || !ObjectUtil.areEqual(pendingMetadata.getRecordingUuid(), videoFileMetadata.getRecordingUuid())) {
                    // Submit pending files to import and clear batch for new entries
                    importVideoFilesInSameRecording(pendingImportVideoFiles, importCache);
                    pendingImportVideoFiles.clear();
                }
            }
            pendingImportVideoFiles.add(videoFileMetadata);
            count++;
        }

        if (!pendingImportVideoFiles.isEmpty()) {
            importVideoFilesInSameRecording(pendingImportVideoFiles, importCache);
        }

        reader.endArray();

        return count;
    }

    /**
     * Imports one batch. The device is resolved only from the first file, which the grouping above
     * makes the same for the whole batch. The result list is read by the same index as the input,
     * and null results are skipped. For FOOTAGE_UPLOAD exports each batch must include at least
     * one file with attached footage, or the export fails with PP_MISSING_FILE.
     */
    private void importVideoFilesInSameRecording(ArrayList<VideoFileMetadata> videoFiles, MetadataImportCache importCache) throws VdsExportPostProcessingException {
        VideoFileMetadata firstFile = videoFiles.get(0);
        // May return null when the first file has no device metadata.
        Device device = importDevice(logic, firstFile.getDevice(), importCache);
        // TODO: for each file (with attached data), if new then check FS has enough space before import
        // Then import metadata
        List<VideoFile> importedVideoFiles = logic.videoLogic().importVideoFileMetadata(device, videoFiles, importCache, getAutoFetchMode().fetchAllFootage());
        // For any with attached data, we need to import that next
        boolean importedVideo = false;

        for (int i = 0; i < videoFiles.size(); i++) {
            VideoFile videoFile = importedVideoFiles.get(i);

            if (videoFile != null) {
                if (videoFiles.get(i).getAttachedFootageMetadata() != null) {
                    // Footage and any original are copied before updateVideoFile runs for this
                    // file, so a copy failure prevents that update.
                    importVideoFootage(videoFiles.get(i), videoFile);
                    importedVideo = true;
                }

                logic.recordingExportLogic().updateVideoFile(videoFile);
            }
        }
        if (export.getExportProfileType() == ExportProfileType.FOOTAGE_UPLOAD) {
            if (!importedVideo) {
                throw new VdsExportPostProcessingException(
                        ExportFailReason.PP_MISSING_FILE,
                        "Video footage not received"
                );
            }
        }
    }

    /**
     * Only metadata uploads that have a site derive a mode from the site and the global setting;
     * footage uploads and exports without a site get NONE.
     */
    private Settings.AutoFetchFootageMode getAutoFetchMode() {
        // TODO: change this to get a VdsSite instead so that it can handle both footage and metadata export-types.
        if (export.getExportProfileType() == ExportProfileType.META_DATA_UPLOAD
                && export.getSite() != null
        ) {
            // The site combines the global auto-fetch setting with its own rule to produce the
            // mode.
            return export.getSite().computeAutoFetchFootageMode(logic.getSettings().getVdsAutoFetchFootage());
        } else {
            return Settings.AutoFetchFootageMode.NONE;
        }
    }

    /**
     * Callback run once the content is copied, with the bytes used on disk. It runs inside the
     * copy step, so an exception it throws makes copyDeviceFileUpload delete the copied node and
     * unreserve the space.
     */
    interface AfterCopyFunction {
        void accept(Long bytesCopied) throws Exception;
    }

    /**
     * Copies the optional original file first and then the footage for one imported video file.
     * The original's database row is found by the video file's id, created if absent, and its copy
     * is skipped when the stored content is already marked okay.
     */
    private void importVideoFootage(VideoFileMetadata metadata, VideoFile videoFile) throws VdsExportPostProcessingException {
        File uploadFolder;
        try {
            uploadFolder = getUploadFolder();
        } catch (VdsResponseException e) {
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_IO,
                    "Cannot get upload folder: " + e.getMessage(),
                    e
            );
        }

        AttachedFilesMetadata attachedFilesMetadata = metadata.getAttachedFootageMetadata();
        String deviceFileName = metadata.getFilename();
        String originalFileNameInExport = attachedFilesMetadata.getAttachedOriginalFileName();

        if (originalFileNameInExport != null) {
            String originalFileName = attachedFilesMetadata.getOriginalFileName();
            // The assert is checked only when Java assertions are enabled; without them a null
            // name goes on to the OriginalFile constructor.
            assert originalFileName != null;

            boolean originalNeedsImporting = true;
            OriginalFile originalFile;
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                originalFile = ctxt.db.originalFiles.get(videoFile.getId().longValue());
                if (originalFile == null) {
                    originalFile = new OriginalFile(videoFile, originalFileName, videoFile.getDevice());
                    ctxt.db.originalFiles.save(originalFile);
                } else {
                    if (originalFile.isContentOkay()) {
                        originalNeedsImporting = false;
                    }
                }
                // Commits before the copy starts; the copy callback later reloads the row by id in
                // its own context, because this context is closed by then.
                ctxt.commit();
            }

            if (originalNeedsImporting) {
                long originalId = originalFile.getId();
                // The original is imported with no asset map and a null minimum age, unlike the
                // footage below, which uses its start timestamp.
                importUploadedFile(uploadFolder, "original", originalFileNameInExport, null, originalFile, deviceFileName, null, bytesCopied -> {
                    // Mark the file as copied
                    try (PssHibernateThreadContext ctxt1 = logic.getContext()) {
                        OriginalFile of = ctxt1.db.originalFiles.get(originalId);
                        // The content-okay flag is set only after a successful copy, so a failed
                        // copy leaves the original to be imported again.
                        of.setContentOkay(true);
                        ctxt1.commit();
                    }
                });
            }

        }

        String fileNameInExport = attachedFilesMetadata.getAttachedFootageFileName();
        // The asset map is passed so directory-stored footage can be copied part by part.
        importUploadedFile(uploadFolder, "footage", fileNameInExport, attachedFilesMetadata.getTmpFileNameToAssetFileMap(), videoFile, deviceFileName, videoFile.getStartTimeStamp(), bytesCopied -> {
            logic.getLiveStatsTracker().trackFootageBytesWritten(bytesCopied);

            // Mark the video file as containing content
            ArrayList<AssetFileMetadata> multifileAssets = new ArrayList<>();
            if (attachedFilesMetadata.getTmpFileNameToAssetFileMap() != null) {
                // Collects every asset from the map so the video update sees all parts; for
                // single-file footage the list stays empty.
                multifileAssets.addAll(attachedFilesMetadata.getTmpFileNameToAssetFileMap().values());
            }
            logic.videoLogic().updateVideoFileAfterVdsImport(videoFile, getSiteAccount(), bytesCopied, multifileAssets);
            logic.log(AuditLog.videoEvent(AuditEntry.EventType.FOOTAGE_UPLOADED, AuditSession.SYSTEM, videoFile, null, "Uploaded file " + videoFile.getUrn() + " from site " + safeGetSiteName(), null, getSiteAuditLocation()));
        });
    }

    /**
     * Checks that every uploaded part exists inside the upload folder and adds up their sizes,
     * reserves that much space for the device file, then copies through a directory or a
     * single-file helper. Example: a directory upload with parts of 10 and 20 bytes reserves 30
     * bytes. A missing part fails with PP_MISSING_FILE before any space is reserved.
     */
    private void importUploadedFile(
            File uploadFolder,
            String attachmentType,
            String filename,
            Map<String, AssetFileMetadata> tmpFileNameToAssetFileNameMap,
            DeviceFile deviceFile,
            String deviceFileName,
            Date minAge,
            AfterCopyFunction afterCopy
    ) throws VdsExportPostProcessingException {
        long fileSize;

        if (deviceFile.isStoredAsDirectory()) {
            // The assert is checked only when Java assertions are enabled; a null map would
            // otherwise fail in the loop below with a NullPointerException.
            assert tmpFileNameToAssetFileNameMap != null : "tmpFileNameToAssetFileNameMap must not be null if deviceFile is stored as directory";

            fileSize = 0;
            for (String uploadName : tmpFileNameToAssetFileNameMap.keySet()) {
                File filePath = resolveUploadedFile(uploadFolder, uploadName);
                if (!filePath.exists()) {
                    throw new VdsExportPostProcessingException(
                            ExportFailReason.PP_MISSING_FILE,
                            String.format("Attached %s file '%s' is missing", attachmentType, filePath)
                    );
                }
                fileSize += filePath.length();
            }
        } else {
            File filePath = resolveUploadedFile(uploadFolder, filename);
            if (!filePath.exists()) {
                throw new VdsExportPostProcessingException(
                        ExportFailReason.PP_MISSING_FILE,
                        String.format("Attached %s file '%s' is missing", attachmentType, filePath)
                );
            }
            fileSize = filePath.length();
        }


        try {
            // The returned device file replaces the parameter and is used for every later step,
            // including the second storage-type check and the cleanup.
            deviceFile = logic.reserveSpaceForDeviceFile(deviceFile, fileSize, minAge);
        } catch (FilesystemFull e) {
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_FILESPACE_FULL,
                    String.format("Cannot import video %s '%s': file system is full", attachmentType, deviceFileName)
            );
        } catch (FileStoreUnavailableException e) {
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_FILESPACE_BROKEN,
                    String.format("Cannot import video %s '%s': file system is broken", attachmentType, deviceFileName)
            );
        } catch (FileDeletedException e) {
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_IO,
                    String.format("Cannot import video %s '%s': file was expunged during import", attachmentType, deviceFileName)
            );
        }

        if (deviceFile.isStoredAsDirectory()) {
            copyDeviceFileUpload(
                    deviceFile,
                    attachmentType,
                    deviceFileName,
                    new FileStoreNodeCopyHelper<ExclusiveFileStoreDir>() {

                            @Override
                            public ExclusiveFileStoreDir getFileStoreNode(DeviceFile deviceFile) throws FileStoreLockException {
                                return logic.getExclusiveFileStoreDir(deviceFile);
                            }

                            @Override
                            public void copy(ExclusiveFileStoreDir downloadingDir) throws Exception {
                                long totalBytesCopied = 0;
                                // Each map key is the uploaded temp file name, and its value gives
                                // the asset's name inside the store directory and its expected
                                // size.
                                for (Map.Entry<String, AssetFileMetadata> entry : tmpFileNameToAssetFileNameMap.entrySet()) {
                                    String assetName = entry.getValue().getName();
                                    long assetExpectedSize = entry.getValue().getSize();

                                    ExclusiveFileStoreFile f = downloadingDir.file(assetName);
                                    File filePath = resolveUploadedFile(uploadFolder, entry.getKey());
                                    FileSpaceFileSize assetFileSpaceFileSize = f.copyFrom(filePath);
                                    // The total passed to afterCopy adds up sizes on disk, while
                                    // the check below compares the logical length with the
                                    // expected size.
                                    totalBytesCopied += assetFileSpaceFileSize.getSizeOnDisk();
                                    long actualLength = assetFileSpaceFileSize.getSize();

                                    // TODO: verify md5 as well
                                    if (actualLength != assetExpectedSize) {
                                        // Thrown after that asset was already copied;
                                        // copyDeviceFileUpload then deletes the whole directory
                                        // and unreserves its space.
                                        throw new VdsExportPostProcessingException(
                                                ExportFailReason.PP_FILE_WRONG_SIZE,
                                                String.format("Cannot import video %s '%s/%s': copied file is %s bytes long, expected %s bytes", attachmentType, deviceFileName, assetName, actualLength, assetExpectedSize)
                                        );
                                    }

                                    LOG.info("Imported %s file '%s' subfile %s", attachmentType, deviceFileName, entry.getValue());
                                }

                                // Runs only after every asset has been copied and its size
                                // checked.
                                afterCopy.accept(totalBytesCopied);
                            }
                        }
            );
        } else {
            copyDeviceFileUpload(
                    deviceFile,
                    attachmentType,
                    deviceFileName,
                    new FileStoreNodeCopyHelper<ExclusiveFileStoreFile>() {

                            @Override
                            public ExclusiveFileStoreFile getFileStoreNode(DeviceFile deviceFile) throws FileStoreLockException {
                                return logic.getExclusiveFileStoreFile(deviceFile);
                            }

                            @Override
                            public void copy(ExclusiveFileStoreFile downloadingFile) throws Exception {
                                File filePath = resolveUploadedFile(uploadFolder, filename);

                                // Single files get no size check; the size on disk is what
                                // afterCopy receives.
                                long bytesCopied = downloadingFile.copyFrom(filePath).getSizeOnDisk();

                                LOG.info("Imported %s file '%s'", attachmentType, deviceFileName);

                                afterCopy.accept(bytesCopied);
                            }
                        }
            );
        }
    }

    /**
     * Resolves an uploaded name against the folder and rejects it if its canonical path falls
     * outside the folder's canonical path. Canonicalizing resolves ".." and symbolic links, so a
     * name such as "../x" fails with PP_IO. The file returned is the non-canonical one.
     */
    private static File resolveUploadedFile(File uploadFolder, String name) throws VdsExportPostProcessingException {
        File file = new File(uploadFolder, name);
        try {
            if (!file.getCanonicalFile().toPath().startsWith(uploadFolder.getCanonicalFile().toPath())) {
                throw new VdsExportPostProcessingException(
                        ExportFailReason.PP_IO,
                        String.format("Attached file '%s' is outside the upload folder", name)
                );
            }
        } catch (IOException e) {
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_IO,
                    String.format("Cannot resolve attached file '%s': %s", name, e.getMessage()),
                    e
            );
        }
        return file;
    }

    /**
     * Lets copyDeviceFileUpload treat directory and single-file storage alike: getFileStoreNode
     * takes the exclusive handle and copy writes the content.
     */
    interface FileStoreNodeCopyHelper<T> {
        T getFileStoreNode(DeviceFile deviceFile) throws FileStoreLockException;

        void copy(T fileStoreNode) throws Exception;
    }

    /**
     * Takes the exclusive node, runs the copy (which includes the afterCopy callback) and always
     * closes the node. A lock failure maps to CANNOT_GET_FILE_LOCK before any copying starts.
     */
    private <T extends ExclusiveFileStoreNode> void copyDeviceFileUpload(DeviceFile deviceFile, String attachmentType, String deviceFileName, FileStoreNodeCopyHelper<T> helper) throws VdsExportPostProcessingException {
        T fileStoreNode;
        try {
            fileStoreNode = helper.getFileStoreNode(deviceFile);
        } catch (FileStoreLockException e) {
            throw new VdsExportPostProcessingException(
                    ExportFailReason.CANNOT_GET_FILE_LOCK,
                    String.format("Cannot import video %s '%s': couldn't get lock on file", attachmentType, deviceFileName)
            );
        }

        // success becomes true only after copy returns, so any exception from copying or from
        // afterCopy leads to deletion and unreserve in the finally block.
        boolean success = false;
        try {
            try {
                helper.copy(fileStoreNode);
                success = true;
            } catch (FileStoreUnavailableException e) {
                throw new VdsExportPostProcessingException(
                        ExportFailReason.PP_FILESPACE_BROKEN,
                        String.format("Cannot import video %s '%s': file system broke while copying file", attachmentType, deviceFileName)
                );
            } catch (Exception e) {
                throw new VdsExportPostProcessingException(
                        ExportFailReason.PP_IO,
                        String.format("Cannot import video %s '%s': %s", attachmentType, deviceFileName, e.getMessage()),
                        e
                );
            }
        } finally {
            // Cleanup errors are logged, not thrown, so the copy exception already in flight is
            // the one the caller sees; the inner finally still closes the node.
            try {
                if (!success) {
                    fileStoreNode.deleteNow();
                    logic.unreserveDeviceFileSpace(deviceFile);
                }
            } catch (Exception e) {
                LOG.error(e, "Failed to cleanup incomplete %s download", attachmentType);
            } finally {
                IoUtil.close(fileStoreNode);
            }
        }
    }



    /**
     * Looks up the device for this metadata in the import cache and calls configureDevice only the
     * first time a given metadata key is seen during one import. Null metadata yields a null
     * device without touching the cache.
     */
    public static Device importDevice(Logic logic, DeviceMetadata metadata, MetadataImportCache cache) {
        Device device = null;
        if (metadata != null) {
            device = cache.deviceMap.get(metadata);
            if (device == null) {
                device = logic.configureDevice(metadata);
                cache.deviceMap.put(metadata, device);
            }
        }
        return device;
    }

    /**
     * Imports charge log entries in batches of up to 101 and returns how many were parsed; the
     * caller adds this count to its log entry total.
     */
    private int importChargeLogEntryJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException {
        int count = 0;

        reader.beginArray();

        ArrayList<ChargeEntryMetadata> pendingChargeEntries = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            ChargeEntryMetadata metadata = gson.fromJson(reader, ChargeEntryMetadata.class);
            pendingChargeEntries.add(metadata);
            count++;
            if (pendingChargeEntries.size() > MAX_IMPORT_BATCH_SIZE ) {
                logic.importChargeEntryMetadata(pendingChargeEntries, importCache);
                pendingChargeEntries.clear();
            }
        }

        if (!pendingChargeEntries.isEmpty()) {
            logic.importChargeEntryMetadata(pendingChargeEntries, importCache);
        }

        reader.endArray();

        return count;
    }

    /**
     * Imports user pairing profiles in batches of up to 101, flushing any remainder after the
     * array ends.
     */
    private int importUserPairingProfileEntryJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException {
        int count = 0;

        reader.beginArray();

        ArrayList<UserPairingProfileMetadata> pendingPairingProfileEntries = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            UserPairingProfileMetadata metadata = gson.fromJson(reader, UserPairingProfileMetadata.class);
            pendingPairingProfileEntries.add(metadata);
            count++;
            if (pendingPairingProfileEntries.size() > MAX_IMPORT_BATCH_SIZE ) {
                logic.importUserPairingProfileMetadata(pendingPairingProfileEntries, importCache);
                pendingPairingProfileEntries.clear();
            }
        }

        if (!pendingPairingProfileEntries.isEmpty()) {
            logic.importUserPairingProfileMetadata(pendingPairingProfileEntries, importCache);
        }

        reader.endArray();

        return count;
    }

    /**
     * Imports officer preferences in batches of up to 101; an empty array makes no import call and
     * returns 0.
     */
    private int importOfficerPreferencesEntryJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException {
        int count = 0;

        reader.beginArray();

        ArrayList<OfficerPreferencesMetadata> pendingOfficerPreferencesEntries = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            OfficerPreferencesMetadata metadata = gson.fromJson(reader, OfficerPreferencesMetadata.class);
            pendingOfficerPreferencesEntries.add(metadata);
            count++;
            if (pendingOfficerPreferencesEntries.size() > MAX_IMPORT_BATCH_SIZE ) {
                logic.importOfficerPreferencesMetadata(pendingOfficerPreferencesEntries, importCache);
                pendingOfficerPreferencesEntries.clear();
            }
        }

        if (!pendingOfficerPreferencesEntries.isEmpty()) {
            logic.importOfficerPreferencesMetadata(pendingOfficerPreferencesEntries, importCache);
        }

        reader.endArray();

        return count;
    }
}
