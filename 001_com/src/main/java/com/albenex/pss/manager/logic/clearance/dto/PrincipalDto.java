/*
 * Identifies an acting principal by id, username, kId and type; its fields and JSON keys match
 * AccessPolicyDto, except that it has no permissions.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.google.gson.annotations.SerializedName;

public class PrincipalDto {
    @SerializedName(value = "principalId", alternate = "PrincipalId")
    public String principalId;
    @SerializedName(value = "username", alternate = "Username")
    public String username;
    @SerializedName(value = "kId", alternate = "KId")
    public String kId;
    @SerializedName(value = "principalType", alternate = "PrincipalType")
    public String principalType;
}
