/*
 * Counts, per custom field, how often each text-list value is in use, so getCacheForCustomField
 * can list the values known for a field. update(values) adds counts from a whole map, while
 * update(current, updated) adjusts counts by the difference between an old map and a new one. Both
 * hold the lock on the outer map because the per-field counters are plain HashMaps.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.util.ObjectUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TextListValuesCache {
    // Thread-safe cache structure (Field -> { Value -> Count })
    private final Map<CustomField, Map<String, Integer>> cache = new ConcurrentHashMap<>();

    /**
     * Adds one per occurrence, so a value repeated in a list counts more than once, and empty
     * strings are not skipped. For example, {F: [A,B]} then {F: [A]} leaves F with A=2 and B=1.
     */
    public void update(Map<CustomField, Variant> values) {
        if (values == null || values.isEmpty()) return;

        synchronized (this.cache) {
            for (Map.Entry<CustomField, Variant> entry : values.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    CustomField customField = entry.getKey();
                    String[] offloadDefaultValues = CustomTextListField.getTextListValues(entry.getValue());

                    Map<String, Integer> frequencyMap = this.cache.computeIfAbsent(customField, k -> new HashMap<>());

                    for (String addedTextListValue : offloadDefaultValues) {
                        frequencyMap.merge(addedTextListValue, 1, Integer::sum);
                    }
                }
            }
        }
    }

    /**
     * Nothing happens when either map is null or the two are equal. Only fields in updatedCache
     * are visited, so a field absent from it keeps its counts. For F going from [A,B] to [B,C], A
     * is decremented, C is incremented and B is untouched.
     */
    public void update(Map<CustomField, Variant> currentCache, Map<CustomField, Variant> updatedCache) {
        if (updatedCache == null || currentCache == null || ObjectUtil.areEqual(updatedCache, currentCache)) {
            return;
        }

        synchronized (this.cache) {
            for (Map.Entry<CustomField, Variant> entry : updatedCache.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    CustomField customField = entry.getKey();
                    // Repeated values in a list collapse into one set entry.
                    Set<String> currentCacheValuesSet = new HashSet<>(
                            Arrays.asList(CustomTextListField.getTextListValues(currentCache.get(customField))));
                    Set<String> updatedCacheValuesSet = new HashSet<>(
                            Arrays.asList(CustomTextListField.getTextListValues(entry.getValue())));

                    for (String currentValue : currentCacheValuesSet) {
                        if (!updatedCacheValuesSet.contains(currentValue)) {
                            subtractFromCache(customField, currentValue);
                        }
                    }

                    for (String updatedValue : updatedCacheValuesSet) {
                        if (!currentCacheValuesSet.contains(updatedValue)) {
                            incrementCache(customField, updatedValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * A value not yet in the field's map merges to -1 and is removed at once, so no count stays at
     * zero or below and the key set lists only values in use.
     */
    private void subtractFromCache(CustomField customField, String removedTextListValue) {
        if (customField == null || removedTextListValue == null || removedTextListValue.isEmpty()) {
            return;
        }
        Map<String, Integer> freqMap = this.cache.get(customField);
        if (freqMap != null && freqMap.merge(removedTextListValue, -1, Integer::sum) <= 0) {
            freqMap.remove(removedTextListValue);
        }
    }

    private void incrementCache(CustomField customField, String addedTextListValue) {
        if (customField == null || addedTextListValue == null || addedTextListValue.isEmpty()) {
            return;
        }
        Map<String, Integer> freqMap = this.cache.computeIfAbsent(customField, k -> new HashMap<>());
        freqMap.merge(addedTextListValue, 1, Integer::sum);
    }

    /**
     * Returns the live key view of the field's counter map, not a copy, so it follows later count
     * changes. A null or unknown field gives an empty set.
     */
    public Set<String> getCacheForCustomField(CustomField customField) {
        if (customField == null)
            return Collections.emptySet();
        Map<String, Integer> cache = this.cache.get(customField);
        return cache != null ? cache.keySet() : Collections.emptySet();
    }
}
