/*
 * Mutable holder for one external-agent device location DTO.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;

public class ExternalAgentAttachment {

    public ExternalAgentDeviceLocationAdto location;

}
