package com.albenex.pss.manager.logic.validators;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.elskasewarevalidator.ElsKasewareValidator;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidatorType;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logic to manage custom field validators and run new validations.
 */
public class CustomFieldValidationLogic extends BaseLogic {
    private final Log LOG = Log.makeLog();

    /**
     * Guarded by synchronizing on the map itself; every read and write below takes that lock,
     * because the config listener can rebuild it on another thread.
     */
    private final Map<String, CustomFieldValidatorValidator> validators = new HashMap<>();
    /**
     * Only a config change that touches custom fields triggers a rebuild, so unrelated config
     * updates leave registered validators alone.
     */
    private final PssServerListener.ConfigChangeListener changeListener = config -> {
        if (config.customFieldsUpdated) {
            rebuildPatternValidators();
        }
    };

    public CustomFieldValidationLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        listeners.addServerListener(changeListener);
    }

    public void initialise() {
        // Pattern validators are rebuilt first; the other validator is added once and is not
        // touched by later rebuilds, which remove only pattern-matching instances.
        rebuildPatternValidators();
        createElsKasewareValidator();
    }

    /**
     * Perform validation on the given custom field value.
     * @param validatorId is the identifier of the custom field validator to use.
     * @param value is the value to validate.
     * @param mandatory is 'true' if the custom field is mandatory, else 'false'.
     * @param ui is the accessor to use for UI translations.
     * @param handler receives the result of the validation.
     */
    public void validateCustomFieldValue(String validatorId, Variant value, boolean mandatory, UiBundle.Accessor ui, ResultHandler<CustomFieldValidationResult> handler) {
        CustomFieldValidatorValidator validator;
        // Only the lookup is locked; validation runs outside the lock so a slow or asynchronous
        // validator cannot block registration or rebuilds.
        synchronized (validators) {
            validator = validators.get(validatorId);
        }
        if (validator == null) {
            LOG.warn("Validator '%s' requested, but not found", validatorId);
            handler.handle(AsyncResult.failedResult(new IllegalArgumentException("Validator not found")));
        } else {
            // A throwing validator is turned into a failed result, so the handler is called in
            // every path, including an unknown identifier.
            try {
                validator.validate(value, mandatory, ui, handler);
            } catch (Exception e) {
                LOG.error(e, "Error validating custom field");
                handler.handle(AsyncResult.failedResult(e));
            }
        }
    }

    public void shutdown() {
        listeners.removeServerListener(changeListener);
        synchronized (validators) {
            validators.values().forEach(CustomFieldValidatorValidator::shutdown);
        }
    }

    /**
     * Register a custom field validator.
     * @param validator is the validator to register.
     */
    public void registerValidator(CustomFieldValidatorValidator validator) {
        synchronized (validators) {
            // The first registration for an identifier wins; a duplicate is logged and ignored
            // rather than replacing it.
            if (validators.containsKey(validator.identifier())) {
                LOG.warn("Custom field validator '%s' already registered", validator.identifier());
                return;
            }
            LOG.info("Registering custom field validator '%s'", validator.identifier());
            validators.put(validator.identifier(), validator);
        }
    }

    /**
     * Unregister a custom field validator.
     * @param validator is the validator to unregister.
     */
    public void unregisterValidator(CustomFieldValidatorValidator validator) {
        synchronized (validators) {
            LOG.info("Unregistering custom field validator '%s'", validator.identifier());
            validators.remove(validator.identifier());
        }
    }

    void rebuildPatternValidators() {
        synchronized (validators) {
            // The matches are copied into a list before unregistering, since removing from the map
            // while streaming its values would fail.
            var registeredPatternValidators = validators.values().stream().filter(v -> v instanceof PatternMatchingCustomFieldValidator).toList();
            registeredPatternValidators.forEach(this::unregisterValidator);
            // Rebuild runs under the same lock as registration, so no lookup sees a state with the
            // old pattern validators gone and the new ones missing.
            logic.customFieldsLogic().getCustomFieldValidators().stream()
                    .filter(f -> f.getType() == CustomFieldValidatorType.PATTERN)
                    .map(PatternMatchingCustomFieldValidator::new)
                    .forEach(this::registerValidator);
        }
    }

    void createElsKasewareValidator() {
        if (!logic.getInitSettings().getElsKasewareValidatorEnabled()) {
            return;
        }
        // A failure to build this validator is logged and swallowed, so the remaining validators
        // stay usable.
        try {
            var validator = new ElsKasewareValidator(logic);
            registerValidator(validator);
        } catch (Exception e) {
            LOG.error(e, "Error creating ElsKasewareValidator");
        }
    }
}
