package com.albenex.pss.manager.logic.evidence.dto;

/**
 * Lifecycle states that an asset can be in.
 */
public enum AssetState {
    ACTIVE, INACTIVE, PURGED, LOADING, FAILED
}
