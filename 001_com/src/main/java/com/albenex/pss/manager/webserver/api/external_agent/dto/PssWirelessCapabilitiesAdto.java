/*
 * Wireless feature flags a device reports, covering WiFi, Bluetooth, BLE, access-point and legacy
 * companion modes, GSM, eSIM and two-way audio. equals and hashCode are built from the same set of
 * fields, so equal objects hash alike.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class PssWirelessCapabilitiesAdto {
  
  /**
   * Boxed Boolean, so null can mean WiFi support was not reported at all. The other flags are
   * primitives and fall back to false when missing.
   */
  @Schema(description = "Flag indicating whether device supports basic WiFi functionality")
  public Boolean wifi;
  
  @Schema(description = "Flag indicating whether device supports basic bluetooth functionality. Includes handling of a pairing database and PAN (Personal Area Network)")
  public boolean bluetooth;
  
  @Schema(description = "Flag indicating whether device supports basic BLE (bluetooth low energy) functionality, including handling a pairing database")
  public boolean ble;
  
  @Schema(description = "Flag indicating whether device supports VB Companion connections in legacy WiFi direct mode")
  public boolean caConnModeLegacyWifiDirect;
  
  @Schema(description = "Flag indicating whether device supports acting as a WiFi access point for mobile app connections")
  public boolean wifiApMode;

  @Schema(description = "Flag indicating whether device supports GSM for LTE")
  public boolean gsm;
  
  @Schema(description = "Flag indicating whether device supports eSIM provisioning")
  public boolean eSimProvisioning;

  @Schema(description = "Flag indicating whether device supports GoLive audio")
  public boolean wss2WayAudio;
  
  @Schema(description = "Flag indicating whether device supports audio echo cancellation over GoLive audio, and thus can support a full duplex call")
  public boolean wss2WayAudioAEC;

  @Override
  public int hashCode() {
    // Objects.hash boxes the primitive flags, and a null wifi value contributes 0.
    return Objects.hash(ble, bluetooth, wifi, caConnModeLegacyWifiDirect, wifiApMode, gsm, eSimProvisioning);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PssWirelessCapabilitiesAdto other = (PssWirelessCapabilitiesAdto) obj;
    // Objects.equals is used for wifi because it may be null. The remaining flags are primitives
    // and compare with ==.
    return ble == other.ble && bluetooth == other.bluetooth &&
       Objects.equals(wifi, other.wifi) &&
       caConnModeLegacyWifiDirect == other.caConnModeLegacyWifiDirect &&
       wifiApMode == other.wifiApMode &&
       gsm == other.gsm &&
       eSimProvisioning == other.eSimProvisioning;
  }
}
