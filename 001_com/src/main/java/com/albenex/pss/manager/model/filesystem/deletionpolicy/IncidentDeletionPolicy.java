/*
 * Holds settings describing whether and when incidents are deleted automatically, with
 * configurationType choosing the mode: never, after one fixed IncidentDeleteRestriction, per value
 * of a selected category field, or by advanced configuration. For category protection,
 * incidentCategorySpecificDeletionProtections maps a field name to a map from that field's values
 * to restrictions, and incidentCategoryDefaultDeletionProtections gives, per field, the
 * restriction for a blank value. The full constructor rejects a protect_by_category policy whose
 * non-empty selected category has no entry in the specific map; the setters and copyFrom assign
 * fields without that check. getSummary renders the active mode as indented multi-line text, while
 * equals, hashCode and copyFrom cover every field except autoDeleteIncidentsUsesAdvancedConfig.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serial;
import java.io.Serializable;
import java.time.Duration;
import java.time.temporal.TemporalUnit;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * This is to determine if/when to automatically delete an incident
 */
public class IncidentDeletionPolicy implements Serializable {

    /**
     * Each constant selects one branch of the switch in getSummary, and only protect_by_category
     * triggers the constructor's category check.
     */
    public static enum ConfigurationType {
        never_delete, delete_after_time, protect_by_category, advanced_config;
    }

    /**
     * Fixed so that serialized policies still deserialize; changing it makes previously stored
     * instances fail with InvalidClassException.
     */
    @Serial
    private static final long serialVersionUID = 8423813091810433178L;

    /**
     * Must be non-null before the full constructor finishes or getSummary runs, since both call
     * methods on it or switch on it and would throw NullPointerException.
     */
    public ConfigurationType configurationType;
    /**
     * Set only through the constructor and printed by toString; equals, hashCode and copyFrom
     * ignore it, so two policies differing only here compare equal.
     */
    public boolean autoDeleteIncidentsUsesAdvancedConfig;
    /**
     * indicates if a notification should be given when incidents near deletion
     */
    public boolean notifyWhenIncidentsNearDeletion;
    /**
     * The field/category that the deletion policy will be based on
     * <p>
     *     When protecting by category, a non-empty value <b>MUST</b> be a key of {@link #incidentCategorySpecificDeletionProtections}
     * </p>
     */
    public String selectedCategoryForProtection;
    /**
     * Use this policy to get the deletion policy for a particular incident
     * <p>
     *     Outer key: category/field that defines the incident<br>
     *     Inner key: value associated with the incident<br>
     * </p>
     */
    public LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> incidentCategorySpecificDeletionProtections = new LinkedHashMap<>();
    /**
     * Per category/field, the policy used when the incident's value for that field is blank
     */
    public Map<String, IncidentDeleteRestriction> incidentCategoryDefaultDeletionProtections = new HashMap<>();
    /**
     * duration used for long term deletion policy
     */
    public Duration incidentRetentionLongPeriod;

    /**
     * used for simple deletion based on a fixed time interval
     */
    public IncidentDeleteRestriction incidentRetentionPeriod;

    /**
     * Leaves configurationType null and both maps empty, so callers must set a type before calling
     * getSummary.
     */
    public IncidentDeletionPolicy() {}

    public IncidentDeletionPolicy(ConfigurationType configurationType,
                                  boolean autoDeleteIncidentsUsesAdvancedConfig,
                                  String selectedCategoryForProtection,
                                  LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> incidentCategorySpecificDeletionProtections,
                                  Map<String, IncidentDeleteRestriction> incidentCategoryDefaultDeletionProtections,
                                  Duration incidentRetentionLongPeriod,
                                  IncidentDeleteRestriction incidentRetentionPeriod,
                                  boolean notifyWhenIncidentsNearDeletion) {
        // The maps are stored by reference, not copied, so later changes by the caller show up in
        // this policy.
        this.autoDeleteIncidentsUsesAdvancedConfig = autoDeleteIncidentsUsesAdvancedConfig;
        this.incidentRetentionLongPeriod = incidentRetentionLongPeriod;
        this.selectedCategoryForProtection = selectedCategoryForProtection;
        this.incidentCategorySpecificDeletionProtections = incidentCategorySpecificDeletionProtections;
        this.incidentCategoryDefaultDeletionProtections = incidentCategoryDefaultDeletionProtections;
        this.incidentRetentionPeriod = incidentRetentionPeriod;
        this.notifyWhenIncidentsNearDeletion = notifyWhenIncidentsNearDeletion;
        this.configurationType = configurationType;
        // Checked only for protect_by_category with a non-empty category; an empty selection
        // passes, and getSummary then looks up the trimmed empty name and finds no value lines.
        if(configurationType.equals(ConfigurationType.protect_by_category) &&
                StringUtil.isNotEmpty(selectedCategoryForProtection) &&
                !incidentCategorySpecificDeletionProtections.containsKey(selectedCategoryForProtection))
        {
            throw new IllegalStateException("Policy is being set to protect based on a non-existent category "+selectedCategoryForProtection);
        }
    }

