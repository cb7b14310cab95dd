/*
 * Holds media deletion settings as public fields: boolean switches, int second counts, a selected
 * category name and four String-keyed maps of category restrictions and display names. The class
 * does no validation or conversion; it only stores values and supplies string form, equality and
 * hashing over all twenty-one fields. Two instances with the same settings therefore compare equal
 * and hash alike. Primitive fields start at false or 0, the maps start empty, and selectedCategory
 * starts null.
 */
package com.albenex.pss.manager.webserver.api.dto.deletionpolicy;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class MediaDeletionPolicyAdto {

    /**
     * Each switch in this block is a primitive boolean beside an int whose name ends in Secs. The
     * class pairs them only by name and does not check that a count is set when its switch is on.
     */
    public boolean autoDeleteRecordingDate;

    public int deletionPolicyKeepForSecsAfterRecord;

    public boolean autoDeleteOffloadDate;

    public int deletionPolicyKeepForSecsAfterDownload;

    public boolean autoDeleteFootageRemovedFromIncident;

    public int deletionPolicyKeepForSecsAfterRemovedFromIncident;

    public boolean autoDeleteFootageDeleteRequested;

    public int deletionPolicyKeepForSecsAfterDeleteRequested;

    /**
     * If neither is assigned, this reads false and forceDeleteSecsAfterRecord reads 0, as with
     * every other primitive field here.
     */
    public boolean forceDeleteFootage;

    public int forceDeleteSecsAfterRecord;

    public boolean deletionPolicyKeepNonExportedFootage;

    public boolean deletionPolicyKeepRecordingFootage;

    /**
     * The three bookmark settings form their own group: an enable flag, an auto-delete flag and a
     * seconds count. Each is compared and hashed independently.
     */
    public boolean deletionPolicyEnableBookmarkedFootage;

    public boolean deletionPolicyAutoDeleteBookmarkedFootage;

    public int deletionPolicyKeepBookmarkedForSecsAfterRecord;

    public boolean enableCategoryProtections;

    /**
     * Has no initialiser, so it is null until set. equals and hashCode go through Objects, so a
     * null here causes no exception and equals another null.
     */
    public String selectedCategory;

    /**
     * LinkedHashMap keeps the outer keys in insertion order for iteration and toString, while the
     * other three maps are HashMaps with unspecified order. Map equality ignores order either way.
     */
    public LinkedHashMap<String, Map<String, MediaCategoryRestriction>> mediaCategorySpecificDeletionPolicies = new LinkedHashMap<>();

    public Map<String, MediaCategoryRestriction> mediaCategoryDefaultDeletionPolicies = new HashMap<>();

    public Map<String, String> categoryDisplayNames = new HashMap<>();

    public Map<String, Map<String, String>> categoryValueDisplayNames = new HashMap<>();

    @Override
    public String toString() {
        // Prints every field in declaration order and quotes only selectedCategory, so a null
        // there prints as 'null' inside the quotes.
        return "MediaDeletionPolicyAdto{" +
                ", autoDeleteRecordingDate=" + autoDeleteRecordingDate +
                ", deletionPolicyKeepForSecsAfterRecord=" + deletionPolicyKeepForSecsAfterRecord +
                ", autoDeleteOffloadDate=" + autoDeleteOffloadDate +
                ", deletionPolicyKeepForSecsAfterDownload=" + deletionPolicyKeepForSecsAfterDownload +
                ", autoDeleteFootageRemovedFromIncident=" + autoDeleteFootageRemovedFromIncident +
                ", deletionPolicyKeepForSecsAfterRemovedFromIncident=" + deletionPolicyKeepForSecsAfterRemovedFromIncident +
                ", autoDeleteFootageDeleteRequested=" + autoDeleteFootageDeleteRequested +
                ", deletionPolicyKeepForSecsAfterDeleteRequested=" + deletionPolicyKeepForSecsAfterDeleteRequested +
                ", forceDeleteFootage=" + forceDeleteFootage +
                ", forceDeleteSecsAfterRecord=" + forceDeleteSecsAfterRecord +
                ", deletionPolicyKeepNonExportedFootage=" + deletionPolicyKeepNonExportedFootage +
                ", deletionPolicyKeepRecordingFootage=" + deletionPolicyKeepRecordingFootage +
                ", deletionPolicyEnableBookmarkedFootage=" + deletionPolicyEnableBookmarkedFootage +
                ", deletionPolicyAutoDeleteBookmarkedFootage=" + deletionPolicyAutoDeleteBookmarkedFootage +
                ", deletionPolicyKeepBookmarkedForSecsAfterRecord=" + deletionPolicyKeepBookmarkedForSecsAfterRecord +
                ", enableCategoryProtections=" + enableCategoryProtections +
                ", selectedCategory='" + selectedCategory + ('\'') +
                ", mediaCategorySpecificDeletionPolicies=" + mediaCategorySpecificDeletionPolicies +
                ", mediaCategoryDefaultDeletionPolicies=" + mediaCategoryDefaultDeletionPolicies +
                ", categoryDisplayNames=" + categoryDisplayNames +
                ", categoryValueDisplayNames=" + categoryValueDisplayNames +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaDeletionPolicyAdto)) return false;
        MediaDeletionPolicyAdto that = (MediaDeletionPolicyAdto) o;
        // Compares the sixteen primitive fields with == and the five object fields with
        // Objects.equals. For example, two policies that differ only in
        // forceDeleteSecsAfterRecord, 0 against 3600, are unequal, while a LinkedHashMap and a
        // HashMap with the same entries still match.
        return autoDeleteRecordingDate == that.autoDeleteRecordingDate && deletionPolicyKeepForSecsAfterRecord == that.deletionPolicyKeepForSecsAfterRecord && autoDeleteOffloadDate == that.autoDeleteOffloadDate && deletionPolicyKeepForSecsAfterDownload == that.deletionPolicyKeepForSecsAfterDownload && autoDeleteFootageRemovedFromIncident == that.autoDeleteFootageRemovedFromIncident && deletionPolicyKeepForSecsAfterRemovedFromIncident == that.deletionPolicyKeepForSecsAfterRemovedFromIncident && autoDeleteFootageDeleteRequested == that.autoDeleteFootageDeleteRequested && deletionPolicyKeepForSecsAfterDeleteRequested == that.deletionPolicyKeepForSecsAfterDeleteRequested && forceDeleteFootage == that.forceDeleteFootage && forceDeleteSecsAfterRecord == that.forceDeleteSecsAfterRecord && deletionPolicyKeepNonExportedFootage == that.deletionPolicyKeepNonExportedFootage && deletionPolicyKeepRecordingFootage == that.deletionPolicyKeepRecordingFootage && deletionPolicyEnableBookmarkedFootage == that.deletionPolicyEnableBookmarkedFootage && deletionPolicyAutoDeleteBookmarkedFootage == that.deletionPolicyAutoDeleteBookmarkedFootage && deletionPolicyKeepBookmarkedForSecsAfterRecord == that.deletionPolicyKeepBookmarkedForSecsAfterRecord && enableCategoryProtections == that.enableCategoryProtections && Objects.equals(selectedCategory, that.selectedCategory) && Objects.equals(mediaCategorySpecificDeletionPolicies, that.mediaCategorySpecificDeletionPolicies) && Objects.equals(mediaCategoryDefaultDeletionPolicies, that.mediaCategoryDefaultDeletionPolicies) && Objects.equals(categoryDisplayNames, that.categoryDisplayNames) && Objects.equals(categoryValueDisplayNames, that.categoryValueDisplayNames);
    }

    @Override
    public int hashCode() {
        // Hashes the same twenty-one fields that equals compares, in declaration order, so equal
        // instances give equal hashes. Changing any map's contents after the instance is used as a
        // hash key changes its hash.
        return Objects.hash(autoDeleteRecordingDate, deletionPolicyKeepForSecsAfterRecord, autoDeleteOffloadDate, deletionPolicyKeepForSecsAfterDownload, autoDeleteFootageRemovedFromIncident, deletionPolicyKeepForSecsAfterRemovedFromIncident, autoDeleteFootageDeleteRequested, deletionPolicyKeepForSecsAfterDeleteRequested, forceDeleteFootage, forceDeleteSecsAfterRecord, deletionPolicyKeepNonExportedFootage, deletionPolicyKeepRecordingFootage, deletionPolicyEnableBookmarkedFootage, deletionPolicyAutoDeleteBookmarkedFootage, deletionPolicyKeepBookmarkedForSecsAfterRecord, enableCategoryProtections, selectedCategory, mediaCategorySpecificDeletionPolicies, mediaCategoryDefaultDeletionPolicies, categoryDisplayNames, categoryValueDisplayNames);
    }

}
