/*
 * Bundles the choices made when assigning a device: the operator, the device profile and profile
 * data that depends on the device kind. forVehicle and forBwc both start from forAny and then fill
 * only their own extra fields. The fields of the other kind stay null: forBwc leaves defaultOwner
 * and vehicleNetworkProfile unset, and forVehicle leaves wifiProfile unset.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class DeviceAssignmentInfo {
  public PssUserOrGroup assignedOperator, defaultOwner;
  public DeviceProfile deviceProfile;
  public VehicleNetworkProfile vehicleNetworkProfile;
  public WifiProfile wifiProfile;

  public static DeviceAssignmentInfo forVehicle(PssUserOrGroup assignedOperator,
                                                PssUserOrGroup defaultOwner,
                                                DeviceProfile deviceProfile,
                                                VehicleNetworkProfile vehicleNetworkProfile) {
    final DeviceAssignmentInfo assignmentInfo = forAny(assignedOperator, deviceProfile);
    assignmentInfo.defaultOwner = defaultOwner;
    assignmentInfo.vehicleNetworkProfile = vehicleNetworkProfile;
    return assignmentInfo;
  }

  public static DeviceAssignmentInfo forBwc(PssUserOrGroup assignedOperator,
                                            DeviceProfile deviceProfile,
                                            WifiProfile wifiProfile) {
    final DeviceAssignmentInfo assignmentInfo = forAny(assignedOperator, deviceProfile);
    assignmentInfo.wifiProfile = wifiProfile;
    return assignmentInfo;
  }

  /**
   * Shared setup for both factories; nothing here checks for null arguments.
   */
  private static DeviceAssignmentInfo forAny(PssUserOrGroup assignedOperator, DeviceProfile deviceProfile) {
    final DeviceAssignmentInfo assignmentInfo = new DeviceAssignmentInfo();
    assignmentInfo.assignedOperator = assignedOperator;
    assignmentInfo.deviceProfile = deviceProfile;
    return assignmentInfo;
  }
}
