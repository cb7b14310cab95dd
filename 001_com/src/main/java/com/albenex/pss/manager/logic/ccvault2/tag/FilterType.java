/*
 * Filter kinds for a metadata property; SerializedName lets Gson accept both the upper-case name
 * and a lower-case alternate such as "daterange".
 */
package com.albenex.pss.manager.logic.ccvault2.tag;

import com.google.gson.annotations.SerializedName;

public enum FilterType {
  @SerializedName(value = "MULTIPLE_CHOICE", alternate = "multiplechoice")
  MULTIPLE_CHOICE,
  @SerializedName(value = "DATETIME_RANGE", alternate = "datetimerange")
  DATETIME_RANGE,
  @SerializedName(value = "DATE_RANGE", alternate = "daterange")
  DATE_RANGE
}
