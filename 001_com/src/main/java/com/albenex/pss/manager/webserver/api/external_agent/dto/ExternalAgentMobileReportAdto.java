package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.List;

/**
 * What a mobile device reports of itself: who uses it and where it has been.
 */
public class ExternalAgentMobileReportAdto {
    /**
     * Both identifiers are kept as strings as the device sends them.
     */
    public String deviceId;
    public String operatorId;
    public List<ExternalAgentGeoFixWithTimestampAdto> gpsFixes;
}
