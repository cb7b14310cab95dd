package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The kind of external agent that registers. Lowercase names are sent as they are, so renaming
 * one changes what is sent (the dock controller sends the same names).
 */
public enum ExternalAgentType {
    /**
     * Add new kinds without renaming these, since agents already send these names.
     */
    dock_controller,
    pss,
    test,
    devagent,
    vbcompanion
}
