package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

/**
 * Merges the device configuration carried by a command response into its ExternalAgentDeviceController.
 */
public class DeviceConfigChangeCommandResponseHandler implements ConfigChangeExternalAgentCommandResponseHandler {

    private final ExternalAgentDeviceController deviceController;

    public DeviceConfigChangeCommandResponseHandler(ExternalAgentDeviceController deviceController){
        this.deviceController = deviceController;
    }

    @Override
    public void handleResponse(ExternalAgentCommandResponseAdto response) {
        // only merge when the response carries a configuration
        if( response != null && response.deviceConfiguration != null) {
            // The second argument is passed as true on every merge.
            this.deviceController.mergeConfigurationChanges(response.deviceConfiguration, true);
        }
    }
}
