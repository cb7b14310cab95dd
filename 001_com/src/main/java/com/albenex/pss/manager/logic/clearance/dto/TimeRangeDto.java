/*
 * Holds one start and end time pair under camelCase or capitalized JSON keys; either end stays
 * null when it is missing from the JSON.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TimeRangeDto {
    @SerializedName(value = "startTimeUtc", alternate = "StartTimeUtc")
    public Date startTimeUtc;
    @SerializedName(value = "endTimeUtc", alternate = "EndTimeUtc")
    public Date endTimeUtc;
}
