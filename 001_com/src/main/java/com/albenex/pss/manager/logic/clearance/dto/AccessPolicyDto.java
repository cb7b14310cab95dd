/*
 * Holds one access-policy entry for Gson: each field is read from its camelCase JSON key or the
 * capitalized alternate, and written under the camelCase name.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.google.gson.annotations.SerializedName;

public class AccessPolicyDto {
    @SerializedName(value = "principalId", alternate = "PrincipalId")
    public String principalId;
    @SerializedName(value = "username", alternate = "Username")
    public String username;
    @SerializedName(value = "kId", alternate = "KId")
    public String kId;
    @SerializedName(value = "principalType", alternate = "PrincipalType")
    public String principalType;
    /**
     * All permissions travel as one raw string, and nothing here parses it.
     */
    @SerializedName(value = "permissions", alternate = "Permissions")
    public String permissions;
}
