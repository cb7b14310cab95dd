/*
 * Builds the API view of one video file from the VideoFile model, adding file-specific fields to
 * what the VideoClipAdto constructor fills in. Most optional fields depend on
 * actions.isVisibleCustomField for the single custom field of the matching type in customFieldSet.
 * A hidden field is left at null, zero or false. Some values, such as start time and download
 * time, are always copied and paired with a hidden show flag that the client reads instead. The
 * caller supplies the finished custom field list, the current signature recheck result, the
 * burn-in policy and the play asset info.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.BurninDefaultVisibilityPolicy;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XmlRootElement(name = "VideoFileAdto")
public class VideoFileAdto extends VideoClipAdto {

    @Schema(description = "Unique identifier")
    public long id;

    @Schema(description = "Video file name")
    public String name;

    @Schema(description = "Original file name")
    public String originalName;

    @Schema(description = "Number of incidents that this video is part of")
    public int incidentCount;

    @Schema(implementation = UserNameAdto.class, description = "The user that owns this video")
    public UserNameAdto owner;

    @Schema(description = "Video file urn")
    public String urn;

    /**
     * Filled from VideoFileAllowedActions.asString, so the client gets the permitted actions as
     * one string rather than a structure.
     */
    @Hidden
    public String allowedActions;

    @Schema(description = "Is video file deleted", defaultValue = "false")
    public boolean isDeleted;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users who have access to view this video"))
    public List<UserNameAdto> sharedWith;

    @Schema(description = "Time the video was downloaded from the device")
    public Date downloadTime;

    @Schema(description = "Bookmark configuration")
    public String bookmarkConfig;

    /**
     * The constructor only ever sets this to true, so a file that is not a prerecording leaves it
     * null rather than false.
     */
    @Schema(description = "Does the video contain prerecord footage", defaultValue = "false")
    public Boolean prerecord;

    @Schema(description = "Width of Video file in pixels")
    public Integer width;

    @Schema(description = "Height of Video file in pixels")
    public Integer height;

    @Schema(description = "Transformation from an input video or image to the outer viewport")
    public SimpleTransformMatrix transform;

    @Schema(description = "Frames per second")
    public Double fps;

    @Schema(description = "Display aspect ratio")
    public String dar;

    @Schema(description = "Include video metadata", defaultValue = "false")
    public boolean showMetadata;

    @Schema(description = "Name of dock controller this video was downloaded from")
    public String dockControllerName;

    @Schema(description = "Name of video manager site this video was downloaded from")
    public String originSiteName;

    @Schema(description = "Code for video codec. Codecs: 2 = H264, 11 = MPEG4, 12 = JPEG, 19 = H265, 260 = MPEG2VIDEO, 263 = PNG, 265 = GIF, 266 = BMP, 267 = MPEG1VIDEO")
    public int videoCodec;

    @Schema(description = "Code for audio codec. Codecs: 1 = AAC, 9 = ALAW, 15 = ULAW, 13 = MP2, 256 = MP3, 259 = VORBIS, 261 = AC3, 264 = WMAV2, 3 = PCM_S16L, 257 = ADPCM_MS, 259 = PCM_F32LE, 262 = PCM_S24LE")
    public int audioCodec;

    @ArraySchema(schema = @Schema(implementation = CustomFieldAdto.class, description = "List of user defined video fields"))
    public List<CustomFieldAdto> customFields;

    @Schema(description = "UUID for the video file")
    public String recordingUuid;

    @Schema(description = "Signature verification result of video when it was downloaded")
    public SignatureVerificationResultType downloadSignatureCheck;

    @Schema(description = "Recomputed signature verification result of video")
    public SignatureVerificationResultType signatureRecheck;

    @Schema(description = "Media is a routine recording")
    public boolean routineRecording;

    @Hidden
    public boolean isSingleFileRecording;

    /**
     * These show flags record whether the matching custom field is visible. For start time and
     * download time the value is sent either way, so the flag is what tells the client whether to
     * display it.
     */
    @Hidden
    public boolean showOrigin;

    @Hidden
    public boolean showEncodingInformation;

    @Hidden
    public boolean showStartTime;

    @Hidden
    public boolean showDownloadTime;

    @Hidden
    public boolean showSignature;

    @Hidden
    public String path;

    @Hidden
    public GeoFixEntryAdto startLocation;

    protected VideoFileAdto() {
        /* Jaxb */
    }

    /**
     * Collaborators arrive already resolved: actions decides visibility per field, customFieldSet
     * supplies the field definitions, and fields becomes customFields unchanged. videoFile,
     * actions, customFieldSet and burninVisibilityPolicy are dereferenced unconditionally, while
     * currentVerificationResult may be null.
     */
    public VideoFileAdto(VideoFile videoFile, List<CustomFieldAdto> fields, ThumbnailAdto thumbnail, boolean fullDetails, SignatureVerificationResult currentVerificationResult,
            VideoFileAllowedActions actions, BurninDefaultVisibilityPolicy burninVisibilityPolicy, CustomFieldSet customFieldSet, PlayRecordingAdto.PlayAssetInfo playAssetInfo) {

        // The base clip is built from the file's own local and restricted flags; operator may
        // already be set by this call, which is why the check below only creates one when none
        // exists.
        super(videoFile, null, thumbnail, videoFile.isLocal(), videoFile.isRestricted(), playAssetInfo);

        this.id = videoFile.getId();

        // A visible operator field guarantees an operator object, an empty UserNameAdto if the
        // base left none; a hidden one clears operator to null.
        if (actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_OPERATOR))) {
            if (this.operator == null) {
                operator = new UserNameAdto();
            }
        } else {
            operator = null;
        }

        this.startTime = videoFile.getStartTimeStamp();
        this.showStartTime = actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_START_TIME));
        // durationSeconds is always filled, but visibleDurationSeconds only copies it when the
        // duration field is visible.
        this.durationSeconds = videoFile.getDurationInSeconds();
        if (actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_DURATION))) {
            this.visibleDurationSeconds = this.durationSeconds;
        }
        this.incidentCount = videoFile.getIncidentCount();
        // Owner needs both an owner on the file and a visible owner field; otherwise it stays
        // null.
        if ((videoFile.getOwner() != null) && actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.OWNER))) {
            this.owner = new UserNameAdto(videoFile.getOwner());
        }
        if (actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_VIDEO_ID))) {
            this.urn = videoFile.getUrn();
        }
        // Allowed actions, deletion state, download time and bookmark config are copied regardless
        // of field visibility.
        this.allowedActions = actions.asString();
        this.isDeleted = videoFile.isDeletionRequested();
        this.downloadTime = videoFile.getDownloadTimeStamp();
        this.showDownloadTime = actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_TIME_ADDED));
        this.bookmarkConfig = videoFile.getBookmarkConfig();

        this.routineRecording = videoFile.isRoutineRecording();

        this.customFields = fields;

        if (videoFile.isPreRecording()) {
            prerecord = true;
        }

        this.showOrigin = actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_ORIGIN));

        if (actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_NAME))) {
            this.name = videoFile.getName();
            this.originalName = videoFile.getOriginalName();
        }

        // Codecs, size, fps and aspect ratio share the encoding field's visibility; when it is
        // hidden the codec ints stay 0 and the others stay null.
        if (actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_ENCODING))) {
            this.showEncodingInformation = true;
            this.videoCodec = videoFile.getVideoCodec();
            this.audioCodec = videoFile.getAudioCodec();
            // Size is only computed when both raw frame dimensions are positive, and the raw frame
            // size is passed through the file's transform before being reported, so width and
            // height otherwise stay null.
            if ((videoFile.getFrameWidth() > 0) && (videoFile.getFrameHeight() > 0)) {
                Dimension size = videoFile.getTransform().apply(new Dimension(videoFile.getFrameWidth(), videoFile.getFrameHeight()));
                this.width = size.width;
                this.height = size.height;
            }
            double fps = videoFile.getFps();
            // A non-positive frame rate leaves fps null instead of sending 0.
            if (fps > 0) {
                this.fps = fps;
            }
            this.dar = videoFile.getDar().toString();
        }

        // downloadSignatureCheck is the result stored with the file at download time, while
        // signatureRecheck comes from the result passed in and stays null when none was given.
        if (actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_SIGNATURE))) {
            this.showSignature = true;
            this.downloadSignatureCheck = videoFile.getSignatureVerifyResult();
            if (currentVerificationResult != null) {
                this.signatureRecheck = currentVerificationResult.getResult();
            }
        }

        // The share list is only built for full details, otherwise sharedWith stays null rather
        // than empty; only the keys of the shares map become entries, one per user or group.
        if (fullDetails) {
            sharedWith = new ArrayList<>(videoFile.getShares().size());
            for (PssUserOrGroup shareUser : videoFile.getShares().keySet()) {
                sharedWith.add(new UserNameAdto(shareUser));
            }
        }

        // The transform is sent regardless of the encoding visibility that gates the transformed
        // width and height.
        this.transform = videoFile.getTransform();
        this.showMetadata = burninVisibilityPolicy.showMetadataByDefault(videoFile);
        AuditLocation downloadLocation = videoFile.getDownloadLocation();
        if (downloadLocation != null) {
            // A site name is only given for a basestation other than Basestation.LOCAL, so local
            // downloads have no origin site, yet the dock controller name below is still copied
            // whenever a download location exists.
            if (downloadLocation.getBasestation() != null && !ObjectUtil.areEqual(downloadLocation.getBasestation(), Basestation.LOCAL)) {
                this.originSiteName = downloadLocation.getBasestation().getDisplayName();
            }
            this.dockControllerName = downloadLocation.getDockControllerName();
        }

        this.isSingleFileRecording = videoFile.isSingleFileRecording();

        if (actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_RECORDING_ID))) {
            // A missing recording identifier gives null instead of failing on toString.
            this.recordingUuid = videoFile.getRecordingIdentifier() == null ? null : videoFile.getRecordingIdentifier().toString();
        }
    }
}
