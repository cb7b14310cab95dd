/*
 * Describes an external agent by its id, type, capability list, hardware, firmware and dock
 * controller configuration.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.DockControllerConfiguration;

public class ExternalAgentAdto {

  public String agentId;
  public ExternalAgentType agentType;
  public ExternalAgentCapability[] agentCapabilities;
  public PssHardwareAdto hardware;
  public PssFirmwareAdto firmware;
  public DockControllerConfiguration dockControllerConfiguration;

}
