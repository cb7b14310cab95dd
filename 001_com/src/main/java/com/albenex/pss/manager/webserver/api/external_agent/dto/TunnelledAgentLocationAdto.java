package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * ADTO for transferring location information of a tunnelled agent.
 */
public class TunnelledAgentLocationAdto {

    /**
     * Both location fields are references that may be null, and nothing here requires either one
     * to be set.
     */
    public DockControllerLocationAdto dockController;

    public UsbLocationAdto usb;

    public String tunnelSessionId;

}
