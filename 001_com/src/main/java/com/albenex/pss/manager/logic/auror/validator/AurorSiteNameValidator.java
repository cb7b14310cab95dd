/*
 * Checks a custom field's text as a site name by calling the auror logic's validateSiteName, and
 * passes the verdict to the handler wrapped in a succeeded async result. Null or empty input is
 * accepted unless the field is mandatory, in which case it gets the null-value message.
 */
package com.albenex.pss.manager.logic.auror.validator;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationResult;
import com.albenex.pss.manager.logic.validators.CustomFieldValidatorValidator;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

public class AurorSiteNameValidator implements CustomFieldValidatorValidator {

    private final Logic logic;

    public AurorSiteNameValidator(Logic logic) {
        this.logic = logic;
    }

    @Override
    public String identifier() {
        // The identifier this validator reports; it differs from the site-id validator's
        // identifier.
        return "auror.site.name.validator";
    }

    @Override
    public void validate(Variant val, boolean isMandatory, UiBundle.Accessor ui, ResultHandler<CustomFieldValidationResult> handler) {
        // The same guard covers a null Variant, null text and "", so validateSiteName is never
        // called with empty text.
        if (val != null && val.getText() != null && !val.getText().isEmpty()) {
            String siteName = val.getText();
            CustomFieldValidationResult result = logic.aurorLogic().validateSiteName(siteName)
                    ? CustomFieldValidationResult.isValid()
                    : CustomFieldValidationResult.invalid(ui.getString(UiBundle.Key.CustomFieldValidationErrorInvalidValue));
            // Both outcomes use a succeeded result; whether the name is valid lives in the
            // CustomFieldValidationResult itself.
            handler.handle(AsyncResult.succeededResult(result));
        } else {
            handler.handle(AsyncResult.succeededResult(
                    isMandatory ? CustomFieldValidationResult.invalid(ui.getString(UiBundle.Key.CustomFieldValidationErrorNullValue))
                            : CustomFieldValidationResult.isValid()));
        }
    }

    /**
     * No resources are owned here, so shutting down has no work to do.
     */
    @Override
    public void shutdown() {

    }
}
