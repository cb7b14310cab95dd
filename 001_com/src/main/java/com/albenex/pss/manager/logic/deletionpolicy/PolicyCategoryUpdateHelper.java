package com.albenex.pss.manager.logic.deletionpolicy;

import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.TimeBasedRestriction;
import com.albenex.pss.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Functionality to update a policy for incident and media restrictions
 * Where a category is a custom field
 */
abstract class PolicyCategoryUpdateHelper<T extends TimeBasedRestriction> {

    private final static Log LOG = Log.makeLog();
    /**
     * We need to know what category drives the incident restrictions
     * We need to be able to add a default value
     * We need to be able to sync the options with the category
     */
    Optional<DeletionPolicy> updatePolicyAgainstCategory(DeletionPolicy original) {

        // Defaults are synced first so the category sync works on a policy whose per-field
        // defaults already match the current fields.
        Optional<DeletionPolicy> defaultsUpdated = updateDeletionPolicyForCategoryOptionsRequiringDefaults(original);

        // Feeds the defaults result forward when there is one, so both kinds of change end up in
        // one policy.
        Optional<DeletionPolicy> categoriesUpdated = updateDeletionPolicyForChangedCategoryOptions(defaultsUpdated.orElse(original));

        // The category result already contains the default changes. An empty result means nothing
        // changed at either step.
        return categoriesUpdated.isPresent() ? categoriesUpdated : defaultsUpdated;
    }

    /**
     * Returns empty when the category map already matches the current fields and options. The
     * thrown IllegalStateException aborts the whole update.
     */
    Optional<DeletionPolicy> updateDeletionPolicyForChangedCategoryOptions(DeletionPolicy original) {
        // copy the original policy
        DeletionPolicy policy = original.clonePolicy();
        // A policy with no category map is treated as empty, so the first sync fills it with
        // defaults.
        var current = Optional.ofNullable(getCategoryRestrictions(policy)).orElse(new LinkedHashMap<>());

        // extract custom field values so we have a map with default time rules
        final Map<String, List<String>> categoryFieldNamesAndValues = extractApplicableFieldsAndValues(getPotentialCandidatesForCategories());

        // First population, for example after an upgrade. Every current field and option value
        // gets the default restriction, and nothing can be blocked because nothing was mapped
        // before.
        if (noRestrictionsInPolicyAndNeedToAddThem(current, categoryFieldNamesAndValues)) {
            return addDefaultedRestrictionsForNewCategoryFields(policy, categoryFieldNamesAndValues);
        }

        // if we have a category select field with a different number of options we've got to do something
        if (selectableValuesHaveChanged(current, categoryFieldNamesAndValues)) {
            // Passes the unmodified original so the protection check reads the configuration as it
            // was before this sync.
            return handleAddedOrRemovedCategoryFields(original, policy, current, categoryFieldNamesAndValues);
        }

        // find the category field values which don't map
        List<String> modifiedDropDownOptionFields = getFieldsWhoseOptionsHaveChanged(current, categoryFieldNamesAndValues);

        // Reached only when the field names match exactly; only the option lists differ.
        return modifiedDropDownOptionFields.isEmpty()
                ? Optional.empty()
                : handleChangedSelectableValuesForExistingCategories(policy, current, categoryFieldNamesAndValues, modifiedDropDownOptionFields);
    }

    Optional<DeletionPolicy> updateDeletionPolicyForCategoryOptionsRequiringDefaults(DeletionPolicy original) {
        // Works on a clone; empty is returned when no default had to be added or removed.
        DeletionPolicy policy = original.clonePolicy();
        HashMap<String, T> updatedDefaults
                = new HashMap<>(getDefaultRestrictionsForType(policy));
        // AtomicBoolean is needed because a lambda cannot assign a local variable.
        AtomicBoolean addedValues = new AtomicBoolean(false);
        Set<String> fields = extractApplicableFieldsAndValues(getPotentialCandidatesForCategories()).keySet();
        fields.stream()
                // filter existing defaults
                .filter(field -> !updatedDefaults.containsKey(field))
                .forEach(field -> {
                    // by definition we need to insert one
                    addedValues.set(true);
                    // A field with no default entry gets getDefaultRestriction(), and existing
                    // defaults are never overwritten.
                    updatedDefaults.put(field, getDefaultRestriction());
                });
        // remove default values where the field's been removed/rename
        boolean removedValues = removeDefaultsIfFieldAbsent(updatedDefaults, fields);
        // Both checks are needed. A rename shows up as one removal plus one addition.
        if ((!removedValues) && (!addedValues.get())) return Optional.empty();
        // else update the defaults
        updateDefaultRestriction(policy, updatedDefaults);
        return Optional.of(policy);
    }

