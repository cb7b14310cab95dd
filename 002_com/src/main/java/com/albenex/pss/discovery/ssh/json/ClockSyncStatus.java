package com.albenex.pss.discovery.ssh.json;

/**
 * Read-only holder for a device's reported clock-sync state, which stays null unless set from
 * outside.
 */
public class ClockSyncStatus 
{ private ClockSyncClientState state;
  
  protected ClockSyncStatus() { }
  
  public ClockSyncClientState getState()
  { return state; }
}
