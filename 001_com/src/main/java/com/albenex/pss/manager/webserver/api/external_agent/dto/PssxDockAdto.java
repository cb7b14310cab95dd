/*
 * Dock setting: the delay in milliseconds before recording after USB disconnects.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class PssxDockAdto {
  public int rec_after_usb_disconnect_delay_ms;
}
