package com.albenex.pss.manager.model.custom_fields.xml;

import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LongTask;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldCardinality;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldFieldType;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldPurpose;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldValueType;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldColumnWidth;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldPermGroup;
import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig.CustomFieldValueConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidatorType;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldUploadResultAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.ValidationEvent;
import jakarta.xml.bind.ValidationEventHandler;
import jakarta.xml.bind.ValidationEventLocator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;

import static com.albenex.pss.manager.model.custom_fields.CustomField.FieldInputType.ALPHANUMERIC;
import static com.albenex.pss.manager.model.custom_fields.CustomFieldFamily.MEDIA;
import static com.albenex.pss.util.StringUtil.isEmpty;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

/**
 * Task to import custom fields from an XML file
 */
public class CustomFieldImportTask extends LongTask {
    private static final Log LOG = Log.makeLog();
    private static final Object lock = new Object();
    private CustomFieldFamily fieldFamily;
    /**
     * The XML to import
     */
    private String xml;
    private Logic logic;
    private boolean preserveUnknownFields;
    private boolean dryRun;
    private boolean confirmDelete;
    private int minValue;
    private int currentValue;
    private int maxValue;
    private String statusMsg;
    private CustomFieldUploadResultAdto report;
    private int nAddedFields = 0;
    private int nUpdatedFields = 0;
    private int nAddedValidators = 0;
    private int nUpdatedValidators = 0;

    public CustomFieldImportTask(Logic logic) {
        this.logic = logic;
    }

    /**
     * Create a task to import custom fields
     *
     * @param fieldFamily          The family of custom fields to import
     * @param proxy                The logic proxy to perform the import
     * @param xml                  The XML containing the definition of fields
     * @param preserveUnknownFields If true, then existing custom fields not referred to in the XML will be unchanged
     * @param auditSession         The audit session object
     * @param dryRun               whether to perform the upload or just validate the XML
     * @param confirmDelete        whether to apply the deletion of any fields
     */
    public CustomFieldImportTask(CustomFieldFamily fieldFamily, Logic proxy, String xml, boolean preserveUnknownFields, AuditSession auditSession, boolean dryRun, boolean confirmDelete) {
        assert xml != null;
        assert fieldFamily == CustomFieldFamily.MEDIA ||
                fieldFamily == CustomFieldFamily.PLAYBACK_REASON ||
                fieldFamily == CustomFieldFamily.SHARE_REASON ||
                fieldFamily == CustomFieldFamily.ACCESS_REASON ||
                fieldFamily == CustomFieldFamily.INCIDENT_ALL_WITH_CLIPS;

        this.fieldFamily = fieldFamily;
        this.xml = xml;
        this.logic = proxy;
        this.preserveUnknownFields = preserveUnknownFields;
        this.dryRun = dryRun;
        this.confirmDelete = confirmDelete;
        this.report = new CustomFieldUploadResultAdto();
    }

    @Override
    public void initialiseTask() {
        minValue = 1;
        maxValue = 7;
        currentValue = 1;
        LOG.info("Importing custom field XML");
    }

    @Override
    public boolean doPieceOfTask() {
        // The lock is static, so only one import runs at a time across every instance; reading the
        // current fields and validators, merging and saving happen as one unit and cannot
        // interleave with another import.
        synchronized (lock) {
            reportTaskProgressed("Read XML data from file", currentValue++);

            // Parse the XML
            CustomFieldListXml list = parseXmlToCustomFields(xml);
            reportTaskProgressed("Read Custom Fields from XML", currentValue++);

            // Check the validators for errors
            Map<String, CustomFieldValidatorXml> validatorXmlMap = validateCustomFieldValidators(list.customFieldValidators);
            reportTaskProgressed("Validated Custom Field Validators", currentValue++);

            // Check the custom fields for errors
            List<CustomFieldXml> fieldList = validateCustomFields(list.customFields, validatorXmlMap);
            reportTaskProgressed("Validated Custom Fields", currentValue++);

            // Check the conditions for errors
            validateConditions(fieldList);
            reportTaskProgressed("Validated Custom Field Conditions", currentValue++);

            // Create the fields/validators
            Map<String, CustomFieldValidator> validatorMap = mergeValidators(validatorXmlMap);
            List<CustomField> newFieldList = mergeFields(fieldList, validatorMap, preserveUnknownFields);
            reportTaskProgressed("Build new Custom Field List", currentValue++);

            // Repair the field list for deleted fields
            List<CustomField> finalFieldList = removeDeletedFields(newFieldList);

            // Fix the orderIndex values
            fixFieldLayouts(finalFieldList, fieldFamily);

            // Save the new custom fields
            if (!dryRun)
                logic.customFieldsLogic().updateCustomFields(fieldFamily, finalFieldList, new ArrayList<>(validatorMap.values()));
        }

        // These counters are copied after the lock is released, but they are instance fields set
        // only by this task's own merge steps.
        report.addedFields = nAddedFields;
        report.updatedFields = nUpdatedFields;
        report.addedValidators = nAddedValidators;
        report.updatedValidators = nUpdatedValidators;

        // Done
        StringBuilder swingUiReport = new StringBuilder("Import completed successfully.<br>");
        swingUiReport.append("<ul>");
        swingUiReport.append("<li><strong>").append(nAddedFields).append("</strong> new fields</li>");
        swingUiReport.append("<li><strong>").append(nUpdatedFields).append("</strong> updated fields</li>");
        swingUiReport.append("<li><strong>").append(nAddedValidators).append("</strong> new validators</li>");
        swingUiReport.append("<li><strong>").append(nUpdatedValidators).append("</strong> updated validators</li>");
        swingUiReport.append("</ul>");
        this.statusMsg = swingUiReport.toString();
        return true;
    }

