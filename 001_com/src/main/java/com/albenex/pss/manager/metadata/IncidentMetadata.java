/*
 * Builds a detached metadata snapshot of an incident. The constructor copies timestamps,
 * signature, location and control state from the Incident, and asks the MetadataBuilder for the
 * basestation, owner and custom-field metadata. It also wraps each clip in an
 * IncidentVideoClipMetadata. The no-arg constructor leaves fields unset for deserialisation, so
 * several getters substitute defaults for null. normalize() then moves the bookmarkConfig text and
 * the separate title, reference code, notes and incident time fields (none of which the public
 * constructor sets) onto the clips and into the custom-fields map.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.export.BookmarkConfig;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IncidentMetadata {

    /**
     * Shared keys that normalizeCustomFields uses to store the separate text and time fields as
     * custom-field entries, so every instance writes under the same key objects.
     */
    private static final CustomFieldMetadata LEGACY_TITLE_METADATA           = new CustomFieldMetadata(CustomFields.createTitleField());
    private static final CustomFieldMetadata LEGACY_REFERENCE_CODE_METADATA  = new CustomFieldMetadata(CustomFields.createReferenceCodeField());
    private static final CustomFieldMetadata LEGACY_NOTES_METADATA           = new CustomFieldMetadata(CustomFields.createNotesField());
    private static final CustomFieldMetadata LEGACY_INCIDENT_TIME_METADATA   = new CustomFieldMetadata(CustomFields.createIncidentTimeField());

    private Date                             creationTimeStamp;
    private Date                             deletionTimeStamp;
    private Date                             editTimeStamp;
    private Date                             lastOwnerChangeTime;
    private String                           signature;
    private BasestationMetadata              basestation;
    private DeviceOperatorMetadata           owner;
    private List<IncidentVideoClipMetadata>  clips;
    /**
     * Stays null after the no-arg constructor unless deserialisation fills it; getCustomFieldsMap
     * then returns an empty map, but normalizeCustomFields writes to this field directly.
     */
    private Map<CustomFieldMetadata, Variant> customFieldsMap;
    private GeoLocation                      location;
    /**
     * Incident-level bookmark JSON, only filled by deserialisation; normalizeBookmarks moves its
     * entries onto clips and then clears it.
     */
    private String                           bookmarkConfig;
    private IncidentControlState             siteControlState;
    /**
     * These four fields are never set by the public constructor; normalizeCustomFields moves any
     * deserialised values into customFieldsMap and nulls them.
     */
    private String notes;
    private String referenceCode;
    private String title;
    private Date incidentTimeStamp;
    private String compositeVideoConfig;
    private List<String> shares;
    private boolean restricted;

    /**
     * No-arg constructor for deserialisation.
     */
    protected IncidentMetadata() {
    }

    /**
     * Needs a non-null incident; nested objects are converted through metadataBuilder rather than
     * copied.
     */
    public IncidentMetadata(Incident incident, MetadataBuilder metadataBuilder) {
        basestation = metadataBuilder.getBasestationMetadata(incident.getBasestation());
        creationTimeStamp = incident.getCreationTimeStamp();
        deletionTimeStamp = incident.getDeletionTimeStamp();
        editTimeStamp     = incident.getEditTimeStamp();
        signature         = incident.getSignature();
        owner             = metadataBuilder.getDeviceOperatorMetadata(incident.getOwner());
        // Sized from the clip count so the loop below fills the list without regrowing it.
        clips             = new ArrayList<>(incident.getClipCount());
        location          = incident.getLocation();
        siteControlState  = incident.getControlState();

        for (IncidentVideoClip clip : incident.getClips()) {
            clips.add(new IncidentVideoClipMetadata(clip, metadataBuilder));
        }

        customFieldsMap = new HashMap<>();
        Map<CustomField, Variant> properies = incident.getProperties();
        // Each key is translated to its metadata form; if two fields produce equal metadata keys,
        // the later one's value replaces the earlier.
        for (CustomField customField : properies.keySet()) {
            Variant variant = properies.get(customField);
            customFieldsMap.put(metadataBuilder.getCustomFieldMetadata(customField), variant);
        }
        compositeVideoConfig              = incident.getCompositeVideoConfig();
        // Keeps only share holders carrying the replicated origin flag and stores them by
        // username, so the share details in the map values are not kept.
        shares                            = incident.getShares().keySet().stream().filter(x -> x.hasOriginFlag(PssUserOrGroup.OriginFlag.replicated)).map(PssUserOrGroup::getUsername).collect(Collectors.toList());
        restricted                        = incident.isRestricted();
        lastOwnerChangeTime               = incident.getLastOwnerChangeTime();
    }

    public BasestationMetadata getBasestation() {
        return basestation;
    }

    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public Date getDeletionTimeStamp() {
        return deletionTimeStamp;
    }

    public Date getEditTimeStamp() {
        return editTimeStamp;
    }

    public String getSignature() {
        return signature;
    }

    public DeviceOperatorMetadata getOwner() {
        return owner;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public Date getLastOwnerChangeTime() {
        return lastOwnerChangeTime;
    }

    public void setLastOwnerChangeTime(Date lastOwnerChangeTime) {
        this.lastOwnerChangeTime = lastOwnerChangeTime;
    }

    public IncidentControlState getSiteControlState() {
        // A missing control state, for example from deserialised data without one, reads as LOCAL.
        return siteControlState != null ? siteControlState : IncidentControlState.LOCAL;
    }

    public List<IncidentVideoClipMetadata> getClips() {
        // The empty fallback is immutable, so callers must not add to the returned list.
        return clips != null ? clips : Collections.emptyList();
    }

    public Map<CustomFieldMetadata, Variant> getCustomFieldsMap() {
        return customFieldsMap != null ? customFieldsMap : Collections.emptyMap();
    }

    public String getCompositeVideoConfig() {
        return compositeVideoConfig;
    }

    public List<String> getShares() {
        return shares;
    }

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Bookmarks are handled before custom fields; the two steps touch separate fields, and each
     * clears its source so a repeated call adds nothing.
     */
    public void normalize() {
        normalizeBookmarks();
        normalizeCustomFields();
    }

    private void normalizeBookmarks() {
        // Each bookmark goes to the first clip covering its start time. A bookmark with no
        // matching clip, or no start time, is not stored anywhere, because bookmarkConfig is
        // nulled after the loop.
        for (BookmarkConfig bookmark : BookmarkConfig.fromJson(bookmarkConfig)) {
            IncidentVideoClipMetadata bestClip = getBestClipForBookmark(bookmark);
            if (bestClip != null) {
                // The clip id is cleared because the bookmark now lives inside its clip.
                bookmark.clipId = null;
                // A duration of 0 becomes null, while 5 is kept as is.
                if (bookmark.duration != null && bookmark.duration == 0) {
                    bookmark.duration = null;
                }
                bestClip.addBookmark(bookmark);
            }
        }

        bookmarkConfig = null;
    }

    private void normalizeCustomFields() {
        // A non-null value replaces any entry already held under the same key, then is nulled so
        // the move happens once.
        if (title != null) {
            customFieldsMap.put(LEGACY_TITLE_METADATA, Variant.text(title));
            title = null;
        }
        if (referenceCode != null) {
            customFieldsMap.put(LEGACY_REFERENCE_CODE_METADATA, Variant.text(referenceCode));
            referenceCode = null;
        }
        if (notes != null) {
            customFieldsMap.put(LEGACY_NOTES_METADATA, Variant.text(notes));
            notes = null;
        }
        if (incidentTimeStamp != null) {
            customFieldsMap.put(LEGACY_INCIDENT_TIME_METADATA, Variant.timestamp(incidentTimeStamp));
            incidentTimeStamp = null;
        }
    }

    /**
     * Returns the first clip in list order whose inclusive start-to-end range holds the bookmark
     * start. For example, with clips 10:00–10:05 and 10:05–10:10, a start of 10:05 matches the
     * first clip. It reads the clips field directly, not getClips.
     */
    private IncidentVideoClipMetadata getBestClipForBookmark(BookmarkConfig bookmark) {
        if (bookmark.startTime != null) {
            for (IncidentVideoClipMetadata clip : clips) {
                if (DateUtil.isOnOrAfter(bookmark.startTime, clip.getStartTimeStamp()) &&
                    DateUtil.isOnOrBefore(bookmark.startTime, clip.getEndTimeStamp())) {
                    return clip;
                }
            }
        }
        return null;
    }

}
