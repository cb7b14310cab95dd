/*
 * Carries an error reply that Gson reads from camelCase or capitalized keys; the two-argument
 * constructor fills only code and message, leaving errorCode, type and data null.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.google.gson.annotations.SerializedName;

public class ClearanceExceptionDto {

    @SerializedName(value = "code", alternate = "Code")
    public String code;
    @SerializedName(value = "errorCode", alternate = "ErrorCode")
    public String errorCode;
    @SerializedName(value = "message", alternate = "Message")
    public String message;
    @SerializedName(value = "type", alternate = "Type")
    public String type;
    /**
     * Because the type is Object, Gson fills it with generic maps, lists or primitives.
     */
    @SerializedName(value = "data", alternate = "Data")
    public Object data;

    public ClearanceExceptionDto() {
    }

    public ClearanceExceptionDto(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
