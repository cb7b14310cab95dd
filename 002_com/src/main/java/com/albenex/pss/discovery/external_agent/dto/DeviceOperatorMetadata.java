/*
 * Operator description for a device, exposed read-only through getters, since the fields are
 * private and have no setters.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class DeviceOperatorMetadata {

  private String name;
  private String displayName;
  private boolean builtIn;

  protected DeviceOperatorMetadata() { }

  /**
   * Sets only the name, so displayName stays null and builtIn false for objects built this way.
   */
  public DeviceOperatorMetadata(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean isBuiltIn() {
    return builtIn;
  }

  public String getDisplayName() {
    return displayName;
  }

}
