/*
 * Builds the API view of one incident video clip from the stored clip, the viewer's allowed
 * actions and the clip's custom field set. The constructor passes the first video file, locality
 * and restriction flags and play info to the base class, then clears or fills device, operator,
 * notes and duration depending on whether each field is visible. It also works out two action
 * strings, normalises the annotation JSON and collects video ids. After construction,
 * associateWithAssistedRedaction can attach a redaction project summary, and isAiRedactionClip
 * reads that summary together with this clip's id.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IncidentVideoClipAdto extends VideoClipAdto {

    ////////////////////////////////////////////////////////////////////////////

    @Schema(description="Unique identifier of the clip which has been saved")
    public Long id;

    @Schema(description="Unique identifier for the clip that clip was cloned from")
    public Long clonedFromId;

    @Schema(description="List video ids in the clip")
    public List<Long> videoIds;

    @Schema(description="List video ids in the clip, except that pre-record videos are replaced with the subsequent real video to which they relate")
    public List<Long> publicVideoIds;

    @Schema(description="Notes relating to the incident video clip")
    public String notes;

    @Hidden
    public String allowedActions;

    @Hidden
    public String allowedActionsIfCloned;

    @Schema(description="JSON configuration to describe various annotations during playback")
    public String annotationConfig;

    @Schema(description="JSON configuration to describe bookmarks available during web playback")
    public String bookmarks;

    @ArraySchema(schema=@Schema(implementation=CustomFieldAdto.class, description="List of user defined fields"))
    public List<CustomFieldAdto> mediaFields;

    @Schema(description="Unique id for the recording")
    public String recordingUuid;

    @Schema(description="Unique id for grouping incident clips together")
    public String recordingGroupId;

    @Schema(description="Describes if the clip has had its bounds adjusted")
    public boolean isClipped;

    @Schema(description="The audio channel to use in this clip")
    public int audioStreamIndex;

    @Schema(description="The video channel to use in this clip")
    public int videoStreamIndex;

    @Schema(description="If known, estimated time in ms to redact the clip using AI service")
    public double estimatedAiRedactionTimeMs;

    @Schema(description="Identifies order index for a clip within all the clips listed for the owner incident")
    public int indexInIncident;

    //
    // If set, defines the reference for an associated assisted redaction project
    @Schema(description="If set, defines the reference for an associated assisted redaction project")
    public RedactionProjectAdto redactionProject;

    //
    // If set, defines the latest Assisted Redaction render of this clip
    @Schema(description="If set, defines the latest Assisted Redaction render of this clip")
    public IncidentVideoClipAdto redactedClip;

    //
    // If set, defines a composed clip consisting of all videos associated with the clip, clipped
    @Schema(description="If set, defines a composed clip consisting of all videos associated with the clip, clipped")
    public IncidentVideoClipAdto composedClip;

    /**
     * Describes the tracked export status of the clip
     */
    @Schema(description="Describes the tracked export status of the clip")
    public TrackedExportStatus exportStatus;

    ////////////////////////////////////////////////////////////////////////////

    protected IncidentVideoClipAdto() {
    }

    ////////////////////////////////////////////////////////////////////////////

    public IncidentVideoClipAdto(IncidentVideoClip clip, ThumbnailAdto thumbnail,
                                 IncidentAllowedActions incidentAllowedActions, IncidentAllowedActions.ClipEditMode clipEditMode,
                                 List<GeoFixEntry> gpsFixes, List<CustomFieldAdto> mediaFields, String recordingGroupId,
                                 boolean isClipped, CustomFieldSet customFieldSet, PlayRecordingAdto.PlayAssetInfo playAssetInfo,
                                 int audioStreamIndex, int videoStreamIndex) {

        // The super call runs before any field here is set; getFirstVideoFile gives null for a
        // clip with no video files, so the base class then gets a null file.
        super(getFirstVideoFile(clip), clip.getDevice(), thumbnail,
                isLocalClip(clip), isRestrictedClip(clip), playAssetInfo);

        // A transient clip leaves id null, so isAiRedactionClip compares the project's original
        // clip id against null for it.
        if (!clip.isTransient()) {
            id = clip.getId();
        }

        // Both lists are sized to the file count, but publicVideoIds can end up shorter because
        // the loop below skips pre-recordings.
        videoIds = new ArrayList<>(clip.getVideoFiles().size());
        publicVideoIds = new ArrayList<>(clip.getVideoFiles().size());

        startTime = clip.getStartTimeStamp();
        this.audioStreamIndex = audioStreamIndex;
        this.videoStreamIndex = videoStreamIndex;

        // When the CLIP_DEVICE field is not visible to this viewer, deviceName is nulled.
        if (!incidentAllowedActions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_DEVICE))) {
            deviceName = null;
        }

        if (incidentAllowedActions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_OPERATOR))) {
            // A visible operator field always gets an object, even an empty UserNameAdto, while a
            // hidden one is forced to null.
            if (operator == null) {
                operator = new UserNameAdto();
            }
        } else {
            operator = null;
        }

        if (incidentAllowedActions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_NOTES))) {
            // A visible notes field never carries null: empty or missing notes become "". A hidden
            // notes field leaves notes null.
            if (StringUtil.isEmpty(clip.getNotes())) {
                notes = "";
            } else {
                notes = clip.getNotes();
            }
        }

        VideoFileClipBuffer fcb = new VideoFileClipBuffer(clip);
        // durationSeconds is always filled from the buffer, while visibleDurationSeconds is only
        // copied when the duration field is visible and otherwise keeps its default.
        durationSeconds = fcb.getDuration();
        if (incidentAllowedActions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_DURATION))) {
            visibleDurationSeconds = durationSeconds;
        }

        // Visibility follows the first video file; a clip with no video files has no file to
        // view.
        VideoFile firstFile = getFirstVideoFile(clip);
        boolean fileVisible = firstFile != null && firstFile.canViewFile();
        // Two strings are built from the same fileVisible flag: one for the given edit mode and
        // one as if the clip were cloned.
        allowedActions = incidentAllowedActions.asClipString(clip, clipEditMode, fileVisible);
        allowedActionsIfCloned = incidentAllowedActions.asClipString(clip,
                IncidentAllowedActions.ClipEditMode.CLONED, fileVisible);

        // An empty config falls back to "{}". A bare array such as [a,b] becomes { "annotations":
        // [a,b]}, so annotationConfig is always a JSON object.
        String anno = StringUtil.defaultIfEmpty(clip.getAnnotationConfig(), "{}");
        if (anno.startsWith("[")) {
            // a bare annotation array is wrapped in an object
            anno = "{ \"annotations\": " + anno + "}";
        }

        annotationConfig = anno;
        bookmarks = clip.getBookmarkConfig();

        this.locationEntries = GeoFixEntryAdto.fromEntries(gpsFixes);
        this.mediaFields = mediaFields;

        // Ids are added in the clip's file order, and pre-recording files are left out of
        // publicVideoIds. For files 10 (pre-recording), 11 and 12, videoIds is [10, 11, 12] and
        // publicVideoIds is [11, 12].
        for (VideoFile v : clip.getVideoFiles()) {
            videoIds.add(v.getId());
            if (!v.isPreRecording()) {
                publicVideoIds.add(v.getId());
            }
        }


        recordingUuid = clip.getRecordingIdentifier() == null ? null : clip.getRecordingIdentifier().toString();
        this.recordingGroupId = recordingGroupId;
        this.isClipped = isClipped;
        // The order index always starts at 0 here.
        indexInIncident = 0;
        // A clip with no export status is reported as NO rather than null.
        exportStatus = clip.getExportStatus() == null ? TrackedExportStatus.NO : clip.getExportStatus();
    }

    ////////////////////////////////////////////////////////////////////////////

    public void associateWithAssistedRedaction(RedactionProject r) {
        // The project must have an original clip and a status, since both are dereferenced.
        // composedClipId is null when there is no composed clip, and latestRedactedClipId stays
        // unset when there is no render.
        RedactionProjectAdto a = new RedactionProjectAdto();
        a.originalIncidentClipId = r.getOriginalClip().getId();
        a.composedClipId = r.getComposedClip() != null ? r.getComposedClip().getId() : null;
        a.projectId = r.getProjectId();
        a.projectName = r.getProjectName();

        // REDACTED_CLONED is reported as REDACTED
        a.projectStatus = r.getProjectStatus().equals(ProjectStatus.REDACTED_CLONED) ? ProjectStatus.REDACTED : r.getProjectStatus();

        RedactionProjectRender latestRender = r.getLatestRender();
        if (latestRender != null) {
            a.latestRedactedClipId = latestRender.getRedactedClip().getId();
        }

        redactionProject = a;
    }

    public boolean isAiRedactionClip() {
        // This is false until associateWithAssistedRedaction has run, and false for the project's
        // original clip itself. Objects.equals lets a null id compare without error, so a
        // transient clip with a project counts as an AI redaction clip.
        return redactionProject != null && !Objects.equals(redactionProject.originalIncidentClipId, id);
    }

    ////////////////////////////////////////////////////////////////////////////

    static VideoFile getFirstVideoFile(IncidentVideoClip clip) {
        // An empty file list yields null rather than an index error.
        return clip.getVideoFiles().size() == 0 ? null : clip.getVideoFiles().get(0);
    }

    static boolean isRestrictedClip(IncidentVideoClip clip) {
        return IncidentAllowedActions.isRestrictedClip(clip);
    }

    static boolean isLocalClip(IncidentVideoClip clip) {
        // A clip counts as local exactly when it contains no remote files.
        return !IncidentAllowedActions.clipContainsRemoteFiles(clip);
    }


    ////////////////////////////////////////////////////////////////////////////

}