    /**
     * Reconfigures field layout orderIndex values.
     */
    private void fixFieldLayouts(List<CustomField> fields, CustomFieldFamily family) {
        // Reset orderIndex for deleted or non-summary fields.
        int maxOrderIndexSmall = -2;
        int maxOrderIndexMedium = -2;
        int maxOrderIndexWide = -2;
        int index = 0;
        for (CustomField f : fields) {
            // Deleted fields get -1 everywhere and are skipped before the maxima and before the
            // running index, so live fields keep contiguous edit indexes from 0.
            if (f.isDeleted()) {
                f.setOrderIndexSmall(-1);
                f.setOrderIndexMedium(-1);
                f.setOrderIndexWide(-1);
                f.setOrderIndexCompanionApp(-1);
                // Reset field index of deleted fields
                f.setIndex(-1);
                continue;
            }
            // Layout orders set in the XML are overridden to -1 when the field's purpose or kind
            // cannot appear in summaries.
            if (!isSupportedLayoutField(f) || !CustomFieldsLogic.isFieldAllowedInSummary(f.getFieldType())) {
                f.setOrderIndexSmall(-1);
                f.setOrderIndexMedium(-1);
                f.setOrderIndexWide(-1);
            }

            if (!isSupportedCompanionLayoutField(f, family)) {
                f.setOrderIndexCompanionApp(-1);
            }
            maxOrderIndexSmall = Math.max(f.getOrderIndexSmall(), maxOrderIndexSmall);
            maxOrderIndexMedium = Math.max(f.getOrderIndexMedium(), maxOrderIndexMedium);
            maxOrderIndexWide = Math.max(f.getOrderIndexWide(), maxOrderIndexWide);
            f.setIndex(index++);
        }

        // For MEDIA, if any one of the three summary layouts has no placed field (its maximum
        // stayed at -1), every field is set to -2 in all three layouts. Mixed results such as
        // small=3, medium=-1, wide=5 therefore clear all three.
        if (family == CustomFieldFamily.MEDIA && Stream.of(maxOrderIndexSmall, maxOrderIndexMedium, maxOrderIndexWide).anyMatch(v -> v == -1)) {
            // For media, we can't have any summary layouts unless they are all present
            fields.forEach(f -> {
                f.setOrderIndexSmall(-2);
                f.setOrderIndexMedium(-2);
                f.setOrderIndexWide(-2);
            });
        }

        // Put valid field orderIndexes through from 0.

        // Small
        AtomicInteger indexSmall = new AtomicInteger();
        fields.stream().
                filter(f -> f.getOrderIndexSmall() >= 0).
                sorted(Comparator.comparingInt(CustomField::getOrderIndexSmall)).
                forEach(f -> f.setOrderIndexSmall(indexSmall.getAndIncrement()));

        // Medium
        AtomicInteger indexMedium = new AtomicInteger();
        fields.stream().
                filter(f -> f.getOrderIndexMedium() >= 0).
                sorted(Comparator.comparingInt(CustomField::getOrderIndexMedium)).
                forEach(f -> f.setOrderIndexMedium(indexMedium.getAndIncrement()));

        // Wide
        AtomicInteger indexWide = new AtomicInteger();
        fields.stream().
                filter(f -> f.getOrderIndexWide() >= 0).
                sorted(Comparator.comparingInt(CustomField::getOrderIndexWide)).
                forEach(f -> f.setOrderIndexWide(indexWide.getAndIncrement()));

        // Companion App
        AtomicInteger indexCompanionApp = new AtomicInteger();
        fields.stream().
                filter(f -> f.getOrderIndexCompanionApp() >= 0).
                sorted(Comparator.comparingInt(CustomField::getOrderIndexCompanionApp)).
                forEach(f -> f.setOrderIndexCompanionApp(indexCompanionApp.getAndIncrement()));
    }

    /**
     * Parse the given XML string into Java objects.
     *
     * @param xml The XML string
     * @return The custom Fields
     */
    private CustomFieldListXml parseXmlToCustomFields(String xml) {
        try {
            JAXBContext context = JAXBContext.newInstance(CustomFieldListXml.class);
            Unmarshaller um = context.createUnmarshaller();
            Schema schema = JaxbUtil.generateSchemaFromContext(context);
            um.setSchema(schema);
            um.setEventHandler(new SchemaValidationEventHandler());
            return (CustomFieldListXml) JaxbUtil.secureUnmarshal(um, xml);

        } catch (JAXBException | ParserConfigurationException | SAXException t) {
            throw fail(t, "There was a problem parsing the XML in this file.");
        }
    }

    /**
     * Validate the Custom Field Validator definitions
     *
     * @param fields The fields
     * @return A map of the fields by name
     */
    private Map<String, CustomFieldValidatorXml> validateCustomFieldValidators(List<CustomFieldValidatorXml> fields) {
        Map<String, CustomFieldValidatorXml> fieldMap = new LinkedHashMap<>();
        if (fields != null) {
            for (CustomFieldValidatorXml field : fields) {
                if (fieldMap.put(field.name, field) != null)
                    throw failValidation(field, null, "This validator is defined twice in this file.  Each validator must have a unique name.");
            }
        }
        return fieldMap;
    }

