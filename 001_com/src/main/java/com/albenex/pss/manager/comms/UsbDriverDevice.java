package com.albenex.pss.manager.comms;

/**
 * Discovered device ACS information.
 */
public class UsbDriverDevice
{
  // Outgoing proxy address
  public String outgoingProxyIp;

  // DeviceAgent proxy port
  public Integer agentProxyPort;
}
