/*
 * Works out which category-based retention restriction keeps an incident from being auto-deleted,
 * and when that restriction would release it. The entry point reads the incident's value for the
 * policy's selected category field and turns it into property values. It looks each value up in
 * the category's specific policies and keeps the longest non-zero duration per restriction type.
 * Among those, it picks the type whose computed deletion date is latest. When the category field
 * is unset or empty, the category's default restriction is returned instead.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

public class IncidentDeletionInfoDelegate {

    /**
     * Shared instance; the delegate has no fields, so calls made through it never affect one
     * another.
     */
    static IncidentDeletionInfoDelegate INSTANCE = new IncidentDeletionInfoDelegate();

    /**
     * Find the applicable restriction that disallows an incident from being auto-deleted.
     */
    public IncidentDeleteRestriction determineApplicableCategoryRestrictionIfAny(IncidentSummary incident, DeletionPolicy deletionPolicy, CustomFieldSet fieldSet) {
        // first get the category custom field information for this incident
        String category = deletionPolicy.getSelectedIncidentCategory();
        // Field keys are matched to the category name ignoring case, so a key "Priority" matches
        // category "priority"; only the first match is used.
        var categoryField = incident.fieldValues.entrySet().stream().filter( e -> {
            return StringUtil.areEqualIgnoringCase(e.getKey(), category); })
            .findFirst().orElse(null);
        // An entry whose text is null or empty counts as unset and falls through to the default
        // policies.
        if(categoryField != null && !StringUtil.isEmpty(categoryField.getValue().getText())) {
            // The category field is set for this incident.  We need to find the
            // most restrictive cover policy for this incident.

            // First find the policies that apply to this category.
            var policies = getPoliciesForCategory(deletionPolicy, category);
            // Null here means no category restriction at all; the defaults in the else branch are
            // not consulted.
            if(policies == null) return null; // policies are not defined for this category.

            // Second, get the list of custom fields that the category field has set
            var f = fieldSet.findField(category, true);
            if(f == null) return null; // the category field is not defined.
            // An enumeration holds one value, so its text is the single property value; a tag list
            // can hold several, e.g. tags A and B give two values looked up separately; any other
            // field type yields no values.
            String[] propertyValues = f.isEnumeration()
                    ? new String[] { categoryField.getValue().getText() }
                    : f.isTagList() ? CustomTagListField.getTagValues(categoryField.getValue()) : new String[0];

            // Third, find the restrictive policies to be applied to this incident.
            var categoryRestrictions = calculateCategoryRestriction(policies.getValue(), propertyValues);

            // Fourth, determine which restriction is the most restrictive.
            return findMostRestrictive(incident, categoryRestrictions);
        } else {
            // Check if there are default restrictions for the incident category in the global protection settings.
            var entry = deletionPolicy.getIncidentCategoryDefaultDeletionPolicies().entrySet().stream()
                    .filter(e -> StringUtil.areEqualIgnoringCase(e.getKey(), category))
                    .findFirst().orElse(null);

            // Default restrictions are keyed by category name, matched ignoring case; no matching
            // entry gives null.
            return entry != null ? entry.getValue() : null;
        }
    }

    /**
     * Chooses, among at most one restriction per type, the one whose deletion date falls latest,
     * since it keeps the incident longest. Types are checked as creation, earliest media start,
     * latest media start, and a later type replaces the pick only with a strictly later date. On a
     * tie the earlier type wins: if creation and earliest media both give day 40, creation is
     * kept. Returns null when no type is present.
     */
    IncidentDeleteRestriction findMostRestrictive(IncidentSummary incident, IncidentDeletionInfo.IncidentCategoryRestrictions categoryRestrictions) {
        Date mostRestrictive = null; // calculate the most restrictive.
        IncidentDeleteRestriction result = null;
        if(categoryRestrictions.hasCreationRestriction()) {
            result = categoryRestrictions.creationRestriction().restriction();
            mostRestrictive = calculateDeletionDate(incident, result);
        }
        if(categoryRestrictions.hasStartMediaRestriction()){
            var candidate = categoryRestrictions.startMediaRestriction().restriction();
            Date deleteDate = calculateDeletionDate(incident, candidate);
            if(mostRestrictive == null || (deleteDate != null && deleteDate.after(mostRestrictive))){
                mostRestrictive = deleteDate;
                result = candidate;
            }
        }
        if(categoryRestrictions.hasEndMediaRestriction()){
            var candidate = categoryRestrictions.endMediaRestriction().restriction();
            Date deleteDate = calculateDeletionDate(incident, candidate);
            if(mostRestrictive == null || (deleteDate != null && deleteDate.after(mostRestrictive))){
                mostRestrictive = deleteDate;
                result = candidate;
            }
        }
        return result;
    }

    /**
     * The inner map goes from a property value to its restriction; null when no category key
     * matches ignoring case.
     */
    Map.Entry<String, Map<String, IncidentDeleteRestriction>>  getPoliciesForCategory(DeletionPolicy deletionPolicy, String category){
        return deletionPolicy.getIncidentCategorySpecificDeletionPolicies().entrySet().stream().filter( e -> {
           return StringUtil.areEqualIgnoringCase(e.getKey(), category); })
            .findFirst().orElse(null);
    }

    /**
     * Looks up each non-empty property value by exact key and, per restriction type, keeps the
     * candidate with the longest duration along with the value that supplied it. Restrictions of
     * type sinceIncidentUpdated are not collected here. E.g. tags A (30 days since creation) and B
     * (90 days since creation) leave B as the creation restriction and both media slots null.
     */
    IncidentDeletionInfo.IncidentCategoryRestrictions calculateCategoryRestriction(Map<String, IncidentDeleteRestriction> retentionPolicy, String[] propertyValues) {
        IncidentDeletionInfo.IncidentCategoryRestrictionDetail creationRestriction = null;
        IncidentDeletionInfo.IncidentCategoryRestrictionDetail startMediaRestriction = null;
        IncidentDeletionInfo.IncidentCategoryRestrictionDetail endMediaRestriction = null;
        for(var value : propertyValues) {
            if(!StringUtil.isEmpty(value)) {
                // Map.get is case-sensitive, unlike the category lookups, so the value must match
                // the policy key exactly.
                IncidentDeleteRestriction restriction = retentionPolicy.get(value);
                if(restriction != null) {
                    switch(restriction.getRestrictionType()){
                        case sinceIncidentCreated -> {
                            creationRestriction = pickCreationRestriction(creationRestriction, restriction, value );
                        }
                        case sinceEarliestIncidentMediaStart -> {
                            startMediaRestriction = pickEarliestMediaRestriction(startMediaRestriction, restriction, value);
                        }
                        case sinceLatestIncidentMediaStart -> {
                            endMediaRestriction = pickLatestMediaRestriction(endMediaRestriction, restriction, value);
                        }
                    }
                }
            }
        }
        return new IncidentDeletionInfo.IncidentCategoryRestrictions(creationRestriction, startMediaRestriction, endMediaRestriction);
    }

    /**
     * A zero duration never becomes or replaces the pick, and an equal duration keeps current, so
     * the first value listed wins ties.
     */
    IncidentDeletionInfo.IncidentCategoryRestrictionDetail pickCreationRestriction(IncidentDeletionInfo.IncidentCategoryRestrictionDetail current, IncidentDeleteRestriction candidate, String propertyValue) {
        Duration duration = candidate.getRetainSinceIncidentCreated();
        if(duration.isZero()) return current;
        if((current == null) || (duration.compareTo(current.restriction().getRetainSinceIncidentCreated()) > 0)){
            return new IncidentDeletionInfo.IncidentCategoryRestrictionDetail(candidate, propertyValue);
        }
        return current;
    }

    /**
     * Same rule as pickCreationRestriction, applied to the duration measured from the earliest
     * media start.
     */
    IncidentDeletionInfo.IncidentCategoryRestrictionDetail  pickEarliestMediaRestriction(IncidentDeletionInfo.IncidentCategoryRestrictionDetail current, IncidentDeleteRestriction candidate, String propertyValue) {
        Duration duration = candidate.getRetainSinceIncidentEarliestStartTimeOfMediaInIncident();
        if(duration.isZero()) return current;
        if((current == null) || (duration.compareTo(current.restriction().getRetainSinceIncidentEarliestStartTimeOfMediaInIncident()) > 0)){
            return new IncidentDeletionInfo.IncidentCategoryRestrictionDetail(candidate, propertyValue);
        }
        return current;
    }

    /**
     * Same rule again, for the duration from the latest media start; the result fills the
     * endMediaRestriction slot.
     */
    IncidentDeletionInfo.IncidentCategoryRestrictionDetail pickLatestMediaRestriction(IncidentDeletionInfo.IncidentCategoryRestrictionDetail current, IncidentDeleteRestriction candidate, String propertyValue) {
        Duration duration = candidate.getRetainSinceIncidentLatestStartTimeOfMediaInIncident();
        if(duration.isZero()) return current;
        if((current == null) || (duration.compareTo(current.restriction().getRetainSinceIncidentLatestStartTimeOfMediaInIncident()) > 0)){
            return new IncidentDeletionInfo.IncidentCategoryRestrictionDetail(candidate, propertyValue);
        }
        return current;
    }

    /**
     * Deletion date is a base time plus the protection period in seconds, in the default time zone
     * and locale; null for a null restriction. The switch expression has no default, so every
     * restriction type needs its own branch.
     */
    public Date calculateDeletionDate(IncidentSummary incident, IncidentDeleteRestriction protection) {
        if (protection == null) {
            return null;
        }
        // seconds after
        long protectionPeriod = IncidentAutoDeleteUtil.getProtectionSecondsForOffset(protection);
        // creation time
        Date defaultByCreationTime = DateUtil.nSecondsAfter(incident.creationTimeStamp, protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
        // The creation-based date is computed first because both media cases fall back to it.
        return switch (protection.getRestrictionType()) {
            case sinceIncidentCreated -> defaultByCreationTime;
            case sinceEarliestIncidentMediaStart -> {
                // With no clips there is no media start time, so a 7-day period ends 7 days after
                // creation.
                if (incident.clips.isEmpty()) {
                    yield defaultByCreationTime;
                } else {
                    Date begin = earliest(incident.clips);
                    yield DateUtil.nSecondsAfter(begin, protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
                }
            }
            case sinceLatestIncidentMediaStart -> {
                if (incident.clips.isEmpty()) {
                    yield defaultByCreationTime;
                } else {
                    Date begin = latest(incident.clips);
                    yield DateUtil.nSecondsAfter(begin, protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
                }
            }
            case sinceIncidentUpdated -> {
                // An incident never edited has a null edit time, so the creation time is the base
                // instead.
                var last = Optional.ofNullable(incident.editTimeStamp).orElse(incident.creationTimeStamp);
                yield DateUtil.nSecondsAfter(last, protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
            }
        };
    }

    /**
     * Callers pass a non-empty list, since get(0) on an empty one would throw; sorting a copy
     * leaves the incident's own clip order untouched.
     */
    Date earliest(List<IncidentDao.IncidentClipRow> clips){
        var copyClips = new ArrayList<>(clips);
        copyClips.sort(Comparator.comparing(c -> c.startTimeStamp));
        return copyClips.get(0).startTimeStamp;
    }

    /**
     * Takes the last element after the ascending sort, giving the latest clip start time.
     */
    Date latest(List<IncidentDao.IncidentClipRow> clips){
        var copyClips = new ArrayList<>(clips);
        copyClips.sort(Comparator.comparing(c -> c.startTimeStamp));
        return copyClips.get(copyClips.size()-1).startTimeStamp;
    }
}
