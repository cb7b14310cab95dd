package com.albenex.pss.manager.model.evidence.tag;

import java.time.Instant;
import java.util.List;

/**
 * This is a JSON document that comes from the ECV API
 */
public class TagCategoryResponseAdto {

    /** A unique Id generated from ECV */
    public String tagCategoryId;

    /** The Tag name category typically */
    public String displayName;

    /** Can be used to denote a unit for this category */
    public String lsmCodeTable;

    /** Types of categories available are enumeration and free-form */
    public TagCategoryType tagCategoryType;

    /**
     * Both timestamps stay null when the minimal constructor is used.
     */
    public Instant creationTime;

    public Instant lastUpdate;

    /** A set of tagValueIds */
    public List<TagValueAdto> tagValueIds;

    /** Is it filterable in the search? */
    public boolean filterable;

    /** Is it enabled globally? */
    public boolean isEnabled;

    /** Is it a predefined category? */
    public boolean isPredefined;

    /** i18n is a set of properties that can be used for multi-language support */
    public I18nAdto i18n;

    /** Category level */
    public Level level;

    /** Category origin (evidence, vault) */
    public TagCategoryOrigin origin;

    /**
     * No-argument constructor for JSON deserialisation; every field keeps its default value.
     */
    @SuppressWarnings("unused") 
    public TagCategoryResponseAdto() {
    }

    /**
     * Minimal constructor. This does not include some of the more
     * sophisticated fields
     *
     * @param tagCategoryId
     * @param displayName
     * @param isEnabled
     * @param tagCategoryType Either enumerated or text <a>TagCategoryType</a> object
     */
    public TagCategoryResponseAdto(String tagCategoryId,
                                   String displayName,
                                   boolean isEnabled,
                                   TagCategoryType tagCategoryType) {
        // Lists, i18n, level and origin stay null, and filterable and isPredefined stay false.
        this.tagCategoryId = tagCategoryId;
        this.displayName = displayName;
        this.isEnabled = isEnabled;
        this.tagCategoryType = tagCategoryType;
    }   
}
