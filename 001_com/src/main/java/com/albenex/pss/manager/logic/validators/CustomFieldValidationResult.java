/*
 * Immutable outcome of validating one value: a validity flag plus a message, null when valid and
 * the reason when invalid.
 */
package com.albenex.pss.manager.logic.validators;

/**
 * Result of custom field validation.
 */
public record CustomFieldValidationResult(boolean valid, String message) {

    public static CustomFieldValidationResult isValid() {
        return new CustomFieldValidationResult(true, null);
    }

    public static CustomFieldValidationResult invalid(String message) {
        return new CustomFieldValidationResult(false, message);
    }

}
