package com.albenex.pss.manager.logic.device.firmware;

import com.albenex.pss.manager.clientserver.DeviceUpgradeAllowedStatus;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.model.AuditDeviceType;

import java.util.Set;

public class VB400UpgradeChecker extends FirmwareUpgradeChecker
{
   /**
    * The safe version is matched by exact string equality, so formatting must match the target
    * string.
    */
   private static final String VB400_VM_21848_FIRMWARE_END = "V14.4.0"; // devices on firmware older than this are restricted in which version they may move to
   private static final String VB400_VM_21848_FIRMWARE_SAFE_VERSION = "V14.6.7"; // always allowed as a target
   private static final String VB400_VM_21855_FIRMWARE_FIXED_VERSION = "V15.0.8"; // targets newer than this are always allowed

   public VB400UpgradeChecker(AuditDeviceType deviceType, String deviceFirmware, String targetFirmware, Set<String> firmwareCaps, Set<String> firmwareRequiredCaps, Set<String> imageCapabilities,
         Set<String> imageDeviceRequiredCapabilities)
   {
      super(deviceType, deviceFirmware, targetFirmware, firmwareCaps, firmwareRequiredCaps, imageCapabilities, imageDeviceRequiredCapabilities);
   }

   /**
    * The VB400 version rule runs before the generic capability checks, so an incompatible version
    * reports VB400_INCOMPATIBLE even if capabilities would also fail.
    */
   @Override
   public DeviceUpgradeAllowedStatus check()
   {
      // A device on firmware older than the end version may only move to the safe version
      // or to firmware newer than the fixed version.
      boolean vb400FirmwareCompatible = DeviceImageLogic.isNewerFirmwareVersion(targetFirmware, VB400_VM_21855_FIRMWARE_FIXED_VERSION) ||
            !DeviceImageLogic.isNewerFirmwareVersion(VB400_VM_21848_FIRMWARE_END, deviceFirmware) || 
            VB400_VM_21848_FIRMWARE_SAFE_VERSION.equals(targetFirmware);
      // Passes if the target is newer than the fixed version, the device is not older than the end
      // version, or the target is exactly the safe version. For example, a device on V14.3 may go
      // to V14.6.7 or V15.0.9, but not to V15.0.8.
      if(!vb400FirmwareCompatible)
      {
         LOG.error("VB400 image is incompatible with device firmware. Device firmware: {%s}, target firmware: {%s}", deviceFirmware, targetFirmware);
         return DeviceUpgradeAllowedStatus.VB400_INCOMPATIBLE;
      }
      return super.check();
   }

}
