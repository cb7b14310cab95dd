/*
 * Lists Bluetooth radio types, each with a lowercase config string. Gson writes the uppercase name
 * and also accepts the lowercase form when reading.
 */
package com.albenex.pss.manager.model;

import com.google.gson.annotations.SerializedName;

public enum DeviceBluetoothRadioType {
  @SerializedName(value = "NONE", alternate = "none")
  NONE("none"),
  @SerializedName(value = "TETRA", alternate = "tetra")
  TETRA("tetra"),
  @SerializedName(value = "MOTOTRBO", alternate = "mototrbo")
  MOTOTRBO("mototrbo"),
  @SerializedName(value = "APX", alternate = "apx")
  APX("apx");

  private final String configString;

  DeviceBluetoothRadioType(String configString) {
    this.configString = configString;
  }

  public String toConfigString() {
    return configString;
  }
}