    /**
     * Check that the custom fields defined in the XML are valid and consistent
     *
     * @param fields       The fields to check
     * @param validatorMap A map of the validators that may be referred to.
     * @return A list of the updated fields
     */
    private List<CustomFieldXml> validateCustomFields(List<CustomFieldXml> fields, Map<String, CustomFieldValidatorXml> validatorMap) {
        ArrayList<CustomFieldXml> results = new ArrayList<>();
        HashMap<String, CustomFieldXml> fieldsById = new HashMap<>();
        HashMap<CustomFieldFieldType, CustomFieldXml> fieldsByFieldType = new HashMap<>();
        CustomFieldXml eventCategoryField = null;

        if (fields != null) {
            for (CustomFieldXml field : fields) {
                if (field.purpose == null) {
                    field.purpose = fieldFamily.getPurposes().get(0);
                }

                if (!fieldFamily.matches(field.purpose)) {
                    throw failValidation(field, null, "The field purpose " + field.purpose + " is invalid for this import.");
                }

                // Cardinality decides how duplicates are detected: MULTI fields are unique by
                // identifier, other fields by field type, and the Event Category field is limited
                // to one.
                CustomFieldCardinality validity = CustomFieldCardinality.getCardinality(field.fieldType, field.purpose, field.isEventTag(), field.isEventCategory());
                if (validity == CustomFieldCardinality.INVALID) {
                    // A deleted field with an invalid type/purpose pair is dropped here, so it
                    // never reaches results and later steps never see it.
                    if (field.isDeleted()) {
                        // Invalid fields can be marked as deleted, but cannot be created/used
                        continue;
                    } else {
                        throw failValidation(field, null, "Invalid field type " + field.fieldType + " for purpose " + field.purpose);
                    }
                } else if (validity == CustomFieldCardinality.MULTI) {
                    // Search for another field with the same name
                    CustomFieldXml fieldWithSameId = fieldsById.get(field.identifier);
                    if (fieldWithSameId != null) {
                        // With duplicate identifiers, a live definition always wins over a deleted
                        // one, whatever their order in the file; two live definitions are an
                        // error. A deleted duplicate that comes after a live one is ignored.
                        if (field.isDeleted())
                            continue; // The new field is deleted, so we can ignore it as we already have another field.
                        else if (!fieldWithSameId.isDeleted())
                            throw failValidation(field, null, "This field is defined twice in this file.  Each field must have a unique name.");
                        else
                            results.remove(fieldWithSameId); // We have a new live field replacing an existing deleted field, so we can discard the existing field
                    }
                    // Index the field
                    fieldsById.put(field.identifier, field);
                } else {
                    // Special handling for Event Category field
                    if (field.isEventCategory()) {
                        // Whether Event Category may be deleted depends on its cardinality's
                        // canDelete(), not on a fixed rule.
                        if (field.isDeleted() && !validity.canDelete()) {
                            throw failValidation(field, null, "Event Category field cannot be deleted.");
                        }

                        if (eventCategoryField != null) {
                            throw failValidation(field, null, "Only one field can be marked as the Event Category field.");
                        }

                        eventCategoryField = field;
                    } else {
                        // Search for another field with the same type
                        CustomFieldXml fieldWithSameFieldType = fieldsByFieldType.get(field.fieldType);
                        if (fieldWithSameFieldType != null) {
                            if (field.isDeleted())
                                continue; // The new field is deleted, so we can ignore it as we already have another field.
                            else if (!fieldWithSameFieldType.isDeleted())
                                throw failValidation(field, null, "This field is defined twice in this file.  Each field must have a unique field type.");
                            else
                                results.remove(fieldWithSameFieldType); // We have a new live field replacing an existing deleted field, so we can discard the existing field
                        }
                        // We have a new field, so index it
                        fieldsByFieldType.put(field.fieldType, field);
                    }
                }

                // The field is added before the consistency checks below, but any failure throws
                // an error that ends the whole import, so a partly checked field is never used.
                results.add(field);

                // Consistency checks for field validity

                // If this has a fixed type then that takes precedence
                if (field.fieldType.fixedType != null) {
                    field.valueType = field.fieldType.fixedType;
                    field.defaultValue = null;
                    field.validator = null;
                }

                if (field.isEventCategory()) {
                    if (field.valueType != CustomFieldValueType.ENUMERATION) {
                        throw failValidation(field, null, "Event Category field must be an Enumeration");
                    }
                    // Event category don't support validators
                    field.validator = null;
                }

                if (field.isEventTag() && !field.isEventCategory() && "EventCategory".equals(field.identifier)) {
                    throw failValidation(field, null, "'EventCategory' is a reserved identifier and can only be used by the Event Category field.");
                }

                // Remove inputType from invalid types
                if (!field.valueType.canSetInputType()) {
                    field.inputType = null;
                }

                // Only ENUMERATION, TEXT and TAG_LIST have extra rules; TAG_LIST is the last case,
                // so it needs no break.
                switch (field.valueType) {
                    case ENUMERATION:
                        // List values must exist
                        if (field.validValues == null || field.validValues.isEmpty())
                            throw failValidation(field, null, "Enumeration fields must provide a list of valid values.");
                        validateOptions(field);

                        break;

                    case TEXT:
                        // Text fields must have at least one line
                        if (field.numTextLines == null)
                            field.numTextLines = 1;
                        if (field.numTextLines < 1)
                            throw failValidation(field, null, "Text fields must include a 'num-text-lines' element with a value of 1 or higher.");

                        if (field.inputType == null) {
                            field.inputType = ALPHANUMERIC;
                        }

                        break;
                    case TAG_LIST:
                        if (field.validValues == null || field.validValues.isEmpty()) {
                            throw failValidation(field, null, "Tag list fields must provide a list of valid values.");
                        }
                        validateOptions(field);
                }

                // Validate/default value
                if (field.defaultValue != null) {
                    validateVariant(field.defaultValue, "default-value", field, null, field);
                }

                // Validator names are checked only against validators in this file, even though
                // the merge step later also makes existing stored validators available.
                if (field.validator != null && !validatorMap.containsKey(field.validator)) {
                    throw failValidation(field, null, "Field refers to validator '%s' but this is not defined.", field.validator);
                }
            }
        }
        return results;
    }

    private void validateOptions(CustomFieldXml field) {
        for (int i = 0; i < field.validValues.size(); i++) {
            String validValue = field.validValues.get(i);
            if (isEmpty(validValue))
                throw failValidation(field, null, "The list of valid values cannot have an empty value.");

            // A criticality list shorter than the value list is allowed; missing entries count as
            // not critical.
            if (!field.isEventCategory()
                    && field.validValueCriticalities != null
                    && field.validValueCriticalities.size() > i
                    && field.validValueCriticalities.get(i)) {
                throw failValidation(field, null, "Only Event Category fields can set value criticalities.");
            }
        }
    }

    /**
     * Check the list of conditions attached to the fields
     *
     * @param fieldList The fields to check conditions against
     */
    private void validateConditions(List<CustomFieldXml> fieldList) {
        // Index the fields by name
        HashMap<String, CustomFieldXml> fieldMap = new HashMap<>();
        for (CustomFieldXml field : fieldList) {
            // Only USER_DEFINED fields go in the map, so a condition that points at a built-in
            // field is reported as "target not found".
            if (field.fieldType != CustomFieldFieldType.USER_DEFINED)
                continue; // Only user-defined fields can be condition targets
            fieldMap.put(field.identifier, field);
        }

        // Validate the conditions in each field
        for (CustomFieldXml field : fieldList) {
            if (field.conditions == null)
                continue; // No conditions on this field

            for (int c = 0; c < field.conditions.size(); c++) {
                CustomFieldConditionXml condition = field.conditions.get(c);

                // We must have a target field
                CustomFieldXml targetField = fieldMap.get(condition.fieldName);
                if (targetField == null)
                    throw failValidation(field, c, "Cannot find the condition target field '%s'", condition.fieldName);

                // The condition value is checked against the target field's type, not the type of
                // the field that holds the condition.
                validateVariant(condition.value, "value", field, c, targetField);
            }
        }

        // Look for circular dependencies
        for (CustomFieldXml field : fieldList) {
            // This runs after every target has been resolved above, so the recursion never gets a
            // null from fieldMap for a field that has conditions.
            checkForCircularDependencies(field, fieldMap, null);
        }
    }

