package com.albenex.pss.manager.model;

/**
 * BAS state reported by a dock, each with a flag saying whether an API key is held; DockController
 * uses that flag when merging status.
 */
public enum DockControllerBasState {
    Unknown(false),

    /** Not enabled. */
    Disabled(false),

    /** Not configured - no API key. */
    NotConfigured(false),

    /** The API key has been saved. */
    Configured(true),

    /** BasAgent is initializing. */
    Loading(true),

    /** There is no media available for offline video(s). */
    AvailableInactive(true),

    /** There is media available for offline video(s). */
    Active(true),

    /** Compatibility issue between VU and BAS agent. */
    Incompatible(true),

    /** The key did not work - authentication failed. */
    AuthFailed(true),

    /** VU does not have enough space for media sizes provided. */
    NoSpace(true);

    private final boolean hasApiKey;

    DockControllerBasState(boolean hasApiKey) {
        this.hasApiKey = hasApiKey;
    }

    public boolean hasApiKey() {
        return hasApiKey;
    }
}
