package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * A position a device reports; lat and lng are null when it has no fix.
 */
public class ExternalAgentGeoFixAdto {
    public Double lat;
    public Double lng;
    /**
     * Speed and bearing are boxed too, so either may be absent.
     */
    public Double speed;
    public Double bearing;
}
