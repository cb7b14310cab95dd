/*
 * Serves the REST endpoints for one custom field family: listing fields, reading the incident
 * label field, managing validators, creating and ordering fields, XML export and import, and
 * checking a value against a validator. The family is fixed at construction and scopes most calls
 * to customFieldsLogic, while every validator edit reads and writes through CustomFieldFamily.ALL.
 * Updates follow a read-modify-write pattern: a handler fetches the current fields or validators,
 * changes those objects in memory, then hands whole lists back to updateCustomFields. Layout edits
 * are audited by comparing name orderings taken before and after the save, and import and validate
 * turn callback-driven logic into a reply, one by blocking on a monitor and one by resuming an
 * AsyncResponse.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.LongTask;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.model.custom_fields.xml.CustomFieldImportTask;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldUploadResultAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldValidatorAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.VariantAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.nimbusds.jose.util.StandardCharset;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.model.wadl.Description;

/**
 * Each instance is bound to a single family; getDeletionFields builds a second instance for
 * INCIDENT_DELETE so it can reuse the listing logic of getCustomFields.
 */
public class CustomFieldsResource extends PssSubResource {

    /**
     * Chosen at construction and never reassigned; it decides which fields listing, layout,
     * creation, reorder and export act on, and it is checked against the query flags in
     * getCustomFields.
     */
    private final CustomFieldFamily fieldFamily;

    public CustomFieldsResource(PssResourceContext resourceContext, CustomFieldFamily fieldFamily) {
        super(resourceContext);
        this.fieldFamily = fieldFamily;
    }

    /**
     * The path pattern only admits digits, so negative ids never arrive; id 0 returns null, so no
     * sub-resource is produced for it.
     */
    @Path("/{customFieldId:\\d+}")
    public CustomFieldResource getCustomFieldResource(@PathParam("customFieldId") long customFieldId) {
        if (customFieldId != 0)
            return new CustomFieldResource(getResourceContext(), customFieldId, fieldFamily);
        else
            return null;
    }

    @PssPermissionRequired(value = {
            PssPermission.INCIDENT_ACCESS_OWNED, PssPermission.INCIDENT_ACCESS_SHARED,
            PssPermission.INCIDENT_ACCESS_SUPERVISED, PssPermission.INCIDENT_ACCESS_ALL,
            PssPermission.INCIDENT_UI_SETTINGS_VIEW,
            PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED,
            PssPermission.VIDEO_ACCESS_SUPERVISED, PssPermission.VIDEO_ACCESS_ALL,
            PssPermission.DOCK_CONTROLLER_SETTINGS_VIEW,
            PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW
    }, anon = true)
    @GET
    @Description(value = "Return a list of the currently configured custom fields", target = "method")
    public List<CustomFieldAdto> getCustomFields(
            @QueryParam("includeDeleted") boolean includeDeleted,
            @QueryParam("visible") boolean visibleOnly,
            @QueryParam("incidentLabelOnly") boolean incidentLabelOnly,
            @QueryParam("summaryOnly") boolean summaryOnly,
            @QueryParam("offloadDefaultsOnly") boolean offloadDefaultsOnly
    ) {
        // The permission annotation admits anonymous visits, so this check narrows them: without
        // logged-in access only a PLAYBACK_REASON listing with visible=true and
        // includeDeleted=false passes. For example, the same anonymous request with
        // includeDeleted=true gets 403. The check runs before the flags below are overridden, so
        // it sees the caller's own values.
        PssVisit visit = getVisit();
        if (!visit.allowLoggedInAccess() &&
                !(fieldFamily == CustomFieldFamily.PLAYBACK_REASON && !includeDeleted && visibleOnly))
            throw new ForbiddenException();
        // Incident label mode is valid only on INCIDENT_ALL and forces a summary without deleted
        // fields, whatever the caller asked for.
        if (incidentLabelOnly) {
            if (fieldFamily != CustomFieldFamily.INCIDENT_ALL)
                throw badRequest("invalid family for incident label fields");
            includeDeleted = false;
            summaryOnly = true;
        }

        // Offload defaults mode mirrors the incident label case but is limited to the MEDIA
        // family.
        if (offloadDefaultsOnly) {
            if (fieldFamily != CustomFieldFamily.MEDIA)
                throw badRequest("invalid family for offload defaults fields");
            includeDeleted = false;
            summaryOnly = true;
        }

        // summaryOnly is reassigned above, so it is not effectively final and cannot be captured
        // by the lambda; this copy can be.
        boolean createSummary = summaryOnly;
        // The three filters are independent; with every flag false, every field of the family
        // passes. Fields that CustomFieldResourceUtil reports as used by the deletion policy are
        // built with createProtected, the rest with create, both with the field's default value
        // and the request locale.
        return getLogic().customFieldsLogic().getCustomFields(fieldFamily, includeDeleted).stream()
                .filter(cf -> !incidentLabelOnly || CustomFields.isSuitableIncidentLabelField(cf))
                .filter(cf -> !visibleOnly || CustomFields.canRead(cf, visit))
                .filter(cf -> !offloadDefaultsOnly || CustomFields.isSuitableOffloadDefaultsField(cf))
                .map(cf ->
                        CustomFieldResourceUtil.isUsedByTheDeletionPolicy(cf.getName(), cf.getPurpose(), getLogic().getSettings())
                                ? CustomFieldAdto.createProtected(cf, visit, cf.getDefaultValue(), getLocale(), createSummary)
                                : CustomFieldAdto.create(cf, visit, cf.getDefaultValue(), getLocale(), createSummary)
                )
                .toList();
    }

