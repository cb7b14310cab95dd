/*
 * Checks a custom field's text as a site id by calling the auror logic's validateSiteId through
 * the Logic passed in. The outcome goes to the handler as a succeeded async result. Missing or
 * empty text fails only when the field is mandatory.
 */
package com.albenex.pss.manager.logic.auror.validator;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationResult;
import com.albenex.pss.manager.logic.validators.CustomFieldValidatorValidator;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

public class AurorSiteIdValidator implements CustomFieldValidatorValidator {

    private final Logic logic;

    public AurorSiteIdValidator(Logic logic) {
        this.logic = logic;
    }

    @Override
    public String identifier() {
        // Returned as this validator's identifier; the site-name validator returns a different
        // one.
        return "auror.site.id.validator";
    }

    @Override
    public void validate(Variant val, boolean isMandatory, UiBundle.Accessor ui, ResultHandler<CustomFieldValidationResult> handler) {
        // A null Variant, null text and an empty string all take the else branch, so the auror
        // check only ever receives non-empty text.
        if (val != null && val.getText() != null && !val.getText().isEmpty()) {
            String siteId = val.getText();
            CustomFieldValidationResult result = logic.aurorLogic().validateSiteId(siteId)
                    ? CustomFieldValidationResult.isValid()
                    : CustomFieldValidationResult.invalid(ui.getString(UiBundle.Key.CustomFieldValidationErrorInvalidValue));
            // A rejected id is reported inside the result with the invalid-value message, not as a
            // failed async result.
            handler.handle(AsyncResult.succeededResult(result));
        } else {
            handler.handle(AsyncResult.succeededResult(
                    isMandatory ? CustomFieldValidationResult.invalid(ui.getString(UiBundle.Key.CustomFieldValidationErrorNullValue))
                            : CustomFieldValidationResult.isValid()));
        }
    }

    /**
     * The validator holds only the Logic reference it was given, so there is nothing to release.
     */
    @Override
    public void shutdown() {

    }
}
