/*
 * Network credentials: Wi-Fi security type, identity and key text.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.ssh.json.WifiSecurity;

public class NetworkAuthAdto {

  public WifiSecurity security;
  public String identity;
  public String keyText;

}
