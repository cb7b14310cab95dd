/*
 * Turns a map from category name to incident delete restriction into a list of
 * CategoryRestrictionMetadata entries. The group name is left for the caller to set.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IncidentCategoryRestrictionsMetadata {

    public String name;

    public List<CategoryRestrictionMetadata> restrictions;

    protected IncidentCategoryRestrictionsMetadata() {
    }

    public static IncidentCategoryRestrictionsMetadata from(Map<String, IncidentDeleteRestriction> policies) {
        final IncidentCategoryRestrictionsMetadata metadata = new IncidentCategoryRestrictionsMetadata();
        metadata.restrictions = new ArrayList<>();

        // Each map key is written into its entry's categoryName after conversion. The entries
        // follow the map's iteration order, and an empty map gives an empty list.
        policies.forEach((k, v) -> {
            CategoryRestrictionMetadata restrictionMetadata = CategoryRestrictionMetadata.from(v);
            restrictionMetadata.categoryName = k;
            metadata.restrictions.add(restrictionMetadata);
        });

        return metadata;
    }

}