    /**
     * Returns the value after StringUtil.trimToEmpty rather than the raw field, and equals,
     * hashCode and getSummary all go through this getter.
     */
    public String getSelectedCategoryForProtection() {
        return StringUtil.trimToEmpty(this.selectedCategoryForProtection);
    }

    public void setSelectedCategoryForProtection(String selected) {
        this.selectedCategoryForProtection = selected;
    }

    public LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> getIncidentCategorySpecificDeletionProtections() {
        return incidentCategorySpecificDeletionProtections;
    }

    public void setIncidentCategorySpecificDeletionProtections(LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> newProtections) {
        this.incidentCategorySpecificDeletionProtections = newProtections;
    }

    /**
     * Returns an immutable empty map when the category has no entry, so callers cannot add
     * policies through the result; use getIncidentCategorySpecificDeletionProtections for that.
     */
    public Map<String, IncidentDeleteRestriction> getPoliciesForCategory(String categoryName) {
        return Optional.ofNullable(incidentCategorySpecificDeletionProtections.get(categoryName)).orElse(Collections.emptyMap());
    }

    public Map<String, IncidentDeleteRestriction> getIncidentCategoryDefaultDeletionProtections() {
        return incidentCategoryDefaultDeletionProtections;
    }

    public void setIncidentCategoryDefaultDeletionProtections(Map<String, IncidentDeleteRestriction> incidentCategoryDefaultDeletionProtections) {
        this.incidentCategoryDefaultDeletionProtections = incidentCategoryDefaultDeletionProtections;
    }

    /**
     * Removes only the value-specific map; the default entry for that category and
     * selectedCategoryForProtection keep their values.
     */
    public void removePoliciesForCategory(String categoryName) {
        this.incidentCategorySpecificDeletionProtections.remove(categoryName);
    }

    public Duration getIncidentRetentionLongPeriod() {
        return incidentRetentionLongPeriod;
    }

    public void setIncidentRetentionLongPeriod(Duration incidentRetentionLongPeriod) {
        this.incidentRetentionLongPeriod = incidentRetentionLongPeriod;
    }

    /**
     * Duration.of accepts only units with an exact length or DAYS, so for example 30 DAYS gives
     * 720 hours while MONTHS or YEARS throw UnsupportedTemporalTypeException.
     */
    public void setIncidentRetentionLongPeriod(int value, TemporalUnit unit) {
        this.incidentRetentionLongPeriod = Duration.of(value, unit);
    }

    public IncidentDeleteRestriction getIncidentRetentionPeriod() {
        return incidentRetentionPeriod;
    }

    public void setIncidentRetentionPeriod(IncidentDeleteRestriction incidentRetentionPeriod) {
        this.incidentRetentionPeriod = incidentRetentionPeriod;
    }

    public boolean getNotifyWhenIncidentsNearDeletion() {
        return this.notifyWhenIncidentsNearDeletion;
    }

    public void setNotifyWhenIncidentsNearDeletion(boolean notifyWhenIncidentsNearDeletion) {
        this.notifyWhenIncidentsNearDeletion = notifyWhenIncidentsNearDeletion;
    }

    public ConfigurationType getConfigurationType() {
        return configurationType;
    }

    public void setConfigurationType(ConfigurationType configurationType) {
        this.configurationType = configurationType;
    }

    /**
     * Reads other's raw selectedCategoryForProtection, not the trimmed getter, and shares other's
     * maps instead of copying them; autoDeleteIncidentsUsesAdvancedConfig keeps this object's
     * current value.
     */
    public void copyFrom(IncidentDeletionPolicy other) {
        setSelectedCategoryForProtection(other.selectedCategoryForProtection);
        setIncidentCategorySpecificDeletionProtections(other.getIncidentCategorySpecificDeletionProtections());
        setIncidentCategoryDefaultDeletionProtections(other.getIncidentCategoryDefaultDeletionProtections());
        setIncidentRetentionPeriod(other.getIncidentRetentionPeriod());
        setIncidentRetentionLongPeriod(other.getIncidentRetentionLongPeriod());
        setNotifyWhenIncidentsNearDeletion(other.getNotifyWhenIncidentsNearDeletion());
        setConfigurationType(other.getConfigurationType());
    }

