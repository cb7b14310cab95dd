/*
 * Serves one custom field, picked by family and id, as a REST sub-resource: PUT updates it from a
 * DTO and DELETE removes it. updateField checks the request, opens a thread-bound Hibernate
 * context and loads the field. It clones the field for auditing, checks that the name is unique in
 * the family and guards fields used by the deletion policy. It then hands the field to
 * updateFieldFromDto, whose visitor applies the common and type-specific properties and records
 * each difference in a Changes object. The clone and the mutated field feed the audit diff, and
 * the field is persisted only when something changed, followed by a commit.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomIncidentFieldConditionAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Any request needs the view permission; PUT and DELETE also need the edit permission through
 * their own annotations.
 */
@PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW)
public class CustomFieldResource extends PssSubResource {

    /**
     * Family of the field; findField uses it with id for the lookup, and updateField uses it to
     * load the field set for the name check.
     */
    private final CustomFieldFamily fieldFamily;

    /**
     * Id of the field within fieldFamily, passed in at construction and used by findField on every
     * request.
     */
    private final long id;

    /**
     * No lookup happens here; each request loads the field through findField, so an unknown id
     * gives 404 only when PUT or DELETE runs.
     */
    public CustomFieldResource(PssResourceContext ctxt, long id, CustomFieldFamily fieldFamily) {

        super(ctxt);

        this.id = id;
        this.fieldFamily = fieldFamily;
    }

