/*
 * Status of one device as seen by an external agent, covering identity, hardware and firmware,
 * discovery result, assignment metadata, connection status, dock location, battery and
 * capabilities.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.ssh.json.DeviceCapability;

import java.util.ArrayList;
import java.util.List;

public class ExternalAgentDeviceAdto {

  public String did;
  public Device.DeviceType type;
  public PssHardwareAdto hardware;
  public PssFirmwareAdto firmware;
  public DiscoveryAdto discovery;
  public String shortId;
  public ExternalAgentDeviceMetadataAdto metadata;
  public ExternalAgentDeviceStatus status;
  /** TOUCH-ONLY: true if 'partial' (touch assign not complete), false if 'completed',
   * or null for vanilla PSS
   */
  public Boolean touchAssigning;
  /**
   * Both file lists start empty rather than null, so entries can be added straight away without a
   * null check.
   */
  public List<ExternalAgentFileAdto> discoveredFiles = new ArrayList<ExternalAgentFileAdto>();
  public List<String> deletedFiles = new ArrayList<String>();
  public ExternalAgentDeviceLocationAdto location;
  public BatteryStatus batteryStatus;
  public DeviceCapability[] deviceCapabilities;

}
