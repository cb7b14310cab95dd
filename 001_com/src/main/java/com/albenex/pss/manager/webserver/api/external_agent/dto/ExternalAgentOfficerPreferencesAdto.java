package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * An officer's preferences for one kind of device, kept for the user as the device sends them.
 */
public class ExternalAgentOfficerPreferencesAdto {
    public Long userId;
    public String deviceType;
    public String deviceSubType;
    /**
     * Nothing in this class parses data; it stays an opaque string.
     */
    public String data;
}