    /**
     * Checks that need no database come first: a null body gives noData, and an empty name or a
     * summary flag the type does not allow gives a bad request. All of this happens before the
     * context is opened. The response is a DTO rebuilt from the updated field.
     */
    @PUT
    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT)
    public CustomFieldAdto updateField(CustomFieldAdto fieldAdto) {

        if (fieldAdto == null) {
            throw noData();
        }

        // This must run before the summary check below, because isFieldAllowedInSummary is given
        // fieldType.
        if (fieldAdto.fieldType == null) {
            // Default to USER_DEFINED when no field type is sent.
            fieldAdto.fieldType = CustomField.CustomFieldFieldType.USER_DEFINED;
        }

        if (StringUtil.isEmpty(fieldAdto.name)) {
            throw badRequest("Name cannot be empty");
        }

        // For example, showInSummary true with a fieldType that isFieldAllowedInSummary rejects
        // fails here, before any lookup.
        if (ObjectUtil.isTrue(fieldAdto.showInSummary) && !CustomFieldsLogic.isFieldAllowedInSummary(fieldAdto.fieldType)) {
            throw badRequest("Not allowed to show field in summary");
        }

        // Try-with-resources closes the context on every path; any exception thrown before
        // ctxt.commit() leaves the work uncommitted.
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {

            CustomField field = findField();

            // The clone captures the state before the DTO mutates field so the audit can diff the
            // two. If cloning is unsupported, fieldClone stays null and no audit diff is written.
            CustomField fieldClone = null;
            try {
                fieldClone = field.clone();
            } catch (CloneNotSupportedException ignored) {
            }

            CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(fieldFamily);
            // A clash needs an existing field with that name that is not deleted and whose id
            // differs from the DTO's id. Keeping the current name passes. For example, renaming
            // field 7 to "Region" while field 9 "Region" exists and is not deleted gives 400.
            CustomField existingField = fieldSet.findField(fieldAdto.name, true);
            if (existingField != null && !existingField.isDeleted() && !existingField.getId().equals(fieldAdto.id)) {
                throw badRequest("Custom field '" + fieldAdto.name + "' already exists in family " + fieldFamily);
            }

            // This runs before updateFieldFromDto, so a rejected deletion-policy change leaves the
            // field unmodified. It is given the field found by the new name, not the field loaded
            // by id.
            checkAndBlockAnyChangesImpactingDeletionPolicy(fieldAdto, existingField);

            // The text, text-list and URL visitors match adto.validatorName against this list.
            List<CustomFieldValidator> fieldValidators = getLogic().customFieldsLogic().getCustomFieldValidators();
            var changes = updateFieldFromDto(field, fieldAdto, fieldValidators, fieldSet, getLocale());

            // The audit diff is written whether or not any change was recorded; only the
            // persistence step below depends on changes.
            if (fieldClone != null) {
                getLogic().auditLogic().auditDifference(fieldClone, field, getAuditSession(), AuditEntry.EventType.CUSTOM_FIELD_UPDATED);
            }

            // updateCustomField runs only when the visitor recorded at least one change, but the
            // commit runs either way.
            if (changes.hasChanged()) {
                getLogic().customFieldsLogic().updateCustomField(field);
            }

            ctxt.commit();

            // The response uses the variant requested in the DTO and the caller's locale.
            return new CustomFieldAdto(field, true, fieldAdto.getVariant(), getLocale());
        }
    }

    // Blocks changes to the type or value set of a field used by the current deletion policy.
    private void checkAndBlockAnyChangesImpactingDeletionPolicy(CustomFieldAdto newField, CustomField existingField) {
        // These checks apply only when the new name and purpose match the deletion policy in
        // settings. A stored policy field that is neither enumeration nor tag list counts as
        // broken configuration, so it raises IllegalStateException rather than a bad request.
        if (CustomFieldResourceUtil.isUsedByTheDeletionPolicy(newField.name, newField.purpose, getLogic().getSettings())) {
            if (!existingField.isEnumeration() && !existingField.isTagList()) {
                throw new IllegalStateException("Saved configuration is incorrect, existing deletion field is wrong type (" + existingField.getValueType() + ")");
            }
            // The field must keep its kind; an enumeration cannot turn into a non-enumeration, and
            // a tag list cannot turn into a non-tag-list.
            if ((existingField.isEnumeration() && !newField.isEnumeration) || (existingField.isTagList() && !newField.isTagList)) {
                throw badRequest("Cannot modify field used by the current deletion policy - new field type mismatches existing");
            }
            // Value ids are sorted before comparing, so reordering passes but adding, removing or
            // renaming a value fails. For example, existing [b, a] and new [a, b] both sort to [a,
            // b] and pass, while new [a, c] gives 400.
            if ((existingField.isEnumeration() && newField.isEnumeration) || (existingField.isTagList() && newField.isTagList)) {
                List<String> existingValues = existingField.getConfig().values.stream().map(CustomFieldConfig.CustomFieldValueConfig::getValueId).sorted().toList();
                List<String> newValues = newField.optionConfigs.stream().map(v -> v.value).sorted().toList();
                if (!existingValues.equals(newValues)) {
                    throw badRequest("Cannot modify the set of values for the field used by the current deletion policy");
                }
            }
            else {
                if (!newField.isEnumeration && !newField.isTagList) {
                    throw badRequest("Modifying field used by deletion policy, but new field config is not a correct type (should be enum / tag list)");
                }
            }
        }
    }

    /**
     * The checks run in order: derived, Event Category, cardinality, then offload defaults. Each
     * refusal is a 400. The audit entry is logged only after deleteCustomField returns, and a
     * CustomFieldRequestException from the logic layer becomes a 400 carrying its message.
     */
    @DELETE
    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT)
    public void deleteField() {

        CustomField field = findField();

        if (field.isDerived()) {
            throw badRequest("Cannot delete derived fields");
        }

        if (field.getIsEventCategory()) {
            throw badRequest("Cannot delete Event Category fields");
        }

        if (!field.getFieldCardinality().canDelete()) {
            throw badRequest("Cannot delete field of type " + field.getFieldType());
        }

        // The comparison is by id; when getOffloadDefaultsField returns null, the check is
        // skipped.
        CustomField offloadDefault = getLogic().customFieldsLogic().getOffloadDefaultsField();
        if (offloadDefault != null && offloadDefault.getId().equals(field.getId())) {
            throw badRequest("Cannot delete field used by offload defaults");
        }

        try {
            getLogic().customFieldsLogic().deleteCustomField(field);
            // The audit entry records the purpose and the name of the deleted field.
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.CUSTOM_FIELD_DELETED, field.getPurpose(), field.getName());
        } catch (CustomFieldsLogic.CustomFieldRequestException cx) {
            throw badRequest(cx.getMessage());
        }
    }

    private CustomField findField() {

        // The lookup is scoped to fieldFamily, so an id that belongs to another family gives 404
        // below.
        CustomField field = getLogic().customFieldsLogic().getCustomField(fieldFamily, id);

        if (field == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        return field;
    }

    /**
     * Mutates field in place from adto and returns a Changes holding each altered property with
     * its old and new value; the caller decides whether to persist. beforeVisit handles the
     * properties common to all field types, and the visit methods handle the type-specific ones. A
     * bad request can be thrown after earlier properties were already set, so callers must not
     * keep a partly updated field; updateField throws before its commit.
     */
    public static Changes updateFieldFromDto(CustomField field,
                                             CustomFieldAdto adto,
                                             List<CustomFieldValidator> fieldValidators,
                                             CustomFieldSet fieldSet,
                                             CFLocale locale) {

        var changes = new Changes();

        field.access(new CustomFieldVisitor() {
            @Override
            public void beforeVisit() {

                // A null or non-positive id marks a new field. A new field is always forced to
                // USER_DEFINED whatever the DTO says, must carry a purpose and starts with an
                // empty conditions list.
                var isNew = (field.getId() == null) || (field.getId() <= 0);
                if (isNew) {

                    changes.add("FieldType", new Changes.Change(field.getFieldType(), CustomField.CustomFieldFieldType.USER_DEFINED));
                    field.setFieldType(CustomField.CustomFieldFieldType.USER_DEFINED);

                    if (adto.purpose == null) {
                        throw PssResource.badRequest("Must specify a purpose for a new field.");
                    }

                    changes.add("Purpose", new Changes.Change(field.getPurpose(), adto.purpose));
                    field.setPurpose(adto.purpose);

                    field.setConditions(new ArrayList<>());
                }

                // Protected fields keep their name. For others the DTO's isEventTag and
                // isEventCategory flags are read with null as false, so "EventCategory" with
                // isEventTag true and isEventCategory null is refused.
                if (!field.isProtected() && !ObjectUtil.areEqual(field.getName(), adto.name)) {

                    var isEventTag = ObjectUtil.isTrue(adto.isEventTag);
                    var isEventCategory = ObjectUtil.isTrue(adto.isEventCategory);

                    // The name 'EventCategory' is reserved for the Event Category field.
                    if ("EventCategory".equals(adto.name) && isEventTag && !isEventCategory) {
                        throw PssResource.badRequest("Non-EventCategory EventTag cannot use reserved name 'EventCategory'");
                    }

                    changes.add("Name", new Changes.Change(field.getName(), adto.name));
                    field.setName(adto.name);
                }

                if (!ObjectUtil.areEqual(field.getDisplayName(), adto.displayName)) {
                    changes.add("DisplayName", new Changes.Change(field.getDisplayName(), adto.displayName));
                    field.setDisplayName(adto.displayName);
                }

                // Empty-valued labels are stripped from the DTO's own map before comparing, so
                // {"en":"Size","fr":""} compares and is stored as {"en":"Size"}.
                removeEmptyLabels(adto.localisedLabels);
                if (!ObjectUtil.areEqual(field.getDisplayNameLabels(), adto.localisedLabels)) {
                    changes.add("LocalisedLabels", new Changes.Change(field.getDisplayNameLabels(), adto.localisedLabels));
                    field.setConfigWithLocales(adto.localisedLabels);
                }

                boolean mandatory = ObjectUtil.isTrue(adto.mandatory);
                // Derived, computed-expression and boolean fields keep their mandatory flag; a
                // null DTO value counts as false. Making a field mandatory also clears its
                // timeout.
                if (!field.isDerived() && !field.isComputedExpression() && !field.isBoolean() && !ObjectUtil.areEqual(field.isMandatory(), mandatory)) {
                    changes.add("Mandatory", new Changes.Change(field.isMandatory(), mandatory));
                    field.setMandatory(mandatory);
                    if (field.isMandatory()) {
                        // a mandatory field has no timeout
                        field.updateTimeout(null);
                    }
                }

                // timeout applies only to media fields
                if (fieldSet.getFamily() == CustomFieldFamily.MEDIA && !field.isDerived() && !field.isComputedExpression() && !field.isMandatory()) {
                    // Mandatory fields skip this block, which keeps their timeout null. A null
                    // adto.timeout leaves the value as it is. The change text shows 0 as "Never"
                    // and other values in seconds, so a change from 0 to 30 is recorded as "Never"
                    // → "30s".
                    var oldTimeout = field.getTimeoutSafe();
                    if (adto.timeout != null && adto.timeout != oldTimeout) {
                        changes.add("Timeout", new Changes.Change(oldTimeout == 0? "Never" : (oldTimeout + "s"), (adto.timeout == 0) ? "Never" : (adto.timeout + "s")));
                        field.updateTimeout(adto.timeout);
                    }
                }

                // The event-tag flag can change only on non-protected media-family fields that are
                // text, text list or enumeration.
                final boolean isEventTag = ObjectUtil.isTrue(adto.isEventTag);
                if (!field.isProtected()
                    && fieldSet.getFamily() == CustomFieldFamily.MEDIA
                    && (field.isText() || field.isTextList() || field.isEnumeration())
                    && !ObjectUtil.areEqual(field.getIsEventTag(), isEventTag)) {

                    changes.add("IsEventTag", new Changes.Change(field.getIsEventTag(), isEventTag));
                    field.setIsEventTag(isEventTag);
                }

                // Every field type needs a permission group; a missing one is rejected before it
                // is compared.
                if (adto.permissionGroup == null) {
                    throw PssResource.badRequest("Invalid permission group");
                }

                var permGroup = adto.permissionGroup;
                if (!ObjectUtil.areEqual(field.getPermissionGroup(), permGroup)) {
                    changes.add("PermissionGroup", new Changes.Change(field.getPermissionGroup(), adto.permissionGroup));
                    field.setPermissionGroup(permGroup);
                }

                // Computed-expression fields skip the column width here; their visitors set
                // NARROW.
                if (!field.isComputedExpression()) {
                    if (adto.columnWidth == null) {
                        throw PssResource.badRequest("Missing or invalid columnWidth value");
                    }

                    if (!ObjectUtil.areEqual(field.getColumnWidth(), adto.columnWidth)) {
                        changes.add("ColumnWidth", new Changes.Change(field.getColumnWidth(), adto.columnWidth));
                        field.setColumnWidth(adto.columnWidth);
                    }
                }

                var genericSearchable = ObjectUtil.isTrue(adto.genericSearchable);
                // Generic search cannot change on derived fields, nor on MEDIA-purpose date or
                // timestamp fields.
                if (
                    !(
                        field.getPurpose() == CustomField.CustomFieldPurpose.MEDIA && (field instanceof CustomDateField || field instanceof CustomTimestampField)
                    )
                        &&
                        !field.isDerived() && field.getGenericSearchable() != genericSearchable

                ) {
                    changes.add("GenericSearchable", new Changes.Change(field.getGenericSearchable(), genericSearchable));
                    field.setGenericSearchable(genericSearchable);
                }

                boolean showSearchField = ObjectUtil.isTrue(adto.showSearchField);
                if (!field.isDerived() && field.getShowSearchField() != showSearchField) {
                    changes.add("ShowSearchField", new Changes.Change(field.getShowSearchField(), showSearchField));
                    field.setShowSearchField(showSearchField);
                }

                boolean showInIncidentEditor = ObjectUtil.isTrue(adto.showInIncidentEditor);
                // Only MEDIA-purpose fields take this flag from the DTO.
                if (field.getShowInIncidentEditor() != showInIncidentEditor && field.getPurpose() == CustomField.CustomFieldPurpose.MEDIA) {
                    changes.add("ShowInIncidentEditor", new Changes.Change(field.getShowInIncidentEditor(), showInIncidentEditor));
                    field.setShowInIncidentEditor(showInIncidentEditor);
                }

                boolean showInSummary = ObjectUtil.isTrue(adto.showInSummary);
                var newShowInSummary = showInSummary;
                // A non-derived field whose purpose is not MEDIA cannot be hidden from the
                // summary: a request of false becomes true, so no change is recorded if the field
                // already shows. Derived and media fields take the DTO value as sent.
                if (!field.isDerived() && field.getPurpose() != CustomField.CustomFieldPurpose.MEDIA) {
                    if (!showInSummary) {
                        // non-derived, non-media fields are always shown in summary
                        newShowInSummary = true;
                    }
                }

                if (field.getShowInSummary() != newShowInSummary) {
                    changes.add("ShowInSummary", new Changes.Change(field.getShowInSummary(), newShowInSummary));
                    field.setShowInSummary(newShowInSummary);
                }

                // alwaysShow and showInTranscriptEditor are applied to every field type, with null
                // read as false.
                boolean alwaysShow = ObjectUtil.isTrue(adto.alwaysShow);
                if (field.getAlwaysShow() != alwaysShow) {
                    changes.add("AlwaysShow", new Changes.Change(field.getAlwaysShow(), alwaysShow));
                    field.setAlwaysShow(alwaysShow);
                }
                var newShowInTranscriptEditor = ObjectUtil.isTrue(adto.showInTranscriptEditor);
                if (field.getShowInTranscriptEditor() != newShowInTranscriptEditor) {
                    changes.add("ShowInTranscriptEditor", new Changes.Change(field.getShowInTranscriptEditor(), newShowInTranscriptEditor));
                    field.setShowInTranscriptEditor(newShowInTranscriptEditor);
                }

                // Conditions are rebuilt from the DTO by resolving each fieldId in the field set,
                // and ids the set does not know are dropped. The comparison uses sets, so a new
                // order or repeated entries do not count as a change; for example [A, B] against
                // stored [B, A] records nothing.
                if (!field.isDerived()) {

                    List<CustomFieldCondition> conditions = new ArrayList<>();
                    if (adto.conditions != null) {
                        for (CustomIncidentFieldConditionAdto condition : adto.conditions) {
                            CustomField conditionField = fieldSet.getById(condition.fieldId);
                            if (conditionField != null)
                                conditions.add(new CustomFieldCondition(conditionField, condition.value == null ? null : condition.value.getVariant()));
                        }
                    }

                    Set<CustomFieldCondition> oldConditions = field.getConditions() == null ? new HashSet<>() : new HashSet<>(field.getConditions());
                    if (!oldConditions.equals(new HashSet<>(conditions))) {
                        changes.add("Conditions", new Changes.Change(field.getConditions(), conditions));
                        field.setConditions(conditions);
                    }
                }
            }

            @Override
            public void visitCustomBoolField(CustomBoolField field) {
                // Boolean fields have only a default value to update.
                updateDefaultValue(field, adto, changes);
            }

            @Override
            public void visitCustomTextField(CustomTextField field) {

                // numTextLines must be within 1..1000 and maxTextLength must be positive; a null
                // value skips the check.
                if (adto.numTextLines != null && (adto.numTextLines <= 0 || adto.numTextLines > 1000)) {
                    throw PssResource.badRequest("Illegal numTextLines value");
                }

                if (adto.maxTextLength != null && adto.maxTextLength <= 0) {
                    throw PssResource.badRequest("Illegal maxTextLength value");
                }

                if (field.getNumLines() != adto.numTextLines) {
                    changes.add("NumLines", new Changes.Change(field.getNumLines(), adto.numTextLines));
                    field.setNumLines(adto.numTextLines);
                }

                if (!ObjectUtil.areEqual(field.getMaxLength(), adto.maxTextLength)) {
                    changes.add("MaxTextLength", new Changes.Change(field.getMaxLength(), adto.maxTextLength));
                    field.setMaxLength(adto.maxTextLength);
                }

                // The input type can change only for non-derived text fields in the MEDIA family.
                if (!field.isDerived() && fieldSet.getFamily() == CustomFieldFamily.MEDIA && field.isText() && !ObjectUtil.areEqual(field.getInputType(), adto.inputType)) {
                    changes.add("InputType", new Changes.Change(field.getInputType(), adto.inputType));
                    field.setInputType(adto.inputType);
                }

                updateDefaultValue(field, adto, changes);

                // The validator is the first one whose name equals validatorName; when none
                // matches, the result is null and any current validator is removed.
                var fieldValidatorNew = fieldValidators.stream()
                        .filter(v -> Objects.equals(v.getName(), adto.validatorName))
                        .findFirst()
                        .orElse(null);

                if (!ObjectUtil.areEqual(field.getValidator(), fieldValidatorNew)) {
                    changes.add("Validator", new Changes.Change(field.getValidator(), fieldValidatorNew));
                    field.setValidator(fieldValidatorNew);
                }
            }

            @Override
            public void visitCustomTextListField(CustomTextListField field) {

                // Both limits must be positive when present; null skips the check.
                if (adto.maxTextLength != null && adto.maxTextLength <= 0) {
                    throw PssResource.badRequest("Illegal maxTextLength value");
                }
                if (adto.maxTextItems != null && adto.maxTextItems <= 0) {
                    throw PssResource.badRequest("Illegal maxTextItems value");
                }

                if (!ObjectUtil.areEqual(field.getMaxLength(), adto.maxTextLength)) {
                    changes.add("MaxTextLength", new Changes.Change(field.getMaxLength(), adto.maxTextLength));
                    field.setMaxLength(adto.maxTextLength);
                }
                if (!ObjectUtil.areEqual(field.getMaxItems(), adto.maxTextItems)) {
                    changes.add("MaxTextItems", new Changes.Change(field.getMaxItems(), adto.maxTextItems));
                    field.setMaxItems(adto.maxTextItems);
                }

                if (!field.isDerived() && fieldSet.getFamily() == CustomFieldFamily.MEDIA && field.isText() && !ObjectUtil.areEqual(field.getInputType(), adto.inputType)) {
                    changes.add("InputType", new Changes.Change(field.getInputType(), adto.inputType));
                    field.setInputType(adto.inputType);
                }

                // The default is parsed from text by CustomTextListField.getVariant inside
                // updateDefaultValue.
                updateDefaultValue(field, adto, changes);

                var fieldValidatorNew = fieldValidators.stream()
                        .filter(v -> Objects.equals(v.getName(), adto.validatorName))
                        .findFirst()
                        .orElse(null);

                if (!ObjectUtil.areEqual(field.getValidator(), fieldValidatorNew)) {
                    changes.add("Validator", new Changes.Change(field.getValidator(), fieldValidatorNew));
                    field.setValidator(fieldValidatorNew);
                }
            }

            @Override
            public void visitCustomUrlField(CustomUrlField field) {
                // Apart from the default, URL fields take only a validator, matched by name as for
                // text fields.
                updateDefaultValue(field, adto, changes);

                var fieldValidatorNew = fieldValidators.stream()
                        .filter(v -> Objects.equals(v.getName(), adto.validatorName))
                        .findFirst()
                        .orElse(null);

                if (!ObjectUtil.areEqual(field.getValidator(), fieldValidatorNew)) {
                    changes.add("Validator", new Changes.Change(field.getValidator(), fieldValidatorNew));
                    field.setValidator(fieldValidatorNew);
                }
            }

            @Override
            public void visitCustomDateField(CustomDateField field) {
                updateDefaultValue(field, adto, changes);

                // filterByRange is compared and stored as sent, including null.
                if (!ObjectUtil.areEqual(field.isSearchedByRange(), adto.filterByRange)) {
                    changes.add("SearchedByRange", new Changes.Change(field.isSearchedByRange(), adto.filterByRange));
                    field.setSearchedByRange(adto.filterByRange);
                }
            }

            @Override
            public void visitCustomTimestampField(CustomTimestampField field) {
                // Timestamp fields have only a default value to update.
                updateDefaultValue(field, adto, changes);
            }

            @Override
            public void visitCustomEnumerationField(CustomEnumerationField field) {
                // Enumeration and tag-list fields share the same option-list handling.
                updateListConfig(field);
            }

            @Override
            public void visitCustomTagListField(CustomTagListField field) {
                updateListConfig(field);
            }

            private void updateListConfig(CustomField field) {

                // The critical flag is kept only on the Event Category field. For other fields it
                // is cleared on the DTO's options before comparing, so a request marking a value
                // critical records no change by itself.
                if (!field.getIsEventCategory()) {
                    adto.optionConfigs.forEach(c -> c.critical = false);
                }

                // The current options are rebuilt as DTOs in the request locale so they can be
                // compared one by one with the incoming list. ValidValues is recorded as change
                // strings rather than objects.
                var oldOptions = CustomFieldAdto.toOptionAdtos(field, locale, false);
                var valuesChanged = !ObjectUtil.areEqual(oldOptions, adto.optionConfigs);
                if (valuesChanged) {
                    changes.add(
                            "ValidValues",
                            CustomFieldAdto.CustomFieldOptionAdto.toChangeString(oldOptions),
                            CustomFieldAdto.CustomFieldOptionAdto.toChangeString(adto.optionConfigs)
                    );

                    // Each option keeps its value id, its cleaned labels and its critical flag;
                    // empty labels are stripped from the DTO maps in place.
                    var newConfig = adto.optionConfigs.stream()
                            .map(c -> {
                                removeEmptyLabels(c.localisedLabels);
                                return new CustomFieldConfig.CustomFieldValueConfig(c.value, c.localisedLabels, c.critical);
                            }).toList();

                    field.setListConfig(newConfig);
                }

                // The default is updated after the option list, and enumeration defaults are
                // stored as text.
                updateDefaultValue(field, adto, changes);
            }

            @Override
            public void visitCustomComputedField(CustomComputedField field) {

                // The width is forced to NARROW on every update and is not recorded as a change.
                field.setColumnWidth(CustomField.FieldColumnWidth.NARROW);

                // The main expression must not be empty. The family of the field set chooses an
                // incident or media process type, and parse errors are reported under
                // "errorExpression".
                String cleanedExpression = cleanExpression(
                        adto.expression,
                        false,
                        fieldSet,
                        getCfg -> {
                            // MEDIA type computed field has its own process type for expressions.
                            return getComputedFieldProcessType(getCfg, false);
                        },
                        "errorExpression",
                        locale
                );
                if (!StringUtil.areEqual(field.getExpression(), cleanedExpression)) {
                    changes.add("Expression", new Changes.Change(field.getExpression(), cleanedExpression));
                    field.setExpression(cleanedExpression);
                }

                // asUrl is set without a change record. When it is false, the display-text
                // expression is cleared, also unrecorded; when it is true, that expression may be
                // empty.
                boolean asUrl = ObjectUtil.isTrue(adto.asUrl);
                field.setAsUrl(asUrl);
                if (!asUrl) {
                    field.setUrlDisplayTextExpression(null);
                } else {
                    cleanedExpression = cleanExpression(
                            adto.urlDisplayTextExpression,
                            true,
                            fieldSet,
                            getCfg -> {
                                // MEDIA type computed field has its own process type for expressions.
                                return getComputedFieldProcessType(getCfg, true);
                            },
                            "errorUrlDisplayTextExpression",
                            locale
                    );
                    if (!StringUtil.areEqual(field.getUrlDisplayTextExpression(), cleanedExpression)) {
                        changes.add("UrlDisplayTextExpression", new Changes.Change(field.getUrlDisplayTextExpression(), cleanedExpression));
                        field.setUrlDisplayTextExpression(cleanedExpression);
                    }
                }
            }

            @Override
            public void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field) {

                // The width is forced to NARROW here too, without a change record.
                field.setColumnWidth(CustomField.FieldColumnWidth.NARROW);

                // Both auto-delete expressions are required, and each has its own process type and
                // error key. Families other than INCIDENT_ALL and INCIDENT_ALL_WITH_CLIPS map to a
                // null process type.
                String cleanedExpression = cleanExpression(
                        adto.autoDeleteFilterExpression,
                        false,
                        fieldSet,
                        f -> getComputedAutoDeleteProcessType(f, ExpressionParser.ProcessType.COMPUTED_AUTO_DELETE_FILTER),
                        "errorAutoDeleteFilterExpression",
                        locale
                );
                if (!StringUtil.areEqual(field.getFilterExpression(), cleanedExpression)) {
                    changes.add("AutoDeleteFilterExpression", new Changes.Change(field.getFilterExpression(), cleanedExpression));
                    field.setFilterExpression(cleanedExpression);
                }

                cleanedExpression = cleanExpression(
                        adto.autoDeleteDateExpression,
                        false,
                        fieldSet,
                        f -> getComputedAutoDeleteProcessType(f, ExpressionParser.ProcessType.COMPUTED_AUTO_DELETE_DATE),
                        "errorAutoDeleteDateExpression",
                        locale
                );
                if (!StringUtil.areEqual(field.getDateExpression(), cleanedExpression)) {
                    changes.add("AutoDeleteDateExpression", new Changes.Change(field.getDateExpression(), cleanedExpression));
                    field.setDateExpression(cleanedExpression);
                }
            }
        });

        return changes;
    }

    /**
     * Derived fields are never given a default. A null DTO default clears the current one, and
     * computed field types hit the final else and return unchanged. For example, a boolean field
     * with default null and DTO default bool true records DefaultValue null → true.
     */
    private static void updateDefaultValue(CustomField field, CustomFieldAdto adto, Changes changes) {

        if (!field.isDerived()) {

            Variant newValue;

            if (adto.defaultValue == null) {
                newValue = null;
            } else if (field instanceof CustomBoolField) {
                newValue = Variant.bool(adto.defaultValue.bool);
            } else if (field instanceof CustomTextField || field instanceof CustomUrlField || field instanceof CustomEnumerationField) {
                newValue = Variant.text(adto.defaultValue.text);
            } else if (field instanceof CustomTagListField) {
                // Tag-list and text-list defaults arrive as one text and are turned into variants
                // by each field class's own getVariant.
                newValue = CustomTagListField.getVariant(adto.defaultValue.text);
            } else if (field instanceof CustomTextListField) {
                newValue = CustomTextListField.getVariant(adto.defaultValue.text);
            } else if (field instanceof CustomDateField) {
                newValue = Variant.date(adto.defaultValue.date);
            } else if (field instanceof CustomTimestampField) {
                newValue = Variant.timestamp(adto.defaultValue.timestamp);
            } else {
                return;
            }

            if (!ObjectUtil.areEqual(field.getDefaultValue(), newValue)) {
                changes.add("DefaultValue", new Changes.Change(field.getDefaultValue(), newValue));
                field.setDefaultValue(newValue);
            }
        }
    }

    private static ExpressionParser.ProcessType getComputedFieldProcessType(CustomFieldFamily family, boolean isUrlDisplay) {
        // INCIDENT_ALL, INCIDENT_DELETE and INCIDENT_ALL_WITH_CLIPS map to incident process types
        // and MEDIA to media ones. Display-text expressions get their own variant, and any other
        // family yields null.
        return switch (family) {
            case INCIDENT_ALL, INCIDENT_DELETE, INCIDENT_ALL_WITH_CLIPS ->
                    (isUrlDisplay ? ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT
                            : ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD);
            case MEDIA -> (isUrlDisplay ? ExpressionParser.ProcessType.MEDIA_COMPUTED_FIELD_DISPLAY_TEXT
                    : ExpressionParser.ProcessType.MEDIA_COMPUTED_FIELD);
            default -> null;
        };
    }

    private static ExpressionParser.ProcessType getComputedAutoDeleteProcessType(CustomFieldFamily family, ExpressionParser.ProcessType defaultProcessType) {
        // Unlike computed fields, INCIDENT_DELETE is not accepted here; only INCIDENT_ALL and
        // INCIDENT_ALL_WITH_CLIPS return the given type.
        return switch (family) {
            case INCIDENT_ALL, INCIDENT_ALL_WITH_CLIPS -> defaultProcessType;
            default -> null;
        };
    }

    public static String cleanExpression(String expression,
                                         boolean allowEmpty,
                                         CustomFieldSet fieldSet,
                                         Function<CustomFieldFamily, ExpressionParser.ProcessType> processTyper,
                                         String errorKey,
                                         CFLocale locale) {
        // Delegates to CustomFieldResourceUtil and turns its three failures into web errors. An
        // unsupported family gives the fixed key "errorUnsupportedFamilyComputedField", and a
        // forbidden empty expression gives "Missing required field". A parse error uses the
        // caller's errorKey with the parser message and annotated source.
        try {
            return CustomFieldResourceUtil.cleanExpression(
                    expression,
                    allowEmpty,
                    fieldSet,
                    processTyper,
                    locale
            );
        } catch (CustomFieldResourceUtil.FamilyNotSupportedByProcessType ex) {
            throw new PssWebApplicationException("errorUnsupportedFamilyComputedField");
        } catch (CustomFieldResourceUtil.EmptyExpressionNotAllowed ex) {
            throw badRequest("Missing required field");
        } catch (ExpressionException ex) {
            throw new PssWebApplicationException(errorKey, ex.getMessage(), ex.getAnnotatedSource());
        }
    }

    /**
     * Removes in place every entry whose value StringUtil.isEmpty accepts, so the map must be
     * mutable. A null map is left alone, and {"en":"Name","de":""} becomes {"en":"Name"}.
     */
    private static void removeEmptyLabels(Map<String, String> localisedLabels) {
        if (localisedLabels == null) {
            return;
        }
        localisedLabels.entrySet().removeIf(e -> StringUtil.isEmpty(e.getValue()));
    }
}
