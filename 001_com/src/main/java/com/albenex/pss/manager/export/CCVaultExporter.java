/*
 * Uploads export files to a CCVault service, creates evidence events there, and patches event
 * metadata and annotations. Each public entry point creates a new CCVaultController and registers
 * it with the vault logic. It then issues an asynchronous request whose callbacks add any error to
 * a local list and settle the controller through success or failed. The caller blocks in
 * controller.await(), rethrows the first collected error as ExportException, and always
 * unregisters and shuts down the controller in a finally block. A file export runs a fixed chain:
 * build the checksum and request metadata, wait for the upload scheduler to release the start
 * latch, request the upload, map the response, run the chunked upload, complete it, verify it if
 * needed, then mark recording files exported. The controller, task and uploadController fields are
 * overwritten by each call, so an instance works on one operation at a time, and shutdown()
 * reaches whichever ones are current.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.ccvault.CCVaultMediaMark;
import com.albenex.pss.manager.logic.ccvault.CCVaultMode;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.CCVaultUploadMetadata;
import com.albenex.pss.manager.logic.ccvault.CompletionResponse;
import com.albenex.pss.manager.logic.ccvault.manifest.Hash;
import com.albenex.pss.manager.logic.ccvault.manifest.Location;
import com.albenex.pss.manager.logic.ccvault.manifest.TimeData;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.MappedFile;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.logic.ccvault2.request.FileLocation;
import com.albenex.pss.manager.logic.ccvault2.request.TimeSource;
import com.albenex.pss.manager.logic.ccvault2.request.UploadFilePayload;
import com.albenex.pss.manager.logic.evidence.dto.Device;
import com.albenex.pss.manager.logic.evidence.dto.ItemAdto;
import com.albenex.pss.manager.logic.evidence.dto.ItemDoneRequestAdto;
import com.albenex.pss.manager.logic.evidence.dto.ItemType;
import com.albenex.pss.manager.logic.evidence.dto.ItemsDoneRequestAdto;
import com.albenex.pss.manager.logic.evidence.dto.PatchAssetAdto;
import com.albenex.pss.manager.logic.evidence.dto.UploadUrlRequest;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingVideoFile;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.evidence.ChecksumValueAdto;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

public class CCVaultExporter {

    /**
     * Margin passed to geoFixEntries.find when building manifest locations; the payload path
     * passes 0L instead and filters by the video's own start and end times.
     */
    public static final long GPS_ENTRIES_MARGIN = 360000L;

    /**
     * Milliseconds slept after a successful completion outside V2_EVIDENCE_RECORDINGS mode, before
     * the result is checked or a verify call is made.
     */
    private static final int FILE_COMPLETION_DELAY_MS = 2000;
    /**
     * Item types whose ItemAdto and UploadUrlRequest carry no file name; both the single-file and
     * per-item builders check this set before setting file.
     */
    private static final EnumSet<ItemType> NO_FILENAMES = EnumSet.of(ItemType.EventManifest, ItemType.StreamManifest, ItemType.StreamVtt);

    private final Logic logic;
    private final ProgressMonitor progress;
    private final Logger logger;

    /**
     * Count of one, counted down by the callback handed to the upload scheduler in
     * exportVideoFile; shutdown() also shuts it down so a waiting export is not stuck at startup.
     */
    private final CountDownLatchWithShutdown startupLatch = new CountDownLatchWithShutdown(1);

    /**
     * Replaced by every entry point, so shutdown() always targets the most recently started
     * operation.
     */
    private CCVaultController controller;
    private ExportTask task;
    /**
     * Set only after an upload request has been mapped successfully, so shutdown() checks it for
     * null.
     */
    private CCVaultUploadController uploadController;
    /**
     * Shared by the audit entries, which serialise the patch or annotation request with the
     * CCVault-specific Gson settings.
     */
    private final Gson gson = MetadataGsonBuilder.getCCVaultGson();

    /**
     * Set by shutdown(); each entry point checks it right after creating its controller and
     * returns without starting any request.
     */
    private boolean shutdown;

    /**
     * Renders an Instant in UTC with millisecond precision and a literal Z suffix, used for the
     * start and end times in V2 file payloads.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC);

    public CCVaultExporter(Logic logic, ProgressMonitor progress, Logger logger) {
        this.logic = logic;
        this.progress = progress;
        this.logger = logger;
    }

    /**
     * Sets the flag first so later entry points stop early, then releases the start latch and
     * shuts down the upload and request controllers that exist at that moment.
     */
    public void shutdown() {
        shutdown = true;
        startupLatch.shutdown();
        if (uploadController != null) {
            uploadController.shutdown();
        }
        if (controller != null) {
            controller.shutdown();
        }

    }

    /**
     * Blocking export of a set of files as one upload, keyed by name in videos; returns when the
     * controller is settled and throws ExportException carrying the first error any callback
     * recorded.
     */
    public void exportVideoFile(CCVaultServiceManager service, Map<String, ExportFile> videos, ExportTask task) throws InterruptedException {
        this.controller = new CCVaultController();
        logic.ccVaultLogic().registerController(this.controller);

        this.task = task;

        if (shutdown) {
            logger.log("Shutdown detected before file upload");
            return;
        }

        // Filled by the asynchronous callbacks; only the first entry is rethrown, and the others
        // are only logged by their callbacks.
        List<Throwable> errors = new ArrayList<>();
        CCVaultChunkUploadScheduler.UploadJob uploadJob = null;
        // Stays null outside the evidence-event cases; for event item uploads it holds the
        // evidence id of the job's export recording.
        AtomicReference<String> incidentId = new AtomicReference<>(null);
        try {
            AtomicLong totalSize = new AtomicLong();

            CCVaultUploadMetadata metadata = new CCVaultUploadMetadata();
            AtomicInteger uploadOption = new AtomicInteger();
            // Built before the job is registered with the scheduler, so a hashing or digest
            // failure aborts the export before any upload slot is taken.
            UploadCompletionChecksum checksum = getUploadCompletionChecksum(videos, incidentId, totalSize, metadata, uploadOption);

            // The scheduler calls startupLatch::countDown when this job may start; await() blocks
            // until then or until shutdown() releases the latch.
            uploadJob = logic.ccVaultLogic().getUploadScheduler().registerExportJob(task.helper.getJob(), startupLatch::countDown);
            startupLatch.await();
            progress.nextStep();
            controller.initUpload(task.helper.getJob(), incidentId.get(), totalSize.get());
            // A controller shut down during startup ends the export quietly; the finally block
            // still finishes the scheduler job and unregisters the controller.
            if (controller.hasShutdown()) {
                return;
            }

            // Starts the callback chain: request result, then mapped upload, then chunk upload,
            // then completion, then optional verification; uploadOption is read here after
            // getUploadCompletionChecksum has set it.
            logic.ccVaultLogic().requestUpload(incidentId.get(), metadata, service, 0, 0L, controller, uploadOption.get(),
                requestResult -> onRequestUploadResult(service, videos, errors, checksum, uploadOption.get(), incidentId.get(), requestResult));
            // Returns only when one of the callbacks below calls success or failed on the
            // controller, or the controller is shut down.
            controller.await();
            if (!errors.isEmpty()) {
                throw new ExportException(errors.get(0));
            }
        } catch (Throwable e) {
            logger.log("Exception raised during export (%s) : %s", task.helper.getJob().getSignature(), e.toString());
            throw e;
        } finally {
            // Null when checksum building or registration threw, in which case there is no
            // scheduler job to finish.
            if (uploadJob != null) {
                uploadJob.finish();
            }
            logic.ccVaultLogic().unregisterController(controller);
            controller.shutdown();
        }
    }

    /**
     * Picks the request shape by mode and file types. In V2_EVIDENCE_RECORDINGS mode, any
     * multi-file entry selects multi-file item requests; otherwise any video file selects a single
     * Stream0 media item; otherwise uploadOption becomes 1 and a V2 payload with device info is
     * built. Every other mode builds a V2 payload without device info and leaves the option at 0.
     * Any failure is wrapped in ExportException.
     */
    private UploadCompletionChecksum getUploadCompletionChecksum(Map<String, ExportFile> videos, AtomicReference<String> incidentId,
                                                                 AtomicLong totalSize, CCVaultUploadMetadata metadata, AtomicInteger uploadOption) {
        UploadCompletionChecksum cs = null;
        try {
            if (logic.ccVaultLogic().getMode() == CCVaultMode.V2_EVIDENCE_RECORDINGS) {
                if (videos.values().stream().anyMatch(v -> v.videoFile.isMultiFile())) {
                    cs = createEventMultiFileItemDoneRequests(videos, metadata);
                    incidentId.set(task.helper.getJob().getExportRecording().getEvidenceId());
                } else if (videos.values().stream().anyMatch(v -> v.videoFile.getFileType().isVideoFile())) {
                    cs = createEventItemDoneRequest(videos, metadata);
                    incidentId.set(task.helper.getJob().getExportRecording().getEvidenceId());
                } else {
                    uploadOption.set(1);
                    cs = createV2UploadRequest(task.helper.getIncident(), videos, metadata, true);
                }
            } else {
                cs = createV2UploadRequest(task.helper.getIncident(), videos, metadata, false);
            }
            return cs;
        } catch (Throwable e) {
            throw new ExportException(e);
        }
    }

    /**
     * Handles the upload request response: on failure it records the cause and fails the
     * controller; on success it maps the response and starts the chunked upload through
     * CCVaultUploadController.
     */
    private void onRequestUploadResult(CCVaultServiceManager service, Map<String, ExportFile> videos,
                                       List<Throwable> errors, UploadCompletionChecksum checksum, int option, String finalIncidentId,
                                       AsyncResult<String> requestResult) {
        if (requestResult.failed()) {
            logger.log("Upload request failed : %s", requestResult.cause());
            errors.add(requestResult.cause());
            controller.failed(CCVaultServiceType.UPLOAD, requestResult.cause(), true);
            return;
        }

        FileMappedUpload up;
        try {
            // A response that cannot be mapped is treated exactly like a failed request, so
            // exportVideoFile sees the mapping exception as its error.
            up = logic.ccVaultLogic().mapUploadRequest(requestResult.result(), finalIncidentId);
        } catch (Exception e) {
            logger.log("Upload request failed : %s", e);
            errors.add(e);
            controller.failed(CCVaultServiceType.UPLOAD, e, true);
            return;
        }

        // Effectively final copy of up so the upload completion lambda below can capture it.
        FileMappedUpload upload = up;
        // Created per request and stored in the field so shutdown() can stop it while chunks are
        // transferring; byte progress is forwarded to progress.updateProgress.
        this.uploadController = new CCVaultUploadController(logic,
            logic.ccVaultLogic().getUploadScheduler(),
            service,
            videos,
            upload,
            this.controller,
            task.helper.getJob(),
            logger,
            progress::updateProgress);
        uploadController.run(res -> {
            if (res.failed()) {
                logger.log("Export failed while uploading files : %s (%s)", res.cause(), res.cause() != null ? res.cause().getMessage() : "");
                errors.add(res.cause());
                controller.failed(CCVaultServiceType.UPLOAD, res.cause(), true);
                return;
            }
            // The step advances only after every chunk has uploaded, before completion is
            // requested with the same checksum and upload option that were used to request the
            // upload.
            progress.nextStep();
            logic.ccVaultLogic().completeUpload(upload.path,
                checksum,
                service,
                0, 0L,
                controller,
                option,
                result -> onUploadCompletionResult(service, errors, checksum, upload, videos, result));
        });
    }

    /**
     * Handles the completion response. A verified completion goes straight to success; otherwise a
     * separate verify call decides, and both a failed verify and an unverified result fail the
     * controller.
     */
    private void onUploadCompletionResult(CCVaultServiceManager service, List<Throwable> errors, UploadCompletionChecksum checksum, FileMappedUpload upload, Map<String, ExportFile> videos, AsyncResult<CompletionResponse> result) {
        if (result.failed()) {
            logger.log("Failed to complete upload : %s (%s)", result.cause(), result.cause() != null ? result.cause().getMessage() : "");
            errors.add(result.cause());
            controller.failed(CCVaultServiceType.UPLOAD, result.cause(), true);
            return;
        }
        // Progress is forced to 100 once completion succeeds, whether or not verification still
        // follows.
        progress.updateProgress(100);

        if (logic.ccVaultLogic().getMode() != CCVaultMode.V2_EVIDENCE_RECORDINGS) {
            try {
                // An interrupt during this pause restores the interrupt flag and continues with
                // verification rather than aborting.
                Thread.sleep(FILE_COMPLETION_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // A null completion body counts as not verified, so it falls through to the explicit
        // verify request.
        if (result.result() != null && result.result().verified) {
            uploadCompletionSuccessful(videos);
        } else {
            logic.ccVaultLogic().verifyUpload(upload.path,
                checksum,
                service,
                0, 0L,
                controller,
                verifyResult -> {
                    if (verifyResult.failed()) {
                        logger.log("Failed to verify upload : %s", verifyResult.cause());
                        errors.add(verifyResult.cause());
                        controller.failed(CCVaultServiceType.UPLOAD, verifyResult.cause(), true);
                        return;
                    } else if (!verifyResult.result().verified) {
                        logger.log("Failed to verify upload");
                        // Two separate exception instances are made: one is kept for the rethrow
                        // in exportVideoFile and one is given to the controller.
                        errors.add(new IllegalStateException("Upload verification failed."));
                        controller.failed(CCVaultServiceType.UPLOAD, new IllegalStateException("Upload verification failed."), true);
                        return;
                    }
                    uploadCompletionSuccessful(videos);
                });
        }
    }

    /**
     * Final step of a successful file export. A failure while updating recording states is only
     * logged and does not turn the completed upload into a failure.
     */
    void uploadCompletionSuccessful(Map<String, ExportFile> videos) {
        logger.log("Upload Completed OK.");

        try {
            updateExportRecordingStates(videos, task.getHelper().getJob());
        } catch (Throwable e) {
            logger.log("Unexpected error updating recording state for upload %s : %s", task.getHelper().getJob().getSignature(), e.getMessage() != null ? e.getMessage() : e.toString());
        }

        // A single-file upload is recorded on the job, so a retried job does not upload it again.
        if (task instanceof CCVaultUploadTask) {
            videos.values().forEach(f -> task.getHelper().getJob().getCcVaultIncidentUploadRecord().markCompleted(f.name));
        }

        // Called last, so exportVideoFile's await() returns only after states and completion
        // records have been written.
        controller.success(CCVaultServiceType.UPLOAD, null);
    }

    /**
     * Marks the matching ExportRecordingVideoFile rows EXPORTED, and does this only when at least
     * one file is multi-file. Files are matched by their asset file id; ids with no row are
     * skipped. Errors are logged and swallowed.
     */
    void updateExportRecordingStates(Map<String, ExportFile> videos, ExportJob exportJob) {
        if (videos.values().stream().anyMatch(f -> f.videoFile.isMultiFile())) {
            try {
                try (PssHibernateThreadContext ctxt = logic.getContext()) {
                    if (exportJob.getExportRecording() == null) {
                        logger.log("Upload %s has no export recording. Unable to update states.", exportJob.getSignature());
                        // The transaction is committed even on this early return, before the
                        // context is closed.
                        ctxt.commit();
                        return;
                    }

                    // The recording is reloaded through this context so the state changes are
                    // persisted by the commit below.
                    ExportRecording recording = ctxt.db.exportRecordings.get(exportJob.getExportRecording());
                    Map<Long, ExportRecordingVideoFile> videoFiles = recording.getVideoFiles();
                    for (ExportFile exportFile : videos.values()) {
                        ExportRecordingVideoFile recordingVideoFile = videoFiles.get(exportFile.assetFile.getId());
                        if (recordingVideoFile != null) {
                            recordingVideoFile.setState(ExportRecordingVideoFile.ExportRecordingFileState.EXPORTED);
                        }
                    }

                    ctxt.commit();
                }
            } catch (Throwable e) {
                logger.log("Error update recording export update states for %s : %s", exportJob.getSignature(), e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    /**
     * Builds a single StreamMedia item on stream Stream0 from the first file in the map's
     * iteration order; any further files are ignored. An empty map gives a request with no file
     * name and a checksum whose sha256 is never set.
     */
    private UploadCompletionChecksum createEventItemDoneRequest(Map<String, ExportFile> videos, CCVaultUploadMetadata metadata) throws Throwable {
        ItemDoneRequestAdto checksum = new ItemDoneRequestAdto();

        ItemAdto item = new ItemAdto();
        item.itemType = ItemType.StreamMedia;
        item.streamName = "Stream0";
        checksum.item = item;
        checksum.checksum = new ChecksumValueAdto();

        UploadUrlRequest request = new UploadUrlRequest();
        request.streamName = "Stream0";
        request.itemType = ItemType.StreamMedia;

        Iterator<ExportFile> iterator = videos.values().iterator();
        if (iterator.hasNext()) {
            ExportFile exportFile = iterator.next();
            request.file = exportFile.name;
            item.file = exportFile.name;

            AtomicLong totalSize = new AtomicLong();
            AtomicLong size = new AtomicLong();
            // Only the hash is used here; the sizes filled in by getExportFileHash are discarded.
            byte[] hash = getExportFileHash(totalSize, exportFile, size);

            // The SHA-256 bytes are sent as lower-case hex.
            checksum.checksum.sha256 = Hex.encodeHexString(hash);
        }
        metadata.request = request;
        return checksum;
    }

    /**
     * The first file decides the item type and stream for every item, and the type comes from its
     * extension and from whether it has a stream. With two files the result is an
     * ItemsDoneRequestAdto with two items, and the request lists both names. With one file the
     * result is a single ItemDoneRequestAdto. An empty map makes findFirst().get() throw, which
     * the caller wraps in ExportException.
     */
    UploadCompletionChecksum createEventMultiFileItemDoneRequests(Map<String, ExportFile> videos, CCVaultUploadMetadata metadata) throws Throwable {
        ExportFile ef = videos.values().stream().findFirst().get();
        ItemType itemType = ItemType.fromExt(FilenameUtils.getExtension(ef.name), ef.stream != null);

        UploadUrlRequest request = new UploadUrlRequest();
        request.streamName = ef.stream;
        request.itemType = itemType;

        UploadCompletionChecksum checksum;
        if (videos.size() > 1) {
            ItemsDoneRequestAdto cs = new ItemsDoneRequestAdto();

            for (ExportFile exportFile : videos.values()) {
                // In the multi-file case every name is listed on the request, even for types in
                // NO_FILENAMES, while the items themselves omit names for those types.
                request.addFile(exportFile.name);
                cs.addItem(makeItemDoneAdto(exportFile, ef.stream, itemType));
            }
            checksum = cs;

        } else {
            if (!NO_FILENAMES.contains(itemType)) {
                request.file = ef.name;
            }
            checksum = makeItemDoneAdto(ef, ef.stream, itemType);
        }

        metadata.request = request;
        return checksum;
    }

    /**
     * Builds one item-done entry with the given type and stream and the file's SHA-256 as hex; the
     * file name is left out for manifest and VTT types.
     */
    private ItemDoneRequestAdto makeItemDoneAdto(ExportFile exportFile, String stream, ItemType itemType) throws Throwable {
        ItemAdto item = new ItemAdto();
        item.itemType = itemType;
        item.streamName = stream;

        if (!NO_FILENAMES.contains(itemType)) {
            item.file = exportFile.name;
        }

        ItemDoneRequestAdto cs = new ItemDoneRequestAdto();
        cs.item = item;
        cs.checksum = new ChecksumValueAdto();

        AtomicLong totalSize = new AtomicLong();
        AtomicLong size = new AtomicLong();
        byte[] hash = getExportFileHash(totalSize, exportFile, size);

        cs.checksum.sha256 = Hex.encodeHexString(hash);
        return cs;
    }

    /**
     * Creates an evidence event with a single asynchronous call and blocks until it is settled.
     * Success requires a response carrying file.id; that id is then recorded against the job's
     * export recording.
     */
    public void exportEvidenceEvent(CCVaultServiceManager service, CCEvidenceEventUploadTask task, CCVaultUploadMetadata metadata) throws InterruptedException {
        this.controller = new CCVaultController();
        logic.ccVaultLogic().registerController(this.controller);
        this.task = task;

        if (shutdown) {
            logger.log("Shutdown detected before upload");
            return;
        }

        List<Throwable> errors = new ArrayList<>();
        try {
            logic.ccVaultLogic().evidenceEventUpload(metadata, service, controller, 0, 0L, uploadResult -> {
                if (uploadResult.failed()) {
                    logger.log("Event creation request failed : %s", uploadResult.cause());
                    errors.add(uploadResult.cause());
                    controller.failed(CCVaultServiceType.UPLOAD, uploadResult.cause(), true);
                    return;
                }
                // A response without an id is treated as a failure, because the id is what links
                // the export recording to the created event.
                if (uploadResult.result() == null || uploadResult.result().file == null || uploadResult.result().file.id == null) {
                    logger.log("Event creation request id missing");
                    errors.add(new IllegalStateException("Missing evidence id"));
                    controller.failed(CCVaultServiceType.UPLOAD, new IllegalStateException("Missing evidence id"), true);
                    return;
                }
                // A job without an export recording is only logged; the controller is still told
                // the upload succeeded.
                if (task.helper.getJob().getExportRecording() == null) {
                    logger.log("Export job %s has no associated export recording. Unable to correctly mark event as created.", task.helper.getJob().getSignature());
                } else {
                    logic.recordingExportLogic().eventUploaded(task.helper.getJob().getExportRecording(), uploadResult.result().file.id);
                }

                logger.log("Event uploaded OK.");
                controller.success(CCVaultServiceType.UPLOAD, null);
            });

            controller.await();

            if (!errors.isEmpty()) {
                throw new ExportException(errors.get(0));
            }
        } finally {
            logic.ccVaultLogic().unregisterController(this.controller);
            controller.shutdown();
        }
    }

    /**
     * Builds the V2 upload payload from the first file in the map's iteration order. An empty map
     * leaves the payload without a file and returns a null checksum. The checksum is derived by
     * the vault logic from the finished FileData, so every field set here must be in place before
     * that call.
     */
    private UploadCompletionChecksum createV2UploadRequest(Incident incident, Map<String, ExportFile> videos, CCVaultUploadMetadata metadata, boolean includeDeviceInfo) throws Throwable {
        UploadFilePayload filePayload = new UploadFilePayload();
        UploadCompletionChecksum checksum = null;
        AtomicLong totalSize = new AtomicLong();

        Iterator<ExportFile> iterator = videos.values().iterator();
        if (iterator.hasNext()) {
            ExportFile exportFile = iterator.next();

            FileData file = new FileData();

            file.name = logic.ccVaultLogic().sanitizeName(exportFile.name);
            // Guessed from the name's extension only; URLConnection returns null for an extension
            // it does not know.
            file.mimeType = URLConnection.guessContentTypeFromName(exportFile.name);

            AtomicLong size = new AtomicLong();
            byte[] hash = getExportFileHash(totalSize, exportFile, size);
            file.hash = new Hash(Hex.encodeHexString(hash));
            file.size = size.get();

            if (includeDeviceInfo) {
                // Device details are added only when asked for and when the video still exists in
                // the database with an associated device.
                try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                    VideoFile video = ctxt.db.videoFiles.get(exportFile.videoFile);
                    if (video != null && video.getDevice() != null) {
                        Device device = new Device();
                        device.type = Device.typeFromDeviceProfileFamily(video.getDevice().getDeviceType().getDeviceFamily());
                        device.serialNumber = video.getDevice().getSerialNumber();
                        device.firmware = video.getDevice().getFirmwareVersion();
                        device.alias = video.getDevice().getLongId();
                        file.device = device;
                    }
                }
            }

            // Runs for every file, independent of includeDeviceInfo, so the upload metadata can
            // carry the serial even when the payload has no device block.
            setDeviceSerial(exportFile, metadata);

            logic.ccVaultLogic().setUploadUser(exportFile.videoFile, task.helper.getJob(), metadata);

            // Start and end times and GPS locations are only added for video file types; other
            // files carry just name, type, hash, size and tags.
            if (exportFile.videoFile.getFileType().isVideoFile()) {
                file.startTime = DATE_TIME_FORMAT.format(exportFile.videoFile.getStartTimeStamp().toInstant());
                file.endTime = DATE_TIME_FORMAT.format(exportFile.videoFile.getEndTimeStamp().toInstant());
                payloadAddGeofixMetadata(exportFile, file);
            }
            filePayload.file = file;
            logic.ccVaultLogic().payloadAddTags(incident, exportFile.videoFile, filePayload, false);

            checksum = logic.ccVaultLogic().checksumFromFileData(file);
        }
        metadata.request = filePayload;
        return checksum;
    }

    /**
     * Leaves any existing deviceSerial untouched when the video has no device.
     */
    void setDeviceSerial(ExportFile exportFile, CCVaultUploadMetadata metadata) {
        if (exportFile.videoFile.getDevice() != null) {
            metadata.deviceSerial = exportFile.videoFile.getDevice().getSerialNumber();
        }
    }

    /**
     * Attaches GPS fixes recorded within the video's own time range; the list is always created,
     * so a video with no fixes gets an empty list rather than null.
     */
    private void payloadAddGeofixMetadata(ExportFile exportFile, FileData file) {
        file.locations = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // A margin of 0 is passed here, and the inclusive check below then drops any fix that
            // lies outside the start to end range.
            List<GeoFixEntry> entries = ctxt.db.geoFixEntries.find(exportFile.videoFile, 0L);
            for (GeoFixEntry geoFixEntry : entries) {
                if (DateUtil.isOnOrAfter(geoFixEntry.getTimeStamp(), exportFile.videoFile.getStartTimeStamp())
                    && DateUtil.isOnOrBefore(geoFixEntry.getTimeStamp(), exportFile.videoFile.getEndTimeStamp())) {
                    FileLocation location = new FileLocation(geoFixEntry.getFix().getLat(),
                        geoFixEntry.getFix().getLng(),
                        geoFixEntry.getTimeStamp().toInstant(),
                        TimeSource.GPS);
                    Double bearing = geoFixEntry.getFix().getBearingOrNull();
                    if (bearing != null) {
                        // Bearing is normalised into the range -180 to 180 before it is sent as
                        // heading; fixes without a bearing keep the default heading.
                        location.heading = NumberUtil.wrap(bearing, -180d, 180d);
                    }
                    file.addLocation(location);
                }
            }
        }
    }

    /**
     * Resolves a mapped file by id. When the upload has more than one file, the id is matched
     * ignoring case and null is returned if nothing matches. When it has exactly one file, that
     * file is returned whatever the id; an empty file list makes get(0) throw.
     */
    public static MappedFile getUploadFileForId(String id, FileMappedUpload upload, CCVaultMode mode) {
        if (upload.files.size() > 1) {
            for (MappedFile file : upload.files) {
                if (StringUtil.areEqualIgnoringCase(id, file.id)) {
                    return file;
                }
            }
            return null;
        }

        return upload.files.get(0);
    }

    /**
     * Returns the SHA-256 of an export file and reports its size through size, also adding it to
     * totalSize. The sources are tried in order: a local file is hashed by streaming it, an asset
     * file uses its stored download digest, and otherwise the video file's digest is fetched or
     * created through DigestController. A missing digest throws IllegalStateException.
     */
    byte[] getExportFileHash(AtomicLong totalSize, ExportFile exportFile, AtomicLong size) throws Throwable {
        byte[] hash;
        if (exportFile.file != null) {
            size.set(exportFile.file.length());
            totalSize.addAndGet(size.get());
            hash = DigestUtils.digest(DigestUtils.getSha256Digest(), exportFile.file);
        } else if (exportFile.assetFile != null) {
            size.set(exportFile.assetFile.getSize());
            totalSize.addAndGet(size.get());
            FileDigest digest = exportFile.assetFile.findAssetFileDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);
            if (digest == null) {
                throw new IllegalStateException("Could not retrieve digest for video asset : " + exportFile.assetFile.getName());
            }
            // Unlike the local file case, nothing is re-read here; the digest recorded at download
            // time is trusted to match the asset's bytes.
            hash = digest.getDigestBytes();
        } else {
            size.set(exportFile.videoFile.getSize());
            totalSize.addAndGet(size.get());
            Digest digest = DigestController.retrieveOrCreateDigest(logic, Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD, exportFile.videoFile, true);
            if (digest == null) {
                throw new IllegalStateException("Could not retrieve or create digest for video : " + exportFile.videoFile.getName());
            }
            hash = digest.digest;
        }
        return hash;
    }

    /**
     * Adds every GPS fix returned within GPS_ENTRIES_MARGIN to a manifest video file, with no
     * check against the video's start and end times, and tags each time with the source string
     * system.
     */
    void manifestAddGeofixMetadata(ExportFile exportFile, com.albenex.pss.manager.logic.ccvault.manifest.VideoFile videoFile) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            List<GeoFixEntry> entries = ctxt.db.geoFixEntries.find(exportFile.videoFile, GPS_ENTRIES_MARGIN);
            for (GeoFixEntry geoFixEntry : entries) {
                Location location = new Location(geoFixEntry.getFix().getLat(), geoFixEntry.getFix().getLng());
                location.timeData = new TimeData(geoFixEntry.getTimeStamp().toInstant(), "system");
                Double bearing = geoFixEntry.getFix().getBearingOrNull();
                if (bearing != null) {
                    location.heading = NumberUtil.wrap(bearing, -180d, 180d);
                }
                videoFile.addLocation(location);
            }
        }
    }

    /**
     * Patches the metadata of an already created event, identified by the recording's evidence id,
     * and blocks until done. On success an audit entry records the recording identifier, evidence
     * id and the patch as JSON before the controller is settled.
     */
    public void updateEventMetadata(CCVaultServiceManager service, CCEvidenceMetadataUpdateTask task, ExportRecording recording, PatchAssetAdto patch) throws InterruptedException {
        this.controller = new CCVaultController();
        logic.ccVaultLogic().registerController(this.controller);
        this.task = task;

        if (shutdown) {
            logger.log("Shutdown detected before metadata update");
            return;
        }

        List<Throwable> errors = new ArrayList<>();
        try {
            logic.ccVaultLogic().patchEvent(recording.getEvidenceId(), patch, service, controller, uploadResult -> {
                if (uploadResult.failed()) {
                    logger.log("Event metadata update failed : %s", uploadResult.cause());
                    errors.add(uploadResult.cause());
                    controller.failed(CCVaultServiceType.UPLOAD, uploadResult.cause(), true);
                    return;
                }
                logger.log("Event metadata updated OK.");
                logic.auditLogic().logAudit(AuditEntryBuilder.createWithoutSession().withAffectedDevice(recording.getDevice()),
                    AuditTemplateType.EXPORT_RECORDING_METADATA_UPDATED,
                    recording.getRecordingIdentifier(),
                    recording.getEvidenceId(),
                    gson.toJson(patch));
                controller.success(CCVaultServiceType.UPLOAD, null);
            });

            controller.await();

            if (!errors.isEmpty()) {
                throw new ExportException(errors.get(0));
            }
        } finally {
            logic.ccVaultLogic().unregisterController(this.controller);
            controller.shutdown();
        }
    }

    /**
     * Same flow as updateEventMetadata, except that it sends annotations; the audit entry stores
     * metadata.request as JSON.
     */
    public void updateEventAnnotations(CCVaultServiceManager service, CCEvidenceAnnotationsUpdateTask task, ExportRecording recording, CCVaultUploadMetadata metadata) throws InterruptedException {
        this.controller = new CCVaultController();
        logic.ccVaultLogic().registerController(this.controller);
        this.task = task;

        if (shutdown) {
            logger.log("Shutdown detected before annotations update");
            return;
        }

        List<Throwable> errors = new ArrayList<>();
        try {
            logic.ccVaultLogic().updateEventAnnotations(recording.getEvidenceId(), metadata, service, controller, uploadResult -> {
                if (uploadResult.failed()) {
                    logger.log("Event annotations update failed : %s", uploadResult.cause());
                    errors.add(uploadResult.cause());
                    controller.failed(CCVaultServiceType.UPLOAD, uploadResult.cause(), true);
                    return;
                }
                logger.log("Event annotations updated OK.");
                logic.auditLogic().logAudit(AuditEntryBuilder.createWithoutSession().withAffectedDevice(recording.getDevice()),
                    AuditTemplateType.EXPORT_RECORDING_ANNOTATIONS_UPDATED,
                    recording.getRecordingIdentifier(),
                    recording.getEvidenceId(),
                    gson.toJson(metadata.request));
                controller.success(CCVaultServiceType.UPLOAD, null);
            });

            controller.await();

            if (!errors.isEmpty()) {
                throw new ExportException(errors.get(0));
            }
        } finally {
            logic.ccVaultLogic().unregisterController(this.controller);
            controller.shutdown();
        }
    }

    /**
     * Callers pass a format string with %s placeholders followed by its arguments.
     */
    public interface Logger {
        void log(String message, Object... args);
    }

    /**
     * One file in an export. At least one of file, assetFile or videoFile must be set for hashing,
     * and the first of them that is non-null is used. A non-null stream changes the item type
     * derived from the extension, and name serves both as the uploaded name and as the key passed
     * to markCompleted.
     */
    public static class ExportFile {
        String id;
        File file;
        VideoFile videoFile;
        AssetFile assetFile;
        String stream;
        String name;
        Date startTimeStamp;
        Date endTimeStamp;
        Long size;
        CCVaultExportFileType exportFileType;
        List<CCVaultMediaMark> mediaMarks;

        ExportFile(VideoFile videoFile, File file, String name, Date startTimeStamp, Date endTimeStamp, String id, Long size, CCVaultExportFileType exportFileType, List<CCVaultMediaMark> mediaMarks, AssetFile assetFile, String stream) {
            this.videoFile = videoFile;
            this.file = file;
            this.name = name;
            this.startTimeStamp = startTimeStamp;
            this.endTimeStamp = endTimeStamp;
            this.id = id;
            this.size = size;
            this.exportFileType = exportFileType;
            this.mediaMarks = mediaMarks;
            this.assetFile = assetFile;
            this.stream = stream;
        }

        String getName() {
            return name;
        }
    }

    /**
     * Receives the number of bytes in each read, not a running total.
     */
    public interface ProgressListener {
        void progress(int bytes);
    }

    /**
     * Wraps a stream and reports each successful read to the listener as a byte count. End of
     * stream (-1) is never reported, and a zero-length read reports 0. Methods not overridden fall
     * back to InputStream's defaults, so skip() reads through read(byte[], int, int) and is
     * reported, while available() returns 0.
     */
    public static class RelativeProgressInputStream extends InputStream {
        private InputStream stream;
        private ProgressListener bytesProgressListener;

        public RelativeProgressInputStream(InputStream stream, ProgressListener bytesProgressListener) {
            this.stream = stream;
            this.bytesProgressListener = bytesProgressListener;
        }

        @Override
        public int read() throws IOException {
            int b = stream.read();
            if (b >= 0) {
                // A single-byte read reports 1 only when a byte was actually returned.
                bytesProgressListener.progress(1);
            }
            return b;
        }

        @Override
        public int read(byte b[], int off, int len) throws IOException {
            int bytesRead = stream.read(b, off, len);
            if (bytesRead >= 0) {
                bytesProgressListener.progress(bytesRead);
            }
            return bytesRead;
        }

        @Override
        public void close() throws IOException {
            stream.close();
        }
    }

}
