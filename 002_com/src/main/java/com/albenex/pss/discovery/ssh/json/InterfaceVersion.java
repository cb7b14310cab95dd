package com.albenex.pss.discovery.ssh.json;

import com.albenex.pss.discovery.util.CollectionUtil;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Describes which protocol features a device interface offers, as an array of feature name
 * strings, and answers one boolean query per feature by testing membership in that array. empty()
 * builds an instance with no features, while the protected constructor leaves the array null, so
 * the queries need it set first. isRecoveryMode reports whether the device offers nothing beyond
 * upgrade and heartbeat.
 */
public class InterfaceVersion implements Serializable
{ private static final long serialVersionUID = 318738987041940126L;
  
  private String features[];
  
  protected InterfaceVersion()
  { }
  
  public static InterfaceVersion empty()
  { InterfaceVersion empty = new InterfaceVersion();
    empty.features = new String[0];
    return empty;
  }
  
  @Override
  public String toString()
  { return String.format("%s features=%s", getClass().getSimpleName(), Arrays.toString(features)); }

  public boolean isBluetoothSupported()
  { 
	 // Matching is exact and case-sensitive, so a feature must be spelled as in its query, such as
	 // touchAssign or board_options.
	 return Arrays.asList(features).contains("bluetooth");
	 
	  
  }

  public boolean isWifiSupported()
  { return Arrays.asList(features).contains("wifi"); }

  public boolean isIpSupported()
  { 
	  return
       Arrays.asList(features).contains("ip"); 
 }

  public boolean isPingSupported()
  { return Arrays.asList(features).contains("ping"); }
  
  public boolean isUpgradeSupported()
  { return Arrays.asList(features).contains("upgrade"); }
  
  public boolean isCapsConfigurationSupported()
  { return Arrays.asList(features).contains("caps_configuration"); }
  
  public boolean isTouchAssignSupported()
  { return Arrays.asList(features).contains("touchAssign"); }
  
  public boolean isBatteryStatusSupported()
  { return Arrays.asList(features).contains("batteryStatus"); }
  
  public boolean isRtspSupported()
  { return Arrays.asList(features).contains("rtsp"); }
  
  public boolean isBoardOptionsSupported()
  { return Arrays.asList(features).contains("board_options"); }
  
  public boolean isReAssignSupported()
  { return Arrays.asList(features).contains("reAssign"); }
  
  public boolean isHeartbeatSupported()
  { return Arrays.asList(features).contains("heartbeat"); }
  
  public boolean isDiscoveryConfigSupported()
  { return Arrays.asList(features).contains("discovery_config"); }
  
  public boolean isClockSyncSupported()
  { return Arrays.asList(features).contains("clock_sync"); }
  
  /**
   * Removes upgrade and heartbeat and tests whether anything is left. An empty list, as from
   * empty(), counts as recovery mode, as does [upgrade, heartbeat]; [upgrade, wifi] does not.
   */
  public boolean isRecoveryMode()
  { return CollectionUtil.subtract(Arrays.asList(features),
                                   Arrays.asList(new String[] {"upgrade", "heartbeat"}))
               .isEmpty();
  }
}
