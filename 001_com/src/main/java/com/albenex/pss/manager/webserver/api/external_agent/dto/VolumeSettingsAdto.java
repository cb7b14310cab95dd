/*
 * Holds one flag for resetting volume to default; the no-argument constructor leaves it false.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class VolumeSettingsAdto {
   public boolean volumeResetToDefault;

   public VolumeSettingsAdto(boolean volumeResetToDefault) {
      this.volumeResetToDefault = volumeResetToDefault;
   }

   public VolumeSettingsAdto() {}
}
