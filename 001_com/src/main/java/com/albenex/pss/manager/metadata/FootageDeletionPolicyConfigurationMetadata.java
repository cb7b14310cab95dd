/*
 * Captures a DeletionPolicy's footage retention settings as JAXB-bound XML elements. These cover
 * timed keep periods, forced deletion, bookmarked footage rules, protections and media category
 * rules. The constructor reads most values through the policy's getters. The scheduled deletion
 * period comes from the caller, and a MetadataSerialiser turns the two media category rule maps
 * into strings. The AutoHashingConfigurationMetadataElement base class is what lets this element
 * take part in hashed configuration.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.vds.replication.MetadataSerialiser;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FootageDeletionPolicyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    /**
     * Both compatibility constants currently hold the same value, 2.
     */
    public static final int REPLICATION_25_4_COMPAT_VERSION = 2;

    public static final int REPLICATION_COMPAT_VERSION = 2;

    @XmlElement
    public boolean autoDeleteFootage;
    @XmlElement
    public int keepForSecsAfterRecord;
    @XmlElement
    public int keepForSecsAfterDownload;
    @XmlElement
    public int keepForSecsAfterRemovedFromIncident;
    @XmlElement
    public int keepForSecsAfterDeleteRequested;
    @XmlElement
    public boolean keepNonExportedFootage;
    @XmlElement
    public boolean keepRecordingFootage;
    @XmlElement
    public boolean forceDelete;
    @XmlElement
    public int forceDeleteSecsAfterRecord;
    @XmlElement
    public boolean enableBookmarkedDeletions;
    @XmlElement
    public boolean autoDeleteBookmarkedFootage;
    @XmlElement
    public int keepBookmarkedForSecsAfterRecord;
    /**
     * Set from the constructor argument, not from the DeletionPolicy.
     */
    @XmlElement
    public int  videosScheduledDeletedInSecs;
    @XmlElement
    public boolean autoDeleteOffloadDate;
    @XmlElement
    public boolean protectFootageAfterRemovedFromIncident;
    @XmlElement
    public boolean protectFootageAfterDeleteRequested;
    @XmlElement
    public boolean protectByCategory;
    @XmlElement
    public String selectedCategory;
    /**
     * The two category rule fields hold serialised strings, not nested XML elements, so readers
     * must deserialise them through the matching MetadataSerialiser format.
     */
    @XmlElement
    public String mediaCategorySpecificDeletionPolicies;
    @XmlElement
    public String mediaCategoryDefaultDeletionPolicies;

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    protected FootageDeletionPolicyConfigurationMetadata() {
    }

    /**
     * Several fields take their values from getters with different names. For example, forceDelete
     * comes from getForceDeleteFootage and enableBookmarkedDeletions from
     * getEnableBookmarkedDeletionPolicy. Keep these pairings when renaming either side.
     */
    public FootageDeletionPolicyConfigurationMetadata(final DeletionPolicy deletionPolicy, final int videosScheduledDeletedInSecs, final MetadataSerialiser serialiser) {
        this.autoDeleteFootage = deletionPolicy.getAutoDeleteFootage();
        this.keepForSecsAfterRecord = deletionPolicy.getKeepForSecsAfterRecord();
        this.keepForSecsAfterDownload = deletionPolicy.getKeepForSecsAfterDownload();
        this.keepForSecsAfterRemovedFromIncident = deletionPolicy.getKeepForSecsAfterRemovedFromIncident();
        this.keepForSecsAfterDeleteRequested = deletionPolicy.getKeepForSecsAfterDeleteRequested();
        this.keepNonExportedFootage = deletionPolicy.getKeepNonExportedFootage();
        this.keepRecordingFootage = deletionPolicy.getKeepRecordingFootage();
        this.forceDelete = deletionPolicy.getForceDeleteFootage();
        this.forceDeleteSecsAfterRecord = deletionPolicy.getForceDeleteSecsAfterRecord();
        this.enableBookmarkedDeletions = deletionPolicy.getEnableBookmarkedDeletionPolicy();
        this.autoDeleteBookmarkedFootage = deletionPolicy.getAutoDeleteBookmarkedFootage();
        this.keepBookmarkedForSecsAfterRecord = deletionPolicy.getKeepBookmarkedForSecsAfterRecord();
        this.videosScheduledDeletedInSecs = videosScheduledDeletedInSecs;
        this.autoDeleteOffloadDate = deletionPolicy.getAutoDeleteOffloadDate();
        // The source getter here is getAutoDeleteFootageRemovedFromIncident, and the field name
        // does not match it.
        this.protectFootageAfterRemovedFromIncident = deletionPolicy.getAutoDeleteFootageRemovedFromIncident();
        this.protectFootageAfterDeleteRequested = deletionPolicy.getWhetherToProtectFootageAfterDeletionRequest();
        this.protectByCategory = deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion();
        this.selectedCategory = deletionPolicy.getSelectedMediaCategory();
        // Specific policies go through the grouped serialiser method and default policies through
        // the plain one. Each result is stored as one string.
        this.mediaCategorySpecificDeletionPolicies = serialiser.serialiseGroupedMediaCategoryRestrictionsMetadata(deletionPolicy.getMediaCategorySpecificDeletionPolicies());
        this.mediaCategoryDefaultDeletionPolicies = serialiser.serialiseMediaCategoryRestrictionsMetadata(deletionPolicy.getMediaCategoryDefaultDeletionPolicies());
    }
}
