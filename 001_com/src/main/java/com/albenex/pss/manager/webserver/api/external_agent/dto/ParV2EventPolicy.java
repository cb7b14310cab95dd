/*
 * Data holder that adds a peer idle delay in milliseconds to the event policy fields it inherits
 * from ParEventPolicy.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ParV2EventPolicy extends ParEventPolicy {

  public int peer_idle_delay_ms;

}
