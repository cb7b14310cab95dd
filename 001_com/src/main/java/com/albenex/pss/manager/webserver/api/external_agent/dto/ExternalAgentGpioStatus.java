package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The level of one named input of a device; the level is a boolean, a string or a number as the
 * device sends it.
 */
public class ExternalAgentGpioStatus {
    public String name;
    /**
     * Readers must check the runtime type; nothing here converts it.
     */
    public Object level;
}
