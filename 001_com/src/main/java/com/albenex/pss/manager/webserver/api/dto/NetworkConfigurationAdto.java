/*
 * Describes a device's network setup for the API: static address details plus optional network
 * authentication.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.StaticNetworkOptions;
import com.albenex.pss.manager.webserver.api.external_agent.dto.NetworkAuthAdto;

public class NetworkConfigurationAdto {

  public Boolean staticIp;
  public String ip;
  public String netmask;
  public String gateway;
  public String primaryDns;
  public String secondaryDns;
  public NetworkAuthAdto auth;

  protected NetworkConfigurationAdto() {}

  public NetworkConfigurationAdto(StaticNetworkOptions nc, NetworkAuthAdto auth) {
    // Without static options, every address field and staticIp stay null rather than false.
    if (nc != null) {
      this.staticIp = true;
      this.ip = nc.ip;
      this.netmask = nc.netmask;
      this.gateway = nc.gateway;
      this.primaryDns = nc.primaryDns;
      this.secondaryDns = nc.secondaryDns;
    }
    if (auth != null) {
      // Stores a copy made through NetworkAuthAdto's copy constructor, not the caller's object.
      this.auth = new NetworkAuthAdto(auth);
    }
  }
}
