/*
 * Holds the settings that decide when stored media may be removed, and renders them as readable
 * text. Four retention windows (after recording, after offload, after removal from an incident,
 * after a delete request) each live in a ToggledTimeRestriction that pairs an on/off flag with a
 * number of seconds, and the flat getters and setters read and write through it. Category
 * protection maps a custom field to per-value restrictions, with a separate restriction per field
 * for blank values. getSummary reads only through the public getters, so values set by the
 * constructor, the setters or copyFrom all reach the text the same way.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Instances are mutable and compared by value: equals and hashCode each use all fifteen instance
 * fields, so two policies built from the same settings match.
 */
public class MediaDeletionPolicy implements Serializable {
    private static final long serialVersionUID = 6182420094208977192L;

    /**
     * Paired with forceDeleteSecsAfterRecord; when set, getSummary adds a line saying media is
     * always deleted once that many seconds have passed since recording.
     */
    private boolean forceDeleteFootage;
    private int forceDeleteSecsAfterRecord;
    /**
     * This flag and keepRecordingFootage only add protecting conditions to the summary; neither
     * makes isAutoDeleteConfigured or getSummary treat auto-deletion as on.
     */
    private boolean keepNonExportedFootage;
    private boolean keepRecordingFootage;

    /**
     * Each restriction starts from its no-arg constructor, so the delegating getters and setters
     * never meet null, even after the no-arg policy constructor.
     */
    private ToggledTimeRestriction keepAfterRecord = new ToggledTimeRestriction();
    private ToggledTimeRestriction keepAfterOffload = new ToggledTimeRestriction();
    private ToggledTimeRestriction keepAfterRemovedFromIncident = new ToggledTimeRestriction();
    private ToggledTimeRestriction keepAfterDeleteRequested = new ToggledTimeRestriction();


    /**
     * autoDeleteBookmarkedFootage only has an effect in isAutoDeleteConfigured and the summary
     * when enableBookmarkedFootage is also set.
     */
    private boolean enableBookmarkedFootage;
    private boolean autoDeleteBookmarkedFootage;
    private int keepBookmarkedForSecsAfterRecord;

    // CUSTOM FIELDS
    private boolean protectByCategory = false;
    /**
     * Stays null after the no-arg constructor; setMediaCategorySpecificDeletionPolicies treats
     * null and blank alike and may fill it with the first key of the category map.
     */
    private String selectedCategory;
    /**
     * The outer key is a custom field name and the inner map goes from a field value to its
     * restriction, as the summary prints them. The LinkedHashMap type keeps insertion order, which
     * decides which field becomes selected by default.
     */
    private LinkedHashMap<String, Map<String, MediaCategoryRestriction>> mediaCategorySpecificDeletionPolicies = new LinkedHashMap<>();
    /**
     * Keyed by custom field name like the outer map above; the restriction applies to media whose
     * value for that field is blank.
     */
    private Map<String, MediaCategoryRestriction> mediaCategoryDefaultDeletionPolicies = new HashMap<>();

    // Initialise defaults
    public MediaDeletionPolicy() {}

