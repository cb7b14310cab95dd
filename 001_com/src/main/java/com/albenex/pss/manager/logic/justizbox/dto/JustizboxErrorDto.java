package com.albenex.pss.manager.logic.justizbox.dto;

/**
 * Error body of a failed call: a code and a readable message.
 */
public class JustizboxErrorDto {
    public String errorCode;
    public String errorMessage;

    /**
     * No-argument constructor, so the fields can be filled from a decoded body.
     */
    public JustizboxErrorDto() {
    }

    public JustizboxErrorDto(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Example: code "E1" with message "not found" gives "E1 : not found".
        return errorCode + " : " + errorMessage;
    }
}
