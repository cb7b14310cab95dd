/*
 * Turns an ordered two-level map, from group name to category name to media category restriction,
 * into a list of named MediaCategoryRestrictionsMetadata groups.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupedMediaCategoryRestrictionMetadata {

    public List<MediaCategoryRestrictionsMetadata> restrictions;

    protected GroupedMediaCategoryRestrictionMetadata() {
    }

    public static GroupedMediaCategoryRestrictionMetadata from(LinkedHashMap<String, Map<String, MediaCategoryRestriction>> policies) {
        final GroupedMediaCategoryRestrictionMetadata metadata = new GroupedMediaCategoryRestrictionMetadata();
        metadata.restrictions = new ArrayList<>();

        // Because the input is a LinkedHashMap, the groups come out in insertion order. Each outer
        // key is set as the group name after its inner map is converted. An empty map gives an
        // empty restrictions list.
        policies.forEach((k, v) -> {
            MediaCategoryRestrictionsMetadata restriction = MediaCategoryRestrictionsMetadata.from(v);
            restriction.name = k;
            metadata.restrictions.add(restriction);
        });

        return metadata;
    }
}
