/*
 * Value object pairing a hardware revision with a list of extra hardware revisions. equals and
 * hashCode compare both fields and accept nulls, so two instances with the same values are
 * interchangeable as map keys or set members.
 */
package com.albenex.pss.manager.logic.device;

import java.util.List;

public class DeviceImageHwRequirements {

  public final String hwRevision ;
  public final List<String> upgradeExtraHwRevs;

  public DeviceImageHwRequirements(String hwRevision,
      List<String> upgradeExtraHwRevs) {
    this.hwRevision = hwRevision;
    this.upgradeExtraHwRevs = upgradeExtraHwRevs;
  }

  @Override
  public String toString() {
    return "DeviceImageHwRequirements [hwRevision=" + hwRevision
        + ", upgradeExtraHwRevs=" + upgradeExtraHwRevs + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null field adds 0 before the next multiply by 31, matching equals, which treats two nulls
    // as equal.
    result = prime * result + ((hwRevision == null) ? 0 : hwRevision.hashCode());
    result = prime * result + ((upgradeExtraHwRevs == null) ? 0
        : upgradeExtraHwRevs.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires the exact same class, so an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != obj.getClass())
      return false;
    DeviceImageHwRequirements other = (DeviceImageHwRequirements) obj;
    if (hwRevision == null) {
      if (other.hwRevision != null)
        return false;
    } else if (!hwRevision.equals(other.hwRevision))
      return false;
    if (upgradeExtraHwRevs == null) {
      if (other.upgradeExtraHwRevs != null)
        return false;
    } else if (!upgradeExtraHwRevs.equals(other.upgradeExtraHwRevs))
      return false;
    return true;
  }




}
