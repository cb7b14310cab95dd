/*
 * Where a device is: whether docked, and at which dock controller.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class ExternalAgentDeviceLocationAdto {

  public Boolean docked;
  public DockControllerLocationAdto dockController;
}
