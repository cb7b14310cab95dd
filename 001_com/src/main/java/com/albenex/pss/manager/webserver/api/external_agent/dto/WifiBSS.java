/*
 * Serializable record of one Wi-Fi BSS observed on a local interface, with its mode, security,
 * frequency and signal. Identity rests on three fields: interface MAC, SSID and BSSID. equals,
 * hashCode and toString are built on those three. The event tag is the only field with a setter,
 * so it can be changed after construction.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.WifiMode;
import com.albenex.pss.manager.json.WifiSSID;
import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.util.DataEvent;

import java.io.Serializable;

public class WifiBSS implements Serializable {
   private static final long serialVersionUID = 2623842183982708132L;

   private String interfaceMac;
   private WifiSSID ssid;
   private String bssid;
   private DataEvent event;
   private WifiMode mode;
   private WifiSecurity security;
   private int frequency;
   private int signal_mbm;

   /**
    * Offers no public way to build an instance, and no field except event has a setter.
    */
   protected WifiBSS() {}

   @Override
   public int hashCode() {
      // Adds the hashes of the three identity fields, so it agrees with equals. It requires all
      // three fields to be non-null.
      return interfaceMac.hashCode() + ssid.hashCode() + bssid.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      // Leaves out event, mode, security, frequency and signal. The same BSS seen again with a new
      // signal reading therefore compares equal.
      return obj == this ||
             (obj instanceof WifiBSS &&
               ((WifiBSS)obj).interfaceMac.equals(interfaceMac) &&
               ((WifiBSS)obj).ssid.equals(ssid) &&
               ((WifiBSS)obj).bssid.equals(bssid));
   }

   @Override
   public String toString() {
      // Starts with the event, then the three identity fields separated by slashes.
      return event + " " + interfaceMac + "/" + ssid + "/" + bssid;
   }

   public String getInterfaceMac() { return interfaceMac; }
   public WifiSSID getSsid() { return ssid; }
   public String getBssid() { return bssid; }
   public DataEvent getEvent() { return event; }
   public void setEvent(DataEvent event) { this.event = event; }
   public WifiMode getMode() { return mode; }
   public WifiSecurity getSecurity() { return security; }
   public int getFrequency() { return frequency; }
   public int getSignal_mbm() { return signal_mbm; }
}
