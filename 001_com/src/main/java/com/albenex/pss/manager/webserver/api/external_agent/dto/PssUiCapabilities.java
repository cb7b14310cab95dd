/*
 * UI capabilities a device reports: storage capability string, the configuration scheme for the
 * main UI and for attached devices, and the feature flags used under the standard scheme. The
 * outer class and the nested StdSchemeCaps each define value equality and a readable toString over
 * all of their own fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

public class PssUiCapabilities {

  @Schema(description = "Storage capabilities", examples = {"s", "m"})
  public String storageCaps;
  
  @Schema(description = "Configuration scheme device is using for main user interface")
  public UiCfgScheme mainCfgScheme;
  
  @Schema(description = "Configuration scheme device is using for attached devices like X-100")
  public UiCfgScheme xx00CfgScheme;
  
  @Schema(description = "Device capabilities if using standard configuration scheme")
  public StdSchemeCaps stdSchemeCaps;
  
  /**
   * The two configuration schemes a device can report. Either field can be null when a scheme is
   * not reported.
   */
  public enum UiCfgScheme {
    std,
    fsm,
  }
  
  /**
   * Feature set that applies when a device uses the std scheme. Its equals, hashCode and toString
   * cover the same four fields.
   */
  public static class StdSchemeCaps {

    @Schema(deprecated = true, description = "Legacy flag indicating whether the device supports the silencing alarms gesture. Superseded by supportedGestures")
    public boolean supportsSilencingAlarms;
    
    @Schema(description = "Indicates whether the device can display a bitmap operator ID on its LCD")
    public boolean supportsDisplayOperatorId;
    
    @Schema(description = "List of gestures the device is capable of using")
    public List<GestureIntent> supportedGestures;

    @Schema(description = "Device LCD capabilities")
    public PssLcdCapabilities lcdOperatorId;

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      
      // instanceof rejects null and admits subclasses. Flags compare directly, while the gesture
      // list and LCD object go through ObjectUtil.areEqual, so gesture order matters.
      if (o instanceof StdSchemeCaps) {
        StdSchemeCaps that = (StdSchemeCaps) o;

        return (this.supportsSilencingAlarms == that.supportsSilencingAlarms) &&
          (this.supportsDisplayOperatorId == that.supportsDisplayOperatorId) &&
          ObjectUtil.areEqual(this.supportedGestures, that.supportedGestures) &&
          ObjectUtil.areEqual(this.lcdOperatorId, that.lcdOperatorId);
      }

      return false;
    }
    
    @Override
    public int hashCode() {
      // Objects.hash boxes the flags, and a null list or LCD object contributes 0.
      return Objects.hash(supportsSilencingAlarms, supportsDisplayOperatorId, supportedGestures, lcdOperatorId);
    }
    
    @Override
    public String toString() {
      // Each value is wrapped in single quotes. A missing LCD object prints as 'null', and the
      // gesture list is rendered by StringUtil.cList.
      return "StdSchemeCaps{" +
               "supportsSilencingAlarms='" + supportsSilencingAlarms + "'" +
               ", supportsDisplayOperatorId='" + supportsDisplayOperatorId + "'" +
               ",  supportedGestures='" + StringUtil.cList(supportedGestures) + "'" +
               ", lcdOperatorId='" + lcdOperatorId + "'" +
            "}";
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Unlike the nested class, this uses an exact class check, so subclass instances are never
    // equal to this type.
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    
    PssUiCapabilities that = (PssUiCapabilities) o;
    
    // Enum constants are singletons, so == compares the scheme fields correctly, including when
    // both are null.
    return ObjectUtil.areEqual(this.storageCaps, that.storageCaps) &&
        (this.mainCfgScheme == that.mainCfgScheme) &&
        (this.xx00CfgScheme == that.xx00CfgScheme) &&
        ObjectUtil.areEqual(this.stdSchemeCaps, that.stdSchemeCaps); 
  }

  @Override
  public int hashCode() {
    return Objects.hash(storageCaps, mainCfgScheme, xx00CfgScheme, stdSchemeCaps);
  }
  
  @Override
  public String toString() {
    // The nested caps object is appended through its own toString, or as 'null' when absent.
    return "PssUiCapabilities{" +
             "storageCaps='" + storageCaps + "'" +
             ",mainCfgScheme='" + mainCfgScheme + "'" +
             ",xx00CfgScheme='" + xx00CfgScheme + "'" +
             ",stdSchemeCaps='" + stdSchemeCaps + "'" +
          "}";
  }
}
