/*
 * Firmware description a device reports: version strings, microcontroller and Android firmware
 * data, and capability objects for UI, wireless, AV, config and BLE, plus the extra hardware and
 * software capabilities an upgrade must provide. The class has no equals override, so instances
 * compare by identity, while several of its member types define value equality of their own.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Set;

public class PssFirmwareAdto {

  @Schema(description = "Device firmware version", example = "V25.4.0.1")
  public String svnUrlTail;

  @Schema(description = "UUID identifying the firmware the device is running")
  public String imgUuid;
  
  /**
   * The two legacy microcontroller fields sit alongside the structured microcontroller object
   * below and are flagged deprecated in the schema only. Deserialization still fills them.
   */
  @Schema(deprecated = true, description = "Legacy device microcontroller firmware version")
  public String microcontrollerSoftwareVersion;
  
  @Schema(deprecated = true, description = "Legacy device microcontroller capabilities")
  public Integer microcontrollerCapabilities;
  
  @Schema(description = "Device microcontroller firmware data")
  public PssMicrocontrollerFirmwareAdto microcontroller;
  
  @Schema(description = "Device Android firmware data")
  public PssAndroidFirmwareAdto android;
  
  @Schema(description = "Device legacy FSM UI support")
  public List<DeviceUiSchemaVersionAdto> uiFsmSchemaSupport;

  @Schema(description = "Device UI capabilities")
  public PssUiCapabilities uiCaps;

  /**
   * May be null for devices that report no WiFi support, so readers must null-check before calling
   * into it.
   */
  @Schema(description = "Device wireless capabilities. Not expected if the device does not support WiFi at all")
  public PssWirelessCapabilitiesAdto wirelessCaps;
  
  @Schema(description = "Device audio/video capabilities")
  public PssAvCapabilitiesAdto avCaps;
  
  @Schema(description = "Device configuration capabilities")
  public PssCfgCapabilitiesAdto cfgCaps;
  
  @Schema(description = "Additional hardware revisions this device requires in firmware for upgrade", examples = {"bat_pc0", "bat_vb0", "ev_2"})
  public List<String> upgradeExtraHwRevs;
  
  @Schema(description = "Device GPS ID", examples = {"AXN_2.32_3337_15010801,0000",
                                                     "AG3331_AXN5.1.9_MODULE_STD_F5_P3,000B,Quectel-LC86L,1.0",
                                                     "AXN_2.10_3337_12080901,0000",
                                                     "MT3333_AXN5.1.9_MODULE_STD_F9_P1,000B,Quectel-LC86LIC,1.0"})
  public String gps;
  
  @Schema(description = "Device bluetooth low energy (BLE) capabilities")
  public PssBleCapabilitiesAdto bleCaps;

  /**
   * Both capability collections are Sets, so duplicate entries collapse and no order is kept.
   */
  @Schema(description = "Device firmware capabilities", examples = "V500-4469")
  public Set<String> upgradeSwCaps;
  
  @Schema(description = "Capabilities this device requires in firmware for upgrade", examples = "A15")
  public Set<String> upgradeRequiredSwCaps;

}
