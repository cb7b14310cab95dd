/*
 * Identifies one person by an id and a string naming the kind of that id.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.google.gson.annotations.SerializedName;

public class PersonnelDto {
    @SerializedName(value = "id", alternate = "Id")
    public String id;
    @SerializedName(value = "idType", alternate = "IdType")
    public String idType;
}
