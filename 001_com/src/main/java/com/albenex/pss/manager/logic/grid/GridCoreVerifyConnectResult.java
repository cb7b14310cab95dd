package com.albenex.pss.manager.logic.grid;

public enum GridCoreVerifyConnectResult {
    /** Successful connection to the grid core. */
    SUCCESS,
    /** Connected to a grid core, but it has the wrong ID.*/
    CONNECTED_WRONG_ID,
    /**
     * Covers no response, cores refusing workers, any exception, and cases where this core is not
     * active.
     */
    FAILURE,
}