    /**
     * Parameters are not in field order: keepForSecsAfterDownload feeds the offload restriction,
     * and autoDeleteRecordingDate, autoDeleteOffloadDate and the two protect flags become the
     * enabled flags of their restrictions. Unlike the setter, this constructor does not pick a
     * default selected category from the map.
     */
    public MediaDeletionPolicy(int keepForSecsAfterRecord, int keepForSecsAfterRemovedFromIncident, int keepForSecsAfterDeleteRequested,
            int keepForSecsAfterDownload, boolean forceDeleteFootage, int forceDeleteSecsAfterRecord, boolean keepNonExportedFootage,
            boolean keepRecordingFootage, boolean enableBookmarkedFootage, boolean autoDeleteBookmarkedFootage,
            int keepBookmarkedForSecsAfterRecord, boolean autoDeleteRecordingDate, boolean autoDeleteOffloadDate,
            boolean protectFootageAfterRemovedFromIncident, boolean protectFootageAfterDeleteRequested, boolean protectByCategory,
            String selectedCategory,
            LinkedHashMap<String, Map<String, MediaCategoryRestriction>> mediaCategorySpecificDeletionPolicies,
            Map<String, MediaCategoryRestriction> mediaCategoryDefaultDeletionPolicies) {
        this.forceDeleteFootage = forceDeleteFootage;
        this.forceDeleteSecsAfterRecord = forceDeleteSecsAfterRecord;
        this.keepNonExportedFootage = keepNonExportedFootage;
        this.keepRecordingFootage = keepRecordingFootage;
        this.enableBookmarkedFootage = enableBookmarkedFootage;
        this.autoDeleteBookmarkedFootage = autoDeleteBookmarkedFootage;
        this.keepBookmarkedForSecsAfterRecord = keepBookmarkedForSecsAfterRecord;
        this.protectByCategory = protectByCategory;
        this.selectedCategory = StringUtil.trimToEmpty(selectedCategory);
        // Both maps are stored as the references passed in, so the caller and this policy see the
        // same entries.
        this.mediaCategorySpecificDeletionPolicies = mediaCategorySpecificDeletionPolicies;
        this.mediaCategoryDefaultDeletionPolicies = mediaCategoryDefaultDeletionPolicies;
        // Rebuilding the restrictions here replaces the instances created by the field
        // initialisers.
        keepAfterRecord = new ToggledTimeRestriction(autoDeleteRecordingDate, keepForSecsAfterRecord);
        keepAfterOffload = new ToggledTimeRestriction(autoDeleteOffloadDate, keepForSecsAfterDownload);
        keepAfterRemovedFromIncident = new ToggledTimeRestriction(protectFootageAfterRemovedFromIncident, keepForSecsAfterRemovedFromIncident);
        keepAfterDeleteRequested = new ToggledTimeRestriction(protectFootageAfterDeleteRequested, keepForSecsAfterDeleteRequested);
    }

    /**
     * Copies through the setters, so the category maps end up shared with other rather than
     * duplicated. setSelectedCategory must run before the map setter: if other has a blank
     * category and its map's first key is "Priority", the map setter then selects "Priority"; in
     * the reverse order the blank value would overwrite that choice.
     */
    public void copyFrom(MediaDeletionPolicy other) {
        setKeepForSecsAfterRecord(other.getKeepForSecsAfterRecord());
        setKeepForSecsAfterRemovedFromIncident(other.getKeepForSecsAfterRemovedFromIncident());
        setKeepForSecsAfterDeleteRequested(other.getKeepForSecsAfterDeleteRequested());
        setKeepForSecsAfterDownload(other.getKeepForSecsAfterDownload());
        setForceDeleteFootage(other.isForceDeleteFootage());
        setForceDeleteSecsAfterRecord(other.getForceDeleteSecsAfterRecord());
        setKeepNonExportedFootage(other.isKeepNonExportedFootage());
        setKeepRecordingFootage(other.isKeepRecordingFootage());
        setEnableBookmarkedFootage(other.isEnableBookmarkedFootage());
        setAutoDeleteBookmarkedFootage(other.isAutoDeleteBookmarkedFootage());
        setKeepBookmarkedForSecsAfterRecord(other.getKeepBookmarkedForSecsAfterRecord());
        setAutoDeleteRecordingDate(other.isAutoDeleteRecordingDate());
        setAutoDeleteOffloadDate(other.isAutoDeleteOffloadDate());
        setProtectFootageRemovedFromIncident(other.isProtectFootageRemovedFromIncident());
        setWhetherToProtectFootageAfterDeletionRequest(other.isFootageProtectedAfterDeleteRequested());
        setProtectByCategory(other.isProtectByCategory());
        setSelectedCategory(other.getSelectedCategory());
        setMediaCategorySpecificDeletionPolicies(other.getMediaCategorySpecificDeletionPolicies());
        setMediaCategoryDefaultDeletionPolicies(other.getMediaCategoryDefaultDeletionPolicies());
    }

