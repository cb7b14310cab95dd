/*
 * Works out file download modes for charging and battery from a Wi-Fi profile and device flags. It
 * also lists, for PSS4 devices, the SSIDs of networks where upload is enabled. getDownloadPolicy
 * is the only factory. isWifiDownloadEnabled decides the middle case, and isEmpty reports whether
 * both modes are NONE.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.config.WifiNetworkCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.json.WifiSSID;
import com.albenex.pss.manager.model.FileDownloadMode;
import com.albenex.pss.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiDownloadPolicyMetadata {
   public FileDownloadMode charging;
   public FileDownloadMode battery;
   public List<WifiSSID> pss4PerNetworkDownloadAllowedWifiSsids;

   public static WifiDownloadPolicyMetadata getDownloadPolicy(
         WifiProfileCdto wifiProfile, boolean applyDownloadOverWifiToAllNetworks,
         boolean streamingOnly, boolean canBookmark, boolean hasLte, boolean isPss4) {
      WifiDownloadPolicyMetadata metadata = new WifiDownloadPolicyMetadata();
      // Streaming-only sets just the battery mode. Charging stays null, so isEmpty returns false
      // for this result.
      if (streamingOnly) {
         metadata.battery = FileDownloadMode.DELETE_FOOTAGE;
      } else if (wifiProfile != null && applyDownloadOverWifiToAllNetworks
            && isWifiDownloadEnabled(wifiProfile, hasLte, isPss4)) {
         // Reached only when a profile exists, the all-networks option is on and
         // isWifiDownloadEnabled agrees. The battery mode is BOOKMARKED when bookmarking is
         // possible and ALL_FOOTAGE otherwise.
         metadata.charging = FileDownloadMode.ALL;
         metadata.battery = canBookmark ? FileDownloadMode.BOOKMARKED : FileDownloadMode.ALL_FOOTAGE;
      } else {
         // Every other case, including a null profile, sets both modes to NONE, which makes
         // isEmpty true.
         metadata.charging = FileDownloadMode.NONE;
         metadata.battery = FileDownloadMode.NONE;
      }
      // Runs whichever branch was taken above, even for streaming-only. The list is created
      // lazily, so it stays null rather than empty when no network has pss4UploadEnabled set.
      if (isPss4 && wifiProfile != null) {
         for (WifiNetworkCdto network : wifiProfile.networks) {
            if (network.behaviour.pss4UploadEnabled) {
               if (metadata.pss4PerNetworkDownloadAllowedWifiSsids == null) {
                  metadata.pss4PerNetworkDownloadAllowedWifiSsids = new ArrayList<>();
               }
               metadata.pss4PerNetworkDownloadAllowedWifiSsids.add(new WifiSSID(network.ssid));
            }
         }
      }
      return metadata;
   }

   private static boolean isWifiDownloadEnabled(WifiProfileCdto wifiProfile,
         boolean hasLte, boolean isPss4) {
      // LTE devices with LTE and Wi-Fi download both enabled in the profile skip the per-network
      // check.
      if (hasLte && wifiProfile.lteEnabled && wifiProfile.enableWifiDownload) {
         return true;
      }
      if (isPss4) {
         // The check gets two functions: one reads the flag from each network's behaviour, the
         // other from a behaviour object. PSS4 devices use pss4UploadEnabled and other devices use
         // uploadEnabled.
         return NetworkUtils.checkPerNetworkOption(wifiProfile, n -> n.behaviour.pss4UploadEnabled,
               b -> b.pss4UploadEnabled);
      } else {
         return NetworkUtils.checkPerNetworkOption(wifiProfile, n -> n.behaviour.uploadEnabled,
               b -> b.uploadEnabled);
      }
   }

   /**
    * True only when both modes are NONE. The per-network SSID list is not considered.
    */
   public boolean isEmpty() {
      return charging == FileDownloadMode.NONE && battery == FileDownloadMode.NONE;
   }
}
