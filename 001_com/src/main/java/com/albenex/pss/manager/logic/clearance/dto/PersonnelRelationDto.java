/*
 * Links a personnel identity to the time ranges it applies to, read from camelCase or capitalized
 * JSON keys.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.google.gson.annotations.SerializedName;

public class PersonnelRelationDto {
    @SerializedName(value = "personnel", alternate = "Personnel")
    public PersonnelDto personnel;
    @SerializedName(value = "timeRangeEntries", alternate = "TimeRangeEntries")
    public TimeRangeDto[] timeRangeEntries;
}
