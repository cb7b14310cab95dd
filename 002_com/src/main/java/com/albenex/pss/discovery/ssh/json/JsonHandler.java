package com.albenex.pss.discovery.ssh.json;

/**
 * Callback base with one empty overload per incoming message type; subclasses override only the
 * messages they handle, and all others are ignored.
 */
public class JsonHandler
{ public void handleMessage(DeviceCapability receivedCaps[]) { }
  public void handleMessage(DeviceCapabilityConfiguration capsConfiguration[]) { }
  public void handleMessage(BatteryStatus batteryStatus) { }
  public void handleMessage(ReassignStatus reassignStatus) { }
  public void handleMessage(ReassignConfigurationResponse reassignConfigurationResponse) { }
  public void handleMessage(ClockSync clockSync) { }
  public void handleMessage(ClockSyncStatus clockSyncStatus) { }
}
