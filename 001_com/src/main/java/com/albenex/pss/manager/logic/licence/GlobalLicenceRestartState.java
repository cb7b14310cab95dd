package com.albenex.pss.manager.logic.licence;

/**
 * Value of the global restart licence states.
 */
public enum GlobalLicenceRestartState {
    /**
     * The initial value held by GlobalLicenceExpiryState.
     */
    NONE,
    /**
     * A restart is required.
     */
    RESTART_REQUIRED,
    /**
     * The manager is already pending a restart.
     */
    WILL_RESTART
}
