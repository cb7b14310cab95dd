/*
 * Keeps a VideoFile as the handler's device file and, when a download finishes, gathers everything
 * the video logic needs to finish the record. saveCompletedRecord builds the file digests, maps
 * the signature retrieval outcome to a verification result type with matching audit entries,
 * collects any trusted timestamp, picks a location and its source, merges media properties, and
 * passes it all to updateVideoFileAfterDownload. That call also receives a callback running the
 * base class's saveCompletedRecord, which closes and clears the download node. The media start
 * date comes from the video file, so the base class's space reservation is keyed to the video's
 * start time.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.DownloadedToStoredFileMapping;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.VideoJwsSignatureWrapper;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.util.DateUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A base file record handler specifically for handling Video Files.
 */
public abstract class DownloaderBaseVideoRecordHandler extends DownloaderBaseFileRecordHandler {

    /**
     * Used as the location only when the download results carry none, and then the source becomes
     * IMPORT.
     */
    private final GeoLocation importLocation;
    /**
     * Passed through unchanged to updateVideoFileAfterDownload, which decides between the existing
     * start time and the downloaded one.
     */
    private final boolean preferExistingVideoStartTime;

    /**
     * Backing field for getDeviceFile and setDeviceFile; the base class sets it to null when the
     * record is mothballed.
     */
    protected VideoFile videoFile;

    /**
     * May be null; getMediaPropertiesMap checks for this before reading offload defaults.
     */
    private final DockControllerController dockController;

    public DownloaderBaseVideoRecordHandler(Logic logic, DeviceController deviceController, String localFilename, String remoteFilename, long fileSize, Date mtime, PssFileType fileType, GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter, boolean preferExistingVideoStartTime, GeoLocation importLocation) {

        super(logic, deviceController, localFilename, remoteFilename, fileSize, mtime, fileType, locationSource, gpsFilter);
        this.importLocation = importLocation;
        this.preferExistingVideoStartTime = preferExistingVideoStartTime;
        // Captured once here, so a dock controller change on the device controller after
        // construction is not seen.
        this.dockController = deviceController.getDockController();
    }

    public boolean getPreferExistingVideoStartTime() {
        return preferExistingVideoStartTime;
    }

    @Override
    public DeviceFile getDeviceFile() {
        return videoFile;
    }

    @Override
    protected void setDeviceFile(DeviceFile df) {
        // The cast means any non-null DeviceFile handed in must be a VideoFile, or a
        // ClassCastException is thrown; null passes through.
        videoFile = (VideoFile)df;
    }

    @Override
    public void saveCompletedRecord(VideoDownloadInfo results, long bytesWrittenToStorage, DownloadSignatureRetrievalResult signatureResult, VideoFileTrustedTimestamp trustedTimestamp, LogAuditComponents logAuditComponents, AuditLocation auditLocation) {

        // Sized for the two digests this method can add: the downloaded content digest and the JWS
        // wrapper.
        ArrayList<FileDigest> videoFileDigests = new ArrayList<>(2);
        // One timestamp is shared by signature verification and the final update, so both see the
        // same completion time.
        Date downloadCompleteTime = DateUtil.getNow();

        // The content digest is audited and stored only when results exist and carry a digest;
        // otherwise no DOWNLOAD digest is added.
        if (results != null && results.getFileDigest() != null) {
            Digest digest = new Digest(DigestController.DEFAULT_DIGEST_TYPE, results.getFileDigest());
            FileDigest calculatedDigest = new FileDigest(FileDigest.WhenCreated.DOWNLOAD, digest);
            this.logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
                    .withSafeAffectedDevice(getDevice()).withAffectedVideo(videoFile).withLocation(auditLocation)
                    .withDigest(digest), AuditTemplateType.DOWNLOAD_FILE_DIGEST, digest);
            videoFileDigests.add(calculatedDigest);
        }


        /**
         * Verify the digital signature for the downloaded content, and save the JWS token if applicable.
         */
        SignatureVerificationResultType signatureResultType;

