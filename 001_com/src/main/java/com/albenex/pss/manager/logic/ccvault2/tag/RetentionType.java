/*
 * Retention kinds for a metadata value; each constant is read from its upper-case name or from its
 * lower-case alternate.
 */
package com.albenex.pss.manager.logic.ccvault2.tag;

import com.google.gson.annotations.SerializedName;

public enum RetentionType {
  @SerializedName(value = "GLOBAL", alternate = "global")
  GLOBAL,
  @SerializedName(value = "PERMANENT", alternate = "permanent")
  PERMANENT,
  @SerializedName(value = "CUSTOM", alternate = "custom")
  CUSTOM
}
