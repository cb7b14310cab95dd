/*
 * Asynchronous contract for checking a case number: validateCase reports through the callback
 * instead of returning, and close releases the underlying client.
 */
package com.albenex.pss.manager.logic.elskasewarevalidator;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationResult;
import com.albenex.pss.manager.util.ResultHandler;

import java.io.IOException;

public interface ElsKasewareValidatorService {

    void validateCase(
            String caseNumber,
            UiBundle.Accessor ui,
            ResultHandler<CustomFieldValidationResult> callback);

    void close() throws IOException;

}
