/*
 * Modes of a PssDevice; discovery responses move it from discovered to legacy or dev_agent.
 */
package com.albenex.pss.discovery.device;

public enum PssDeviceMode {
  discovered,
  legacy,
  dev_agent,
  agent;
}