        // signatureResult must not be null; each retrieval outcome below sets signatureResultType,
        // and only SUCCESS can add a second digest.
        switch (signatureResult.getResult()) {
            case SUCCESS:
                // A new verifier is built from the footage signing trust anchors on each
                // completion.
                DownloadSignatureVerifier signatureVerifier = new DownloadSignatureVerifier(this.logic.certificateLogic().footageSigningCertLogic().getTrustAnchors());
                // Verification checks the JWS against the expected size, remote name, input digest
                // (null when there are no results), device id and completion time.
                SignatureVerificationResult signatureVerificationResult = signatureVerifier.verifySignature(signatureResult.jws,
                        this.fileSize, this.remoteFilename,
                        results == null ? null : results.getInputFileDigest(),
                                this.deviceController.getDid(),
                        downloadCompleteTime);
                signatureResultType = signatureVerificationResult.getResult();
                logSignatureResult(signatureVerificationResult, auditLocation);

                // Wrap the JWS with the download details and keep it as a file digest.
                if (signatureResult.jws != null) {
                    // These stay null when there are no results, and the wrapper is built with
                    // null mapping fields.
                    byte[] inputDigest = null;
                    DownloadedToStoredFileMapping inputFileMapping = null;
                    Integer originalOffset = null;
                    if (results != null) {
                        inputDigest = results.getInputFileDigest();
                        inputFileMapping = results.getInputFileMapping();
                        originalOffset = results.getOriginalOffset();
                    }
                    VideoJwsSignatureWrapper jwsWrapper = new VideoJwsSignatureWrapper(
                            signatureResult.jws, DigestController.DEFAULT_DIGEST_TYPE,
                            inputDigest, inputFileMapping, originalOffset, this.remoteFilename, this.deviceController.getDid(), this.fileSize);

                    // The wrapper is serialised to JSON and stored as UTF-8 bytes, tagged as a
                    // JWS_WRAPPER digest.
                    Digest digest = new Digest(Digest.DigestType.JWS_WRAPPER, MetadataGsonBuilder.createSimpleGson().toJson(jwsWrapper).getBytes(StandardCharsets.UTF_8));
                    FileDigest signatureDigest = new FileDigest(FileDigest.WhenCreated.DOWNLOAD_SIGNATURE, digest);
                    videoFileDigests.add(signatureDigest);
                }
                break;
            // An audit entry is written only if checking the device-provided digests gives
            // something other than NO_SIGNATURE.
            case NO_SIGNATURE:
                // Even if the device didn't sign the file, we will still let the device submit digests.
                SignatureVerificationResult verificationResult = this.logic.videoLogic().verifyVideoFileDeviceProvidedDigests(videoFile);
                signatureResultType = verificationResult.getResult();
                if (signatureResultType != SignatureVerificationResultType.NO_SIGNATURE) {
                    logSignatureResult(verificationResult, auditLocation);
                }
                break;
            // A failed fetch is recorded as SIGNATURE_FETCH_ERROR and audited as a failure to
            // retrieve.
            case ERROR:
                signatureResultType = SignatureVerificationResultType.SIGNATURE_FETCH_ERROR;
                this.logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
                        .withAffectedVideo(videoFile).withSafeAffectedDevice(getDevice()).withLocation(auditLocation),
                        AuditTemplateType.VIDEO_SIGNATURE_CHECK_FAILURE_FAILED_TO_RETRIVE);
                break;
            // Unsupported signatures are treated as unsigned, with no verification attempt and no
            // audit entry.
            case UNSUPPORTED:
                signatureResultType = SignatureVerificationResultType.NO_SIGNATURE;
                break;
            default:
                // An Error rather than an Exception is thrown for any other enum value, so
                // ordinary exception handlers won't catch it.
                throw new Error("Invalid result for signature");
        }


        /**
         * Save the trusted timestamp of the video, if it exists.
         */
        ArrayList<VideoFileTrustedTimestamp> trustedTimestamps = new ArrayList<>(1);
        // With no timestamp the list stays empty, and no audit event is logged.
        if (trustedTimestamp != null) {
            this.logic.log(AuditLog.videoEvent(AuditEntry.EventType.DOWNLOAD_FILE_TRUSTED_TIMESTAMP_CREATED, AuditSession.SYSTEM, videoFile,
                    getDevice(), "Timestamp Created", null, auditLocation));
            trustedTimestamps.add(trustedTimestamp);
        }


        // EMBEDDED is the default and stays so even when both locations are null; for example,
        // results without a location plus a set importLocation give that location with source
        // IMPORT.
        GeoFixEntry.GeoLocationSource locationSource = GeoFixEntry.GeoLocationSource.EMBEDDED;
        GeoLocation location = (results == null) ? null : results.getLocation();
        if (location == null) {
            // Check for import GPS
            location = this.importLocation;
            if (location != null) {
                locationSource = GeoFixEntry.GeoLocationSource.IMPORT;
            }
        }

        // Collect the media properties for the video
        Map<CustomField, Variant> mediaProps = getMediaPropertiesMap(results, auditLocation);

        // The returned video file replaces the field; when results is null, each value taken from
        // it falls back to 0, null or false.
        this.videoFile = this.logic.videoLogic().updateVideoFileAfterDownload(
                /**
                 * File to be updated
                 */
                videoFile,
                /**
                 * Download Location
                 */
                getDownloadLocation(),
                /**
                 * The time at which the download completed
                 */
                downloadCompleteTime,
                /**
                 * Info from results (all optional and/or defaulted)
                 */
                results == null ? 0 : results.getBurnFlags(), results != null && results.getPreRecord(), results == null ? null : results.getRecordingStartTime(), results == null ? null : results.getStartTime(), preferExistingVideoStartTime,
                results == null ? null : results.getDuration(), results == null ? null : results.getEndOfRecording(),
                results == null ? 0 : results.getBasestationId(), results == null ? 0 : results.getRecorderId(), results == null ? 0 : results.getFieldTripId(), results == null ? 0 : results.getRecordingId(), results == null ? null : results.getRecordingUuid(), results == null ? null : results.getFileIndex(),
                results == null ? 0 : results.getCfgPreRecordSecs(), results == null ? null : results.getOperator(), results == null ? 0 : (int)results.getInput(),
                results == null ? 0 : results.getFrameWidth(), results == null ? 0 : results.getFrameHeight(), results == null ? null : results.getVideoDar(),
                results == null ? 0 : results.getTicksPerFrame(), results == null ? null : results.getTransform(), results == null ? 0 : results.getVideoCodec(), results == null ? 0 : results.getAudioCodec(),
                logAuditComponents,
                results == null ? null : results.getFrameRateResult(), results == null ? null : results.getAudioCheckResult(),
                location, locationSource, results == null ? null : results.getBookmarks(), this.postBookmarkOffset,
                bytesWrittenToStorage,
                results == null ? 0L : results.getPrerecordTransition(),
                videoFileDigests,
                trustedTimestamps,
                mediaProps,
                results == null ? null : results.getAssetInfo(),
                signatureResultType,
                // Callback that releases the download node.
                () -> super.saveCompletedRecord(results, bytesWrittenToStorage, signatureResult, trustedTimestamp, logAuditComponents, auditLocation),
                this.dockController,
                results != null && results.getRoutineRecording()
        );
    }

    /**
     * Companion app metadata takes priority over the results' additional information, which is
     * used only when non-empty; the map may be returned as null when neither source applies and
     * there are no offload defaults.
     */
    private Map<CustomField, Variant> getMediaPropertiesMap(VideoDownloadInfo results, AuditLocation auditLocation) {
        Map<CustomField, Variant> mediaProps = null;
        if (this.companionAppMetadataFilename != null) {
            mediaProps = this.logic.companionAppLogic().extractMediaPropsFromCompanionAppMetadata(this.getDevice(), this.companionAppMetadataFilename);
        } else if (results != null && results.getAdditionalInformation() != null && !results.getAdditionalInformation().isEmpty()) {
            mediaProps = this.logic.customFieldsLogic().coerceMediaTagMapToCustomFieldVariantMap(results.getAdditionalInformation());
        }

        // Offload defaults are applied last, so they override earlier values; for example, a field
        // set to x from metadata and y in the defaults ends as y.
        if (this.dockController != null && this.dockController.getOffloadDefaults() != null && !this.dockController.getOffloadDefaults().isEmpty()) {
            // Offload defaults override any values already present.
            Map<CustomField, Variant> offloadDefaults = this.dockController.getOffloadDefaults();
            if (mediaProps == null) {
                mediaProps = new HashMap<>();
            }
            // The audit records the defaults as a map from field name to text value.
            this.logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession().withAffectedVideo(videoFile).withAffectedDevice(getDevice()).withLocation(auditLocation),
                    AuditTemplateType.DOWNLOAD_FILE_OFFLOAD_DEFAULTS_ADDED,
                    offloadDefaults.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getName(), e -> e.getValue().getText())));
            mediaProps.putAll(offloadDefaults);
        }
        return mediaProps;
    }

    /**
     * On success the audit detail is the remote file name; on failure it is the verifier's
     * message.
     */
    private void logSignatureResult(SignatureVerificationResult signatureVerificationResult, AuditLocation auditLocation) {
        // Log the signature result
        this.logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
                .withAffectedVideo(videoFile).withSafeAffectedDevice(getDevice()).withLocation(auditLocation),
                signatureVerificationResult.isSuccess() ? AuditTemplateType.VIDEO_SIGNATURE_CHECK_SUCCESS : AuditTemplateType.VIDEO_SIGNATURE_CHECK_FAILURE,
                signatureVerificationResult.isSuccess() ? this.remoteFilename : signatureVerificationResult.getMessage());
    }

    /**
     * Read by the base class when reserving space, so videoFile must already be set by then.
     */
    @Override
    protected Date getMediaFileStartDate() {
        return videoFile.getStartTimeStamp();
    }

    /**
     * Returns the end timestamp of the current video file, which must be set.
     */
    @Override
    protected Date getMediaFileEndDate() {
        return videoFile.getEndTimeStamp();
    }
}
