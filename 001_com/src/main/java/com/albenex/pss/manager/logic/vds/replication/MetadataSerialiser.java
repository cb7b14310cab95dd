/*
 * Converts category retention restrictions to and from JSON through the given Gson. It handles
 * media and incident categories, as flat maps keyed by category name and as maps grouped by name,
 * always going through a metadata class. Each deserialise method catches any exception, logs it
 * and returns an empty result, or null for a single restriction. Malformed input, an unknown
 * restriction type or a duplicate key therefore all lose the whole result rather than reaching the
 * caller.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.metadata.CategoryRestrictionMetadata;
import com.albenex.pss.manager.metadata.GroupedIncidentCategoryRestrictionMetadata;
import com.albenex.pss.manager.metadata.GroupedMediaCategoryRestrictionMetadata;
import com.albenex.pss.manager.metadata.IncidentCategoryRestrictionsMetadata;
import com.albenex.pss.manager.metadata.MediaCategoryRestrictionsMetadata;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class MetadataSerialiser {
    private static final Log LOG = Log.makeLog();
    private final Gson gson;

    public MetadataSerialiser(Gson gson) {
        this.gson = gson;
    }

    /**
     * The map is converted by MediaCategoryRestrictionsMetadata.from before Gson sees it, so the
     * JSON shape is that class's fields.
     */
    public String serialiseMediaCategoryRestrictionsMetadata(Map<String, MediaCategoryRestriction> policy) {
        MediaCategoryRestrictionsMetadata metadata = MediaCategoryRestrictionsMetadata.from(policy);
        return gson.toJson(metadata);
    }

    public Map<String, MediaCategoryRestriction> deserialiseMediaCategoryRestrictionsMetadata(String data) {
        try {
            MediaCategoryRestrictionsMetadata metadata = gson.fromJson(data, MediaCategoryRestrictionsMetadata.class);
            // Null input makes Gson return null, and the dereference then fails into the catch. A
            // duplicate categoryName makes toMap throw, which is caught too, so no partial map is
            // returned. The map has no order guarantee.
            return metadata.restrictions.stream().collect(
                Collectors.toMap(
                    r -> r.categoryName,
                    r -> new MediaCategoryRestriction(
                        r.retentionPeriod,
                        r.retentionUnit,
                        MediaCategoryRestriction.RestrictionType.valueOf(r.restrictionType))));
        }
        catch (Exception e) {
            LOG.error("Failed to deserialize media category restrictions metadata", e);
            // The fallback is an immutable empty map, so callers that add to the result fail on
            // this path only.
            return Map.of();
        }
    }

    public String serialiseGroupedMediaCategoryRestrictionsMetadata(LinkedHashMap<String, Map<String, MediaCategoryRestriction>> policy) {
        GroupedMediaCategoryRestrictionMetadata metadata = GroupedMediaCategoryRestrictionMetadata.from(policy);
        return gson.toJson(metadata);
    }

    public LinkedHashMap<String, Map<String, MediaCategoryRestriction>> deserialiseGroupedMediaCategoryRestrictionsMetadata(String data) {
        try {
            GroupedMediaCategoryRestrictionMetadata metadata = gson.fromJson(data, GroupedMediaCategoryRestrictionMetadata.class);
            // Groups are collected into a LinkedHashMap in JSON array order, so group order
            // round-trips. The inner category maps use default toMap and have no order guarantee.
            return metadata.restrictions.stream().collect(
                Collectors.toMap(
                    r -> r.name,
                    r -> r.restrictions.stream()
                        .collect(Collectors.toMap(
                            mr -> mr.categoryName,
                            mr -> new MediaCategoryRestriction(
                                mr.retentionPeriod,
                                mr.retentionUnit,
                                MediaCategoryRestriction.RestrictionType.valueOf(mr.restrictionType)))),
                    (r1, r2) -> { throw new IllegalStateException("Unexpected duplicate key when merging map: " + r1); },
                    LinkedHashMap::new
                )
            );
        }
        catch (Exception e) {
            LOG.error("Failed to deserialize grouped media category restrictions metadata", e);
            // Unlike the flat methods, the fallback here is a mutable LinkedHashMap.
            return new LinkedHashMap<>();
        }
    }

    /**
     * Single restriction, not a map; it pairs with deserialiseIncidentCategoryRestrictionMetadata.
     */
    public String serialiseIncidentCategoryRestrictionMetadata(IncidentDeleteRestriction policy) {
        CategoryRestrictionMetadata metadata = CategoryRestrictionMetadata.from(policy);
        return gson.toJson(metadata);
    }

    public IncidentDeleteRestriction deserialiseIncidentCategoryRestrictionMetadata(String data) {
        try {
            CategoryRestrictionMetadata metadata = gson.fromJson(data, CategoryRestrictionMetadata.class);
            // A null input leaves metadata null, so construction throws and the method returns
            // null.
            return new IncidentDeleteRestriction(
                metadata.retentionPeriod,
                metadata.retentionUnit,
                IncidentDeleteRestriction.RestrictionType.valueOf(metadata.restrictionType)
            );
        }
        catch (Exception e) {
            LOG.error("Failed to deserialize incident category restriction metadata", e);
            // Callers get null rather than an empty value, so they must check for it.
            return null;
        }
    }

    public String serialiseIncidentCategoryRestrictionsMetadata(Map<String, IncidentDeleteRestriction> policy) {
        // The map is converted by IncidentCategoryRestrictionsMetadata.from before serialising.
        IncidentCategoryRestrictionsMetadata metadata = IncidentCategoryRestrictionsMetadata.from(policy);
        return gson.toJson(metadata);
    }

    public Map<String, IncidentDeleteRestriction> deserialiseIncidentCategoryRestrictionsMetadata(String data) {
        try {
            IncidentCategoryRestrictionsMetadata metadata = gson.fromJson(data, IncidentCategoryRestrictionsMetadata.class);
            // Same rules as the media version: a duplicate category, an unknown type or null input
            // yields an immutable empty map.
            return metadata.restrictions.stream().collect(
                Collectors.toMap(
                    r -> r.categoryName,
                    r -> new IncidentDeleteRestriction(
                        r.retentionPeriod,
                        r.retentionUnit,
                        IncidentDeleteRestriction.RestrictionType.valueOf(r.restrictionType)
                    )
                )
            );
        }
        catch (Exception e) {
            LOG.error("Failed to deserialize incident category restrictions metadata", e);
            return Map.of();
        }
    }

    /**
     * Takes any Map, but group order in the JSON follows that map's iteration order, which the
     * deserialiser then keeps.
     */
    public String serialiseGroupedIncidentCategoryRestrictionsMetadata(Map<String, Map<String, IncidentDeleteRestriction>> policy) {
        GroupedIncidentCategoryRestrictionMetadata metadata = GroupedIncidentCategoryRestrictionMetadata.from(policy);
        return gson.toJson(metadata);
    }

    public LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> deserialiseGroupedIncidentCategoryRestrictionsMetadata(String data) {
        try {
            GroupedIncidentCategoryRestrictionMetadata metadata = gson.fromJson(data, GroupedIncidentCategoryRestrictionMetadata.class);
            // Group order is kept by collecting into a LinkedHashMap; a repeated group name or a
            // bad inner entry empties the whole result.
            return metadata.restrictions.stream().collect(
                Collectors.toMap(
                    r -> r.name,
                    r -> r.restrictions.stream()
                        .collect(Collectors.toMap(
                            mr -> mr.categoryName,
                            mr -> new IncidentDeleteRestriction(
                                mr.retentionPeriod,
                                mr.retentionUnit,
                                IncidentDeleteRestriction.RestrictionType.valueOf(mr.restrictionType)
                            )
                        )),
                    (r1, r2) -> { throw new IllegalStateException("Unexpected duplicate key when merging map: " + r1); },
                    LinkedHashMap::new
                )
            );
        }
        catch (Exception e) {
            LOG.error("Failed to deserialize grouped incident category restrictions metadata", e);
            return new LinkedHashMap<>();
        }
    }
}