    /**
     * Recursively look for circular dependencies in the conditions in the field and its dependencies.
     * If a circular dependency is found, throw an error.
     *
     * @param field    The field to check
     * @param fieldMap Map of fields to check
     * @param stack    The search stack
     */
    private void checkForCircularDependencies(CustomFieldXml field, Map<String, CustomFieldXml> fieldMap, Stack<String> stack) {
        // Fields with no conditions end a path, so targets without conditions are never pushed
        // onto the stack.
        if (field.conditions == null)
            return; // No conditions on the field => no circular dependencies

        if (stack == null) {
            stack = new Stack<>();
        }
        stack.push(field.identifier);
        // Duplicate conditions on the same target are checked and visited only once.
        Set<String> dependencies = new LinkedHashSet<>();
        for (CustomFieldConditionXml condition : field.conditions) {
            if (!dependencies.add(condition.fieldName)) {
                continue; // Already checked this dependency
            }

            // The search covers the whole current path, so indirect loops are caught too. Example:
            // with A depending on B, B on C, and C on A, the stack is [A, B, C]; A is at index 0,
            // it is pushed again, and the report lists A->B, B->C, C->A.
            int failIndex = stack.indexOf(condition.fieldName);
            if (failIndex != -1) {
                // We have a circular dependency, so report the error
                stack.push(stack.get(failIndex)); // Repeat the field that this dependency refers to, to close the loop in the report
                StringBuilder sb = new StringBuilder();
                for (int s = failIndex; s < stack.size() - 1; s++) {
                    String field1 = stack.get(s);
                    String field2 = stack.get(s + 1);
                    sb.append("A condition in '" + field1 + "' depends on '" + field2 + "'\n");
                }
                throw failValidation("There is a Circular dependency in the conditions in this file:\n%s", sb);
            }
        }

        // Visit all the dependencies of the fields
        for (String conditionFieldName : dependencies) {
            checkForCircularDependencies(fieldMap.get(conditionFieldName), fieldMap, stack);
        }
        // Pop on the way back so sibling branches do not see this field as an ancestor; shared
        // diamond dependencies are therefore not treated as loops.
        stack.pop();
    }

    /**
     * Validate the given value string against the type of the given field (used by both the default values and
     * conditions)
     *
     * @param value          The value to check
     * @param valueName      The name of the value (e.g. 'value' or 'default-value')
     * @param field          The field containing the variant
     * @param conditionIndex The index of the condition in field.conditions (if this is a condition)
     * @param targetField    The field to use to get the target type (which may be the field itself for default values,
     *                       but in the case of conditions is the target field)
     */
    private void validateVariant(String value, String valueName, CustomFieldXml field, Integer conditionIndex, CustomFieldXml targetField) {
        // The trimmed value is used both for parsing and for the enumeration lookup, so
        // surrounding spaces in the XML are accepted.
        value = value.trim();
        CustomFieldValueType type = targetField.valueType;
        try {
            CustomFieldXml.valueFromString(value, type);
        } catch (IllegalArgumentException e) {
            throw failValidation(field, conditionIndex, "%s (%s): %s", valueName, type, e.getMessage());
        }
        if (type == CustomFieldValueType.ENUMERATION) {
            // Check it's in the list of valid values
            if (targetField.validValues.indexOf(value) == -1) {
                throw failValidation(field, conditionIndex, "%s (%s): '%s' is not in the list of valid target values: [%s]",
                        valueName, type, value, StringUtil.join(targetField.validValues, ", "));
            }
        }
    }

    /**
     * Merge the Custom Field Validators defined in the XML with the existing validators
     *
     * @param validatorXmlMap The map built by validateCustomFieldValidators
     * @return The map of validators
     */
    private Map<String, CustomFieldValidator> mergeValidators(Map<String, CustomFieldValidatorXml> validatorXmlMap) {
        nUpdatedValidators = 0;
        nAddedValidators = 0;

        // Existing validators are loaded first, so validators missing from the file are kept; a
        // validator is never removed by an import.
        Map<String, CustomFieldValidator> validatorMap = new LinkedHashMap<>();
        // Read the current list
        for (CustomFieldValidator oldValidator : logic.customFieldsLogic().getCustomFieldValidators())
            validatorMap.put(oldValidator.getName(), oldValidator);

        // Merge in the attributes
        for (CustomFieldValidatorXml validatorXml : validatorXmlMap.values()) {
            CustomFieldValidator oldValidator = validatorMap.get(validatorXml.name);
            if (oldValidator == null) {
                validatorMap.put(validatorXml.name, createValidator(validatorXml));
                nAddedValidators++;
            } else {
                // On update, only description and pattern are changed. The validator type in the
                // XML applies only when a validator is created.
                updateExistingValidator(oldValidator, validatorXml);
                nUpdatedValidators++;
            }
        }

        return validatorMap;
    }

    /**
     * Create a new custom field validator
     *
     * @param validatorXml The source XML
     * @return The newly created validator
     */
    private CustomFieldValidator createValidator(CustomFieldValidatorXml validatorXml) {
        return new CustomFieldValidator(
                (isEmpty(validatorXml.type)) ? CustomFieldValidatorType.PATTERN : CustomFieldValidatorType.fromValue(validatorXml.type),
                validatorXml.name,
                validatorXml.pattern,
                validatorXml.description);
    }

    /**
     * Update the given custom field validator from the XML
     *
     * @param validator    The validator to update
     * @param validatorXml The XML to take attribute values from
     */
    private void updateExistingValidator(CustomFieldValidator validator, CustomFieldValidatorXml validatorXml) {
        validator.setDescription(validatorXml.description);
        validator.setPattern(validatorXml.pattern);
    }

