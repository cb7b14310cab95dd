/*
 * Pairs the bootloader and application sub-images of microcontroller firmware, with value equality
 * across both and a compact display string.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

public class PssMicrocontrollerFirmwareAdto {
  
  @Schema(description = "Microcontroller bootloader firmware sub image data")
  public PssMicrocontrollerFirmwareSubimgAdto bootloader;
 
  @Schema(description = "Microcontroller application firmware sub image data")
  public PssMicrocontrollerFirmwareSubimgAdto application;
  
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    
    if (obj instanceof PssMicrocontrollerFirmwareAdto) {
      PssMicrocontrollerFirmwareAdto other = (PssMicrocontrollerFirmwareAdto) obj;
      
      // Compares both sub-images through ObjectUtil.areEqual, which in turn relies on the
      // sub-image equals.
      return ObjectUtil.areEqual(this.bootloader, other.bootloader) &&
          ObjectUtil.areEqual(this.application, other.application);
    }
    
    return false;
  }

  @Override
  public int hashCode() {
    return ObjectUtil.hashCode(bootloader, application);
  }
  
  /**
   * Builds the label from whichever sub-images exist. With both, the application comes first, for
   * example "app: 1.2 - 5, boot: 0.9". With only one, its text appears without a prefix. With
   * neither, the result is an empty string.
   */
  @Override
  public String toString() {
    String bootloaderStr = null;
    String applicationStr = null;
    
    if (bootloader != null) {
      bootloaderStr = bootloader.toString();
    }
    
    if (application != null) {
      applicationStr = application.toString();
    }
    
    if ((bootloaderStr != null) && (applicationStr != null)) {
      return "app: " + applicationStr + ", boot: " + bootloaderStr;
    } else if (applicationStr != null) {
      return applicationStr;
    } else if (bootloaderStr != null) {
      return bootloaderStr;
    } else {
      return "";
    }
  }
}
