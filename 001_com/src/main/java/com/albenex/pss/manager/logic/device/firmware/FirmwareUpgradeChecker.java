package com.albenex.pss.manager.logic.device.firmware;

import com.albenex.pss.manager.clientserver.DeviceUpgradeAllowedStatus;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.util.Log;

import java.util.Set;

/**
 * Checks if the upgrade file is compatible with the given device.
 */
public class FirmwareUpgradeChecker
{
   protected static final Log LOG = Log.makeLog();
   
   protected final AuditDeviceType deviceType;
   protected final String deviceFirmware;
   protected final String targetFirmware;
   protected final Set<String> firmwareCaps;
   protected final Set<String> firmwareRequiredCaps;
   protected final Set<String> imageCapabilities;
   protected final Set<String> imageDeviceRequiredCapabilities;

   /**
    * Sets are stored as given, not copied; null sets are allowed and treated as "no requirement"
    * or "no capabilities" by the checks.
    */
   public FirmwareUpgradeChecker(AuditDeviceType deviceType, String deviceFirmware, String targetFirmware,
         Set<String> firmwareCaps, Set<String> firmwareRequiredCaps, Set<String> imageCapabilities,
         Set<String> imageDeviceRequiredCapabilities)
   {
      this.deviceType = deviceType;
      this.deviceFirmware = deviceFirmware;
      this.targetFirmware = targetFirmware;
      this.firmwareCaps = firmwareCaps;
      this.firmwareRequiredCaps = firmwareRequiredCaps;
      this.imageCapabilities = imageCapabilities;
      this.imageDeviceRequiredCapabilities = imageDeviceRequiredCapabilities;
   }

   /**
    * Upgrades check the image's required capabilities against the device's current firmware; equal
    * or older targets check the current firmware's required capabilities against the image. An
    * equal version counts as a downgrade.
    */
   public DeviceUpgradeAllowedStatus check()
   {
      // Argument order matters: true only when the target is strictly newer than what the device
      // runs.
      if(DeviceImageLogic.isNewerFirmwareVersion(targetFirmware, deviceFirmware))
      {
         // A null or empty required set always passes; a null device capability set fails any
         // non-empty requirement.
         if(!isUpgradeCompatible(firmwareCaps, imageDeviceRequiredCapabilities))
         {
            LOG.error("Image is incompatible with device. Image requires: {%s}, device has: {%s}", imageDeviceRequiredCapabilities, firmwareCaps);
            return DeviceUpgradeAllowedStatus.UPGRADE_INCOMPATIBLE;
         }
      }
      else
      {
         // Mirrors the upgrade test with the roles swapped, so a null or empty required set always
         // passes.
         if(!isDowngradeCompatible(firmwareRequiredCaps, imageCapabilities))
         {
            LOG.error("Image is incompatible with device. Device requires: {%s}, image has: {%s}", firmwareRequiredCaps, imageCapabilities);
            return DeviceUpgradeAllowedStatus.DOWNGRADE_INCOMPATIBLE;
         }
      }
      // Reached both when the version test picks a branch and its capability test passes.
      return DeviceUpgradeAllowedStatus.ALLOWED;
   }
   
   /**
    * @return true if the image requires no device capabilities, or the device has all the capabilities the image requires.<br/>
    * @return false if the device lacks any capability the image requires.
    */
   private boolean isUpgradeCompatible(Set<String> firmwareCaps, Set<String> imageDeviceRequiredCapabilities)
   {
      // check the image is compatible with the device currently.
      return (imageDeviceRequiredCapabilities == null || imageDeviceRequiredCapabilities.isEmpty() ||
            (firmwareCaps == null ? false : firmwareCaps.containsAll(imageDeviceRequiredCapabilities)));
   }

   /**
    * @return true if the device's firmware requires no capabilities, or the image has all the capabilities the device's firmware requires.<br/>
    * @return false if the image lacks any capability the device's firmware requires.
    */
   private boolean isDowngradeCompatible(Set<String> firmwareRequiredCaps, Set<String> imageCapabilities)
   {
      // check the image will be compatible with the device if downgraded
      return firmwareRequiredCaps == null || firmwareRequiredCaps.isEmpty() ||
            (imageCapabilities == null ? false : imageCapabilities.containsAll(firmwareRequiredCaps));
   }
}
