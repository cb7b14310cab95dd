/*
 * Turns a two-level map, from group name to category name to incident delete restriction, into a
 * list of named IncidentCategoryRestrictionsMetadata groups.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupedIncidentCategoryRestrictionMetadata {

    public List<IncidentCategoryRestrictionsMetadata> restrictions;

    protected GroupedIncidentCategoryRestrictionMetadata() {
    }

    public static GroupedIncidentCategoryRestrictionMetadata from(Map<String, Map<String, IncidentDeleteRestriction>> policies) {
        final GroupedIncidentCategoryRestrictionMetadata metadata = new GroupedIncidentCategoryRestrictionMetadata();
        metadata.restrictions = new ArrayList<>();

        // Each outer key becomes the name of its group, set after the inner map is converted. The
        // list follows the map's iteration order. An empty map gives an empty list, and a null map
        // throws on forEach.
        policies.forEach((k, v) -> {
            IncidentCategoryRestrictionsMetadata restriction = IncidentCategoryRestrictionsMetadata.from(v);
            restriction.name = k;
            metadata.restrictions.add(restriction);
        });

        return metadata;
    }
}