    /**
     * Match the list of fields in the XML document with the existing list of fields and update the existing fields to
     * reflect those in the document.
     *
     * @param fieldList            The list of fields in the XML file
     * @param validatorMap         The map of validators to use in the fields
     * @param preserveUnknownFields If true, then existing custom fields not referred to in the XML will be unchanged
     * @return The resulting list of fields
     */
    private List<CustomField> mergeFields(List<CustomFieldXml> fieldList, Map<String, CustomFieldValidator> validatorMap, boolean preserveUnknownFields) {
        nUpdatedFields = 0;
        nAddedFields = 0;

        List<CustomField> newFieldList = new ArrayList<>(); // The new list of fields, to be returned

        // These maps are used when processing the update.
        // Existing fields that are not matched by the XML are left in these maps.
        Map<String, CustomField> currentFieldIdMap = new LinkedHashMap<>();
        Map<CustomFieldFieldType, CustomField> currentFieldTypeMap = new LinkedHashMap<>();

        List<CustomField> oldFields = logic.customFieldsLogic().getCustomFields(fieldFamily, false);

        CustomField currentEventCategory;
        CustomFieldXml newEventCategoryXml = null;
        if (fieldFamily == MEDIA) {
            // Event Category handling applies only to the MEDIA family; other families never have
            // one.
            currentEventCategory = oldFields.stream().filter(CustomField::getIsEventCategory).findFirst().orElse(null);
            if (currentEventCategory != null) {
                // Event Category field exists, check that we also have an XML field before we toggle the isEventCategory
                newEventCategoryXml = fieldList.stream().filter(CustomFieldXml::isEventCategory).findFirst().orElse(null);
                if (newEventCategoryXml != null) {
                    // Event Category field is being overridden, so unmark current Event Category if it's renamed
                    if (!currentEventCategory.getName().equals(newEventCategoryXml.identifier)) {
                        currentEventCategory.setIsEventCategory(false);
                    }
                } else {
                    // We are trying to override an existing Event Category with a regular field, this is prohibited.
                    CustomFieldXml override = fieldList.stream()
                            .filter(f -> currentEventCategory.getName().equals(f.identifier))
                            .findFirst().orElse(null);
                    if (override != null) {
                        throw failValidation(override, null, "You cannot override the existing Event Category field without providing a new Event Category field.");
                    }
                }
            }
        }else {
            currentEventCategory = null;
        }

        for (CustomField oldField : oldFields) {
            CustomFieldCardinality cardinality = oldField.getFieldCardinality();
            // An existing Event Category is indexed by name even when it is SINGLETON, which
            // matches the identifier lookup used for Event Category XML below.
            if (cardinality == CustomFieldCardinality.MULTI || oldField.getIsEventCategory()) {
                currentFieldIdMap.put(oldField.getName(), oldField);
            } else if (cardinality == CustomFieldCardinality.SINGLETON) {
                currentFieldTypeMap.put(oldField.getFieldType(), oldField);
            }
        }

        // Add/update fields defined in the XML
        for (CustomFieldXml fieldXml : fieldList) {
            CustomFieldCardinality validity = CustomFieldCardinality.getCardinality(fieldXml.fieldType, fieldXml.purpose, fieldXml.isEventTag(), fieldXml.isEventCategory());
            // Previous steps have validated this, so it should always be one of these:
            assert validity != CustomFieldCardinality.INVALID;

            CustomField field = null;
            // Event Category behaves like MULTI but shares type
            if (fieldXml.isEventCategory() || validity == CustomFieldCardinality.MULTI) {
                field = currentFieldIdMap.remove(fieldXml.identifier);
            } else {
                field = currentFieldTypeMap.remove(fieldXml.fieldType);
            }

            // Find the validator
            CustomFieldValidator validator = (fieldXml.validator == null) ? null : validatorMap.get(fieldXml.validator);

            if (field != null) {
                // Update the existing field
                updateExistingField(field, fieldXml, validator, validity.canDelete());
                nUpdatedFields++;
            } else {
                // A field that is new but marked deleted is never created, and it is not counted
                // as added.
                if (fieldXml.isDeleted()) {
                    /* Deleted field, created and deleted in the same operation.
                     * Drop this field, as it needs not be persisted. */
                    continue;
                }
                // Create a new field
                field = createCustomField(fieldXml, validator);
                nAddedFields++;
            }

            // Deleted existing fields are left out of the list unless a delete was not yet
            // confirmed, in which case setDeleted was not applied and the field stays live.
            if (!field.isDeleted()) {
                newFieldList.add(field);
            }
        }

        // When unknown fields are kept, leftover fields keep their stored conditions and settings.
        // When they are not kept, unmatched MULTI fields are dropped from the list and unmatched
        // deletable singletons are dropped too.
        if (preserveUnknownFields) {
            // Add the remaining fields that have not been matched
            newFieldList.addAll(currentFieldIdMap.values());
            newFieldList.addAll(currentFieldTypeMap.values());
        } else {
            // Keep any remaining fields that cannot be deleted.
            for (CustomField f : currentFieldTypeMap.values()) {
                if (!f.getFieldCardinality().canDelete()) {
                    newFieldList.add(f);
                }
            }

            // The unchanged Event Category is added only when it was not overridden; with
            // preserveUnknownFields it is already in the id map values.
            if (currentEventCategory != null && newEventCategoryXml == null) {
                // Cannot delete Event Category Field, so migrate it forwards
                newFieldList.add(currentEventCategory);
            }
        }

        // Setup the field conditions
        // Index the user-defined fields
        Map<String, CustomField> newFieldMap = newFieldList.stream()
                .filter(f -> f.getFieldType() == CustomFieldFieldType.USER_DEFINED)
                .collect(Collectors.toMap(CustomField::getName, f -> f));

        for (CustomFieldXml fieldXml : fieldList) {
            if (fieldXml.conditions == null) continue; // No conditions on this field
            // The field can be missing here if it was dropped as deleted, and then its
            // conditions are skipped. Validation has already rejected targets that are not
            // user-defined.
            CustomField field = newFieldMap.get(fieldXml.identifier);
            if (field == null) continue; // Field not in the new list, so it has no conditions to set up

            for (CustomFieldConditionXml conditionXml : fieldXml.conditions) {
                // Find the requested target field
                CustomField cField = newFieldMap.get(conditionXml.fieldName);
                // A missing target (for example one that was deleted or dropped) silently drops
                // the condition instead of failing.
                if (cField != null) {
                    // Parse the comparison value
                    Variant cValue = CustomFieldXml.valueFromString(conditionXml.value, cField.getValueType());
                    // Add the condition
                    field.getConditions().add(new CustomFieldCondition(cField, cValue));
                }
            }
        }

        return newFieldList;
    }

