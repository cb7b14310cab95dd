/*
 * Uploads one file to the remote evidence service as a chain of asynchronous steps, and blocks the
 * calling thread until the chain ends. uploadFile starts createEvidence and then waits on
 * uploadFuture. Each step's callback starts the next one: create the evidence, create the file,
 * upload the chunks through the scheduler, complete the file, complete the evidence. The last
 * success, or the first failure, completes the future. The fields evidenceId, incident, uploadJob
 * and targetFileName are filled in along the way, and later steps and the status and audit updates
 * in uploadFile read them. The future is never reset, so each instance serves a single upload.
 */
package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.evidencecom.chunker.EvidenceComChunkUploadScheduler;
import com.albenex.pss.manager.logic.evidencecom.chunker.UploadJob;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceMetadataDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.IngestionDto;
import com.albenex.pss.manager.logic.evidencecom.dto.MediaTypeDto;
import com.albenex.pss.manager.logic.evidencecom.dto.MimeTypeDto;
import com.albenex.pss.manager.logic.evidencecom.dto.VideoTypeDto;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.util.MimeTypesUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class EvidenceComFileUploader {
    private static final Log LOG = Log.makeLog();
    /**
     * Formats instants in UTC with millisecond precision; the literal Z suffix is correct only
     * because the zone is fixed to UTC.
     */
    public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Logic logic;
    private final EvidenceComChunkUploadScheduler chunkUploader;
    private final EvidenceComSession session;
    /**
     * Bridges the callback chain to the blocking uploadFile: it is completed with null after the
     * evidence is completed, or exceptionally by whichever step fails first.
     */
    private final CompletableFuture<Void> uploadFuture = new CompletableFuture<>();
    private EvidenceComUpload upload;

    /**
     * evidenceKey and fileKey are fresh random UUIDs for each instance, sent as ingestion unique
     * keys; evidenceKey goes in both evidence requests, and fileKey in both the file creation and
     * file completion requests.
     */
    private final String evidenceKey;
    private final String fileKey;
    private String evidenceId;
    private Incident incident;
    private UploadJob uploadJob;
    private String targetFileName;

    public EvidenceComFileUploader(Logic logic, EvidenceComChunkUploadScheduler chunkUploader, EvidenceComSession session) {
        this.evidenceKey = UUID.randomUUID().toString();
        this.fileKey = UUID.randomUUID().toString();
        this.logic = logic;
        this.chunkUploader = chunkUploader;
        this.session = session;
    }

    /**
     * Waits for the whole chain to end. When the profile tracks clip exports, it marks the clip
     * export YES on success and FAIL on failure, then writes an uploaded or failed audit entry;
     * after any failure it rethrows as an Error.
     */
    public void uploadFile(EvidenceComUpload upload) {
        this.upload = upload;
        Throwable error = null;

        try {
            createEvidence(upload.targetFileName);
            // get() wraps a step's failure in an ExecutionException, which the Throwable catch
            // below unwraps through getCause.
            uploadFuture.get();

            if (session.getExportJob().getProfile().isIncidentClipExportTracking()) {
                logic.exportLogic().updateClipExportStatus(session.getExportJob(), upload.metadata.getIncidentVideoClip(), TrackedExportStatus.YES);
            }

            logic.auditLogic().logAudit(
                AuditEntryBuilder.createWithoutSession()
                    .withAffectedExportJob(session.getExportJob()),
                AuditTemplateType.EVIDENCE_COM_EVIDENCE_UPLOADED,
                uploadJob.details(incident.getSignature(), null)
            );

        } catch (InterruptedException e) {
            LOG.error("Interrupted while waiting for file upload to complete");
            error = e;
        } catch (Throwable e) {
            LOG.error("Failed to upload file: %s", e.getMessage());
            // An exception that has no cause, such as one thrown synchronously before any callback
            // runs, is kept as it is.
            error = e.getCause() != null ? e.getCause() : e;
        }

        if (error != null) {
            if (session.getExportJob().getProfile().isIncidentClipExportTracking()) {
                logic.exportLogic().updateClipExportStatus(session.getExportJob(), upload.metadata.getIncidentVideoClip(), TrackedExportStatus.FAIL);
            }

            // uploadJob is set only once the chunk upload begins. Failures before that, in
            // evidence or file creation, fall back to the export job's details, where evidenceId
            // may still be null and the file id is given as n/a.
            if (uploadJob != null) {
                logic.auditLogic().logAudit(
                    AuditEntryBuilder.createWithoutSession()
                        .withAffectedExportJob(session.getExportJob()),
                    AuditTemplateType.EVIDENCE_COM_EVIDENCE_FAILED,
                    uploadJob.details(incident.getSignature(), error)
                );
            } else {
                logic.auditLogic().logAudit(
                    AuditEntryBuilder.createWithoutSession()
                        .withAffectedExportJob(session.getExportJob()),
                    AuditTemplateType.EVIDENCE_COM_EVIDENCE_FAILED,
                    session.getExportJob().getDetailsForAuditLog(evidenceId, "n/a", incident.getSignature(), upload.targetFileName, upload.size, error.getMessage())
                );
            }
            throw new Error("Failed to upload file: " + error.getMessage(), error);
        }
    }

    void createEvidence(String targetFileName) {
        LOG.info("Creating evidence for upload: %s : %s", session.getExportJob().getSignature(), upload.targetFileName);
        // targetFileName and incident must be set before the request is built, because the title
        // and the custom-field lookups read them.
        this.targetFileName = targetFileName;
        incident = logic.getIncident(session.getExportJob().getIncident().getId());

        EvidenceCreationRequestDto request = buildEvidenceCreationRequest(new EvidenceCreationRequestDto());
        // On success it stores the server-assigned evidence id, which every later step needs, and
        // moves on to file creation. An exception thrown while starting that step fails the future
        // instead of escaping the callback.
        logic.evidenceComLogic().createEvidence(session, request, 0, createEvidenceResult -> {
            if (createEvidenceResult.failed()) {
                uploadFuture.completeExceptionally(createEvidenceResult.cause());
            } else {
                EvidenceResponseDto evidence = createEvidenceResult.result();
                evidenceId = evidence.id;
                try {
                    createFile();
                } catch (Throwable e) {
                    LOG.error(e, "Failed to create file for upload: %s", e.getMessage());
                    uploadFuture.completeExceptionally(e);
                }
            }
        });
    }

    void createFile() {
        FileCreationRequestDto creationRequest = new FileCreationRequestDto();
        creationRequest.name = upload.targetFileName;
        creationRequest.size = upload.size;
        creationRequest.ingestion = new IngestionDto();
        creationRequest.ingestion.uniqueKey = fileKey;

        creationRequest.mediaType = new MediaTypeDto();
        // The content type is chosen from the target file name. Video types get a video media type
        // with an optional duration in milliseconds; every other type is sent as other.
        String mimeType = MimeTypesUtil.standardFileUploadMimeTypes().getContentType(upload.targetFileName);
        if (mimeType.startsWith("video")) {
            creationRequest.mediaType.video = new VideoTypeDto();
            creationRequest.mediaType.video.mimeType = mimeType;
            if (upload.hasMetadata()) {
                if (upload.metadata.hasIncidentVideoClip()) {
                    creationRequest.mediaType.video.duration = calculateClipDuration(upload.metadata.getIncidentVideoClip());
                } else if (upload.metadata.hasVideoFile()) {
                    // Converts seconds to whole milliseconds, truncating: 12.3456 s gives 12345.
                    creationRequest.mediaType.video.duration = (long)(upload.metadata.getVideoFile().getDurationInSeconds() * 1000.0);
                }
            }
        } else {
            creationRequest.mediaType.other = new MimeTypeDto();
            creationRequest.mediaType.other.mimeType = mimeType;
        }

        // The file id from the response drives the chunk upload; an exception raised while
        // starting it fails the future.
        logic.evidenceComLogic().createFile(session, evidenceId, creationRequest, 0, createFileResult -> {
            try {
                if (createFileResult.failed()) {
                    LOG.error("Failed to create file for upload: %s", createFileResult.cause().getMessage());
                    uploadFuture.completeExceptionally(createFileResult.cause());
                } else {
                    FileResponseDto fileResponse = createFileResult.result();
                    processUploadJob(fileResponse.id);
                }
            } catch (Throwable e) {
                LOG.error(e, "Failed to upload file: %s", e.getMessage());
                uploadFuture.completeExceptionally(e);
            }
        });
    }

    void processUploadJob(String fileId) throws Throwable {
        // Stored before the chunk upload starts, so that uploadFile can audit its details on both
        // success and failure.
        uploadJob = new UploadJob(session, evidenceId, fileId, upload);
        chunkUploader.processUploadJob(uploadJob, res -> {
            if (res.failed()) {
                LOG.error("Failed to upload file: " + res.cause().getMessage());
                uploadFuture.completeExceptionally(res.cause());

            } else {
                // Once the chunk upload succeeds, the file is closed first and then the evidence.
                completeFile(session, fileId);
            }
        });
    }

    // Duration in ms, trimmed where the clip starts or ends inside its first or last video file
    long calculateClipDuration(IncidentVideoClip clip) {
        // Expects at least one video file, since get(0) on an empty list throws. The start offset
        // is measured from the first file's start and clamped at 0. The end offset is also
        // measured from the first file's start, not from the last file's.
        List<VideoFile> videoFiles = clip.getVideoFiles();

        Long clipStartTimeMs = null;
        Long clipEndTimeMs = null;
        if (!DateUtil.areEqual(videoFiles.get(0).getStartTimeStamp(), clip.getStartTimeStamp())) {
            clipStartTimeMs = Math.max(0, clip.getStartTimeStamp().getTime() - videoFiles.get(0).getStartTimeStamp().getTime());
        }
        if (!DateUtil.areEqual(videoFiles.get(videoFiles.size() - 1).getEndTimeStamp(), clip.getEndTimeStamp())) {
            clipEndTimeMs = clip.getEndTimeStamp().getTime() - videoFiles.get(0).getStartTimeStamp().getTime();
        }

        // Example: two 60 s files, the first starting at 10:00:00, and a clip from 10:00:15 to
        // 10:01:40 while the last file ends at 10:02:00. The start offset is 15000 and the end
        // offset is 100000, so the duration is 85000 ms. An untrimmed clip keeps the 120000 ms
        // sum, a start-only trim gives the sum minus the offset, and an end-only trim gives the
        // end offset.
        long duration = (long)(videoFiles.stream().mapToDouble(VideoFile::getDurationInSeconds).sum() * 1000.0);
        if (clipStartTimeMs != null || clipEndTimeMs != null) {
            if (clipStartTimeMs != null && clipEndTimeMs != null) {
                duration = clipEndTimeMs - clipStartTimeMs;
            } else if (clipStartTimeMs != null) {
                duration = duration - clipStartTimeMs;
            } else {
                duration = clipEndTimeMs;
            }
        }

        return duration;
    }

    void completeFile(EvidenceComSession session, String fileId) {
        FileCompletionRequestDto completionRequest = new FileCompletionRequestDto();
        completionRequest.ingestion = new IngestionDto();
        // Reuses the fileKey sent at creation, so the completion refers to the same ingestion.
        completionRequest.ingestion.uniqueKey = fileKey;

        logic.evidenceComLogic().completeFile(session, evidenceId, fileId, completionRequest, 0, res -> {
            if (res.failed()) {
                LOG.error("Failed to complete file upload: " + res.cause().getMessage());
                uploadFuture.completeExceptionally(res.cause());
            } else {
                completeEvidence(session);
            }
        });
    }

    void completeEvidence(EvidenceComSession session) {
        // The completion request carries the same metadata and evidenceKey as creation, rebuilt
        // from the current state.
        EvidenceCompletionRequestDto completionRequest = buildEvidenceCompletionRequest();

        logic.evidenceComLogic().completeEvidence(session, evidenceId, completionRequest, 0, res -> {
            if (res.failed()) {
                LOG.error("Failed to complete evidence: " + res.cause().getMessage());
                uploadFuture.completeExceptionally(res.cause());
            } else {
                // The only normal completion of the future, which releases the wait in uploadFile.
                uploadFuture.complete(null);
            }
        });
    }

    /**
     * Fills in the instance it is given, so the completion request, a subtype, gets exactly the
     * same fields. GPS points are added only when the export job asks for GPS metadata.
     */
    EvidenceCreationRequestDto buildEvidenceCreationRequest(EvidenceCreationRequestDto request) {
        request.ingestion = new IngestionDto();
        request.ingestion.uniqueKey = evidenceKey;
        request.metadata = new EvidenceMetadataDto();
        request.metadata.setOwner(session.getOwnerId());
        applyRecordedOnToRequest(request);
        applyCrimeOrStormReferenceToRequest(request);
        applyCategoryToRequest(request);
        applyRecordingIdentifierToRequest(request);
        request.metadata.setTitle(targetFileName);
        applyBwvTagToRequest(request);
        if (session.getExportJob().shouldIncludeGpsMetadata()) {
            applyGpsPoiToRequest(request);
        }
        return request;
    }

    void applyBwvTagToRequest(EvidenceCreationRequestDto request) {
        // A tag is added only when the setting is on and the custom tag text is not empty.
        if (logic.getInitSettings().shouldPopulateEvidenceComBwvEvidenceTag()) {
            if (StringUtil.isNotEmpty(logic.getInitSettings().getEvidenceComCustomTagText())) {
                request.metadata.addTag(logic.getInitSettings().getEvidenceComCustomTagText());
            }
        }
    }

    void applyGpsPoiToRequest(EvidenceCreationRequestDto request) {
        if (upload.hasMetadata()) {
            // Uses the first video file of a clip, or the upload's single video file; a clip with
            // no files yields no point.
            VideoFile video = null;
            if (upload.metadata.hasIncidentVideoClip()) {
                video = upload.metadata.getIncidentVideoClip().getVideoFiles().stream().findFirst().orElse(null);
            } else if (upload.metadata.hasVideoFile()) {
                video = upload.metadata.getVideoFile();
            }

            if (video != null) {
                // try-with-resources closes the read-only context after the first geo fix for that
                // video is read; when there is no fix, no point is added.
                try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                    GeoFixEntry location = ctxt.db.geoFixEntries.findFirst(video);
                    if (location != null) {
                        request.metadata.addPoi(location);
                    }
                }
            }
        }
    }

    void applyCategoryToRequest(EvidenceCreationRequestDto request) {
        // The category comes from the incident custom field named by the configured identifier; an
        // unset identifier or an empty value only logs a warning.
        String categoryIdentifier = logic.getInitSettings().getEvidenceComCustomFieldRetentionCategoryIdentifier();
        String category = getCustomFieldValue(categoryIdentifier);
        if (StringUtil.isNotEmpty(category)) {
            request.metadata.addCategory(category);
        } else {
            LOG.warn("No category ('%s') found for incident: %s", categoryIdentifier, incident.getSignature());
        }
    }

    void applyRecordingIdentifierToRequest(EvidenceCreationRequestDto request) {
        String recordingIdMetadataIdentifier = logic.getInitSettings().getEvidenceComRecordingIdMetadataIdentifier();

        // Nothing is added unless a metadata key is configured and the upload has metadata.
        if (StringUtil.isNotEmpty(recordingIdMetadataIdentifier)) {
            if (upload.hasMetadata()) {
                String mediaId = null;
                // A clip spanning more than one file uses its recording identifier when one is
                // present; otherwise the first file's URN is used. A clip with an empty file list
                // falls through to the plain video-file branch.
                if (upload.metadata.hasIncidentVideoClip() && !upload.metadata.getIncidentVideoClip().getVideoFiles().isEmpty()) {
                    if (upload.metadata.getIncidentVideoClip().getVideoFiles().size() > 1
                        && upload.metadata.getIncidentVideoClip().getRecordingIdentifier() != null) {

                        mediaId = upload.metadata.getIncidentVideoClip().getRecordingIdentifier().toString();
                    } else {
                        mediaId = upload.metadata.getIncidentVideoClip().getVideoFiles().get(0).getUrn();
                    }
                } else if (upload.metadata.hasVideoFile()) {
                    mediaId = upload.metadata.getVideoFile().getUrn();
                }

                if (mediaId != null) {
                    request.metadata.addMetadata(recordingIdMetadataIdentifier, mediaId);
                } else {
                    LOG.warn("Recording ID wanted for metadata, but none found for incident: %s", incident.getSignature());
                }
            }
        }
    }

    void applyCrimeOrStormReferenceToRequest(EvidenceCreationRequestDto request) {
        // The external id is chosen in this order: the crime reference, then the storm reference
        // (only when the fallback setting is on), then the incident signature whenever the id is
        // still empty. The warning is logged only when the fallback is on and both references are
        // missing.
        String crimeReferenceIdentifier = logic.getInitSettings().getEvidenceComCustomFieldCrimeReferenceIdentifier();
        String stormReferenceIdentifier = logic.getInitSettings().getEvidenceComCustomFieldStormReferenceIdentifier();

        String crimeReference = getCustomFieldValue(crimeReferenceIdentifier);
        if (StringUtil.isNotEmpty(crimeReference)) {
            request.metadata.setExternalId(crimeReference);
        } else {
            if (logic.getInitSettings().getEvidenceComStormReferenceFallbackEnabled()) {
                String stormReference = getCustomFieldValue(stormReferenceIdentifier);
                if (StringUtil.isNotEmpty(stormReference)) {
                    request.metadata.setExternalId(stormReference);
                } else {
                    LOG.warn("No crime-reference ('%s') or storm-reference ('%s') found for incident: %s", crimeReferenceIdentifier, stormReferenceIdentifier, incident.getSignature());
                }
            }
        }

        if (StringUtil.isEmpty(request.metadata.getExternalId())) {
            LOG.info("Using incident signature as external ID for incident: %s", incident.getSignature());
            request.metadata.setExternalId(incident.getSignature());
        }
    }

    void applyRecordedOnToRequest(EvidenceCreationRequestDto request) {
        // Left unset when the upload has no metadata, or has neither a clip nor a video file;
        // otherwise it is the clip's or file's start time in UTC.
        if (upload.hasMetadata()) {
            if (upload.metadata.hasIncidentVideoClip()) {
                request.metadata.recordedOn = DATE_TIME_FORMAT.format(upload.metadata.getIncidentVideoClip().getStartTimeStamp().toInstant());
            } else if (upload.metadata.hasVideoFile()) {
                request.metadata.recordedOn = DATE_TIME_FORMAT.format(upload.metadata.getVideoFile().getStartTimeStamp().toInstant());
            }
        }
    }

    EvidenceCompletionRequestDto buildEvidenceCompletionRequest() {
        EvidenceCompletionRequestDto request = new EvidenceCompletionRequestDto();
        buildEvidenceCreationRequest(request);
        return request;
    }

    String getCustomFieldValue(String identifier) {
        // Returns the converted value of the first incident property whose field name equals the
        // identifier, or null for an empty identifier or no match.
        if (StringUtil.isNotEmpty(identifier)) {
            return incident.getProperties().entrySet().stream()
                .filter(f -> StringUtil.areEqual(identifier, f.getKey().getName()))
                .map(f -> CustomFields.toString(f.getKey(), f.getValue()))
                .findFirst()
                .orElse(null);
        }
        return null;
    }
}