    abstract void updateDefaultRestriction(DeletionPolicy policy, Map<String, T> newValues);

    abstract Map<String, T> getDefaultRestrictionsForType(DeletionPolicy policy);
    abstract T getDefaultRestriction();

    /**
     * The policy's map from category field name to option value to restriction, for this type.
     */
    abstract LinkedHashMap<String, Map<String, T>> getCategoryRestrictions(DeletionPolicy policy);

    /**
     * The restriction that a newly mapped option value of a category field starts with.
     */
    abstract T getDefaultRestrictionForCategory();

    /**
     * Remove default values where the field's been removed/renamed
     */
    private boolean removeDefaultsIfFieldAbsent(Map<String, T> currentDefaults, Collection<String> fields) {
        // Keys are collected into a list before removal, so the map is not changed while its key
        // set is being streamed.
        List<String> removed = currentDefaults.keySet().stream()
                .filter(current -> !fields.contains(current))
                .toList();
        removed.forEach(currentDefaults::remove);
        return !removed.isEmpty();
    }

    private boolean noRestrictionsInPolicyAndNeedToAddThem(Map<String, Map<String, T>> current,
                                                           Map<String, List<String>> categoryFieldNamesAndValues) {
        // Empty policy with no category fields is left alone. Empty policy with category fields is
        // populated with defaults.
        return current.isEmpty() &&
                // but we have some custom fields to match to categories
                !categoryFieldNamesAndValues.isEmpty();
    }

    private boolean selectableValuesHaveChanged(Map<String, Map<String, T>> current,
                                                Map<String, List<String>> categoryFieldNamesAndValues) {
        // Compares field names only. Changes to the option lists are detected separately.
        return !current.keySet().equals(categoryFieldNamesAndValues.keySet());
    }

    /**
     * This is for the instance where we upgrade the system and need to add category deletion policies!
     */
    private Optional<DeletionPolicy> addDefaultedRestrictionsForNewCategoryFields(DeletionPolicy policyToUpdate, Map<String, List<String>> categoryFieldNamesAndValues) {
        // The LinkedHashMap keeps fields in the order they come out of the HashMap of candidates;
        // no index ordering is applied here.
        var newRestrictions = new LinkedHashMap<String, Map<String, T>>();
        categoryFieldNamesAndValues.entrySet().forEach(
                entry -> insertDefaultRestrictionForCategorySet(newRestrictions, entry));
        updateCategory(policyToUpdate).accept(newRestrictions);
        return Optional.of(policyToUpdate);
    }

    /**
     * There's 2 scenarios here.
     * <p>
     * First they've added something, in which case we need to add a default entry.
     * Secondly, they've removed a field, which is more serious as they may have already been using that field for deletion
     * In this case, we can't magically apply the saved policy.
     * They should remove the field from the system first.
     */
    private Optional<DeletionPolicy> handleAddedOrRemovedCategoryFields(DeletionPolicy original,
                                                                        DeletionPolicy updated,
                                                                        LinkedHashMap<String, Map<String, T>> currentCategoryProtections,
                                                                        Map<String, List<String>> categoryFieldNamesAndValues) {
        // handle added case
        categoryFieldNamesAndValues.entrySet().stream()
                .filter(entry -> !currentCategoryProtections.containsKey(entry.getKey()))
                .forEach(entry -> insertDefaultRestrictionForCategorySet(currentCategoryProtections, entry));

        // handle removed case
        // so we have some new category field values which aren't mapped (they now have the default)
        // and some old deletion rules which we aren't using anymore
        LinkedList<String> toRemove = new LinkedList<>();
        // A removed field that is the selected protection category throws before anything is
        // stored. Other removed fields are just dropped.
        currentCategoryProtections.entrySet().stream()
                .filter(entry -> !categoryFieldNamesAndValues.containsKey(entry.getKey())).forEach(entry -> {
                    throwExceptionIfChangeToCustomFieldsImpactsDeletionPolicy(original, Collections.singletonList(entry.getKey()));
                    // Removal is deferred until after the stream, so the map being streamed is not
                    // modified.
                    toRemove.add(entry.getKey());
                });

        // After this, the map keys equal the current field names. The lookup in
        // getFieldsWhoseOptionsHaveChanged relies on this, or get(...) would return null.
        toRemove.forEach(currentCategoryProtections::remove);

        // ah but we're not quite there yet, we could have changed the options of the given fields without changing the actual number of fields
        // so we could end up with an existing field and a changed drop down options
        List<String> fieldsWithChangedSelectableValues = getFieldsWhoseOptionsHaveChanged(currentCategoryProtections, categoryFieldNamesAndValues);
        // Fields added just above already match their options, so only the fields that remained
        // can be reported here.
        throwExceptionIfChangeToCustomFieldsImpactsDeletionPolicy(original, fieldsWithChangedSelectableValues);

        // Replaces only the changed fields' inner maps; other fields keep their entries.
        currentCategoryProtections.putAll(
                generateUpdatedProtectionsForModifiedEnumValues(currentCategoryProtections,
                categoryFieldNamesAndValues, fieldsWithChangedSelectableValues));

        updateCategory(updated).accept(currentCategoryProtections);
        return Optional.of(updated);
    }