    /**
     * Repair the given list for the fields that are marked as deleted.
     *
     * @param fields The list to process
     * @return The repaired list of fields
     */
    private List<CustomField> removeDeletedFields(List<CustomField> fields) {
        for (CustomField field : fields) {
            if (field.isDeleted()) {
                // Work out which fields refer to this one
                List<CustomField> affectedFields = CustomFields.findDeleteTree(field, fields);

                // Remove the dependencies in the fields that refer to this one
                affectedFields.add(0, field); // The first field in the list is the one to delete, the others are affected
                for (CustomField f : affectedFields) {
                    CustomFields.repairFieldListAfterDelete(f, fields);
                }
            }
        }
        return fields;
    }

    private boolean isSupportedLayoutField(CustomField field) {
        return !(field.getPurpose() == CustomFieldPurpose.INCIDENT_DELETE
                || field.getPurpose() == CustomFieldPurpose.INCIDENT_CLIP
                || field.isComputed()
                || field.isComputedAutoDelete());
    }

    private boolean isSupportedCompanionLayoutField(CustomField field, CustomFieldFamily fieldFamily) {
        return fieldFamily == MEDIA
                && (field.isText()
                || field.isTextList()
                || field.isBoolean()
                || field.isEnumeration()
                || field.isTagList())
                && !field.isDerived();
    }

    /**
     * Update the given field from the details in the XML.
     *
     * @param oldField    The field to update
     * @param fieldXml    The field as represented in the XML
     * @param validator   The validator to use
     * @param allowDelete Whether deleting this field is allowed
     */
    void updateExistingField(CustomField oldField, CustomFieldXml fieldXml, CustomFieldValidator validator, boolean allowDelete) {
        // Neither the field type nor the value type of an existing field can change through
        // import; this rejects the whole file.
        if (oldField.getFieldType() != fieldXml.fieldType) {
            throw failValidation(fieldXml, null, "This field exists already with a different field type (%s).  This may be because you are importing from an older version of the Manager", oldField.getFieldType());
        } else if (oldField.getValueType() != fieldXml.valueType) {
            throw failValidation(fieldXml, null, "This field exists already with a different value type (%s)", oldField.getValueType());
        }

        // Update the easy stuff first
        oldField.setDisplayName(fieldXml.displayName, CFLocale.fromServerLocale(logic.getSettings().getServerLocale()));
        oldField.setDefaultValue(CustomFieldXml.valueFromString(fieldXml.defaultValue, fieldXml.valueType));
        oldField.setMandatory(fieldXml.isMandatory());
        // Mandatory is applied first, and the timeout is cleared whenever the field ends up
        // mandatory.
        oldField.updateTimeout(oldField.isMandatory() ? null : fieldXml.timeout);
        oldField.setValidator(validator);
        // Conditions are cleared here and rebuilt from the XML at the end of mergeFields, so
        // conditions left out of the file are removed.
        oldField.getConditions().clear();

        // Update delete flag - make sure that this is an allowed operation
        if (!oldField.isDeleted() && allowDelete && fieldXml.deleted) {
            report.deletedFields.add(fieldXml.identifier);
        }

        // Without confirmDelete a request to delete leaves the current flag unchanged, while a
        // request to keep the field live always clears the flag.
        if (confirmDelete || !fieldXml.deleted) {
            // A delete is only applied once it has been confirmed
            oldField.setDeleted(allowDelete && fieldXml.deleted);
        }

        // Update label and searchable
        oldField.setPurpose(fieldXml.purpose);
        oldField.setColumnWidth(fieldXml.columnWidth);
        // Optional attributes left out of the XML keep their stored values, unlike columnWidth,
        // validator and default value, which are always overwritten.
        oldField.setPermissionGroup(defaultIfNull(fieldXml.permissionGroup, oldField.getPermissionGroup()));
        oldField.setGenericSearchable(defaultIfNull(fieldXml.genericSearchable, oldField.getGenericSearchable()));
        oldField.setShowSearchField(defaultIfNull(fieldXml.showSearchField, oldField.getShowSearchField()));
        oldField.setShowInSummary(defaultIfNull(fieldXml.showInSummary, oldField.getShowInSummary()));
        oldField.setAlwaysShow(defaultIfNull(fieldXml.alwaysShow, oldField.getAlwaysShow()));
        oldField.setOrderIndexSmall(defaultIfNull(fieldXml.orderIndexSmall, oldField.getOrderIndexSmall()));
        oldField.setOrderIndexMedium(defaultIfNull(fieldXml.orderIndexMedium, oldField.getOrderIndexMedium()));
        oldField.setOrderIndexWide(defaultIfNull(fieldXml.orderIndexWide, oldField.getOrderIndexWide()));
        oldField.setOrderIndexCompanionApp(defaultIfNull(fieldXml.orderIndexCompanionApp, oldField.getOrderIndexCompanionApp()));
        oldField.setShowInIncidentEditor(defaultIfNull(fieldXml.showInIncidentEditor, oldField.getShowInIncidentEditor()));
        oldField.setShowInTranscriptEditor(defaultIfNull(fieldXml.showInTranscriptEditor, oldField.getShowInTranscriptEditor()));
        // An Event Category is always an event tag, whatever the XML says.
        oldField.setIsEventTag(fieldXml.isEventCategory() || defaultIfNull(fieldXml.isEventTag, oldField.getIsEventTag()));
        oldField.setIsEventCategory(fieldXml.isEventCategory());

        // Type specific standard fields
        oldField.access(new CustomFieldVisitor() {
            @Override
            public void visitCustomTextField(CustomTextField customTextField) {
                customTextField.setNumLines(fieldXml.numTextLines);
                customTextField.setMaxLength(fieldXml.maxTextLength);
                customTextField.setInputType(defaultIfNull(fieldXml.inputType, oldField.getInputType()));
            }

            @Override
            public void visitCustomTextListField(CustomTextListField customTextListField) {
                customTextListField.setMaxLength(fieldXml.maxTextLength);
                customTextListField.setMaxItems(fieldXml.maxTextItems);
                customTextListField.setInputType(defaultIfNull(fieldXml.inputType, oldField.getInputType()));
            }

            @Override
            public void visitCustomEnumerationField(CustomEnumerationField customEnumerationField) {
                customEnumerationField.setListConfig(toListConfigs(fieldXml, customEnumerationField.getIsEventCategory()));

            }

            @Override
            public void visitCustomDateField(CustomDateField customDateField) {
                customDateField.setSearchedByRange(fieldXml.isSearchByRange());
            }

            @Override
            public void visitCustomTimestampField(CustomTimestampField customTimestampField) {
                // Nothing special for timestamp
            }

            @Override
            public void visitCustomBoolField(CustomBoolField customBoolField) {
                // Nothing special
            }

            @Override
            public void visitCustomUrlField(CustomUrlField customUrlField) {
                // Nothing special
            }

            @Override
            public void visitCustomComputedField(CustomComputedField customComputedField) {
                customComputedField.setExpression(fieldXml.expression);
                customComputedField.setUrlDisplayTextExpression(fieldXml.urlDisplayTextExpression);
                customComputedField.setAsUrl(fieldXml.asUrl != null && fieldXml.asUrl);
            }

            @Override
            public void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field) {
                field.setFilterExpression(fieldXml.filterExpression);
                field.setDateExpression(fieldXml.dateExpression);
            }

            @Override
            public void visitCustomTagListField(CustomTagListField field) {
                field.setListConfig(toListConfigs(fieldXml, field.getIsEventCategory()));
            }
        });

