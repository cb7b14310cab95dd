/*
 * Actions an external agent can list in its agentCapabilities array.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum ExternalAgentCapability {
  upload_file,
  delete_file,
  upload_idle,
  assign,
  rfid,
  firmware_upgrade,
  restart,
  upload_logs,
  rate_limit,
  configure_dc,
  upload_absolute_url
}
