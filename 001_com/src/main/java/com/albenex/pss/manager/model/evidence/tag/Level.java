package com.albenex.pss.manager.model.evidence.tag;

/**
 * Level of a tag category
 */
public enum Level {
    /**
     * Names must match the JSON values exactly, including case.
     */
    Global,
    National,
    State,
    Host,
    Tenant
}
