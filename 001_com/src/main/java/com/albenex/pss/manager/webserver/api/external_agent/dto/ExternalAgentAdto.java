/*
 * Describes an external agent: its id, type, capability list, hardware, firmware and, for docks,
 * dock controller configuration, each documented for the API schema through @Schema. Three more
 * fields, the remote address, client name and Silo, are transient, which keeps them out of Java
 * serialization, and @Hidden, which leaves them out of the generated OpenAPI documentation.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.model.users.Silo;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.net.InetAddress;

public class ExternalAgentAdto {

    @Schema(description = "The unique identifier for this agent")
    public String agentId;
    @Schema(description = "The type of agent")
    public ExternalAgentType agentType;
    @Schema(description = "The capabilities supported by this agent")
    public ExternalAgentCapability[] agentCapabilities;
    @Schema(description = "Details of the hardware the agent is running on")
    public PssHardwareAdto hardware;
    @Schema(description = "Details of the firmware the agent is running")
    public PssFirmwareAdto firmware;
    @Schema(description = "The dock configuration if the agent is a dock")
    public DockControllerConfiguration dockControllerConfiguration;

    @Hidden
    public transient InetAddress remoteIpAddr;
    @Hidden
    public transient String remoteClientName;
    @Hidden
    public transient Silo silo;

}
