package com.albenex.pss.manager.model.evidence.tag;

/**
 * Lowercase constants match the JSON values as they stand.
 */
public enum RetentionType {
    /** Global or customer default retention period*/
    global,
    /** Permanent retention period*/
    permanent,
    /** Custom retention period, should only use with retentionPeriod*/
    custom
}
