/*
 * Holds a nullable streamingMaxBps. The copy constructor reads it from another policy, which must
 * not be null.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class WirelessBandwithPolicy {
   public Integer streamingMaxBps;

   public WirelessBandwithPolicy() {}
   public WirelessBandwithPolicy(WirelessBandwithPolicy other) {
      streamingMaxBps = other.streamingMaxBps;
   }
}
