package com.albenex.pss.manager.logic.validators;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * Generic custom field validator.
 */
public interface CustomFieldValidatorValidator {

    /**
     * Get the identifier of this validator.
     * @return the identifier.
     */
    String identifier();

    /**
     * Perform validation on the given value.
     * @param value is the value to validate.
     * @param mandatory is 'true' if the custom field is mandatory, else 'false'.
     * @param ui is the accessor to use for UI translations.
     * @param handler receives the result of the validation.
     */
    void validate(Variant value, boolean mandatory, UiBundle.Accessor ui, ResultHandler<CustomFieldValidationResult> handler);

    /**
     * Perform shutdown processing on the validator.
     */
    void shutdown();

}