    private Optional<DeletionPolicy> handleChangedSelectableValuesForExistingCategories(DeletionPolicy policy, LinkedHashMap<String, Map<String, T>> current, Map<String, List<String>> categoryFieldNamesAndValues, List<String> modifiedDropDownOptionFields) {
        // Throws before the policy is changed when a modified field is the selected protection
        // category.
        throwExceptionIfChangeToCustomFieldsImpactsDeletionPolicy(policy, modifiedDropDownOptionFields);
        current.putAll(generateUpdatedProtectionsForModifiedEnumValues(current, categoryFieldNamesAndValues, modifiedDropDownOptionFields));
        updateCategory(policy).accept(current);
        return Optional.of(policy);
    }

    /**
     * Pulls out the visible user defined custom fields which have a value type of enumeration or tag list
     * and maps their names to their list values.
     */
    private Map<String, List<String>> extractApplicableFieldsAndValues(CustomFieldSet candidates) {
        HashMap<String, List<String>> namesAndValues = new HashMap<>();

        // Fields whose list values are null are skipped. A field with an empty list is kept and
        // maps to no values.
        candidates.getVisibleUserDefinedFields().stream()
                .filter(this::isCategoryType)
                // non-null
                .filter(f -> f.getListValues() != null)
                .forEach(f -> namesAndValues.put(f.getName(), f.getListValues()));
        return namesAndValues;
    }

    private boolean isCategoryType(CustomField field) {
        // Only enumeration and tag list fields have selectable values that can act as categories.
        return field.getValueType().equals(CustomField.CustomFieldValueType.ENUMERATION)
                ||
                field.getValueType().equals(CustomField.CustomFieldValueType.TAG_LIST);
    }

    /**
     * Look for drop down fields whose contents have changed
     */
    private List<String> getFieldsWhoseOptionsHaveChanged(Map<String, Map<String, T>> currentConfig, Map<String, List<String>> categoryFields) {
        return categoryFields.entrySet().stream()
                // determine which values don't match
                .filter(customFieldNameAndValuesInDb -> {
                    List<String> dropDownFieldValuesInDb = customFieldNameAndValuesInDb.getValue();
                    // Assumes every category field already has an entry. Callers add missing
                    // fields before reaching this point.
                    Set<String> fieldValuesMappedInCurrentPolicy = currentConfig.get(customFieldNameAndValuesInDb.getKey()).keySet();

                    // the higher-level check is that the lists are the same size
                    if (fieldValuesMappedInCurrentPolicy.size() != dropDownFieldValuesInDb.size()) {
                        LOG.warn(("Change between number of drop down values:%n%s%n" +
                                "and%n" +
                                "mapped fields:%n%s")
                                .formatted(
                                        dropDownFieldValuesInDb.stream().sorted().collect(Collectors.joining(",")),
                                        fieldValuesMappedInCurrentPolicy.stream().sorted().collect(Collectors.joining(","))
                                )
                        );
                        return true;
                    }

                    // are the elements different?
                    if (!new HashSet<>(dropDownFieldValuesInDb).containsAll(fieldValuesMappedInCurrentPolicy)) {
                        LOG.warn(("Change between contents of drop down values:%n%s%n" +
                                "and%n" +
                                "mapped fields:%n%s")
                                .formatted(
                                        dropDownFieldValuesInDb.stream().sorted().collect(Collectors.joining(",")),
                                        fieldValuesMappedInCurrentPolicy.stream().sorted().collect(Collectors.joining(","))
                                )
                        );
                        return true;
                    }

                    return false;
                })
                .map(Map.Entry::getKey)
                .toList();
    }

