package com.albenex.pss.manager.model;

/**
 * Possible types of initial setup.
 */
public enum InitialSetupMode
{
    /**
     * A setup mode for creating the administrator user.
     */
    ADMIN_USER,

    /**
     * A setup mode for a server that is not the primary server.
     */
    NOT_PRIMARY_SERVER
}
