/*
 * Tag category source; Gson reads "ROOT_AGENCY" or its camel-case alternate "rootAgency".
 */
package com.albenex.pss.manager.logic.ccvault2.tag;

import com.google.gson.annotations.SerializedName;

public enum TagCategorySource {
  @SerializedName(value = "LOCAL", alternate = "local")
  LOCAL,
  @SerializedName(value = "ROOT_AGENCY", alternate = "rootAgency")
  ROOT_AGENCY
}
