/*
 * Describes a device's Wi-Fi situation: the network it is connected to, with SSID, BSSID, time and
 * config, plus the results of its last scan. areSameLocation compares only the connected SSID,
 * while equals and hashCode use a wider set of four fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.ConnectedNetworkConfig;
import com.albenex.pss.manager.json.WifiSSID;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.ObjectUtil;

import org.bouncycastle.util.Arrays;

public class WifiLocationAdto {
   /**
    * Returns true if the locations are the "same" location, i.e. both are null
    * or they are both non-null and they have the same connectedSsid
    */
   public static boolean areSameLocation(WifiLocationAdto a, WifiLocationAdto b) {
      return (a == null && b == null) ||
            (a != null && b != null && ObjectUtil.areEqual(a.connectedSsid, b.connectedSsid));
   }


   public WifiSSID connectedSsid;

   public String connectedBssid;

   public Long connectedTime;

   public ConnectedNetworkConfig connectedNetworkCfg;

   /**
    * Scan results carry the JsonRedact marker, unlike the other fields.
    */
   @JsonRedact
   public WifiBSS[] scannedBss;

   public Long scanCompletionTime;

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof WifiLocationAdto)) {
         return false;
      }
      WifiLocationAdto other = (WifiLocationAdto)obj;

      // Leaves out connectedBssid and connectedNetworkCfg. scannedBss is compared by content
      // rather than by reference, so each element's WifiBSS equality applies.
      return ObjectUtil.areEqual(connectedSsid, other.connectedSsid) &&
            ObjectUtil.areEqual(connectedTime, other.connectedTime) &&
            Arrays.areEqual(scannedBss, other.scannedBss) &&
            ObjectUtil.areEqual(scanCompletionTime, other.scanCompletionTime);
   }

   @Override
   public int hashCode() {
      // Hashes the same four fields that equals compares, so equal objects hash alike.
      return ObjectUtil.hashCode(
            connectedSsid, connectedTime, scannedBss, scanCompletionTime);
   }
}
