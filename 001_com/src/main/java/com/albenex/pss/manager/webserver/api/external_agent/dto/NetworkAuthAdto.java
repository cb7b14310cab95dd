package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.WifiSecurity;

/**
 * How a dock authenticates on its network; the same names as the dock controller reads.
 */
public class NetworkAuthAdto {

  public WifiSecurity security;
  /**
   * identity and keyText are read together with the security type.
   */
  public String identity;
  public String keyText;

  public NetworkAuthAdto() {
  }

  /**
   * Copies the three fields one by one; other must not be null. A new field must be added here
   * too.
   */
  public NetworkAuthAdto(NetworkAuthAdto other) {
    this.security = other.security;
    this.identity = other.identity;
    this.keyText = other.keyText;
  }
}
