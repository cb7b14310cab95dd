package com.albenex.pss.manager.model.evidence.tag;

/**
 * Lowercase constants match the JSON values as they stand.
 */
public enum TagCategoryType {
    /** The tag is enumerated, user must select one from a list */
    enumerated,
    /** User can put in any text that they want */
    text
}
