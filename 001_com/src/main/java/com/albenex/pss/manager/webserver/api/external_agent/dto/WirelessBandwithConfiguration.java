/*
 * Extends the base policy with separate wifi and gsm policies. The copy constructor copies only
 * the inherited streamingMaxBps, leaving wifi and gsm null.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class WirelessBandwithConfiguration extends WirelessBandwithPolicy {
   public WirelessBandwithPolicy wifi;
   public WirelessBandwithPolicy gsm;

   public WirelessBandwithConfiguration() {}

   public WirelessBandwithConfiguration(WirelessBandwithPolicy other) {
      super(other);
   }
}