        updateLocalisedDisplayLabels(oldField, fieldXml);
    }

    private static void updateLocalisedDisplayLabels(CustomField customField, CustomFieldXml customFieldXml) {
        // A field with no config gets one created through setListConfig(null), so that labels can
        // be set on it.
        if (customField.getConfig() == null) {
            customField.setListConfig(null);
        }
        CustomFieldConfig config = customField.getConfig();
        if (customFieldXml.localisedDisplayName != null) {
            // Duplicate locale keys make toMap throw.
            config.labels = customFieldXml.localisedDisplayName.stream().collect(Collectors.toMap(CustomFieldLocaleName::getLocaleKey, CustomFieldLocaleName::getLocaleValue));
        }
    }

    /**
     * Create a new field from the fields in the XML
     *
     * @param newField  The XML to work from
     * @param validator The validator, if any
     * @return The new field
     */
    CustomField createCustomField(CustomFieldXml newField, CustomFieldValidator validator) {
        CustomField field = null;
        boolean mandatory = newField.isMandatory();
        Integer timeout = mandatory ? null : newField.timeout; // Timeout not applicable for mandatory fields
        Variant dv = CustomFieldXml.valueFromString(newField.defaultValue, newField.valueType);

        CustomFieldFieldType fieldType = newField.fieldType;
        CustomFieldPurpose purpose = newField.purpose;
        int index = -1; // The index of the field in the editing order is set later by fixFieldLayouts
        // An order index left out of the XML means -1, meaning not placed in that layout.
        int iSmall = (newField.orderIndexSmall == null) ? -1 : newField.orderIndexSmall;
        int iMed = (newField.orderIndexMedium == null) ? -1 : newField.orderIndexMedium;
        int iWide = (newField.orderIndexWide == null) ? -1 : newField.orderIndexWide;
        int iCompApp = (newField.orderIndexCompanionApp == null) ? -1 : newField.orderIndexCompanionApp;

        FieldColumnWidth columnWidth = newField.columnWidth;

        FieldPermGroup permGroup = defaultIfNull(newField.permissionGroup, FieldPermGroup.PUBLIC);
        boolean showSearchField = defaultIfNull(newField.showSearchField, FALSE);
        boolean searchable = defaultIfNull(newField.genericSearchable, FALSE);
        // New fields are shown in the summary by default; every other flag defaults to off.
        boolean showInSummary = defaultIfNull(newField.showInSummary, TRUE);
        boolean alwaysShow = defaultIfNull(newField.alwaysShow, FALSE);
        boolean showInIncidentEditor = defaultIfNull(newField.showInIncidentEditor, FALSE);
        boolean showInTranscriptEditor = defaultIfNull(newField.showInTranscriptEditor, FALSE);

        boolean isEventTag = newField.isEventCategory() || newField.isEventTag();

        switch (newField.valueType) {
            case ENUMERATION:
                field = new CustomEnumerationField(fieldType, purpose, newField.identifier, index, mandatory, timeout, (dv == null) ? null : dv.getText(), iSmall, iMed, iWide, columnWidth, null);
                field.setIsEventTag(isEventTag);
                field.setIsEventCategory(newField.isEventCategory());
                field.setListConfig(toListConfigs(newField, field.getIsEventCategory()));
                break;
            case TEXT:
                field = new CustomTextField(fieldType, purpose, newField.identifier, index, mandatory, timeout, newField.numTextLines, newField.maxTextLength, (dv == null) ? null : dv.getText(), iSmall, iMed, iWide, columnWidth);
                field.setIsEventTag(isEventTag);
                break;
            case TAG_LIST:
                // The tag-list constructor takes no mandatory flag or default value, and
                // criticality is always off.
                field = new CustomTagListField(fieldType, purpose, newField.identifier, index, timeout, iSmall, iMed, iWide, columnWidth, null);
                field.setListConfig(toListConfigs(newField, false));
                break;
            case DATE:
                field = new CustomDateField(fieldType, purpose, newField.identifier, index, mandatory, timeout, newField.isSearchByRange(), (dv == null) ? null : dv.getDate(), iSmall, iMed, iWide, columnWidth);
                break;
            case TIMESTAMP:
                field = new CustomTimestampField(fieldType, purpose, newField.identifier, index, mandatory, timeout, (dv == null) ? null : dv.getTimestamp(), iSmall, iMed, iWide, columnWidth);
                break;
            case BOOL:
                field = new CustomBoolField(fieldType, purpose, newField.identifier, index, mandatory, timeout, (dv == null) ? null : dv.getBool(), iSmall, iMed, iWide, columnWidth);
                break;
            case URL:
                field = new CustomUrlField(fieldType, purpose, newField.identifier, index, mandatory, timeout, (dv == null) ? null : dv.getText(), iSmall, iMed, iWide, columnWidth);
                break;
            case COMPUTED:
                field = new CustomComputedField(fieldType, purpose, newField.identifier, index, newField.expression, newField.asUrl != null && newField.asUrl, newField.urlDisplayTextExpression, iSmall, iMed, iWide, columnWidth);
                break;
            case COMPUTED_AUTO_DELETE:
                field = new CustomComputedAutoDeleteField(fieldType, purpose, newField.identifier, index, newField.filterExpression, newField.dateExpression, iSmall, iMed, iWide, columnWidth);
                break;
            case TEXT_LIST:
                field = new CustomTextListField(fieldType, purpose, newField.identifier, newField.maxTextLength, newField.maxTextItems, index, mandatory, timeout, dv == null ? null : CustomTextListField.getTextListValues(dv), iSmall, iMed, iWide, columnWidth);
                field.setListConfig(toListConfigs(newField, false));
                break;
        }
        if (field == null) {
            throw new UnsupportedOperationException("unsupported Custom field type : " + newField.valueType);
        }
        field.setDisplayName(newField.displayName, CFLocale.fromServerLocale(logic.getSettings().getServerLocale()));
        field.setValidator(validator);
        field.setShowSearchField(showSearchField);
        field.setGenericSearchable(searchable);
        field.setPermissionGroup(permGroup);
        field.setShowInSummary(showInSummary);
        field.setAlwaysShow(alwaysShow);
        field.setOrderIndexCompanionApp(iCompApp);
        field.setShowInIncidentEditor(showInIncidentEditor);
        field.setShowInTranscriptEditor(showInTranscriptEditor);
        field.setInputType(newField.inputType);
        updateLocalisedDisplayLabels(field, newField);

        return field;
    }
    private static List<CustomFieldValueConfig> toListConfigs(CustomFieldXml newField, boolean isEventCategory) {
        List<String> values = newField.validValues;
        List<String> labels = newField.validValueLabels;
        List<Boolean> criticalities = newField.validValueCriticalities;

        // When only one of values and labels is given, it is used for both. Example: labels only,
        // ["Low","High"], gives values "Low" and "High", each labelled with itself.
        if (values == null) values = labels;
        if (labels == null) labels = values;

        List<CustomFieldValueConfig> valueConfigs = new ArrayList<>();
        if (values != null) {
            for (int v = 0; v < values.size(); v++) {
                String value = values.get(v);
                Map<String, String> localeDisplayNames = null;
                if (newField.localisedItemDisplayNames != null) {
                    // Localised item names are looked up by position, so there must be at least as
                    // many entries as values.
                    localeDisplayNames = newField.localisedItemDisplayNames.get(v).getCustomFieldLocaleNames().stream().collect(Collectors.toMap(CustomFieldLocaleName::getLocaleKey, CustomFieldLocaleName::getLocaleValue));
                }
                CustomFieldValueConfig customFieldValueConfig;
                if (localeDisplayNames != null && !localeDisplayNames.isEmpty()) {
                    customFieldValueConfig = new CustomFieldValueConfig(value, localeDisplayNames, isEventCategory && criticalities != null && criticalities.size() > v && criticalities.get(v));
                } else {
                    // A label list shorter than the values falls back to the value itself as its
                    // label.
                    customFieldValueConfig = new CustomFieldValueConfig(value, labels.size() > v ? labels.get(v) : value, isEventCategory && criticalities != null && criticalities.size() > v && criticalities.get(v));
                }
                valueConfigs.add(customFieldValueConfig);
            }
        }
        return valueConfigs;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Error handling

    private CustomFieldImportError failValidation(CustomFieldValidatorXml field, String message, Object... args) {
        String prefix = "";
        if (field != null) {
            prefix = "Validator '" + field.name + "': ";
        }
        return failValidation(prefix + message, args);
    }

    private CustomFieldImportError failValidation(CustomFieldXml field, Integer conditionIndex, String message, Object... args) {
        String prefix = "";
        if (field != null) {
            prefix = "Field '" + field.identifier + "'";
            if (conditionIndex != null)
                prefix += ", condition " + conditionIndex;
            prefix += ": ";
        }
        return failValidation(prefix + message, args);
    }

    private CustomFieldImportError failValidation(String message, Object... args) {
        // The wrapped message is HTML-formatted for display, and it also becomes the task status.
        return fail(null, "There was a problem validating this file:\n<ul><li>%s</li></ul>\nPlease check your XML and try again.", StringUtil.f(message, args));
    }

    private CustomFieldImportError fail(Throwable t, String message, Object... args) {
        message = StringUtil.f(message, args);
        if (t != null)
            LOG.error(t, message);
        this.statusMsg = message;
        return new CustomFieldImportError(message);
    }

    /**
     * This extends Error rather than Exception, so it passes through catch (Exception) handlers
     * and aborts the task.
     */
    public static class CustomFieldImportError extends Error {
        private static final long serialVersionUID = -963711024144365118L;

        public CustomFieldImportError(String msg) {
            super(msg);
        }
    }

    /**
     * A validation event handler, so any parsing or schema errors are translated into
     * user-meaningful error messages
     */
    private class SchemaValidationEventHandler implements ValidationEventHandler {

        public boolean handleEvent(ValidationEvent event) {
            // Warnings are accepted so parsing continues; any ERROR or FATAL_ERROR aborts the
            // whole import by throwing from inside the unmarshaller.
            if (event.getSeverity() != ValidationEvent.FATAL_ERROR && event.getSeverity() != ValidationEvent.ERROR) {
                return true; // Non-fatal
            }

            ValidationEventLocator locator = event.getLocator();
            String errMessage = event.getMessage();

            // Clip off the java info, if any
            int colonIndex = errMessage.indexOf(':');
            // Only strips a prefix when no space comes before the first colon, so a leading
            // class-name token such as "cvc-complex-type.2.4.a:" is removed while a message whose
            // first colon follows ordinary words is left whole.
            if (colonIndex != -1 && errMessage.lastIndexOf(' ', colonIndex) == -1) {
                errMessage = errMessage.substring(colonIndex + 1).trim();
            }

            // Report the error
            throw failValidation("At Line %s, Column %s:\n\"%s\"", locator.getLineNumber(), locator.getColumnNumber(), errMessage);
        }
    }

    public CustomFieldUploadResultAdto getReport() {
        return report;
    }

    @Override
    public int getCurrentValue() {
        return currentValue;
    }

    @Override
    public int getMinValue() {
        return minValue;
    }

    @Override
    public int getMaxValue() {
        return maxValue;
    }

    @Override
    public String getStatusMsg() {
        return statusMsg;
    }

    @Override
    public void tidyUpTask() {
    }
}