    /**
     * && binds tighter than ||, so bookmarks count only when both bookmark flags are on. Unlike
     * the test in getSummary, this one also counts the delete-request and removed-from-incident
     * protections.
     */
    public boolean isAutoDeleteConfigured() {
        return isAutoDeleteRecordingDate() || isAutoDeleteOffloadDate() ||
                isFootageProtectedAfterDeleteRequested() || isProtectFootageRemovedFromIncident() ||
                isProtectByCategory() || isEnableBookmarkedFootage() && isAutoDeleteBookmarkedFootage();
    }

    /**
     * Each window accessor below forwards to its ToggledTimeRestriction, so seconds and the
     * enabled flag can be set independently and in any order.
     */
    public int getKeepForSecsAfterRecord() {
        return keepAfterRecord.getSeconds();
    }

    public void setKeepForSecsAfterRecord(int newValue) {
        keepAfterRecord.setSeconds(newValue);
    }

    public boolean isAutoDeleteRecordingDate() {
        return keepAfterRecord.isEnabled();
    }

    public void setAutoDeleteRecordingDate(boolean enabled) {
        keepAfterRecord.setEnabled(enabled);
    }

    public int getKeepForSecsAfterRemovedFromIncident() {
        return keepAfterRemovedFromIncident.getSeconds();
    }

    public void setKeepForSecsAfterRemovedFromIncident(int newValue) {
        keepAfterRemovedFromIncident.setSeconds(newValue);
    }

    public boolean isProtectFootageRemovedFromIncident() {
        return keepAfterRemovedFromIncident.isEnabled();
    }

    public void setProtectFootageRemovedFromIncident(boolean enabled) {
        keepAfterRemovedFromIncident.setEnabled(enabled);
    }

    public int getKeepForSecsAfterDeleteRequested() {
        return keepAfterDeleteRequested.getSeconds();
    }

    public void setKeepForSecsAfterDeleteRequested(int newValue) {
        keepAfterDeleteRequested.setSeconds(newValue);
    }

    public boolean isFootageProtectedAfterDeleteRequested() {
        return keepAfterDeleteRequested.isEnabled();
    }

    /**
     * This setter's name does not mirror its getter isFootageProtectedAfterDeleteRequested;
     * copyFrom pairs the two.
     */
    public void setWhetherToProtectFootageAfterDeletionRequest(boolean enabled) {
        keepAfterDeleteRequested.setEnabled(enabled);
    }

    /**
     * Download and offload name the same restriction, keepAfterOffload.
     */
    public int getKeepForSecsAfterDownload() {
        return keepAfterOffload.getSeconds();
    }

    public void setKeepForSecsAfterDownload(int newValue) {
        keepAfterOffload.setSeconds(newValue);
    }

    public boolean isAutoDeleteOffloadDate() {
        return keepAfterOffload.isEnabled();
    }

    public void setAutoDeleteOffloadDate(boolean enabled) {
        keepAfterOffload.setEnabled(enabled);
    }

    public boolean isForceDeleteFootage() {
        return forceDeleteFootage;
    }

    public void setForceDeleteFootage(boolean forceDeleteFootage) {
        this.forceDeleteFootage = forceDeleteFootage;
    }

    public int getForceDeleteSecsAfterRecord() {
        return forceDeleteSecsAfterRecord;
    }

    public void setForceDeleteSecsAfterRecord(int forceDeleteSecsAfterRecord) {
        this.forceDeleteSecsAfterRecord = forceDeleteSecsAfterRecord;
    }

    public boolean isKeepNonExportedFootage() {
        return keepNonExportedFootage;
    }

    public void setKeepNonExportedFootage(boolean keepNonExportedFootage) {
        this.keepNonExportedFootage = keepNonExportedFootage;
    }

    public boolean isKeepRecordingFootage() {
        return keepRecordingFootage;
    }

