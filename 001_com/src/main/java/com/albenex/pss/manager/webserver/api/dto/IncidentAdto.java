/*
 * Builds the API view of an incident from either a full Incident model or a lighter
 * IncidentSummary. Both paths copy identity, timestamps, control state and custom fields; the full
 * model also supplies clips, recordings, shares and attachments. Both constructors derive
 * isEditable and isCommittable from the control state. Each ends by picking the title out of the
 * custom fields already assigned, so customFields must be set before calculateEffectiveTitle runs.
 * Fields a constructor doesn't touch stay null, zero or false; the summary path, for example,
 * leaves owner, clips and location null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentAttachment;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serialised under the root element name IncidentAdto. clonedFromId, editedTimeStamp, children and
 * mgroupid are not assigned by either constructor here.
 */
@XmlRootElement(name = "IncidentAdto")
public class IncidentAdto {
    @Schema(description = "Unique identifier")
    public Long id;
    @Schema(description = "Unique identifier for the incident this incident was cloned from")
    public Long clonedFromId;
    @Schema(description = "Shared version id")
    public Long version;
    @Schema(description = "Timestamp of the creation of this incident")
    public Date createdTimeStamp;
    @Schema(description = "Timestamp of the last edit of this incident")
    public Date editedTimeStamp;
    @Schema(description = "Timestamp of the deletion of this incident")
    public Date deletionTimeStamp;
    @Schema(description = "Signature")
    public String signature;
    @Schema(implementation = UserNameAdto.class, description = "The user that owns this incident")
    public UserNameAdto owner;
    @ArraySchema(schema = @Schema(implementation = CustomFieldAdto.class, description = "List of user defined fields"))
    public List<CustomFieldAdto> customFields;
    @ArraySchema(schema = @Schema(implementation = IncidentVideoClipAdto.class, description = "List of video clips which are part of the incident"))
    public List<IncidentVideoClipAdto> clips;
    /**
     * Set from clips.size() in the full constructor and from summary.numClips in the summary one,
     * so it carries a count even when clips is null.
     */
    @Schema(description = "Number of clips in the incident")
    public int nClips;
    /**
     * Encoded string from IncidentAllowedActions.asString. The full constructor stores an empty
     * string rather than null when it gets no actions object.
     */
    @Hidden
    public String allowedActions;
    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "List of users which this incident has been shared with"))
    public List<UserNameAdto> sharedWith;
    @Schema(description = "Has this incident been restricted")
    public boolean isRestricted;
    @Schema(implementation = GeoLocationAdto.class, description = "Geo location assigned to the incident")
    public GeoLocationAdto location;
    @Schema(description = "Which location controls the incident")
    public IncidentControlState controlState;
    @Schema(description = "Is the incident editable")
    public boolean isEditable;
    @ArraySchema(schema = @Schema(implementation = IncidentAttachmentAdto.class, description = "List of attachments"))
    public List<IncidentAttachmentAdto> attachments;
    @Schema(description = "Incident title")
    public String effectiveTitle;
    @Schema(description = "Json configuration used to describe the composite video config")
    public String compositeVideo;
    @Schema(description = "Can the incident be committed to the main site")
    public boolean isCommittable;
    @ArraySchema(schema = @Schema(implementation = IncidentAdto.class, description = "List of child incidents"))
    public List<IncidentAdto> children;
    @Schema(description = "Is the incident new or updated")
    /**
     * @see Incident#isNewOrUpdated
     */
    public boolean isNewOrUpdated;
    @Hidden
    public String mgroupid;
    @Schema(description = "Details of the full-length recordings in contained in the incident")
    public List<IncidentRecordingAdto> recordings;

    protected IncidentAdto() {
    }

    /**
     * Takes fields, clips and recordings already converted by the caller. fields and clips must be
     * non-null, because calculateEffectiveTitle iterates customFields and clips.size() is called.
     * The show flags decide whether sharedWith and attachments are built or left null.
     */
    public IncidentAdto(Incident incident, boolean isChild, List<CustomFieldAdto> fields, List<IncidentVideoClipAdto> clips,
            List<IncidentRecordingAdto> recordings, boolean showShares, boolean showAttachments, boolean showEmptyFields,
            IncidentAllowedActions allowedActions, boolean hasCentre, boolean isCvm) {
        id = incident.getId();
        version = incident.getVersion();
        deletionTimeStamp = incident.getDeletionTimeStamp();
        signature = incident.getDisplaySignature();
        if (incident.getOwner() != null) {
            owner = new UserNameAdto(incident.getOwner());
        }
        customFields = fields;
        location = GeoLocationAdto.fromLocation(incident.getLocation());
        controlState = incident.getControlState();
        // Only the LOCAL control state counts as editable; every other state yields false.
        isEditable = controlState == IncidentControlState.LOCAL;
        // controlState must be non-null here since a method is called on it, and the result also
        // depends on whether a centre is present.
        isCommittable = controlState.hasChangeableState(hasCentre);
        calculateEffectiveTitle();
        this.clips = clips;
        nClips = clips.size();
        // Numbers the clips from 1 in list order, so three clips get indexInIncident 1, 2 and 3.
        // The AtomicInteger is a counter the lambda can change, and the numbers are written into
        // the caller's clip objects.
        AtomicInteger i = new AtomicInteger(1);
        clips.forEach(c -> c.indexInIncident = i.getAndIncrement());
        this.recordings = recordings;
        // isChild is used only here, where it feeds the action encoding.
        this.allowedActions = allowedActions == null ? "" : allowedActions.asString(isChild, hasCentre, isCvm);
        if (showShares) {
            // One entry per key of the shares map, in that map's iteration order; the map values
            // aren't used.
            sharedWith = new ArrayList<>(incident.getShares().size());
            for (PssUserOrGroup shareUser : incident.getShares().keySet()) {
                sharedWith.add(new UserNameAdto(shareUser));
            }
        }
        if (showAttachments) {
            // The delete permission is worked out once and stamped on every attachment. With no
            // actions object, canDelete is false for all of them.
            boolean canDelete = allowedActions != null && allowedActions.canDeleteAttachment();
            attachments = new ArrayList<>(incident.getAttachments().size());
            for (IncidentAttachment af : incident.getAttachments()) {
                // Attachments flagged as deleted are skipped, so the list can be shorter than
                // incident.getAttachments().
                if (!af.isDeleted()) {
                    attachments.add(new IncidentAttachmentAdto(af, canDelete));
                }
            }
        }
        isRestricted = incident.isRestricted();
        compositeVideo = incident.getCompositeVideoConfig();
        isNewOrUpdated = incident.isNewOrUpdated();
    }

    /**
     * Path for summary listings, where isChild is passed to asString as false. allowedActions must
     * be non-null because asString is called on it directly.
     */
    public IncidentAdto(IncidentSummary summary, List<CustomField> liveCustomFields, IncidentAllowedActions allowedActions,
            PssVisit visit, boolean hasCentre, boolean isCvm, CFLocale locale) {
        id = summary.id;
        createdTimeStamp = summary.creationTimeStamp;
        signature = summary.signature;
        nClips = summary.numClips;
        deletionTimeStamp = summary.deletionTimeStamp;
        isRestricted = summary.restricted;
        this.allowedActions = allowedActions.asString(false, hasCentre, isCvm);
        controlState = summary.controlState;
        isEditable = summary.controlState == IncidentControlState.LOCAL;
        isCommittable = controlState.hasChangeableState(hasCentre);
        // Iterates the live field definitions, so the order and set of fields follow them. Each is
        // filtered by CustomFields.canRead for this visit and paired with the summary's value for
        // that field.
        customFields = new ArrayList<>();
        for (CustomField liveField : liveCustomFields) {
            boolean canRead = CustomFields.canRead(liveField, visit);
            if (canRead) {
                customFields.add(new CustomFieldAdto(liveField, true, summary.getFieldValue(liveField), locale));
            }
        }
        calculateEffectiveTitle();
    }

    /**
     * Takes the text of the first custom field whose name is exactly "title", compared
     * case-sensitively. It stops at that field even when its value is null, which leaves
     * effectiveTitle null. For fields [notes, title(null), title("A")] the result is null, not
     * "A". Every field name reached must be non-null for equals to be called on it.
     */
    private void calculateEffectiveTitle() {
        for (CustomFieldAdto customField : customFields) {
            boolean isTitle = customField.name.equals("title");
            if (!isTitle) {
                continue;
            }
            if (customField.value != null) {
                effectiveTitle = customField.value.text;
            }
            break;
        }
    }

    @Override
    public String toString() {
        // Lists the fields up to compositeVideo; children, recordings, isCommittable,
        // isNewOrUpdated and mgroupid don't appear in the output.
        return "IncidentAdto [id=" + id + ", clonedFromId=" + clonedFromId + ", version=" + version + ", createdTimeStamp="
                + createdTimeStamp + ", editedTimeStamp=" + editedTimeStamp + ", deletionTimeStamp=" + deletionTimeStamp
                + ", signature=" + signature + ", owner=" + owner + ", customFields=" + customFields + ", clips=" + clips
                + ", nClips=" + nClips + ", allowedActions=" + allowedActions + ", sharedWith=" + sharedWith
                + ", isRestricted=" + isRestricted + ", location=" + location + ", controlState=" + controlState
                + ", isEditable=" + isEditable + ", attachments=" + attachments + ", effectiveTitle=" + effectiveTitle
                + ", compositeVideo=" + compositeVideo + "]";
    }
}
