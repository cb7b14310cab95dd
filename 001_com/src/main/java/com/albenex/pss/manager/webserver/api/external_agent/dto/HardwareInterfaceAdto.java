package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Objects;

/**
 * A network interface of a device: its type (compared with HardwareInterfaceTypes names, any
 * case) and MAC address.
 */
public class HardwareInterfaceAdto {

  public enum HardwareInterfaceTypes {
    WIFI
  }

  public String type;
  public String mac;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // getClass, not instanceof, so a subclass instance never equals this class.
    if (o == null || getClass() != o.getClass()) return false;
    HardwareInterfaceAdto that = (HardwareInterfaceAdto) o;
    // type is compared exactly here, so "wifi" and "WIFI" entries are unequal.
    return Objects.equals(type, that.type) && Objects.equals(mac, that.mac);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, mac);
  }
}