    /**
     * Gets the incident label field, if there is one.
     */
    @PssPermissionRequired(value = {
            PssPermission.INCIDENT_ACCESS_OWNED, PssPermission.INCIDENT_ACCESS_SHARED,
            PssPermission.INCIDENT_ACCESS_SUPERVISED, PssPermission.INCIDENT_ACCESS_ALL,
            PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED,
            PssPermission.VIDEO_ACCESS_SUPERVISED, PssPermission.VIDEO_ACCESS_ALL,
            PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW,
            PssPermission.INCIDENTCLIP_REDACT_NEW,
            PssPermission.INCIDENTCLIP_REDACT_EXISTING,
            PssPermission.INCIDENTCLIP_REDACT_CLONED
    }, anon = true)
    @GET
    @Path("/incidentLabelField")
    @Description(value = "Return the custom field that can be used to reference incidents, if one exists", target = "method")
    public CustomFieldAdto getIncidentLabelField() {
        // Returns null rather than an error when no incident label field is configured.
        var cf = getLogic().customFieldsLogic().getIncidentLabelField();
        return cf == null ? null : new CustomFieldAdto(cf, true, null, getLocale(), true);
    }

    @GET
    @Path("/validators")
    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW)
    @Description(value = "Return a list of the currently configured custom field validators", target = "method")
    public List<CustomFieldValidatorAdto> getValidators() {
        // Each configured validator becomes one DTO; no family filter applies, as validators are
        // not fetched per family.
        return getLogic().customFieldsLogic().getCustomFieldValidators().stream().map(CustomFieldValidatorAdto::new).toList();
    }

    @POST
    @Path("/validators")
    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT)
    public CustomFieldValidatorAdto updateValidators(CustomFieldValidatorAdto validatorAdto) {
        // updateCustomFields is handed fields and validators together, so the complete field list
        // of ALL, deleted fields included, is read alongside the validators.
        final List<CustomFieldValidator> validators = getLogic().customFieldsLogic().getCustomFieldValidators();
        final List<CustomField> allFields = getLogic().customFieldsLogic().getCustomFields(CustomFieldFamily.ALL, true);
        boolean update = false;
        // The loop does not stop at the first match, so every validator whose id equals the DTO id
        // is updated. A DTO with a null id matches none and falls through to creation.
        for (CustomFieldValidator v : validators) {
            if (v.getId().equals(validatorAdto.id)) {
                v.update(validatorAdto.validatorType, validatorAdto.validatorName, validatorAdto.validatorPattern, validatorAdto.validatorDescription);
                update = true;
            }
        }
        // No match means the DTO describes a new validator, which is appended to the fetched list
        // before saving.
        if (!update) {
            validators.add(new CustomFieldValidator(validatorAdto.validatorType, validatorAdto.validatorName, validatorAdto.validatorPattern, validatorAdto.validatorDescription));
        }
        getLogic().customFieldsLogic().updateCustomFields(CustomFieldFamily.ALL, allFields, validators);
        // The DTO is returned exactly as received, so for a new validator the reply carries
        // whatever id the caller sent, not one assigned on save.
        return validatorAdto;
    }


    /**
     * Updates the display layouts (order) for custom fields
     *
     * @param updatedFields the fields with their new order indexes; fields left out are removed from all layouts
     */
    @PUT
    @Path("/layouts")
    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT)
    public void updateLayouts(CustomFieldAdto[] updatedFields) {
        // Collectors.toMap throws IllegalStateException if two entries share an id, so a request
        // naming a field twice fails before anything is changed.
        var updateMap = Arrays.stream(updatedFields).collect(Collectors.toMap(f -> f.id, f -> f));
        // Deleted fields are not fetched, so their layout indexes are left as they were.
        final var fields = getLogic().customFieldsLogic().getCustomFields(fieldFamily, false);

        // Name orderings are captured before the setters below change these same objects, so they
        // are the only record of the old layouts for auditing.
        var originalSmall = getOrderedFieldNames(fields, CustomField::getOrderIndexSmall);
        var originalMedium = getOrderedFieldNames(fields, CustomField::getOrderIndexMedium);
        var originalWide = getOrderedFieldNames(fields, CustomField::getOrderIndexWide);
        var originalCA = getOrderedFieldNames(fields, CustomField::getOrderIndexCompanionApp);

        // update local objects,
        fields.forEach(field -> {
            // A field left out of the request gets -1 in every layout, which getOrderedFieldNames
            // treats as absent from that layout.
            final var updatedField = updateMap.get(field.getId());
            field.setOrderIndexSmall(updatedField == null ? -1 : updatedField.orderIndexSmall);
            field.setOrderIndexMedium(updatedField == null ? -1 : updatedField.orderIndexMedium);
            field.setOrderIndexWide(updatedField == null ? -1 : updatedField.orderIndexWide);
            // The companion app index is kept only for supported fields; a listed but unsupported
            // field sent with orderIndexCompanionApp 3 is still stored as -1.
            field.setOrderIndexCompanionApp(updatedField != null && CustomFieldResourceUtil.isSupportedFieldCompanionApp(field) ? updatedField.orderIndexCompanionApp : -1);
        });
        // save to db,
        getLogic().customFieldsLogic().updateCustomFields(fieldFamily, fields, null);

        // get the current ordering and compare to original orderings.
        var currentSmall = getOrderedFieldNames(fields, CustomField::getOrderIndexSmall);
        var currentMedium = getOrderedFieldNames(fields, CustomField::getOrderIndexMedium);
        var currentWide = getOrderedFieldNames(fields, CustomField::getOrderIndexWide);
        var currentCA = getOrderedFieldNames(fields, CustomField::getOrderIndexCompanionApp);

        // Each layout is compared on its own and only changed ones are logged; the companion app
        // ordering uses its own event type rather than the table order one.
        auditDifference(originalSmall, currentSmall, "Small table", AuditEntry.EventType.CUSTOM_FIELD_TABLE_ORDER_UPDATED);
        auditDifference(originalMedium, currentMedium, "Medium table", AuditEntry.EventType.CUSTOM_FIELD_TABLE_ORDER_UPDATED);
        auditDifference(originalWide, currentWide, "Wide table", AuditEntry.EventType.CUSTOM_FIELD_TABLE_ORDER_UPDATED);
        auditDifference(originalCA, currentCA, "Mobile App", AuditEntry.EventType.CUSTOM_FIELD_MOBILE_FIELDS_UPDATED);
    }

    /**
     * List equality is order-sensitive, so a pure reorder of the same names is logged as well as
     * added or removed fields. Every family whose name starts with INCIDENT is labelled Incident;
     * any other family name is lowercased and passed to StringUtil.capitalise.
     */
    void auditDifference(List<String> originalFields, List<String> currentFields, String type, AuditEntry.EventType eventType) {
        if (!currentFields.equals(originalFields)) {
            var familyString = fieldFamily.toString().startsWith("INCIDENT") ? "Incident" : StringUtil.capitalise(fieldFamily.toString().toLowerCase());
            getLogic().log(
                    AuditLog.event(getAuditSession(), eventType, String.format(
                            " %s %s fields were: [%s]. Now: [%s].",
                            type, familyString, StringUtil.cList(originalFields), StringUtil.cList(currentFields)
                    ))
            );
        }
    }

    /**
     * Negative indexes mark a field as absent, so only non-negative ones are kept, sorted
     * ascending; Stream.sorted is stable, so equal indexes keep list order. For example, A=2,
     * B=-1, C=0 yields [C, A].
     */
    List<String> getOrderedFieldNames(List<CustomField> fields, ToIntFunction<CustomField> orderIndexExtractor) {
        return fields.stream()
                .filter(field -> orderIndexExtractor.applyAsInt(field) > -1)
                .sorted(Comparator.comparingInt(orderIndexExtractor))
                .map(CustomField::getName)
                .toList();
    }

    @PUT
    @Path("/validators/{validatorId:\\d+}")
    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT)
    public CustomFieldValidatorAdto updateValidator(
            @PathParam("validatorId") long validatorId,
            CustomFieldValidatorAdto field
    ) {
        // A missing body is rejected before the path id is applied.
        if (field == null)
            throw noData();
        // The path id replaces any body id, so this always takes the update branch of
        // updateOrCreateValidator. If no validator has that id, nothing is changed, yet the
        // unchanged lists are still saved and the DTO is returned.
        field.id = validatorId;
        return updateOrCreateValidator(field);
    }

    /**
     * Unlike updateValidators, only the first validator with a matching id is updated; a null id
     * creates a new one. The fields of ALL, deleted ones too, are saved with the validator list.
     */
    private CustomFieldValidatorAdto updateOrCreateValidator(CustomFieldValidatorAdto validator) {
        final List<CustomFieldValidator> validators = getLogic().customFieldsLogic().getCustomFieldValidators();
        final List<CustomField> allFields = getLogic().customFieldsLogic().getCustomFields(CustomFieldFamily.ALL, true);
        if (validator.id != null) {
            validators.stream()
                    .filter(x -> Objects.equals(validator.id, x.getId()))
                    .findFirst()
                    .ifPresent(v -> v.update(validator.validatorType, validator.validatorName, validator.validatorPattern, validator.validatorDescription));
        } else {
            validators.add(new CustomFieldValidator(validator.validatorType, validator.validatorName, validator.validatorPattern, validator.validatorDescription));
        }
        getLogic().customFieldsLogic().updateCustomFields(CustomFieldFamily.ALL, allFields, validators);
        return validator;
    }

    @Path("/validators/delete")
    @POST
    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT)
    public void deleteValidators(CustomFieldValidatorAdto adto) {
        // A missing body is rejected before any data is loaded.
        if (adto == null) {
            throw noData();
        }
        final List<CustomField> allFields = getLogic().customFieldsLogic().getCustomFields(CustomFieldFamily.ALL, true);
        final List<CustomFieldValidator> validators = getLogic().customFieldsLogic().getCustomFieldValidators();
        // Only non-deleted fields block removal, so a validator still referenced by deleted fields
        // can be removed.
        if (allFields.stream().filter(f -> !f.isDeleted()).anyMatch(f -> f.getValidator() != null && ObjectUtil.areEqual(f.getValidator().getId(), adto.id))) {
            throw new PssWebApplicationException("errorCustomFieldValidatorInUse");
        }
        // Saving happens only when something was removed; an id that matches nothing returns
        // without error or write.
        if (validators.removeIf(v -> v.getId().equals(adto.id))) {
            getLogic().customFieldsLogic().updateCustomFields(CustomFieldFamily.ALL, allFields, validators);
        }
    }

    @Path("/validators/{validatorId:\\d+}")
    @DELETE
    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT)
    public void deleteValidator(@PathParam("validatorId") long validatorId) {
        // Id 0 is ignored silently, before any lookup.
        if (validatorId == 0) {
            return;
        }
        final List<CustomFieldValidator> validators = getLogic().customFieldsLogic().getCustomFieldValidators();
        // Unlike deleteValidators, an unknown id is reported as a bad request instead of being
        // ignored.
        final CustomFieldValidator validator = validators.stream().filter(v -> v.getId().equals(validatorId)).findFirst().orElse(null);
        if (validator == null) {
            throw badRequest("No validator");
        }
        final List<CustomField> allFields = getLogic().customFieldsLogic().getCustomFields(CustomFieldFamily.ALL, true);
        // The same in-use rule as deleteValidators: a reference from any non-deleted field blocks
        // the removal.
        if (allFields.stream().filter(f -> !f.isDeleted()).anyMatch(f -> f.getValidator() != null && ObjectUtil.areEqual(f.getValidator().getId(), validator.getId()))) {
            throw new PssWebApplicationException("errorCustomFieldValidatorInUse");
        }
        if (validators.removeIf(v -> v.getId().equals(validatorId))) {
            getLogic().customFieldsLogic().updateCustomFields(CustomFieldFamily.ALL, allFields, validators);
        }
    }

    @Path("/new")
    @POST
    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT)
    public CustomFieldAdto create(CustomFieldAdto fieldAdto) {

        // A request without a field type is treated as a user-defined field, and that value feeds
        // the cardinality check below.
        if (fieldAdto.fieldType == null)
            fieldAdto.fieldType = CustomField.CustomFieldFieldType.USER_DEFINED;

        // Checked before the type so a nameless request fails first.
        if (StringUtil.isEmpty(fieldAdto.name))
            throw badRequest("Name cannot be empty");

        CustomField field;
        // The flags are tested in this fixed order and the first true one picks the class; a
        // request with both isText and isUrl set gets a CustomTextField. With none set the request
        // is rejected.
        if (ObjectUtil.isTrue(fieldAdto.isBool)) field = new CustomBoolField();
        else if (ObjectUtil.isTrue(fieldAdto.isTimestamp)) field = new CustomTimestampField();
        else if (ObjectUtil.isTrue(fieldAdto.isText)) field = new CustomTextField();
        else if (ObjectUtil.isTrue(fieldAdto.isTextList)) field = new CustomTextListField();
        else if (ObjectUtil.isTrue(fieldAdto.isEnumeration)) field = new CustomEnumerationField();
        else if (ObjectUtil.isTrue(fieldAdto.isUrl)) field = new CustomUrlField();
        else if (ObjectUtil.isTrue(fieldAdto.isDate)) field = new CustomDateField();
        else if (ObjectUtil.isTrue(fieldAdto.isTagList)) field = new CustomTagListField();
        else if (ObjectUtil.isTrue(fieldAdto.isComputed)) field = new CustomComputedField();
        else if (ObjectUtil.isTrue(fieldAdto.isComputedAutoDelete)) field = new CustomComputedAutoDeleteField();
        else throw badRequest("Invalid field type");

        final boolean isEventTag = ObjectUtil.isTrue(fieldAdto.isEventTag);
        final boolean isEventCategory = ObjectUtil.isTrue(fieldAdto.isEventCategory);
        // Only combinations whose cardinality works out to MULTI may be created here; any other
        // result for the type, purpose and event flags is refused.
        if (CustomField.CustomFieldCardinality.getCardinality(fieldAdto.fieldType, fieldAdto.purpose, isEventTag, isEventCategory) != CustomField.CustomFieldCardinality.MULTI) {
            throw badRequest("Cannot create new fields of type " + fieldAdto.fieldType + " and purpose " + fieldAdto.purpose);
        }

        // The chosen class's value type must be allowed in this family, which is why the field
        // object is built before this check.
        if (!CustomFields.isValueTypeAllowed(field.getValueType(), fieldFamily)) {
            throw badRequest("Invalid value type for family");
        }

        // Everything below runs in one context that is committed only at the end; an exception
        // before ctxt.commit() leaves the block without committing.
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            final CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(fieldFamily);
            // A live field with the same name and a different id is a conflict; a deleted field
            // with that name, or a match on the DTO's own id, does not block creation.
            final CustomField existingField = fieldSet.findField(fieldAdto.name, true);
            if (existingField != null && !existingField.isDeleted() && !existingField.getId().equals(fieldAdto.id)) {
                throw badRequest("Custom field '" + fieldAdto.name + "' already exists in family " + fieldFamily);
            }

            final List<CustomFieldValidator> fieldValidators = getLogic().customFieldsLogic().getCustomFieldValidators();
            // The new field is filled from the DTO using the current validators and the family's
            // field set.
            CustomFieldResource.updateFieldFromDto(field, fieldAdto, fieldValidators, fieldSet, getLocale());
            // The audit compares null with the new field, so the whole definition is recorded as
            // created before it is saved.
            getLogic().auditLogic().auditDifference(null, field, getAuditSession(), AuditEntry.EventType.CUSTOM_FIELD_CREATED);
            getLogic().customFieldsLogic().saveCustomField(field, fieldFamily);
            ctxt.commit();
        }
        // The reply is built from the saved field object together with the variant carried by the
        // request DTO.
        Variant v = fieldAdto.getVariant();
        return new CustomFieldAdto(field, true, v, getLocale());
    }

    @Path("/reorder")
    @POST
    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT)
    public void reorderFields(List<CustomFieldAdto> fieldOrder) {
        // Indexes are handed out in request order starting at 0. Ids not in the family, or
        // repeated, are skipped because remove returns null for them. Fields the request left out
        // follow in HashMap iteration order. For fields 10, 11, 12 and a request of [12, 99, 10],
        // 12 gets 0, 10 gets 1 and 11 gets 2.
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            int index = 0;
            HashMap<Long, CustomField> fieldsById = new HashMap<>();
            List<CustomField> fields = getLogic().customFieldsLogic().getCustomFields(fieldFamily, false);
            for (CustomField field : fields)
                fieldsById.put(field.getId(), field);
            for (CustomFieldAdto adto : fieldOrder) {
                CustomField field = fieldsById.remove(adto.id);
                if (field != null)
                    field.setIndex(index++);
            }
            // fields missing from the requested order go after the listed ones
            for (CustomField field : fieldsById.values()) {
                field.setIndex(index++);
            }
            // The current validators are passed back with the fields so the update receives both
            // lists.
            final List<CustomFieldValidator> fieldValidators = getLogic().customFieldsLogic().getCustomFieldValidators();
            getLogic().customFieldsLogic().updateCustomFields(fieldFamily, fields, fieldValidators);
            ctxt.commit();
        }
    }

    /**
     * Returns the custom fields configured for the incident deletion endpoint.
     *
     * @param summaryOnly Generate a summary of the fields
     * @return the custom fields configured for the incident deletion endpoint.
     */
    @PssPermissionRequired({
            PssPermission.INCIDENT_DELETE_OWNED,
            PssPermission.INCIDENT_DELETE_SHARED,
            PssPermission.INCIDENT_DELETE_SUPERVISED,
            PssPermission.INCIDENT_DELETE_ALL,
            PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW
    })
    @GET
    @Path("deleteFields")
    @Description(value = "Return a list of the custom fields to be presented when deleting an incident", target = "method")
    public List<CustomFieldAdto> getDeletionFields(
            @QueryParam("summaryOnly") boolean summaryOnly
    ) {
        // Only the two incident families offer deletion fields; others answer 404. The listing is
        // delegated to an INCIDENT_DELETE instance with visibleOnly true and includeDeleted false,
        // so that family's anonymous-access rule and the read filter apply to the current visit.
        if (fieldFamily != CustomFieldFamily.INCIDENT_ALL && fieldFamily != CustomFieldFamily.INCIDENT_ALL_WITH_CLIPS)
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        CustomFieldsResource resource = new CustomFieldsResource(getResourceContext(), CustomFieldFamily.INCIDENT_DELETE);
        return resource.getCustomFields(false, true, false, summaryOnly, false);
    }


    @PssPermissionRequired({PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW, PssPermission.EXPORT_DMZ_RETRIEVE})
    @GET
    @Produces("application/xml")
    @Path("export")
    @Description("Export the custom field configuration as an XML resource")
    public byte[] exportToXml(@DefaultValue("false") @QueryParam("includeDeleted") boolean includeDeleted) {
        // The export is audited before the XML is produced, so the entry is written even if
        // producing it then fails.
        getLogic().auditLogic().logAudit(
                AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.CUSTOM_FIELD_EXPORTED, fieldFamily
        );
        // The XML string from the logic layer is encoded as UTF-8 for the response body.
        return getLogic().customFieldsLogic()
                .exportCustomFields(getAuditSession(), includeDeleted, fieldFamily)
                .getBytes(StandardCharset.UTF_8);
    }

    @PssPermissionRequired({PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW, PssPermission.EXPORT_DMZ_RETRIEVE})
    @GET
    @Produces("application/octet-stream")
    @Path("export-web")
    @Description("Export the custom field configuration as an XML file attachment")
    public Response exportToXmlViaWeb(@DefaultValue("false") @QueryParam("includeDeleted") boolean includeDeleted) {
        // Reuses exportToXml, so this path also writes the CUSTOM_FIELD_EXPORTED audit entry
        // before the file download response adds its own.
        byte[] file = exportToXml(includeDeleted);
        // The name carries hours, minutes and seconds, then day, month and four-digit year; a
        // media export at 14:05:09 gets a name starting media_custom_field_export-140509-.
        DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
        Date date = new Date();
        // Only three families get a prefix; INCIDENT_ALL and every other family produce a bare
        // custom_field_export- name.
        var prefix = switch (fieldFamily) {
            case MEDIA -> "media_";
            case INCIDENT_ALL_WITH_CLIPS -> "incident_";
            case CC_VAULT -> "vault_";
            default -> "";
        };
        String fileName = prefix + "custom_field_export-" + dateFormat.format(date) + ".xml";
        return createFileDownloadResponse(file, fileName, AuditTemplateType.CUSTOM_FIELD_XML_EXPORTED);
    }

    @PssPermissionRequired(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT)
    @POST
    @Consumes("application/xml")
    @Path("import")
    @Description("Import new Custom Field definitions from an xml source")
    public CustomFieldUploadResultAdto importFromXml(String xml,
                                                     @QueryParam("dryRun") boolean dryRun,
                                                     @QueryParam("confirmDelete") boolean confirmDelete) {
        // The listener may finish on another thread, so its results go into single-element arrays,
        // which an anonymous class can capture and write to, and the flag guards the hand-off.
        AtomicBoolean hasTaskFinished = new AtomicBoolean(false);
        WebApplicationException e[] = {null};
        CustomFieldUploadResultAdto complete[] = {(CustomFieldUploadResultAdto) null};

        // The request thread holds the monitor while starting the import, so a completion callback
        // from another thread blocks until wait() releases it and its notification cannot be
        // missed.
        synchronized (hasTaskFinished) {

            getLogic().customFieldsLogic().importCustomFields(fieldFamily, xml, true, new LongTask.LongTaskListener() {

                LongTask task;

                // Once given its task, the listener stores it and registers itself, so
                // longTaskComplete can read that task's error and report.
                @Override
                public void setLongTask(LongTask task) {
                    this.task = task;
                    task.addLongTaskListener(this);
                }

                // Intermediate progress, start and warning events are ignored; only completion
                // affects the reply.
                @Override
                public void longTaskProgressed(String statusMsg, int currentValue) {
                }

                @Override
                public void longTaskStarting(String statusMsg, int minValue, int maxValue, int currentValue) {
                }

                @Override
                public void longTaskComplete(String statusMsg) {
                    synchronized (hasTaskFinished) {
                        // An import error of the task's own kind becomes 400 with its message; any
                        // other error becomes 500.
                        if (task.hasError()) {
                            if (task.getError() instanceof CustomFieldImportTask.CustomFieldImportError) {
                                e[0] = new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(task.getError().getMessage()).build());
                            } else {
                                e[0] = new WebApplicationException(Response.serverError().entity(task.getError().getMessage()).build());
                            }
                        }
                        // The cast requires the task to be a CustomFieldImportTask; the report is
                        // stored even when an error was recorded, but the error wins below.
                        complete[0] = ((CustomFieldImportTask) task).getReport();
                        // The flag is set and waiters notified while holding the monitor, so the
                        // request thread sees a finished task whether it is about to wait or
                        // already waiting.
                        hasTaskFinished.set(true);
                        hasTaskFinished.notifyAll();
                    }
                }

                @Override
                public void longTaskWarning(String warningMessage, Throwable throwable, int currentValue) {
                }

            }, getAuditSession(), dryRun, confirmDelete);

            // wait up to 20 seconds for the import task to report completion
            try {
                // If the task completed during importCustomFields the flag is already set and no
                // wait happens; otherwise wait returns on notify or after 20 seconds without an
                // exception.
                if (!hasTaskFinished.get())
                    hasTaskFinished.wait(20000);
            } catch (InterruptedException interrupted) {
                throw new WebApplicationException(Response.serverError().entity("Import interrupted").build());
            }
            // An error takes precedence over any report.
            if (e[0] != null)
                throw e[0];
            // A null report after the wait means completion was never signalled in time, so a
            // timeout error is returned.
            if (complete[0] == null)
                throw new WebApplicationException(Response.serverError().entity("Import process timed out").build());

            return complete[0];
        }
    }

    /**
     * Request body for validate: the validator id as a string, the value to check and whether a
     * value is required.
     */
    public static class CustomFieldValidateAdto {
        public String validatorId;
        public VariantAdto value;
        public boolean mandatory;
    }

    /**
     * Reply body for a validation that ran to completion, holding the verdict and the validator's
     * message.
     */
    public static class CustomFieldValidationResultAdto {
        public boolean valid;
        public String message;

        public CustomFieldValidationResultAdto(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
    }

    @PssPermissionRequired(value = {
            PssPermission.INCIDENT_ACCESS_OWNED, PssPermission.INCIDENT_ACCESS_SHARED,
            PssPermission.INCIDENT_ACCESS_SUPERVISED, PssPermission.INCIDENT_ACCESS_ALL,
            PssPermission.INCIDENT_UI_SETTINGS_VIEW,
            PssPermission.VIDEO_ACCESS_OWNED, PssPermission.VIDEO_ACCESS_SHARED,
            PssPermission.VIDEO_ACCESS_SUPERVISED, PssPermission.VIDEO_ACCESS_ALL,
            PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW
    }, anon = true)
    @POST
    @Path("validate")
    @Description(value = "Validates a custom field value against a validator")
    public void validate(@Suspended AsyncResponse asyncResponse, CustomFieldValidateAdto adto) {
        // Each early exit resumes the response before returning; the success path resumes later
        // from the callback, and the catch covers exceptions thrown synchronously.
        try {
            if (adto == null) {
                asyncResponse.resume(buildErrorResponse("errorCustomFieldValidationMissingData"));
                return;
            }
            if (adto.validatorId == null) {
                asyncResponse.resume(buildErrorResponse("errorCustomFieldValidationValidatorNotFound"));
                return;
            }
            // If the value is null but not mandatory, a null variant is passed on for validation.
            if (adto.mandatory && adto.value == null) {
                asyncResponse.resume(buildErrorResponse("errorCustomFieldValidationMissingValue"));
                return;
            }
            // A failed asynchronous result becomes 400 with the cause's message; a completed one
            // returns 200 even when the value is invalid, with valid false in the body.
            getLogic().customFieldValidationLogic()
                    .validateCustomFieldValue(adto.validatorId, adto.value == null ? null : adto.value.getVariant(), adto.mandatory, getDefaultUiBundle(), res -> {
                        if (res.failed()) {
                            asyncResponse.resume(buildErrorResponse("errorCustomFieldValidationValidationFailed", res.cause().getMessage()));
                        } else {
                            asyncResponse.resume(Response.ok(new CustomFieldValidationResultAdto(res.result().valid(), res.result().message())).build());
                        }
                    });
            return;
        } catch (Throwable e) {
            // Synchronous exceptions, for example from getVariant or from starting the validation,
            // are also reported as 400 under the validation-failed key.
            asyncResponse.resume(buildErrorResponse("errorCustomFieldValidationValidationFailed", e.getMessage()));
        }
    }

    /**
     * Every error built here is 400 with a JSON ErrorAdto holding the message key and the args
     * turned into a string by StringUtil.stringizeArray; with no args an empty array is passed.
     */
    private static Response buildErrorResponse(String key, String... args) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorAdto(null, key, StringUtil.stringizeArray(args)))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

}
