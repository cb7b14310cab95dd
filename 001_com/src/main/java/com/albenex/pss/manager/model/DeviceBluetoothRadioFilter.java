/*
 * The expression text is the filter's whole state, so two filters are equal exactly when their
 * texts are, and defaultFor builds one from the per-type default.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileDefaults;

import java.io.Serializable;
import java.util.Objects;

/**
 * Filter on Bluetooth device names, given as a regular expression.
 */
public class DeviceBluetoothRadioFilter implements Serializable {
  private static final long serialVersionUID = 7733916194380966836L;

  /**
   * Public and mutable; the protected no-arg constructor leaves it null, which equals and hashCode
   * handle through Objects.
   */
  public String name_regex;

  protected DeviceBluetoothRadioFilter() { }
  public DeviceBluetoothRadioFilter(String nameRegex) {
    this.name_regex = nameRegex;
  }

  public static DeviceBluetoothRadioFilter defaultFor(DeviceBluetoothRadioType type) {
    // The expression comes from PssxDeviceProfileDefaults for the given radio type.
    String nameRegex = PssxDeviceProfileDefaults.defaultRegexFor(type);
    return new DeviceBluetoothRadioFilter(nameRegex);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DeviceBluetoothRadioFilter that = (DeviceBluetoothRadioFilter) o;
    return Objects.equals(this.name_regex, that.name_regex);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name_regex);
  }
}
