/*
 * Gson-mapped error body carrying a code, message and diagnostic code as strings. The empty
 * constructor leaves all three null; the other sets them in that order.
 */
package com.albenex.pss.manager.logic.calipsa.dto;

import com.google.gson.annotations.SerializedName;

public class CalipsaExceptionDto {

    @SerializedName("code")
    public String code;

    @SerializedName("message")
    public String message;

    @SerializedName("diagnosticCode")
    public String diagnosticCode;

    public CalipsaExceptionDto() {
        // NOOP
    }

    public CalipsaExceptionDto(String code, String message, String diagnosticCode) {
        this.code = code;
        this.message = message;
        this.diagnosticCode = diagnosticCode;
    }
}