    private void insertDefaultRestrictionForCategorySet(Map<String, Map<String, T>> newRestrictions, Map.Entry<String, List<String>> categoryNameAndValues) {
        // Reuses an existing inner map, so values already mapped are reset to the default rather
        // than kept.
        Map<String, T> current = newRestrictions.containsKey(categoryNameAndValues.getKey()) ?
                newRestrictions.get(categoryNameAndValues.getKey())
                :
                new HashMap<>();

        categoryNameAndValues.getValue().forEach(value -> current.put(value, getDefaultRestrictionForCategory()));
        newRestrictions.put(categoryNameAndValues.getKey(), current);
    }

    abstract Consumer<LinkedHashMap<String, Map<String, T>>> updateCategory(DeletionPolicy policy);

    /**
     * Values still present keep their restriction, dropped values lose it, and new values get the
     * default. For example, mapped {A:x, B:y} with options [A,C] becomes {A:x, C:default}.
     */
    private Map<String,Map<String, T>> generateUpdatedProtectionsForModifiedEnumValues(Map<String, Map<String, T>> existingProtectionsForCustomFields,
                                                                         Map<String, List<String>> currentCustomFieldsAndValues,
                                                                         List<String> modifiedCustomFieldNames) {
        // this is a map of custom field names and values
        HashMap<String, Map<String, T>> newFieldEntries = new HashMap<>();

        for (String category : modifiedCustomFieldNames) {
            HashMap<String, T> protectionsForCategory = new HashMap<>();

            // migrate who we can
            existingProtectionsForCustomFields.get(category).entrySet().stream().filter(value -> currentCustomFieldsAndValues.get(category).contains(value.getKey()))
                    .forEach(value -> protectionsForCategory.put(value.getKey(), value.getValue()));

            // add new values
            currentCustomFieldsAndValues.get(category).stream().filter(value -> !existingProtectionsForCustomFields.get(category).containsKey(value))
                    .forEach(newProtectionToAdd -> protectionsForCategory.put(newProtectionToAdd, getDefaultRestrictionForCategory()));
            newFieldEntries.put(category, protectionsForCategory);
        }
        return newFieldEntries;
    }


    abstract CustomFieldSet getPotentialCandidatesForCategories();
    LinkedHashMap<String, Map<String, T>> sortByIndex(LinkedHashMap<String, Map<String, T>> original) {
        // Collectors.toMap throws IllegalStateException if two visible fields share a name.
        Map<String, Integer> fieldMap = getPotentialCandidatesForCategories().getVisibleUserDefinedFields()
                .stream()
                .collect(Collectors.toMap(CustomField::getName, CustomField::getIndex));

        // Orders by field index and breaks ties by name. Names missing from the index map are
        // ordered by name alone.
        Comparator<String> comparator = (fieldName, otherFieldName) -> {
            Integer field = fieldMap.get(fieldName);
            Integer other = fieldMap.get(otherFieldName);
            return field != null && other != null && !field.equals(other) ?
                    Integer.compare(field, other)
                    :
                    fieldName.compareTo(otherFieldName)
                    ;
        };
        // Entries whose comparator returns 0 would collapse into one TreeMap key, and only
        // distinct equal names compare as 0.
        TreeMap<String, Map<String, T>> sorted = new TreeMap<>(comparator);
        sorted.putAll(original);

        // now replace
        original.clear();
        sorted.entrySet().forEach(e -> original.put(e.getKey(), e.getValue()));
        return original;
    }

    abstract void throwExceptionIfChangeToCustomFieldsImpactsDeletionPolicy(DeletionPolicy policy, List<String> modifiedDropDownOptionFields);
}
