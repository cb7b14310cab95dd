/*
 * Flattens a custom field validator into its id, name, pattern, description and the name() of its
 * type; the constructor needs a validator whose type is non-null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;

public class CustomFieldValidatorAdto {
    public Long id;
    public String validatorName;
    public String validatorPattern;
    public String validatorDescription;
    public String validatorType;

    public CustomFieldValidatorAdto(CustomFieldValidator validator) {
        id = validator.getId();
        validatorName = validator.getName();
        validatorPattern = validator.getPattern();
        validatorDescription = validator.getDescription();
        validatorType = validator.getType().name();
    }
}
