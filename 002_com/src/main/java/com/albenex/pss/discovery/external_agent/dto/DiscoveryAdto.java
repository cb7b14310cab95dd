/*
 * Pairs a device mode with a discovery response string.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.device.PssDeviceMode;

public class DiscoveryAdto {
  
  public PssDeviceMode mode;
  public String response;
  
}
