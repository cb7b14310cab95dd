/*
 * One microcontroller firmware sub-image, given as a version string and boxed capability flags,
 * with value equality and a display string.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

public class PssMicrocontrollerFirmwareSubimgAdto {

  @Schema(description = "Microcontroller firmware sub image version")
  public String version;
  
  @Schema(description = "Microcontroller firmware sub image capabilities")
  public Integer capabilities;
  
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    
    if (obj instanceof PssMicrocontrollerFirmwareSubimgAdto) {
      PssMicrocontrollerFirmwareSubimgAdto other = (PssMicrocontrollerFirmwareSubimgAdto) obj;
      
      return ObjectUtil.areEqual(this.version, other.version) && ObjectUtil.areEqual(this.capabilities, other.capabilities);
    }
    
    return false;
  }

  @Override
  public int hashCode() {
    return ObjectUtil.hashCode(version, capabilities);
  }

  /**
   * With version "1.2" and capabilities 5 this gives "1.2 - 5". A version alone prints as is. If
   * the version is null, the result is an empty string even when capabilities is set.
   */
  @Override
  public String toString() {
    if ((version != null) && (capabilities != null)) {
      return version + " - " + capabilities;
    } else if (version != null) {
      return version;
    } else {
      return "";
    }
  }
}