    /**
     * Builds a header, one mode-specific detail block, then a line saying whether near-deletion
     * notifications are on.
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("For Incidents:");
        String detail = switch (getConfigurationType()) {
            case never_delete -> "\n\tNever auto-delete.";
            // Needs incidentRetentionPeriod to be non-null, as both its duration and restriction
            // type are read.
            case delete_after_time ->
                    "%n\tWill auto delete %s after %s.".formatted(
                            DateUtil.durationToString(getIncidentRetentionPeriod().retentionPeriod),
                            getIncidentRetentionPeriod().getRestrictionType().asString());
            case advanced_config -> "\n\tWill auto delete based on the Computed Auto Delete custom field.";
            case protect_by_category -> {
                // For selected category Priority with values high and low, the text becomes the
                // Priority header, the high line, a tab-indented OR, the low line, then the blank
                // line if a default exists, and last the unrecognized-value line.
                LinkedList<String> byCategory = new LinkedList<>();
                Map<String, IncidentDeleteRestriction> categorySpecificPolicies = Optional.ofNullable(getIncidentCategorySpecificDeletionProtections().get(getSelectedCategoryForProtection())).orElse(Collections.emptyMap());
                // Sorting by key makes the listed order alphabetical regardless of the map's
                // insertion order.
                categorySpecificPolicies.entrySet()
                        .stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .forEach(entry -> {
                            String fieldValue = entry.getKey();
                            IncidentDeleteRestriction restriction = entry.getValue();
                            byCategory.add("%n\t\tIf %s, will delete %s after %s"
                                    .formatted(fieldValue, DateUtil.durationToString(restriction.retentionPeriod), restriction.getRestrictionType().asString()));
                        });
                // The blank-value line appears only when a default restriction exists for the
                // selected category.
                Optional.ofNullable(getIncidentCategoryDefaultDeletionProtections().get(getSelectedCategoryForProtection()))
                        .ifPresent(r -> byCategory.add("%n\t\tIf blank, will delete %s after %s".formatted(DateUtil.durationToString(r.retentionPeriod), r.getRestrictionType().asString())));
                // Always appended last, so even a category with no value entries yields this line.
                byCategory.add("\n\t\tIf unrecognized value, will not automatically delete");
                // Lines are joined with an OR separator, so the separator falls between lines,
                // never after the last one.
                yield "%n\tWill auto delete based on the %s field:".formatted(getSelectedCategoryForProtection()) + String.join("\n\t\tOR", byCategory);
            }
        };
        return sb.append(detail)
                 .append("%n\tWill %snotify when incidents near deletion.".formatted(getNotifyWhenIncidentsNearDeletion() ? "" : "NOT "))
                 .toString();
    }

    /**
     * Map fields are compared with Map.equals, which compares contents and ignores the insertion
     * order kept by LinkedHashMap.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IncidentDeletionPolicy that)) return false;
        return getNotifyWhenIncidentsNearDeletion() == that.getNotifyWhenIncidentsNearDeletion()
                && getConfigurationType() == that.getConfigurationType()
                && Objects.equals(getSelectedCategoryForProtection(), that.getSelectedCategoryForProtection())
                && Objects.equals(getIncidentCategorySpecificDeletionProtections(), that.getIncidentCategorySpecificDeletionProtections())
                && Objects.equals(getIncidentCategoryDefaultDeletionProtections(), that.getIncidentCategoryDefaultDeletionProtections())
                && Objects.equals(getIncidentRetentionLongPeriod(), that.getIncidentRetentionLongPeriod())
                && Objects.equals(getIncidentRetentionPeriod(), that.getIncidentRetentionPeriod());
    }

    /**
     * Hashes exactly the fields equals compares, keeping equal policies at equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getConfigurationType(), getNotifyWhenIncidentsNearDeletion(), getSelectedCategoryForProtection(),
                getIncidentCategorySpecificDeletionProtections(), getIncidentCategoryDefaultDeletionProtections(),
                getIncidentRetentionLongPeriod(), getIncidentRetentionPeriod());
    }

    /**
     * Prints raw fields, including the untrimmed category name and
     * autoDeleteIncidentsUsesAdvancedConfig, unlike equals and getSummary.
     */
    @Override
    public String toString() {
        return "IncidentDeletionPolicy{" +
                "configurationType=" + configurationType +
                ", autoDeleteIncidentsUsesAdvancedConfig=" + autoDeleteIncidentsUsesAdvancedConfig +
                ", notifyWhenIncidentsNearDeletion=" + notifyWhenIncidentsNearDeletion +
                ", selectedCategoryForProtection='" + selectedCategoryForProtection + '\'' +
                ", incidentCategorySpecificDeletionProtections=" + incidentCategorySpecificDeletionProtections +
                ", incidentCategoryDefaultDeletionProtections=" + incidentCategoryDefaultDeletionProtections +
                ", incidentRetentionLongPeriod=" + incidentRetentionLongPeriod +
                ", incidentRetentionPeriod=" + incidentRetentionPeriod +
                '}';
    }
}
