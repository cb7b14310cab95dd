package com.albenex.pss.discovery.external_agent.dto;

public enum ExternalAgentDeviceStatus {
  CONNECTED,
  ERROR,
  /** The device was previously accessible but is not currently. */
  DISCONNECTED
}
