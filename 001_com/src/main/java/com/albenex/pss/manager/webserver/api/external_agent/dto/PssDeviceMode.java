/*
 * Modes a device can be in, as four lower-case constants.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public enum PssDeviceMode {
  
  discovered,
  legacy,
  dev_agent,
  agent,
  
}
