/*
 * Adds discovery and wsStream fields to the external agent device DTO. LoacStatusHandler creates
 * this type so that its update consumer can fill them.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceStreamState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DiscoveryAdto;

public class LoacExternalAgentDeviceDto extends ExternalAgentDeviceDto {
    public DiscoveryAdto discovery;
    public DeviceStreamState wsStream;
}