    public void setKeepRecordingFootage(boolean keepRecordingFootage) {
        this.keepRecordingFootage = keepRecordingFootage;
    }

    public boolean isEnableBookmarkedFootage() {
        return enableBookmarkedFootage;
    }

    public void setEnableBookmarkedFootage(boolean enableBookmarkedFootage) {
        this.enableBookmarkedFootage = enableBookmarkedFootage;
    }

    public boolean isAutoDeleteBookmarkedFootage() {
        return autoDeleteBookmarkedFootage;
    }

    public void setAutoDeleteBookmarkedFootage(boolean autoDeleteBookmarkedFootage) {
        this.autoDeleteBookmarkedFootage = autoDeleteBookmarkedFootage;
    }

    public int getKeepBookmarkedForSecsAfterRecord() {
        return keepBookmarkedForSecsAfterRecord;
    }

    public void setKeepBookmarkedForSecsAfterRecord(int keepBookmarkedForSecsAfterRecord) {
        this.keepBookmarkedForSecsAfterRecord = keepBookmarkedForSecsAfterRecord;
    }

    public boolean isProtectByCategory() {
        return protectByCategory;
    }

    public void setProtectByCategory(boolean protectByCategory) {
        this.protectByCategory = protectByCategory;
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(String selectedCategory) {
        this.selectedCategory = StringUtil.trimToEmpty(selectedCategory);
    }

    public LinkedHashMap<String, Map<String, MediaCategoryRestriction>> getMediaCategorySpecificDeletionPolicies() {
        return mediaCategorySpecificDeletionPolicies;
    }

    /**
     * Stores the given map itself. If no category is selected yet and keys were inserted as
     * "Priority" then "Region", "Priority" becomes selected. A category already selected is kept
     * even when the new map lacks it; the summary then lists no per-value rows for it.
     */
    public void setMediaCategorySpecificDeletionPolicies(LinkedHashMap<String, Map<String, MediaCategoryRestriction>> newPolicies) {
        mediaCategorySpecificDeletionPolicies = newPolicies;
        if ((selectedCategory == null || selectedCategory.isBlank()) && !mediaCategorySpecificDeletionPolicies.isEmpty()) {
            // Ensure that a category is selected if there is one:
            selectedCategory = mediaCategorySpecificDeletionPolicies.keySet().stream().findFirst().orElse("");
        }
    }

    public Map<String, MediaCategoryRestriction> getMediaCategoryDefaultDeletionPolicies() {
        return mediaCategoryDefaultDeletionPolicies;
    }

    public void setMediaCategoryDefaultDeletionPolicies(Map<String, MediaCategoryRestriction> mediaCategoryDefaultDeletionPolicies) {
        this.mediaCategoryDefaultDeletionPolicies = mediaCategoryDefaultDeletionPolicies;
    }

    /**
     * The text always has three parts in this order: auto-deletion rules, the force-delete line
     * (possibly empty) and the delete-request line.
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder("For Media:");
        // This test leaves out the delete-request and removed-from-incident protections, so with
        // only those enabled the summary says media is not automatically deleted while still
        // appending the other two parts.
        boolean autoDeleting = isAutoDeleteRecordingDate() || isAutoDeleteOffloadDate() || isProtectByCategory() || (isEnableBookmarkedFootage() && isAutoDeleteBookmarkedFootage());
        sb.append(autoDeleting ? appendAutoDeletion() : "\n\tMedia is not automatically deleted.");
        sb.append(summarizeForceDelete());
        sb.append(summarizeAutoDelete());
        return sb.toString();
    }

    /**
     * Builds the list of conditions that keep media from auto-deletion. Each condition starts with
     * a line break, so joining with "\n\t\tOR" puts each OR on its own line before the next
     * condition. Every case that makes getSummary call this method adds at least one condition, so
     * the list is never empty from there.
     */
    private String appendAutoDeletion() {
        StringBuilder sb = new StringBuilder();
        LinkedList<String> conditions = new LinkedList<>();
        if (isAutoDeleteRecordingDate()) {
            // Templates that contain %n go through formatted, which writes the platform line
            // separator; plain literals such as the ones below use \n.
            conditions.add("%n\t\tIt is less than %s after it was recorded".formatted(DateUtil.secondsToString(getKeepForSecsAfterRecord())));
        }
        if (isAutoDeleteOffloadDate()) {
            conditions.add("%n\t\tIt is less than %s after it was downloaded".formatted(DateUtil.secondsToString(getKeepForSecsAfterDownload())));
        }
        if (isKeepNonExportedFootage()) {
            conditions.add("\n\t\tIt is waiting to be exported");
        }
        if (isKeepRecordingFootage()) {
            conditions.add("\n\t\tIt is part of a recording");
        }
        if (isProtectByCategory()) {
            StringBuilder categoryString = new StringBuilder().append("%n\t\tFor the custom field %s".formatted(getSelectedCategory()));
            LinkedList<String> restrictions = new LinkedList<>();
            // A selected field with no entry in the map yields an empty map, so only the
            // blank-value and unknown-value rows are shown.
            Map<String, MediaCategoryRestriction> protections = Optional.ofNullable(getMediaCategorySpecificDeletionPolicies().get(getSelectedCategory())).orElse(Collections.emptyMap());
            // Sorting by field value makes the row order independent of the map's iteration order;
            // values "Low" and "High" print as High then Low.
            protections.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey)).map(entry -> {
                // retentionPeriod is read as a field, while the restriction type comes from its
                // getter and is printed through asString.
                Duration period = entry.getValue().retentionPeriod;
                String offset = entry.getValue().getRestrictionType().asString();
                return ("%n\t\t\tIt has the value %s, and it is less than %s %s").formatted(entry.getKey(), DateUtil.durationToString(period), offset);
            }).forEach(restrictions::add);

            // The default restriction is looked up by the same selected field name; with none, no
            // blank-value row is added.
            MediaCategoryRestriction defaultProtection = getMediaCategoryDefaultDeletionPolicies().get(getSelectedCategory());
            if (defaultProtection != null) {
                restrictions.add("%n\t\t\tIt has a blank value, and it is less than %s %s"
                        .formatted(DateUtil.durationToString(defaultProtection.retentionPeriod), defaultProtection.getRestrictionType().asString()));
            }

            // Always appended last, so the category block ends with the unknown-value row even
            // when no per-value or blank-value restrictions exist.
            restrictions.add("\n\t\t\tIt has an unknown/unrecognised value");
            categoryString.append(String.join("\n\t\t\tOR", restrictions));
            conditions.add(categoryString.toString());
        }
        // With auto-delete on, a bookmark protects media only below the configured age; otherwise
        // any bookmark protects it.
        if (isEnableBookmarkedFootage()) {
            if(isAutoDeleteBookmarkedFootage()) {
                conditions.add("%n\tIt is bookmarked and was created less than %s ago".formatted(DateUtil.secondsToString(getKeepBookmarkedForSecsAfterRecord())));
            } else {
                conditions.add("\n\tIt is bookmarked.");
            }
        }
        // With only the recording-date window enabled, the output is the "unless:" heading, the
        // single recorded-age condition and a closing period.
        return sb.append("\n\tIt will be auto-deleted unless:").append(String.join("\n\t\tOR", conditions)).append(".").toString();
    }

    /**
     * Returns an empty string when disabled, so getSummary adds nothing for this part.
     */
    private String summarizeForceDelete() {
        if (isForceDeleteFootage()) {
            return "%n\tMedia is always deleted when %s has passed since recording.".formatted(DateUtil.secondsToString(getForceDeleteSecsAfterRecord()));
        } else {return "";}
    }

    /**
     * The keep line needs both the flag and a positive duration: enabled with 3600 seconds gives
     * the kept-for line, while enabled with 0 seconds, or disabled, gives the removed-immediately
     * line.
     */
    private String summarizeAutoDelete() {
        return isFootageProtectedAfterDeleteRequested() && getKeepForSecsAfterDeleteRequested() > 0 ?
                ("%n\tMedia is kept for %s after the user manually deletes it."
                .formatted(DateUtil.secondsToString(getKeepForSecsAfterDeleteRequested())))
                : ("\n\tMedia is removed immediately if the user manually deletes it.");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The pattern match returns false for null and for other types, and binds the cast value
        // as that.
        if (!(o instanceof MediaDeletionPolicy that))
            return false;
        // Map.equals compares entries, not insertion order, so two category maps with the same
        // entries in different orders are equal.
        return forceDeleteFootage == that.forceDeleteFootage &&
                forceDeleteSecsAfterRecord == that.forceDeleteSecsAfterRecord &&
                keepNonExportedFootage == that.keepNonExportedFootage &&
                keepRecordingFootage == that.keepRecordingFootage &&
                enableBookmarkedFootage == that.enableBookmarkedFootage &&
                autoDeleteBookmarkedFootage == that.autoDeleteBookmarkedFootage &&
                keepBookmarkedForSecsAfterRecord == that.keepBookmarkedForSecsAfterRecord &&
                protectByCategory == that.protectByCategory &&
                Objects.equals(keepAfterRecord, that.keepAfterRecord) &&
                Objects.equals(keepAfterOffload, that.keepAfterOffload) &&
                Objects.equals(keepAfterRemovedFromIncident, that.keepAfterRemovedFromIncident) &&
                Objects.equals(keepAfterDeleteRequested, that.keepAfterDeleteRequested) &&
                Objects.equals(selectedCategory, that.selectedCategory) &&
                Objects.equals(mediaCategorySpecificDeletionPolicies, that.mediaCategorySpecificDeletionPolicies) &&
                Objects.equals(mediaCategoryDefaultDeletionPolicies, that.mediaCategoryDefaultDeletionPolicies);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal policies hash alike; since the maps are held by
        // reference, changing their entries changes this hash.
        return Objects.hash(forceDeleteFootage, forceDeleteSecsAfterRecord, keepNonExportedFootage, keepRecordingFootage, keepAfterRecord,
                keepAfterOffload, keepAfterRemovedFromIncident, keepAfterDeleteRequested, enableBookmarkedFootage, autoDeleteBookmarkedFootage,
                keepBookmarkedForSecsAfterRecord, protectByCategory, selectedCategory, mediaCategorySpecificDeletionPolicies,
                mediaCategoryDefaultDeletionPolicies);
    }

    @Override
    public String toString() {
        // The restrictions and maps are printed through their own toString, and selectedCategory
        // is quoted so a blank value stays visible.
        return "MediaDeletionPolicy{" +
                "forceDeleteFootage=" + forceDeleteFootage +
                ", forceDeleteSecsAfterRecord=" + forceDeleteSecsAfterRecord +
                ", keepNonExportedFootage=" + keepNonExportedFootage +
                ", keepRecordingFootage=" + keepRecordingFootage +
                ", keepAfterRecord=" + keepAfterRecord +
                ", keepAfterOffload=" + keepAfterOffload +
                ", keepAfterRemovedFromIncident=" + keepAfterRemovedFromIncident +
                ", keepAfterDeleteRequested=" + keepAfterDeleteRequested +
                ", enableBookmarkedFootage=" + enableBookmarkedFootage +
                ", autoDeleteBookmarkedFootage=" + autoDeleteBookmarkedFootage +
                ", keepBookmarkedForSecsAfterRecord=" + keepBookmarkedForSecsAfterRecord +
                ", protectByCategory=" + protectByCategory +
                ", selectedCategory='" + selectedCategory + '\'' +
                ", mediaCategorySpecificDeletionPolicies=" + mediaCategorySpecificDeletionPolicies +
                ", mediaCategoryDefaultDeletionPolicies=" + mediaCategoryDefaultDeletionPolicies +
                '}';
    }
}
