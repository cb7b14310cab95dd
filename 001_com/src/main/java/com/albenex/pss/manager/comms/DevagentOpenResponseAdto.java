/*
 * Response body for the agent open request, serialized by Gson field by field, so renaming a
 * public field changes the JSON key.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfo;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;

/**
 * Request API output object.
 */
public class DevagentOpenResponseAdto
{
  // Agent connection server information
  public String connectHost;
  /**
   * Ports are primitive ints, so a port Discovery leaves unset is written as 0 rather than left
   * out.
   */
  public int connectPort;
  public String serverHost;
  public int serverPort;
  public boolean ssl;
  public boolean serverHostUseAcsIp;

  public String apiKey;
  public String apiSecret;

  public boolean permissiveProxy;

  // Location information
  public ExternalAgentDeviceLocationAdto location;
  public DockControllerLocationAdto dockController;

  // Connection information
  public ConnectionInfo connectionInfo;
}
