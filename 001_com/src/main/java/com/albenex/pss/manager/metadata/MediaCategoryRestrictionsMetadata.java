/*
 * Converts a map from category name to restriction into a list of restriction metadata, tagging
 * each entry with its map key as categoryName. The name field is left null.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaCategoryRestrictionsMetadata {
	public String name;
	public List<CategoryRestrictionMetadata> restrictions;
	
	protected MediaCategoryRestrictionsMetadata() { }

	public static MediaCategoryRestrictionsMetadata from(Map<String, MediaCategoryRestriction> policies) {
		MediaCategoryRestrictionsMetadata metadata = new MediaCategoryRestrictionsMetadata();
		metadata.restrictions = new ArrayList<>();
		
		// Entries are appended in the map's iteration order.
		policies.forEach((k, v) -> {
			CategoryRestrictionMetadata restrictionMetadata = CategoryRestrictionMetadata.from(v);
			restrictionMetadata.categoryName = k;
			metadata.restrictions.add(restrictionMetadata);
		});
		
		return metadata;
	}
}
