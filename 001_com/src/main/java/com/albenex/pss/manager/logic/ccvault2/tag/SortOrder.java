/*
 * Sort direction, which Gson reads from "ASC"/"DESC" or from "asc"/"desc".
 */
package com.albenex.pss.manager.logic.ccvault2.tag;

import com.google.gson.annotations.SerializedName;

public enum SortOrder {
  @SerializedName(value = "ASC", alternate = "asc")
  ASC,
  @SerializedName(value = "DESC", alternate = "desc")
  DESC;
}
