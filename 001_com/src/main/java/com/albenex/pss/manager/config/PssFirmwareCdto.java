/*
 * Describes firmware capabilities: UI capabilities, the supported UI FSM schema versions and
 * configuration capabilities.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSchemaVersionAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssCfgCapabilitiesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;

import java.util.List;

public class PssFirmwareCdto {

    public PssUiCapabilities uiCaps;
    public List<DeviceUiSchemaVersionAdto> uiFsmSchemaSupport;
    /**
     * May be null, because ConfigFactory.firmwareFromParams always passes null for it.
     */
    public PssCfgCapabilitiesAdto cfgCaps;

    public PssFirmwareCdto() {
    	// default constructor
    }

    public PssFirmwareCdto(PssUiCapabilities uiCaps, List<DeviceUiSchemaVersionAdto> uiFsmSchemaSupport, PssCfgCapabilitiesAdto cfgCaps) {
        this.uiCaps = uiCaps;
        this.uiFsmSchemaSupport = uiFsmSchemaSupport;
        this.cfgCaps = cfgCaps;
    }
}
