/*
 * Builds the metadata for an evidence item; each add or set method creates its target list or
 * nested object on first use, so a fresh instance can be filled in any order. Tags and categories
 * append without checking for duplicates, while custom metadata merges values that share a key.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EvidenceMetadataDto {

    public String title; // "a-significant-vide12o-title"
    public String description; // "";
    public ValueDto externalId; // "externalId": {
    public String recordedOn; // "2019-09-18T21:49:23.000Z",
    public List<NamedDto> categories; // [ "Use of Force observed [5A]" ],
    public List<NamedDto> tags; // [ "Use of Force observed [5A]" ],
    public GpsDto gps; // "gps": {
    public OwnerRelationshipDto relationships; // "relationships": {  // TODO change name to ownership relationship
    public List<MetadataDto> customMetadata; // "customMetadata": [ { "name": "a-significant-category", "values": ["a-value" ] } ]

    /**
     * Builds relationships.actor.owner.user on demand and stores ownerId as the user id at the end
     * of that chain; a second call overwrites that id in place.
     */
    public void setOwner(String ownerId) {

        if (relationships == null) {
            relationships = new OwnerRelationshipDto();
        }

        relationships.setOwner(ownerId);
    }

    public void setExternalId(String externalId) {

        if (this.externalId == null) {
            this.externalId = new ValueDto();
        }

        this.externalId.value = externalId;
    }

    /**
     * Returns null when no external id was ever set, instead of throwing.
     */
    public String getExternalId() {
        return externalId == null ? null : externalId.value;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Each call adds a new NamedDto, so adding the same tag twice leaves two entries.
     */
    public void addTag(String tag) {

        if (tags == null) {
            tags = new ArrayList<>();
        }

        tags.add(new NamedDto(tag));
    }

    public void addPoi(GeoFixEntry poi) {

        if (gps == null) {
            gps = new GpsDto();
        }

        gps.addPoi(poi);
    }

    public void addCategory(String category) {

        if (categories == null) {
            categories = new ArrayList<>();
        }

        categories.add(new NamedDto(category));
    }

    /**
     * Looks for an entry whose name matches key via StringUtil.areEqual; a match receives the
     * value through addValue, otherwise a new MetadataDto(key, value) is appended. Adding
     * ("a","1") then ("a","2") leaves a single entry named a.
     */
    public void addMetadata(String key, String value) {

        if (customMetadata == null) {
            customMetadata = new ArrayList<>();
        }

        customMetadata
                .stream()
                .filter(m -> StringUtil.areEqual(m.name, key))
                .findFirst()
                .ifPresentOrElse(
                        m -> m.addValue(value),
                        () -> customMetadata.add(new MetadataDto(key, value))
                );
    }
}
