/*
 * Two optional Boolean switches, one for SSH and one for device forwarding.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class SecurityOptionsAdto {

  public Boolean enableSSH;
  public Boolean allowDeviceForwarding;
}
