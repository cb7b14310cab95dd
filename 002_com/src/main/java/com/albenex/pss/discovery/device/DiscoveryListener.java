/*
 * Callback that PssDevice runs, outside its lock, after storing a changed discovery response.
 */
package com.albenex.pss.discovery.device;

public interface DiscoveryListener {
  public void discoveryResponseUpdated(PssDevice device);
}
