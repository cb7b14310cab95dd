/*
 * Reports fixed capabilities for one device kind: Wi-Fi is always present, the profile family is
 * always VT, and profiles always auto-update. Capability queries not overridden here fall to
 * BaseAgentDeviceCapabilities, which receives the agent capability array.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

public class Pss3DeviceCapabilities extends BaseAgentDeviceCapabilities implements DeviceCapabilities {

    public Pss3DeviceCapabilities(ExternalAgentCapability[] agentCapabilities) {
        super(agentCapabilities);
    }

    @Override
    public boolean hasWifi() {
        return true;
    }

    @Override
    public DeviceProfileFamily getFamily() {
        return DeviceProfileFamily.VT;
    }

    @Override
    public boolean shouldAutoUpdateProfiles() {
        return true;
    }

}
