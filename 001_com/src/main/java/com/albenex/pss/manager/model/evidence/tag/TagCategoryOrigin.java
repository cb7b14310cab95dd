package com.albenex.pss.manager.model.evidence.tag;

/**
 * Origin of a tag category
 */
public enum TagCategoryOrigin {
    /**
     * Lowercase constants match the JSON values as they stand.
     */
    evidence,
    vault
}
