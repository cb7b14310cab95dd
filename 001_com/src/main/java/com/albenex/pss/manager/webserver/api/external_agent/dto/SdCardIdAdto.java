package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * ADTO for transferring SD card ID.
 */
public class SdCardIdAdto {

    /**
     * All three identifiers are carried as strings and are not parsed or checked here.
     */
    public String csd;
    public String cid;
    public String cmd56;

}
