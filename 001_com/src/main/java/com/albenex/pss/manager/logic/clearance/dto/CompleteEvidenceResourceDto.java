/*
 * Pairs one resource id with its checksum string as an entry of an evidence checksum list, under
 * camelCase or capitalized JSON keys.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.google.gson.annotations.SerializedName;

public class CompleteEvidenceResourceDto {
    @SerializedName(value = "resourceId", alternate = "ResourceId")
    public String resourceId;
    @SerializedName(value = "checksum", alternate = "Checksum")
    public String checksum;
}
