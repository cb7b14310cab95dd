/*
 * Validates a custom field value against a stored regular expression and reports the outcome
 * through the handler rather than a return value. A missing or empty value is judged only by the
 * mandatory flag. Any other value passes only if the whole text matches the pattern. Every path
 * ends in a succeeded result, so callers read validity from the result record, not from success or
 * failure.
 */
package com.albenex.pss.manager.logic.validators;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.StringUtil;

/**
 * Custom field validator implementing validation via regex pattern.
 * The whole value must match the pattern; a non-matching value yields an invalid result.
 */
public class PatternMatchingCustomFieldValidator implements CustomFieldValidatorValidator {
    /**
     * The stored definition's name becomes this validator's identifier, which the registry uses as
     * its key, so a second definition with the same name is skipped at registration.
     */
    private final CustomFieldValidator validator;

    public PatternMatchingCustomFieldValidator(CustomFieldValidator validator) {
        this.validator = validator;
    }

    @Override
    public String identifier() {
        return validator.getName();
    }

    @Override
    public void validate(Variant value, boolean mandatory, UiBundle.Accessor ui, ResultHandler<CustomFieldValidationResult> handler) {
        // Preliminary checks: do we have a value?
        if (value == null) {
            // A null value is valid unless the field is mandatory: mandatory=false gives a valid
            // result, and mandatory=true gives the null-value error.
            handler.handle(AsyncResult.succeededResult(mandatory
                    ? CustomFieldValidationResult.invalid(ui.getString(UiBundle.Key.CustomFieldValidationErrorNullValue))
                    : CustomFieldValidationResult.isValid()));
            return;
        }
        final String text = value.getText();
        // Empty text is handled like a missing value, but it reports its own error key so the user
        // sees a different message.
        if (StringUtil.isEmpty(text)) {
            handler.handle(AsyncResult.succeededResult(mandatory
                    ? CustomFieldValidationResult.invalid(ui.getString(UiBundle.Key.CustomFieldValidationErrorEmptyValue))
                    : CustomFieldValidationResult.isValid()));
            return;
        }
        // Try to apply the pattern to the text.
        try {
            // String.matches needs the entire text to match, so the pattern [0-9]+ rejects "12a"
            // even though the text contains digits.
            if (text.matches(validator.getPattern())) {
                handler.handle(AsyncResult.succeededResult(CustomFieldValidationResult.isValid()));
            } else {
                handler.handle(AsyncResult.succeededResult(CustomFieldValidationResult.invalid(
                        ui.getString(UiBundle.Key.CustomFieldValidationErrorInvalidValue))));
            }
        } catch (Throwable e) {
            // Any throwable here, such as a syntax error in the stored pattern, still produces a
            // succeeded result holding an invalid outcome with the exception message, never a
            // failed result.
            handler.handle(AsyncResult.succeededResult(CustomFieldValidationResult.invalid(
                    ui.formatString(UiBundle.Key.CustomFieldValidationErrorGeneral, e.getMessage()))));
        }
    }

    @Override
    public void shutdown() {
        // We don't require any additional tear down
    }

}
