/*
 * Permission policy entity kinds; Gson reads and writes case_ under the JSON name case, a Java
 * keyword.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import com.google.gson.annotations.SerializedName;

public enum PermissionPolicyEntityType {
    @SerializedName("case") case_,
    booking,
    unknown
}
